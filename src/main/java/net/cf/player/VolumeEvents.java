/*
 * Key messages are posted to the main looper and delivered there to whatever sink is attached when
 * the post runs.
 */
package net.cf.player;

import android.os.Handler;
import android.os.Looper;

// Forwards volume key presses to the listener on the main thread; nothing is cached.
final class VolumeEvents extends VolumeKeysStreamHandler {
    private PigeonEventSink<VolumeKeyMessage> sink;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * This is public and static so that the runnable can reach the private deliver.
     */
    public static void dispatchVolumeKey(VolumeEvents receiver, VolumeKeyMessage key) {
        deliver(receiver, key);
    }

    public final void emit(VolumeKeyMessage key) {
        // Kind 4 makes CfMainThreadRunnable call dispatchVolumeKey, so a key posted before
        // onCancel but run after it is dropped.
        main.post(new CfMainThreadRunnable(4, this, key));
    }

    private static void deliver(VolumeEvents receiver, VolumeKeyMessage key) {
        PigeonEventSink<VolumeKeyMessage> current = receiver.sink;
        if (current != null) current.success(key);
    }

    @Override
    public void onListen(Object arguments, PigeonEventSink<VolumeKeyMessage> events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }
}
