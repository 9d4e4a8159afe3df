/*
 * Converts OrientationEventListener angles into quarter-turn steps for one of two owners, fixed by
 * which constructor ran. Kind 0 serves an OrientationTracker: it buckets the angle and, on a new
 * bucket, refreshes the tracker and schedules two delayed rechecks through its handler. Kind 1
 * serves a RotationMonitor: it applies hysteresis so wobbles near a boundary do not flip the
 * value, then notifies a snapshot of the monitor's observers.
 */
package app.barcode;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

import app.collections.CollectionUtils;
import app.ui.RotationMonitor;
import app.ui.RotationObserver;

import kotlin.Unit;

public final class RotationListener extends OrientationEventListener {
    /**
     * 0 for the OrientationTracker constructor and 1 for the RotationMonitor one; owner is cast to
     * match.
     */
    public final int kind;
    public final Object owner;

    public RotationListener(OrientationTracker orientationTracker, Activity activity) {
        super(activity);
        this.kind = 0;
        this.owner = orientationTracker;
    }

    @Override
    public final void onOrientationChanged(int rotation) {
        switch (this.kind) {
            case 0:
                {
                    // -1 is OrientationEventListener's value for an unknown angle and is ignored.
                    if (rotation == -1) {
                        return;
                    }
                    OrientationTracker orientationTrackerOuter = (OrientationTracker) this.owner;
                    // Rounds to the nearest quarter: 44 gives 0, 45 gives 1, 314 gives 3, and 315
                    // or 359 give 4, which wraps to 0.
                    int i = ((rotation + 45) / 90) % 4;
                    if (i != orientationTrackerOuter.lastRotation) {
                        orientationTrackerOuter.lastRotation = i;
                        // lastRotation holds the sensor bucket, not the display rotation; the
                        // immediate refresh plus the rechecks at 150 and 500 ms catch a display
                        // rotation that settles after the sensor reports.
                        orientationTrackerOuter.updateOrientation();
                        Handler handler = orientationTrackerOuter.handler;
                        MultiTaskRunnable multiTaskRunnable = orientationTrackerOuter.updateTask;
                        handler.postDelayed(multiTaskRunnable, 150L);
                        handler.postDelayed(multiTaskRunnable, 500L);
                    }
                    return;
                }
            default:
                if (rotation != -1) {
                    RotationMonitor monitor = (RotationMonitor) this.owner;
                    // Snap to a quarter turn; once known, the current one is kept inside the gaps between ranges.
                    int quarter;
                    if (monitor.rotation == -1) {
                        // With no known quarter, boundaries sit at 45-degree points, so 135 maps
                        // to 2; quarters count the opposite way to degrees, so 90 gives 3 and 270
                        // gives 1.
                        if (rotation < 0 || rotation >= 45) {
                            if (45 <= rotation && rotation < 135) {
                                quarter = 3;
                            } else if (135 <= rotation && rotation < 225) {
                                quarter = 2;
                            } else if (225 <= rotation && rotation < 315) {
                                quarter = 1;
                            } else {
                                quarter = 0;
                            }
                        } else {
                            quarter = 0;
                        }
                    } else if ((rotation < 0 || rotation >= 40) && (320 > rotation || rotation >= 360)) {
                        if (50 <= rotation && rotation < 130) {
                            quarter = 3;
                        } else if (140 <= rotation && rotation < 220) {
                            quarter = 2;
                        } else if (230 <= rotation && rotation < 310) {
                            quarter = 1;
                        } else {
                            quarter = monitor.rotation;
                        }
                    } else {
                        quarter = 0;
                    }
                    if (monitor.rotation != quarter) {
                        monitor.rotation = quarter;
                        Iterable observers;
                        // Observers are copied under the lock and called after it is released, so
                        // callbacks run without the lock held, and changes to the observer map
                        // during notification do not affect this round.
                        synchronized (monitor.lock) {
                            observers = CollectionUtils.toList(monitor.observers.values());
                            Unit unit = Unit.INSTANCE;
                        }
                        for (RotationObserver observer : (Iterable<RotationObserver>) observers) {
                            observer.onRotationChanged(quarter);
                        }
                    }
                }
                return;
        }
    }

    public RotationListener(Context context, RotationMonitor rotationMonitor) {
        super(context);
        this.kind = 1;
        this.owner = rotationMonitor;
    }
}
