/*
 * Forwards every capability query to the delegate's own capabilities, except format support, which
 * passes through the renderer's policy. The owning renderer supplies that policy, so it must be
 * set before supportsFormat runs.
 */
package net.cf.player.ffmpeg;

import e2.p_2;

import n2.j_2;
import n2.p1_2;
import n2.q1_2;
import n2.r1_2;

/** Capabilities of the wrapped renderer, with format support passed through the decoder policy. */
public final class CfFfmpegAudioCapabilities implements r1_2 {

  private final r1_2 own;
  final CfFfmpegAudioRenderer renderer;

  public CfFfmpegAudioCapabilities(p1_2 delegate, CfFfmpegAudioRenderer renderer) {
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
  public void setListener(q1_2 listener) {
    own.setListener(listener);
  }

  @Override
  public int supportsFormat(p_2 format) throws j_2 {
    // The delegate's answer is computed first and given to the policy, whose result is returned; a
    // j_2 thrown by the delegate propagates.
    return renderer.policy.audioSupport(format, own.supportsFormat(format));
  }

  @Override
  public int supportsMixedMimeTypeAdaptation() {
    return own.supportsMixedMimeTypeAdaptation();
  }
}
