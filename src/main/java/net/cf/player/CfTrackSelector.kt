/*
 * Configures the player's track selection: the constructor gives the DefaultTrackSelector base a
 * CfAdaptiveFactory, init rebuilds the base parameters with mixed-MIME-type and non-seamless
 * video adaptation allowed and the screen size as the maximum video size, and
 * selectAllTracks upgrades the named renderer's support flags in place before the base selection
 * reads them.
 */
package net.cf.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.media3.common.C
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo

/**
 * The selector the [androidx.media3.exoplayer.ExoPlayer] is built with.
 *
 *  - It hands adaptive selection to [CfAdaptiveFactory] and, for the
 *    [CF_VIDEO_RENDERER_NAME] renderer, claims every member of a group that
 *    has a handled format ([claimWholeGroup]).
 *  - It sizes the video parameters from the screen ([screenCap]).
 */
class CfTrackSelector(context: Context) :
    DefaultTrackSelector(context, CfAdaptiveFactory())
{
    init {
        val screen = screenCap(context)
        val builder = parameters.buildUpon()
        builder.setAllowVideoMixedMimeTypeAdaptiveness(true)
        builder.setAllowVideoNonSeamlessAdaptiveness(true)
        // On a TV screenCap returns null, so the maximum video size keeps whatever the builder
        // started with.
        if (screen != null) {
            builder.setMaxVideoSize(screen.first, screen.second)
        }
        setParameters(builder.build())
    }

    /**
     * Lets the FFmpeg video renderer take whole groups: every group support
     * array of that renderer goes through [claimWholeGroup] before the stock
     * selection runs.
     */
    override fun selectAllTracks(
        mappedTrackInfo: MappedTrackInfo,
        rendererFormatSupports: Array<Array<IntArray>>,
        rendererMixedMimeTypeAdaptationSupports: IntArray,
        params: Parameters,
    ): Array<ExoTrackSelection.Definition?> {
        // Indices whose renderer name differs from CF_VIDEO_RENDERER_NAME are skipped, so other
        // renderers keep their flags unchanged.
        for (i in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererName(i) != CF_VIDEO_RENDERER_NAME) continue
            for (groupSupport in rendererFormatSupports[i]) {
                claimWholeGroup(groupSupport)
            }
        }
        return super.selectAllTracks(
            mappedTrackInfo,
            rendererFormatSupports,
            rendererMixedMimeTypeAdaptationSupports,
            params,
        )
    }

    /**
     * If any member of the group is handled (format support 4), every member
     * that only exceeds capabilities (format support 3) is reported as
     * handled too, keeping its adaptive (0x18) and tunneling (0x20) bits and
     * setting bit 0x80.
     */
    private fun claimWholeGroup(flags: IntArray) {
        if (flags.any { (it and RendererCapabilities.FORMAT_SUPPORT_MASK) == C.FORMAT_HANDLED }) {
            for (i in flags.indices) {
                val flag = flags[i]
                if ((flag and RendererCapabilities.FORMAT_SUPPORT_MASK) == C.FORMAT_EXCEEDS_CAPABILITIES) {
                    // Example: 0x1B (bits 0x18, support 3) becomes 0x18 | 4 | 0x80 = 0x9C. Bits
                    // other than 0x20 and 0x18 are dropped, and members whose low three bits are
                    // not 3 keep their flags.
                    flags[i] = (flag and RendererCapabilities.TUNNELING_SUPPORT_MASK) or
                        ((flag and RendererCapabilities.ADAPTIVE_SUPPORT_MASK) or C.FORMAT_HANDLED) or
                        RendererCapabilities.DECODER_SUPPORT_PRIMARY
                }
            }
        }
    }

    companion object {
        // Renderer whose track groups are claimed whole.
        private const val CF_VIDEO_RENDERER_NAME = "CfFfmpegVideoRenderer"

        /**
         * The default display's physical size as (long side, short side), at
         * least 1920x1080; 1920x1080 when the display mode can not be read,
         * and null in TV UI mode.
         */
        fun screenCap(context: Context): Pair<Int, Int>? {
            // A missing UiModeManager makes this test null rather than true, so only a confirmed
            // television mode returns null.
            if ((context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                    ?.let { it.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION } == true
            ) {
                return null
            }
            val mode = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                ?.getDisplay(Display.DEFAULT_DISPLAY)?.mode ?: return Pair(1920, 1080)
            // Max and min make a portrait mode give the same pair as landscape: 720x1600 becomes
            // (1600, 720), which is raised to (1920, 1080), while 2560x1440 passes through
            // unchanged.
            val width = maxOf(mode.physicalWidth, mode.physicalHeight).coerceAtLeast(1920)
            val height = minOf(mode.physicalWidth, mode.physicalHeight).coerceAtLeast(1080)
            return Pair(width, height)
        }
    }
}
