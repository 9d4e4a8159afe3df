/*
 * Routes display events to one of two owners by kind. Kind 0 belongs to an OrientationTracker and
 * reacts only to changes, refreshing orientation at once and again after 150 and 500 ms through
 * the tracker's handler; additions and removals are ignored. Any other kind treats the owner as a
 * DisplayCache and, on every add, change or remove, clears its cached display and metrics under
 * the cache lock. The display id is never checked, so events for any display trigger the same
 * work.
 */
package app.barcode;

import android.hardware.display.DisplayManager;
import android.os.Handler;

import app.screen.DisplayCache;

import kotlin.Unit;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final int kind;
    public final Object owner;

    public DisplayChangeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    private final void handleDisplayChange(int displayId) {
    }

    private final void handleDisplayRemoval(int displayId) {
    }

    @Override
    public final void onDisplayAdded(int id) {
        switch (this.kind) {
            case 0:
                return;
            default:
                DisplayCache displayCache = (DisplayCache) this.owner;
                // Both fields are cleared in one locked step, so a reader holding the lock never
                // sees one cleared without the other.
                synchronized (displayCache.lock) {
                    displayCache.cachedDisplay = null;
                    displayCache.cachedMetrics = null;
                    Unit unit = Unit.INSTANCE;
                }
                return;
        }
    }

    @Override
    public final void onDisplayChanged(int id) {
        switch (this.kind) {
            case 0:
                OrientationTracker orientationTracker = (OrientationTracker) this.owner;
                orientationTracker.updateOrientation();
                Handler handler = orientationTracker.handler;
                MultiTaskRunnable multiTaskRunnable = orientationTracker.updateTask;
                handler.postDelayed(multiTaskRunnable, 150L);
                handler.postDelayed(multiTaskRunnable, 500L);
                return;
            default:
                DisplayCache displayCache = (DisplayCache) this.owner;
                synchronized (displayCache.lock) {
                    displayCache.cachedDisplay = null;
                    displayCache.cachedMetrics = null;
                    Unit unit = Unit.INSTANCE;
                }
                return;
        }
    }

    @Override
    public final void onDisplayRemoved(int id) {
        switch (this.kind) {
            case 0:
                return;
            default:
                DisplayCache displayCache = (DisplayCache) this.owner;
                synchronized (displayCache.lock) {
                    displayCache.cachedDisplay = null;
                    displayCache.cachedMetrics = null;
                    Unit unit = Unit.INSTANCE;
                }
                return;
        }
    }
}
