// Stand-in for the Flutter embedding (io.flutter.view.TextureRegistry): no registry serves it.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer(SurfaceLifecycle lifecycle);

    /** With manual, the producer's owner keeps its surface for the producer's whole life. */
    enum SurfaceLifecycle { automatic, manual }

    /** A texture that Flutter draws, fed through a Surface. */
    interface SurfaceProducer {
        long id();

        void release();

        void setSize(int width, int height);

        Surface getSurface();

        void setCallback(Callback callback);

        /** Tells the owner when the surface is replaced or taken away. */
        interface Callback {
            default void onSurfaceAvailable() {
                onSurfaceCreated();
            }

            @Deprecated
            default void onSurfaceCreated() {
            }

            default void onSurfaceCleanup() {
                onSurfaceDestroyed();
            }

            @Deprecated
            default void onSurfaceDestroyed() {
            }
        }
    }
}
