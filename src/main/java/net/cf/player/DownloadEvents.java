/*
 * Delivers download state messages to a single stream listener. emit posts each message to the
 * main looper, and dispatch hands it to the current sink, dropping it while no sink is attached.
 * Attaching a listener also kicks the downloads.
 */
package net.cf.player;

import android.os.Handler;
import android.os.Looper;

/** Download state stream: delivery hops to the main thread. */
final class DownloadEvents extends DownloadStatesStreamHandler {
    private PigeonEventSink<DownloadStateMessage> sink;
    private final Handler main = new Handler(Looper.getMainLooper());

    public DownloadEvents() {}

    public final void emit(DownloadStateMessage m) {
        m.getClass();
        main.post(new CfMainThreadRunnable(0, this, m));
    }

    @Override
    public void onListen(
        Object arguments,
        PigeonEventSink<DownloadStateMessage> sink
    ) {
        sink.getClass();
        this.sink = sink;
        // A listener is attached: kick the downloads.
        CfDownloads.INSTANCE.kick();
    }

    public static void dispatch(DownloadEvents downloadEvents, DownloadStateMessage m) {
        PigeonEventSink<DownloadStateMessage> s = downloadEvents.sink;
        if (s != null) s.success(m);
    }

    @Override
    public void onCancel(Object arguments) {
        // Later messages are dropped until the next onListen.
        this.sink = null;
    }
}
