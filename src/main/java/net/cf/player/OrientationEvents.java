/*
 * Turns device orientation readings into OrientationMessage events of 0, 90, 180 or 270 for the
 * listening sink. setContext must be called before onListen, which creates and enables an
 * OrientationEventListener; onCancel and stop disable it and drop the sink. last holds the latest
 * rotation sent, so repeated readings in the same band send nothing.
 */
package net.cf.player;

import android.content.Context;
import android.view.OrientationEventListener;

final class OrientationEvents extends DeviceOrientationsStreamHandler {
    private Context context;
    private OrientationEventListener listener;
    PigeonEventSink<OrientationMessage> sink;
    int last = -1;

    public final Context getContext() {
        return this.context;
    }

    @Override
    public void onCancel(Object arguments) {
        stop();
    }

    @Override
    public void onListen(Object arguments, PigeonEventSink<OrientationMessage> pigeonEventSink) {
        // The sink is stored even without a context, but with no listener nothing is ever sent to
        // it.
        this.sink = pigeonEventSink;
        Context context = this.context;
        if (context == null) {
            return;
        }
        // Reset so that the first band reached after listening is always sent.
        this.last = -1;
        OrientationEventListener orientationEventListener = this.listener;
        if (orientationEventListener != null) {
            // A second onListen disables the earlier listener, so only one keeps reporting.
            orientationEventListener.disable();
        }
        OrientationEventListener newListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation;
                // -1 is the listener's unknown-orientation value and is ignored.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Snap to the nearest quarter turn; angles between the bands are ignored.
                if (orientation >= 330 || orientation <= 30) {
                    rotation = 0;
                } else if (60 <= orientation && orientation < 121) {
                    rotation = 270;
                } else if (150 <= orientation && orientation < 211) {
                    rotation = 180;
                } else if (240 > orientation || orientation >= 301) {
                    return;
                } else {
                    rotation = 90;
                }
                if (rotation == OrientationEvents.this.last) {
                    return;
                }
                OrientationEvents.this.last = rotation;
                PigeonEventSink currentSink = OrientationEvents.this.sink;
                if (currentSink != null) {
                    currentSink.success(new OrientationMessage(rotation));
                }
            }
        };
        // A listener that cannot detect orientation is still stored, though not enabled, so stop
        // always has one to disable.
        if (newListener.canDetectOrientation()) {
            newListener.enable();
        }
        this.listener = newListener;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void stop() {
        OrientationEventListener orientationEventListener = this.listener;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        this.listener = null;
        this.sink = null;
    }
}
