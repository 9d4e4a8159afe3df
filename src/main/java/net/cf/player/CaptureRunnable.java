/*
 * Defers one of two calls that use four captured objects and a long: kind 0 runs a SegmentedRun
 * worker, and any other kind reports a lost capture buffer to a camera callback.
 */
package net.cf.player;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class CaptureRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final long number;

    public CaptureRunnable(Object first, Object second, Object third, Object fourth, long number, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The fields are typed Object, so a wrong argument type surfaces as
                // ClassCastException only when run executes, not at construction.
                SegmentedRun.runWorker((SegmentedRun) this.first, (ChunkQueue) this.second, (AtomicReference) this.third, (AtomicInteger) this.fourth, this.number);
                return;
            default:
                o.o_2 callbacks = (o.o_2) this.first;
                CameraCaptureSession session = (CameraCaptureSession) this.second;
                CaptureRequest request = (CaptureRequest) this.third;
                Surface surface = (Surface) this.fourth;
                // number is passed as the frame number of the lost buffer, while in kind 0 the
                // same field goes to runWorker.
                callbacks.a.onCaptureBufferLost(session, request, surface, this.number);
                return;
        }
    }
}
