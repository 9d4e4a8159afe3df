/*
 * Follows the activity's display rotation and streams it as Orientation values to the sink that
 * onListen installs. Display changes via DisplayChangeListener and sensor quarter-turns via
 * RotationListener both call updateOrientation and post updateTask for rechecks at 150 and 500 ms
 * on the main-looper handler. updateOrientation reports every raw rotation to rotationCallback but
 * emits an Orientation only when it differs from lastOrientation, posting the emission to the same
 * handler. release disables the listeners and cancels pending rechecks.
 */
package app.barcode;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import app.camera.async.RotationCallback;
import app.orientation.Orientation;
import app.stream.EventEmitter;
import app.stream.EventTarget;
import app.stream.StreamListener;

public final class OrientationTracker implements StreamListener {
    public final Activity activity;
    public final DisplayChangeListener displayListener;
    public EventEmitter eventSink;
    public final Handler handler;
    public Orientation lastOrientation;
    public int lastRotation;
    public RotationCallback rotationCallback;
    public RotationListener orientationListener;
    public final MultiTaskRunnable updateTask;

    public OrientationTracker(Activity activity) {
        // getClass() makes a null activity fail here with NullPointerException.
        activity.getClass();
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.updateTask = new MultiTaskRunnable(0, this);
        // -1 is outside the 0 to 3 range RotationListener computes, so its first bucket always
        // counts as a change.
        this.lastRotation = -1;
        this.displayListener = new DisplayChangeListener(0, this);
    }

    // Reports the raw rotation and posts the orientation to the sink when it changed.
    public final void updateOrientation() {
        RotationCallback callback = this.rotationCallback;
        if (callback != null) {
            callback.invoke(currentDisplay().getRotation());
        }
        Orientation orientationCurrentOrientation = currentOrientation();
        // Enum values compare by identity, and the first call always emits because lastOrientation
        // starts null.
        if (orientationCurrentOrientation != this.lastOrientation) {
            this.lastOrientation = orientationCurrentOrientation;
            OrientationNotifyRunnable orientationNotifyRunnable = new OrientationNotifyRunnable(this, orientationCurrentOrientation, 0);
            this.handler.post(orientationNotifyRunnable);
        }
    }

    public final Display currentDisplay() {
        Display display;
        // From API 30 the activity's own display is used, falling back to the window manager's
        // default display when the activity has none; older versions always use the default
        // display.
        if (Build.VERSION.SDK_INT >= 30) {
            display = this.activity.getDisplay();
            if (display == null) {
                Object systemService = this.activity.getSystemService("window");
                systemService.getClass();
                display = ((WindowManager) systemService).getDefaultDisplay();
                display.getClass();
            }
        } else {
            Object systemService2 = this.activity.getSystemService("window");
            systemService2.getClass();
            display = ((WindowManager) systemService2).getDefaultDisplay();
            display.getClass();
        }
        return display;
    }

    public final Orientation currentOrientation() {
        int rotation = currentDisplay().getRotation();
        if (rotation != 0) {
            // Surface rotations 0 to 3 map to PORTRAIT_UP, LANDSCAPE_LEFT, PORTRAIT_DOWN and
            // LANDSCAPE_RIGHT; any other value gives PORTRAIT_UP.
            return rotation != 1 ? rotation != 2 ? rotation != 3 ? Orientation.PORTRAIT_UP : Orientation.LANDSCAPE_RIGHT : Orientation.PORTRAIT_DOWN : Orientation.LANDSCAPE_LEFT;
        }
        return Orientation.PORTRAIT_UP;
    }

    public final void release() {
        RotationListener rotationListener = this.orientationListener;
        if (rotationListener != null) {
            rotationListener.disable();
        }
        Object systemService = this.activity.getSystemService("display");
        systemService.getClass();
        ((DisplayManager) systemService).unregisterDisplayListener(this.displayListener);
        // removeCallbacks drops every pending post of updateTask, both the 150 ms and the 500 ms
        // rechecks.
        this.handler.removeCallbacks(this.updateTask);
        this.rotationCallback = null;
    }

    @Override
    public final void onListen(Object arguments, EventTarget sink) {
        // The sink is held until onCancel; OrientationNotifyRunnable reads it when it runs, so
        // emissions that run after onCancel are dropped.
        this.eventSink = (EventEmitter) sink;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.eventSink = null;
    }
}
