// Stand-in for the Flutter embedding (io.flutter.embedding.engine.renderer.FlutterRenderer): no
// registry serves it. Each surface producer is a real Surface over its own SurfaceTexture; nothing
// draws the frames, and the surface stays until release.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private long nextId;

    @Override
    public SurfaceProducer createSurfaceProducer(SurfaceLifecycle lifecycle) {
        long id = nextId++;
        SurfaceTexture texture = new SurfaceTexture(false);
        Surface surface = new Surface(texture);
        return new SurfaceProducer() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                surface.release();
                texture.release();
            }

            @Override
            public void setSize(int width, int height) {
                texture.setDefaultBufferSize(width, height);
            }

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public void setCallback(Callback callback) {
                // The surface is never taken away here, so the callback has nothing to hear.
            }
        };
    }
}
