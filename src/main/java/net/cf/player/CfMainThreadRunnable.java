/*
 * Runs one deferred delivery picked by kind: kinds 0 to 4 hand a message to an event class's
 * static dispatcher, and any other kind clears pending storage state. It runs on whichever thread
 * executes it, and VolumeEvents posts kind 4 on the main looper.
 */
package net.cf.player;

import android.content.SharedPreferences;

public final class CfMainThreadRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public CfMainThreadRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DownloadEvents.dispatch((DownloadEvents) this.target, (DownloadStateMessage) this.payload);
                return;
            case 1:
                ExportEvents.dispatch((ExportEvents) this.target, (ExportProgressMessage) this.payload);
                return;
            case 2:
                MoveEvents.dispatchMove((MoveEvents) this.target, (StorageMoveMessage) this.payload);
                return;
            case 3:
                PipEvents.dispatchPipState((PipEvents) this.target, (PipStateMessage) this.payload);
                return;
            case 4:
                VolumeEvents.dispatchVolumeKey((VolumeEvents) this.target, (VolumeKeyMessage) this.payload);
                return;
            default:
                // Here target must be a String and payload a SharedPreferences, whereas in the
                // other kinds target is the event object and payload is its message.
                CfStorage.clearPending((String) this.target, (SharedPreferences) this.payload);
                return;
        }
    }
}
