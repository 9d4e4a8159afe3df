// Stand-in for the Flutter embedding (io.flutter.embedding.engine.dart.DartExecutor): no registry
// serves it. It is the engine's in-process messenger between the host (this BinaryMessenger) and
// the Dart side, which a host program or test plays through getDartMessenger(): a message sent on
// one side reaches the handler that the other side set for its channel, on the calling thread,
// and the reply comes back the same way (null when no handler is set). There is no Dart VM:
// executeDartEntrypoint hands the entrypoint to the static onEntrypoint hook on the main looper.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    /** Plays the isolate that an entrypoint starts; null: nothing runs. */
    public static BiConsumer<DartExecutor, DartEntrypoint> onEntrypoint;

    private final Map<String, BinaryMessageHandler> hostHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger dart = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            deliver(hostHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            register(dartHandlers, channel, handler);
        }
    };
    private boolean executing;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart side's messenger: it sends to the host's handlers and receives what the host sends. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        executeDartEntrypoint(dartEntrypoint, null);
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        if (executing) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.");
            return;
        }
        executing = true;
        BiConsumer<DartExecutor, DartEntrypoint> hook = onEntrypoint;
        if (hook != null) {
            new Handler(Looper.getMainLooper()).post(() -> hook.accept(this, dartEntrypoint));
        }
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(hostHandlers, channel, handler);
    }

    private static synchronized void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private void deliver(Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (DartExecutor.class) {
            handler = handlers.get(channel);
        }
        BinaryReply reply = answer -> {
            if (callback != null) {
                callback.reply(received(answer));
            }
        };
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(received(message), reply);
        } catch (RuntimeException e) {
            // As on a device: a failing handler is logged and the sender gets no answer.
            Log.e("DartExecutor", "Uncaught exception in binary message listener on " + channel, e);
            reply.reply(null);
        }
    }

    // The receiver reads a copy of the bytes from the start to the sender's position.
    private static ByteBuffer received(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer bytes = message.duplicate();
        bytes.flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(bytes.remaining());
        copy.put(bytes);
        copy.flip();
        return copy;
    }

    /** Names the Dart function that a new isolate runs. */
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
