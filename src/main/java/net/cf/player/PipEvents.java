/*
 * Passes PipStateMessage values to the sink from the latest onListen, always on the main thread.
 * emit posts to the main looper and reads the sink only when the post runs, so nothing is sent
 * after onCancel clears it.
 */
package net.cf.player;

import android.os.Handler;
import android.os.Looper;

final class PipEvents extends PipStatesStreamHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private PigeonEventSink<PipStateMessage> sink;

    public static void dispatchPipState(PipEvents pipEvents, PipStateMessage pipStateMessage) {
        PigeonEventSink<PipStateMessage> pigeonEventSink = pipEvents.sink;
        if (pigeonEventSink != null) {
            pigeonEventSink.success(pipStateMessage);
        }
    }

    public final void emit(PipStateMessage pipStateMessage) {
        this.main.post(() -> dispatchPipState(this, pipStateMessage));
    }

    @Override
    public void onCancel(Object arguments) {
        this.sink = null;
    }

    @Override
    public void onListen(Object arguments, PigeonEventSink<PipStateMessage> pigeonEventSink) {
        this.sink = pigeonEventSink;
    }
}
