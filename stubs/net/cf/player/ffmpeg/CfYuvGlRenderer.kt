/*
 * A plain stand-in for the project's GL YUV renderer, which is not rebuilt here: it draws nothing.
 * render reports each frame as drawn so that CfFfmpegVideoRenderer's load regulation runs; the
 * release calls have no GL state to free.
 */
package net.cf.player.ffmpeg

import android.view.Surface
import androidx.media3.decoder.VideoDecoderOutputBuffer

class CfYuvGlRenderer {
    fun render(buffer: VideoDecoderOutputBuffer, surface: Surface): Boolean = true

    fun releaseSurface() {}

    fun release() {}
}
