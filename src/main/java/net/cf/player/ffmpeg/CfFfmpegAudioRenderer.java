/*
 * Wraps a delegate renderer but answers capability queries with a CfFfmpegAudioCapabilities built
 * over it, so the decoder policy can adjust format support.
 */
package net.cf.player.ffmpeg;

import n2.p1_2;
import n2.q0_2;
import n2.r1_2;

/** Renderer that wraps another renderer and reports audio capabilities adjusted by the given
 * decoder policy. */
public final class CfFfmpegAudioRenderer extends q0_2 {

  final CfDecoderPolicy policy;
  private final CfFfmpegAudioCapabilities capabilities;

  public CfFfmpegAudioRenderer(p1_2 delegate, CfDecoderPolicy policy) {
    super(delegate);
    // The policy is assigned before the capabilities are built because they read it through this
    // renderer.
    this.policy = policy;
    capabilities = new CfFfmpegAudioCapabilities(delegate, this);
  }

  @Override
  public r1_2 getCapabilities() {
    return capabilities;
  }
}
