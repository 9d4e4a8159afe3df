/*
 * Forwards every capability query to the delegate's own capabilities, except format support, which
 * passes through the renderer's policy. The owning renderer supplies that policy, so it must be
 * set before supportsFormat runs.
 */
package net.cf.player.ffmpeg;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

/** Capabilities of the wrapped renderer, with format support passed through the decoder policy. */
public final class CfFfmpegAudioCapabilities implements RendererCapabilities {

  private final RendererCapabilities own;
  final CfFfmpegAudioRenderer renderer;

  public CfFfmpegAudioCapabilities(Renderer delegate, CfFfmpegAudioRenderer renderer) {
    this.renderer = renderer;
    // Read once here and reused by every method below.
    own = delegate.getCapabilities();
  }

  @Override
  public void clearListener() {
    own.clearListener();
  }

  @Override
  public String getName() {
    return own.getName();
  }

  @Override
  public int getTrackType() {
    return own.getTrackType();
  }

  @Override
  public void setListener(RendererCapabilities.Listener listener) {
    own.setListener(listener);
  }

  @Override
  public int supportsFormat(Format format) throws ExoPlaybackException {
    // The delegate's answer is computed first and given to the policy, whose result is returned; a
    // ExoPlaybackException thrown by the delegate propagates.
    return renderer.policy.audioSupport(format, own.supportsFormat(format));
  }

  @Override
  public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
    return own.supportsMixedMimeTypeAdaptation();
  }
}
