/*
 * Adaptive track selection that forwards fixed tuning numbers to its base class and changes its
 * eligibility rule. canSelectFormat checks realisticBitrate against the effective bitrate it is
 * given. The bitrate rule sits in the companion as a pure function of the format and the declared
 * bitrate, so it can be applied without an instance.
 */
package net.cf.player

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.source.chunk.Chunk
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter
import kotlin.math.min

/**
 * Adaptive track selection with a *realistic* bitrate estimate.
 *
 * When a format declares a peak more than twice its declared average, the format is judged by its
 * average (×[AVERAGE_HEADROOM], capped at the track bitrate) rather than by the declared bitrate.
 * Rebuffers and discontinuities do not change the selection, and loading chunks are never cancelled.
 */
class CfAdaptiveTrackSelection(
    group: TrackGroup,
    tracks: IntArray,
    type: Int,
    bandwidthProvider: BandwidthMeter,
    adaptationCheckpoints: List<AdaptiveTrackSelection.AdaptationCheckpoint>
) : AdaptiveTrackSelection(
    group,
    tracks,
    type,
    bandwidthProvider,
    DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS.toLong(),
    DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS.toLong(),
    DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS.toLong(),
    DEFAULT_MAX_WIDTH_TO_DISCARD,
    DEFAULT_MAX_HEIGHT_TO_DISCARD,
    DEFAULT_BANDWIDTH_FRACTION,
    DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
    adaptationCheckpoints,
    Clock.DEFAULT
) {

    /**
     * A format is eligible when its adjusted bitrate fits within the effective bitrate, with
     * equality counting as a fit.
     */
    override fun canSelectFormat(format: Format, trackBitrate: Int, effectiveBitrate: Long): Boolean =
        realisticBitrate(format, trackBitrate) <= effectiveBitrate

    override fun onDiscontinuity() {}

    override fun onRebuffer() {}

    /**
     * Returning false keeps every chunk that is already loading, whatever the playback position.
     */
    override fun shouldCancelChunkLoad(playbackPositionUs: Long, loadingChunk: Chunk, queue: List<MediaChunk>): Boolean = false

    companion object {
        private const val AVERAGE_HEADROOM = 1.5

        /**
         * Example: average 2,000,000, peak 5,000,000 and declared 4,500,000. The peak exceeds
         * 4,000,000, and 3,000,000 is below 4,500,000, so the result is 3,000,000. A peak of
         * 3,900,000 would return 4,500,000.
         */
        fun realisticBitrate(declaredFormat: Format, declared: Int): Long {
            val average = declaredFormat.averageBitrate
            val peak = declaredFormat.peakBitrate
            // Both values must be positive, and doubling with 2L keeps the product in Long.
            if (average > 0 && peak > 0 && peak > average * 2L) {
                // Peak declared far above the average: judge by the average with some headroom.
                return min((average * AVERAGE_HEADROOM).toLong(), declared.toLong())
            }
            return declared.toLong()
        }
    }
}
