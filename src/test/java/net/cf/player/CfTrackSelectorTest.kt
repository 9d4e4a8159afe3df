/*
 * Robolectric tests that run CfTrackSelector end to end against a fixed bandwidth estimate and one
 * fake video renderer, then check which formats it keeps and which it plays. The select helper
 * builds a fresh selector, calls init before selectTracks, and then calls updateSelectedTrack
 * once, so the adaptive choice is made before the formats are read back. The tests cover the
 * screen-size cap and its lifting on a TV, how the renderer's name changes what the group may
 * hold, and how a format's bitrate is judged against the estimate.
 */
package net.cf.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.upstream.BandwidthMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CfTrackSelectorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Sizes stay within the test display, the selector's viewport.
    private fun video(height: Int, average: Int, peak: Int) =
        Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(height * 16 / 9).setHeight(height)
            .setAverageBitrate(average).setPeakBitrate(peak).build()

    // Selects among the formats for a renderer that handles the first (140, as the FFmpeg renderer
    // reports) and the others beyond its capabilities (3), at an estimate of 5 Mbit/s (0.7 usable).
    private fun select(rendererName: String, vararg formats: Format): List<Format> {
        val selector = CfTrackSelector(context)
        selector.init({}, object : BandwidthMeter {
            override fun getBitrateEstimate() = 5_000_000L
            override fun getTransferListener() = null
            override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {}
            override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {}
        })
        val renderer = object : RendererCapabilities {
            override fun getName() = rendererName
            override fun getTrackType() = C.TRACK_TYPE_VIDEO
            // Support is keyed on height alone, so any format as tall as the first one counts as
            // handled.
            override fun supportsFormat(format: Format) = if (format.height == formats[0].height) 0x8C else 0x0B
            override fun supportsMixedMimeTypeAdaptation() = RendererCapabilities.ADAPTIVE_NOT_SEAMLESS
        }
        val result = selector.selectTracks(
            arrayOf(renderer), TrackGroupArray(TrackGroup(*formats)), MediaPeriodId(Any()), Timeline.EMPTY,
        )
        val selection = result.selections[0]!!
        // With playback and buffered positions at 0, an unset available duration, an empty queue
        // and no chunk iterators, the choice rests only on the 5 Mbit/s estimate.
        selection.updateSelectedTrack(0L, 0L, C.TIME_UNSET, emptyList(), arrayOf<MediaChunkIterator>())
        // The result lists the selection's formats by index with the played one appended, so a
        // test's last element is the format chosen; a fixed selection of one track gives two equal
        // entries.
        return (0 until selection.length()).map { selection.getFormat(it) } + selection.selectedFormat
    }

    @Test
    fun videoSizeIsCappedToTheScreenExceptOnTv() {
        // The test display is smaller than 1920x1080, so the cap is raised to it.
        val parameters = CfTrackSelector(context).parameters
        assertEquals(1920, parameters.maxVideoWidth)
        assertEquals(1080, parameters.maxVideoHeight)
        shadowOf(context.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertNull(CfTrackSelector.screenCap(context))
        assertEquals(Int.MAX_VALUE, CfTrackSelector(context).parameters.maxVideoWidth)
    }

    @Test
    fun ffmpegRendererClaimsTheWholeGroup() {
        val handled = video(144, 1_000_000, 1_000_000)
        val beyond = video(180, 2_000_000, 2_000_000)
        // Under the FFmpeg renderer's name the selection holds both formats, higher bitrate first,
        // and plays the one the renderer does not report support for; under
        // MediaCodecVideoRenderer only the handled format is kept.
        assertEquals(listOf(beyond, handled, beyond), select("CfFfmpegVideoRenderer", handled, beyond))
        assertEquals(listOf(handled, handled), select("MediaCodecVideoRenderer", handled, beyond))
    }

    @Test
    fun adaptiveSelectionJudgesBurstyFormatsByTheirAverage() {
        val low = video(144, 800_000, 1_000_000)
        // Peak above twice the average: judged at 1.5 x 2 Mbit/s = 3 Mbit/s, within 3.5.
        val bursty = video(180, 2_000_000, 5_000_000)
        assertEquals(bursty, select("CfFfmpegVideoRenderer", low, bursty).last())
        // Peak under twice the average: judged at its 3.9 Mbit/s peak, beyond 3.5.
        val steady = video(180, 2_000_000, 3_900_000)
        assertEquals(low, select("CfFfmpegVideoRenderer", low, steady).last())
    }
}
