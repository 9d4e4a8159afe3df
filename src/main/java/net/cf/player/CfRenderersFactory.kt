/*
 * Builds the player's renderer lists from the library defaults and then rearranges them. On the
 * audio side, the stock FFmpeg audio renderer, if the defaults added one, is wrapped with the
 * decoder policy and moved to the front. The audio sink routes decoded PCM through the channel
 * processor. On the video side, the stock MediaCodec renderer is rebuilt as the tone-mapping
 * renderer, and a policy-aware FFmpeg video renderer is put at index 0, ahead of it in list order.
 */
package net.cf.player

import android.content.Context
import android.os.Handler
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import net.cf.player.ffmpeg.CfDecoderPolicy
import net.cf.player.ffmpeg.CfFfmpegAudioRenderer
import net.cf.player.ffmpeg.CfFfmpegVideoRenderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/*
 * The renderer chain: the FFmpeg renderers go first, wrapped with the decoder policy, and
 * the MediaCodec video renderer is swapped for the tone-mapping one.
 */
class CfRenderersFactory(
  context: Context,
  private val channels: CfChannelProcessor,
  private val policy: CfDecoderPolicy,
  // Tone-mapper status from the video renderer; the default ignores it.
  private val onToneMap: (String, Boolean, Int) -> Unit = { _, _, _ -> },
) : DefaultRenderersFactory(context) {

  // The FFmpeg audio renderer moves to the front, wrapped with the decoder policy.
  override fun buildAudioRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    audioSink: AudioSink,
    eventHandler: Handler,
    eventListener: AudioRendererEventListener,
    outputArrayList: ArrayList<Renderer>,
  ) {
    super.buildAudioRenderers(
      context,
      extensionRendererMode,
      mediaCodecSelector,
      enableDecoderFallback,
      audioSink,
      eventHandler,
      eventListener,
      outputArrayList,
    )
    // The index is -1 when the defaults added no FfmpegAudioRenderer, and the audio list is then
    // left exactly as built.
    val ffmpegIndex = outputArrayList.indexOfFirst { it is FfmpegAudioRenderer }
    if (ffmpegIndex < 0) return
    // The renderer is removed before the wrapper is inserted, so the list never holds both the
    // bare renderer and its wrapped copy.
    val ffmpeg = outputArrayList.removeAt(ffmpegIndex)
    outputArrayList.add(0, CfFfmpegAudioRenderer(ffmpeg, policy))
  }

  override fun buildAudioSink(
    context: Context,
    enableFloatOutput: Boolean,
    enableParameterizedSpatialAudio: Boolean,
  ): AudioSink {
    val builder = DefaultAudioSink.Builder(context)
    builder.setEnableFloatOutput(enableFloatOutput)
    builder.setEnableAudioOutputPlaybackParameters(enableParameterizedSpatialAudio)
    // The channel processor sits in the sink's processor chain, so audio from any audio renderer
    // passes through it.
    builder.setAudioProcessorChain(DefaultAudioSink.DefaultAudioProcessorChain(channels))
    return builder.build()
  }

  override fun buildVideoRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    allowedVideoJoiningTimeMs: Long,
    outputArrayList: ArrayList<Renderer>,
  ) {
    super.buildVideoRenderers(
      context,
      extensionRendererMode,
      mediaCodecSelector,
      enableDecoderFallback,
      eventHandler,
      eventListener,
      allowedVideoJoiningTimeMs,
      outputArrayList,
    )
    // The MediaCodec renderer is replaced by the tone-mapping one built from the same
    // settings; the FFmpeg renderer goes to index 0.
    val mediaCodecIndex = outputArrayList.indexOfFirst { it.javaClass == MediaCodecVideoRenderer::class.java }
    // Exact class equality is used rather than an is check, so only the stock renderer matches and
    // subclasses are never rebuilt.
    if (mediaCodecIndex >= 0) {
      val builder = MediaCodecVideoRenderer.Builder(context)
      builder.setCodecAdapterFactory(codecAdapterFactory)
      builder.setMediaCodecSelector(mediaCodecSelector)
      builder.setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
      builder.setEnableDecoderFallback(enableDecoderFallback)
      builder.setEventHandler(eventHandler)
      builder.setEventListener(eventListener)
      // The same threshold of 50 goes to the FFmpeg video renderer below, so both video paths
      // report dropped frames at the same count.
      builder.setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
      outputArrayList[mediaCodecIndex] = CfMediaCodecVideoRenderer(builder, onToneMap)
    }
    // Unlike the audio path, this insert does not depend on what the defaults built, so the FFmpeg
    // video renderer is always present at index 0.
    outputArrayList.add(
      0,
      CfFfmpegVideoRenderer(
        allowedVideoJoiningTimeMs,
        eventHandler,
        eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
        policy,
      ),
    )
  }

  companion object {
    private const val MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50
  }
}
