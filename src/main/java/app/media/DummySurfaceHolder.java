/*
 * Presents an existing Surface as a SurfaceHolder with a settable frame and at most one callback.
 * Only the size path is live: setFixedSize resizes the frame and reports it to the callback, while
 * canvas locking is refused.
 */
package app.media;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class DummySurfaceHolder implements SurfaceHolder {
  public final Surface surface;
  /**
   * Empty (all zero) unless a size is given at construction or through setFixedSize.
   */
  public final Rect surfaceFrame = new Rect();

  /**
   * Only one callback is kept, so addCallback replaces any earlier one.
   */
  public SurfaceHolder.Callback callback;

  public DummySurfaceHolder(final Surface surface) {
    this.surface = surface;
  }

  public DummySurfaceHolder(final Surface surface, final int width, final int height) {
    this(surface);
    surfaceFrame.set(0, 0, width, height);
  }

  @Override
  public void addCallback(final SurfaceHolder.Callback callback) {
    this.callback = callback;
  }

  @Override
  public void removeCallback(final SurfaceHolder.Callback callback) {
    // Clears only when given the same instance; any other argument is ignored.
    if (this.callback == callback) this.callback = null;
  }

  @Override
  public Surface getSurface() {
    return surface;
  }

  @Override
  public Rect getSurfaceFrame() {
    return surfaceFrame;
  }

  @Override
  public Canvas lockCanvas() {
    // Drawing through a canvas is not supported; callers get UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public Canvas lockCanvas(final Rect dirty) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unlockCanvasAndPost(final Canvas canvas) {}

  @Override
  public boolean isCreating() {
    return false;
  }

  @Override
  public void setType(final int type) {}

  @Override
  public void setFixedSize(final int width, final int height) {
    // The frame is updated before the callback runs, so getSurfaceFrame inside surfaceChanged
    // already returns the new size.
    surfaceFrame.set(0, 0, width, height);
    if (callback != null) {
      callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
    }
  }

  @Override
  public void setSizeFromLayout() {}

  @Override
  public void setFormat(final int format) {}

  @Override
  public void setKeepScreenOn(final boolean screenOn) {}
}
