/*
 * Delivers export progress messages to a single stream listener. emit posts each message to the
 * main looper, and dispatch hands it to the current sink.
 */
package net.cf.player;

import android.os.Handler;
import android.os.Looper;

/** Export progress stream: delivery hops to the main thread. */
final class ExportEvents extends ExportProgressStreamHandler {
    private PigeonEventSink<ExportProgressMessage> sink;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ExportEvents() {}

    public final void emit(ExportProgressMessage m) {
        m.getClass();
        main.post(new CfMainThreadRunnable(1, this, m));
    }

    @Override
    public void onListen(
        Object arguments,
        PigeonEventSink<ExportProgressMessage> sink
    ) {
        sink.getClass();
        this.sink = sink;
    }

    public static void dispatch(ExportEvents exportEvents, ExportProgressMessage m) {
        PigeonEventSink<ExportProgressMessage> s = exportEvents.sink;
        // Messages that arrive with no listener attached are dropped, not queued.
        if (s != null) s.success(m);
    }

    @Override
    public void onCancel(Object arguments) {
        // Clearing the sink stops delivery until the next onListen.
        this.sink = null;
    }
}
