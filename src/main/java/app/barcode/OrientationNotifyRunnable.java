/*
 * Carries one Orientation from an OrientationTracker to its event sink; updateOrientation posts it
 * to the tracker's main-looper handler. The sink is read when run() executes, not when the task is
 * built, so if onCancel cleared it in between, the value is silently dropped. Both kind branches
 * do the same work.
 */
package app.barcode;

import app.orientation.Orientation;
import app.stream.EventEmitter;
import app.util.EventValues;

public final class OrientationNotifyRunnable implements Runnable {
    public final int kind;
    public final OrientationTracker owner;
    public final Orientation orientation;

    public OrientationNotifyRunnable(OrientationTracker orientationTracker, Orientation state, int kind) {
        this.kind = kind;
        this.owner = orientationTracker;
        this.orientation = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EventEmitter emitter = this.owner.eventSink;
                if (emitter != null) {
                    emitter.emit(EventValues.of(this.orientation));
                    return;
                }
                return;
            default:
                EventEmitter emitter2 = this.owner.eventSink;
                if (emitter2 != null) {
                    emitter2.emit(EventValues.of(this.orientation));
                    return;
                }
                return;
        }
    }
}
