/*
 * Wraps a delegate renderer but answers capability queries with a CfFfmpegAudioCapabilities built
 * over it, so the decoder policy can adjust format support.
 */
package net.cf.player.ffmpeg;

import androidx.media3.exoplayer.ForwardingRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

/** Renderer that wraps another renderer and reports audio capabilities adjusted by the given
 * decoder policy. */
public final class CfFfmpegAudioRenderer extends ForwardingRenderer {

  final CfDecoderPolicy policy;
  private final CfFfmpegAudioCapabilities capabilities;

  public CfFfmpegAudioRenderer(Renderer delegate, CfDecoderPolicy policy) {
    super(delegate);
    // The policy is assigned before the capabilities are built because they read it through this
    // renderer.
    this.policy = policy;
    capabilities = new CfFfmpegAudioCapabilities(delegate, this);
  }

  @Override
  public RendererCapabilities getCapabilities() {
    return capabilities;
  }
}
