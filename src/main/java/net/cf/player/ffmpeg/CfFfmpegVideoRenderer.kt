/*
 * Decodes video through the ffmpeg decoder class, draws each output buffer with a GL YUV renderer,
 * and regulates decoder load by changing its skip flags. Each rendered or dropped buffer feeds a
 * timed window in evaluateLoad, which records a decode-rate ceiling for the current flags and then
 * moves one step up or down the active profile. Step choice reads the shared ceilings map, the
 * needed rate derived from frame rate and speed, and the clean-window and relax counters. A new
 * decoder receives the current flags when created, and later changes reach it through setStep.
 * Enabling the renderer or changing speed runs resetLoad, which starts again from the step the
 * known ceilings suggest.
 */
package net.cf.player.ffmpeg

import android.os.Handler
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Log
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.VideoDecoderOutputBuffer
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.video.DecoderVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.util.HashMap

/**
 * Decodes video with ffmpeg and renders it to the surface through the GL
 * renderer.
 *
 * A load regulator picks the decoder's skip flags: it raises the step when
 * a window drops too many frames and tries the next-lower step after a
 * stretch of clean windows. The decode rate measured at each skip level
 * (its ceiling) is kept, so a step that cannot reach the needed rate is
 * not chosen or probed again while that measurement is fresh.
 */
class CfFfmpegVideoRenderer(
    allowedJoiningTimeMs: Long,
    handler: Handler?,
    eventListener: VideoRendererEventListener?,
    maxDroppedFramesToNotify: Int,
    private val policy: CfDecoderPolicy
) : DecoderVideoRenderer(
        allowedJoiningTimeMs,
        handler,
        eventListener,
        maxDroppedFramesToNotify
    ) {

    /**
     * Owns the EGL drawing state: only the surface is released when the output changes, and
     * everything is released on disable.
     */
    private val gl = CfYuvGlRenderer()
    /**
     * Kept only to push skip flags and output mode; null until createDecoder runs and again after
     * disable.
     */
    private var decoder: CfFfmpegVideoDecoder? = null
    /**
     * Format of the current decoder; the source of the needed rate and of the HDR check.
     */
    private var decodingFormat: Format? = null

    // Skip-flag values per step, from no skipping to the most skipping:
    // NORMAL_STEPS at normal speed, FAST_STEPS above it.
    private var steps = NORMAL_STEPS
    // Index into [steps] currently in use.
    private var step = 0
    // Decode rate measured per skip-flag value, with the time the slow
    // window that set it was seen. Clean windows only raise an existing one.
    private val ceilings = HashMap<Int, Ceiling>()
    /**
     * Consecutive clean windows since the last slow or dropping window, or since the last relax
     * attempt.
     */
    private var cleanWindows = 0
    // Consecutive slow windows at the top step, counted for HDR streams
    // (see [noteHeavy]).
    private var heavyWindows = 0
    // Clean windows to wait before trying the next-lower step. Doubles after
    // each failed probe, up to [MAX_RELAX_WINDOWS].
    private var cleanWindowsToRelax = RELAX_WINDOWS
    // True after a step-down probe, until a slow window ends it.
    private var relaxed = false
    /**
     * Start of the open measuring window; zero means no window is open, and the next evaluated
     * frame opens one.
     */
    private var windowStartMs = 0L
    private var windowRendered = 0
    private var windowDropped = 0
    // Target playback speed; scales the needed decode rate.
    private var playbackSpeed = 1f

    override fun getName(): String = NAME

    /**
     * Checks run in order (not video, codec not handled by the decoder, any crypto type), and the
     * policy gets the final say on the value returned.
     */
    override fun supportsFormat(format: Format): Int {
        val mimeType = format.sampleMimeType
        val support = when {
            !MimeTypes.isVideo(mimeType) -> RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0)
            !CfFfmpegVideoDecoder.supports(mimeType) -> RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0)
            format.cryptoType != C.CRYPTO_TYPE_NONE -> RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM, 0, 0, 0)
            else -> 140
        }
        return policy.videoSupport(format, support)
    }

    override fun canReuseDecoder(
        decoderName: String,
        oldFormat: Format,
        newFormat: Format
    ): DecoderReuseEvaluation {
        // Initialization data is the codec configuration; only a change in
        // it (or in the MIME type) needs a new native decoder context. The
        // entries are compared by content, not by reference.
        val sameCodecConfig = oldFormat.initializationData.size ==
            newFormat.initializationData.size &&
            oldFormat.initializationData.indices.all {
                oldFormat.initializationData[it]
                    .contentEquals(newFormat.initializationData[it])
            }
        // A new MIME type or codec configuration always rules out reuse.
        val reuse = oldFormat.sampleMimeType == newFormat.sampleMimeType && sameCodecConfig
        // 3: reuse without reconfiguration, 0: no reuse;
        // 32: discarded because the initialization data changed.
        return DecoderReuseEvaluation(
            decoderName,
            oldFormat,
            newFormat,
            if (reuse) DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION else DecoderReuseEvaluation.REUSE_RESULT_NO,
            if (reuse) 0 else DecoderReuseEvaluation.DISCARD_REASON_INITIALIZATION_DATA_CHANGED
        )
    }

    override fun createDecoder(
        format: Format,
        mediaCrypto: CryptoConfig?
    ): CfFfmpegVideoDecoder {
        val newDecoder = CfFfmpegVideoDecoder(format, threadCount())
        // Ceilings describe one stream's cost, so they are dropped when the format differs from
        // the one last decoded.
        if (format != decodingFormat) ceilings.clear()
        // Starts the new decoder at the regulator's current step, as setStep had no decoder to
        // reach before.
        newDecoder.skipFlags = getSkipFlags()
        decoder = newDecoder
        decodingFormat = format
        // A new decoder restarts the HDR slow-window count.
        heavyWindows = 0
        return newDecoder
    }

    override fun handleMessage(messageType: Int, message: Any?) {
        // Message type 1 sets the video output.
        if (messageType == Renderer.MSG_SET_VIDEO_OUTPUT && message !== output) {
            // A new output surface is a new EGL target.
            gl.releaseSurface()
            // Compared by identity, so passing the same surface again keeps the EGL surface.
            output = message
        }
        super.handleMessage(messageType, message)
    }

    override fun onEnabled(joining: Boolean, mayRenderStartOfStream: Boolean) {
        super.onEnabled(joining, mayRenderStartOfStream)
        // Enabling starts with no ceilings and, through resetLoad, a fresh step choice.
        ceilings.clear()
        resetLoad()
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamWasReset: Boolean) {
        super.onPositionReset(positionUs, joining, sampleStreamWasReset)
        // A seek discards the partial window, since its timing would span the jump.
        resetLoadWindow()
    }

    override fun onDisabled() {
        // Drops all GL state before the base class tears down the decoder.
        gl.release()
        decoder = null
        super.onDisabled()
    }

    override fun setDecoderOutputMode(outputMode: Int) {
        // Forwarded only when a decoder exists.
        decoder?.outputMode = outputMode
    }

    override fun setPlaybackSpeed(currentPlaybackSpeed: Float, targetPlaybackSpeed: Float) {
        // Only the target speed matters; repeating the same target keeps the regulator's state.
        if (targetPlaybackSpeed == playbackSpeed) return
        playbackSpeed = targetPlaybackSpeed
        // The needed rate and the step profile depend on the speed.
        resetLoad()
    }

    // A backlog deeper than [KEYFRAME_DROP_US] is flushed to the next keyframe.
    override fun shouldDropBuffersToKeyframe(
        earlierUs: Long,
        elapsedRealtimeUs: Long
    ): Boolean = earlierUs < -KEYFRAME_DROP_US

    override fun dropOutputBuffer(buffer: VideoDecoderOutputBuffer) {
        // Drops count toward the window that decides whether the decoder is slow.
        windowDropped++
        updateDroppedBufferCounters(0, 1)
        // The buffer is returned before the load check, which may change the skip flags.
        buffer.release()
        evaluateLoad()
    }

    override fun renderOutputBufferToSurface(buffer: VideoDecoderOutputBuffer, surface: Surface) {
        // The buffer is released whether or not drawing worked; a failed draw throws without being
        // counted as rendered.
        val rendered = gl.render(buffer, surface)
        buffer.release()
        if (!rendered) throw CfFfmpegException("Rendering to surface failed")
        windowRendered++
        evaluateLoad()
        logCounters()
    }

    override fun supportsResetPositionWithoutKeyFrameReset(positionUs: Long): Boolean = false

    /**
     * Called after every rendered or dropped buffer, it judges each window once at least
     * LOAD_WINDOW_MS has passed. Example: 40 rendered and 10 dropped in 2000 ms gives 50 frames,
     * and 10 * 5 >= 50, so the window is slow, and 50 * 1000 / 2000 = 25 fps is recorded.
     */
    private fun evaluateLoad() {
        val now = android.os.SystemClock.elapsedRealtime()
        if (windowStartMs == 0L) windowStartMs = now
        val elapsed = now - windowStartMs
        if (elapsed < LOAD_WINDOW_MS) return
        val output = windowRendered + windowDropped
        val slow = output >= MIN_WINDOW_FRAMES &&
            windowDropped * OVERLOAD_RATIO >= output
        // Example: 48 frames over 4500 ms exceeds 4000 ms, so no rate is recorded, but the slow
        // verdict still applies.
        if (output >= MIN_WINDOW_FRAMES && elapsed <= 2 * LOAD_WINDOW_MS) {
            // Recorded before the window counters reset below. A window
            // stretched past twice the regular length carries a stall and
            // does not feed the rate.
            noteRate(output * 1000f / elapsed, slow, now)
        }
        if (slow) {
            cleanWindows = 0
            noteHeavy()
            // At the top step there is nothing to raise, so the backoff and probe state stay as
            // they are.
            if (step < steps.size - 1) {
                if (relaxed) {
                    // The step-down was a probe that failed: wait
                    // progressively longer before the next.
                    cleanWindowsToRelax = (cleanWindowsToRelax * 2).coerceAtMost(MAX_RELAX_WINDOWS)
                }
                relaxed = false
                // Jump to the need-derived step when that is above the
                // next one.
                val need = neededFps()
                // Example: step 0, need 30, ceilings {0=25}: flags 0 give 25 and derived flags 1
                // give 27, both below 31.5, so chooseStep returns 2 and the regulator jumps
                // straight to the top.
                setStep(if (need != null) maxOf(step + 1, chooseStep(need)) else step + 1, need)
            }
        } else if (windowDropped > 0) {
            // Some drops, but not slow: hold the current step.
            cleanWindows = 0
        } else if (step > 0 && ++cleanWindows >= cleanWindowsToRelax) {
            // After a clean stretch, try the next-lower step if its
            // ceiling allows it.
            cleanWindows = 0
            // A refused probe still resets cleanWindows, so the next check waits for a full
            // stretch of clean windows.
            if (lowerStepFits(now)) {
                relaxed = true
                setStep(step - 1, neededFps())
            }
        }
        // Any window that is not slow breaks the HDR run, so only consecutive slow windows count.
        if (!slow) heavyWindows = 0
        // The next window starts where this one ended.
        windowStartMs = now
        windowRendered = 0
        windowDropped = 0
    }

    /**
     * Counts slow windows at the top step at normal speed; enough of them
     * in a row mark an HDR stream as too heavy for software decoding.
     */
    private fun noteHeavy() {
        // Only the top step at normal speed counts: lower steps can still be raised, and other
        // speeds inflate the load.
        if (step < steps.size - 1 || playbackSpeed != 1f) return
        val format = decodingFormat ?: return
        if (policy.videoMode != "smart") return
        if (!CfDecoderPolicy.isHdr(format)) return
        // Equality reports once per run; later slow windows in the same run do not report again.
        if (++heavyWindows == HDR_SLOW_WINDOWS) {
            Log.d(NAME, "hdr too heavy for sw: ${CfDecoderPolicy.sizeOf(format)}")
            policy.noteHdrSwSlow(format)
        }
    }

    /**
     * Records the decode rate measured at the current skip flags. A slow
     * window sets the ceiling; a clean window only raises an existing one
     * and keeps its measurement time.
     */
    private fun noteRate(fps: Float, dirty: Boolean, now: Long) {
        // The ceiling is keyed by flag value, not step index, so both profiles share measurements.
        val level = getSkipFlags()
        // Steps with flag 4 set keep no ceiling.
        if ((level and 4) == 0) {
            val previous = ceilings[level]
            if (dirty) {
                // A slow window means the decoder ran at full capacity, so its rate replaces any
                // earlier value and refreshes the timestamp.
                ceilings[level] = Ceiling(fps, now)
            } else if (previous != null && fps > previous.fps) {
                // Keeping the old timestamp means clean windows never make a ceiling fresh again;
                // after five minutes it no longer blocks a probe.
                ceilings[level] = Ceiling(fps, previous.measuredAtMs)
            }
        }
    }

    /** Measured ceiling for these skip flags, or one derived from the no-skip ceiling. */
    private fun ceilingOf(flags: Int): Float? {
        ceilings[flags]?.let { return it.fps }
        // Without a no-skip ceiling, an unmeasured level has no estimate.
        val base = ceilings[0] ?: return null
        // Example: no-skip ceiling 25 gives 27.0 for flags 1 and 30.0 for flags 2; other levels
        // get no estimate.
        return when (flags) {
            1 -> base.fps * LOOP_FILTER_GAIN
            2 -> base.fps * LOOP_FILTER_B_GAIN
            else -> null
        }
    }

    /** The first step whose ceiling reaches the needed rate with headroom. */
    private fun chooseStep(need: Float): Int {
        for (i in steps.indices) {
            val flags = steps[i]
            // Levels with flag 4 keep no ceiling, so they are taken whenever the scan reaches
            // them.
            if ((flags and 4) != 0) return i
            val ceiling = ceilingOf(flags)
            // An unknown ceiling counts as fitting, so unmeasured levels are tried before anything
            // higher. Example: need 24 asks for 25.2.
            if (ceiling == null || ceiling >= HEADROOM * need) return i
        }
        return steps.size - 1
    }

    /** Whether the next-lower step may be probed: its ceiling is unknown, stale or high enough. */
    private fun lowerStepFits(now: Long): Boolean {
        // With no known frame rate, every probe is allowed.
        val need = neededFps() ?: return true
        val flags = steps[step - 1]
        // Freshness is judged by the lower level's own ceiling, or else by the no-skip one its
        // estimate derives from.
        val ceiling = ceilings[flags] ?: ceilings[0] ?: return true
        if (now - ceiling.measuredAtMs > CEILING_FRESH_MS) return true
        val lowerCeiling = ceilingOf(flags) ?: return true
        return lowerCeiling >= need * HEADROOM
    }

    private fun neededFps(): Float? {
        val format = decodingFormat ?: return null
        val frameRate = format.frameRate
        // An unknown or zero frame rate yields null. Example: 24 fps at 1.5x speed needs 36 fps.
        return if (frameRate > 0f) frameRate * playbackSpeed else null
    }

    /**
     * Log form sorted by flag value, e.g. {0=25.0, 1=27.3}.
     */
    private fun ceilingsText(): String =
        ceilings.entries.sortedBy { it.key }.joinToString(prefix = "{", postfix = "}") {
            "${it.key}=%.1f".format(it.value.fps)
        }

    /**
     * Full restart of the regulator, used on enable and on speed change; ceilings are kept here.
     */
    private fun resetLoad() {
        resetLoadWindow()
        cleanWindows = 0
        cleanWindowsToRelax = RELAX_WINDOWS
        relaxed = false
        // Read before the profile is swapped, because afterwards step 0 would index the new array.
        val current = getSkipFlags()
        // Speeds at or below normal use the normal profile.
        steps = if (playbackSpeed > 1f) FAST_STEPS else NORMAL_STEPS
        step = 0
        // Start from the step the known ceilings suggest for the needed rate.
        val need = neededFps()
        val chosen = if (need != null) chooseStep(need) else 0
        // When the chosen flags match those already in the decoder, only the index changes, with
        // no log line and no call to the decoder.
        if (steps[chosen] == current) step = chosen else setStep(chosen, need, current)
    }

    private fun resetLoadWindow() {
        windowStartMs = 0L
        windowRendered = 0
        windowDropped = 0
    }

    private fun getSkipFlags(): Int = steps[step]

    private fun setStep(to: Int, need: Float?, previous: Int = getSkipFlags()) {
        // Clamped, so callers may pass step + 1 or a computed index without a bounds check.
        step = to.coerceIn(0, steps.size - 1)
        val flags = getSkipFlags()
        val need = if (need != null) String.format("%.1f", need) else "?"
        Log.d(
            NAME,
            "decoder skip flags $previous -> $flags (step $step/${steps.size - 1}, " +
                "speed $playbackSpeed, need $need/s, ceilings ${ceilingsText()}, " +
                "rendered $windowRendered, dropped $windowDropped)"
        )
        // Without a decoder the flags wait in step until createDecoder applies them.
        decoder?.skipFlags = getSkipFlags()
    }

    /**
     * Timestamp of the last counter log; zero until the first rendered frame.
     */
    private var countersLoggedAtMs = 0L

    /**
     * Logs the cumulative decoder counters at most every COUNTERS_LOG_MS; the first call only
     * starts the timer.
     */
    private fun logCounters() {
        val now = android.os.SystemClock.elapsedRealtime()
        if (countersLoggedAtMs == 0L) countersLoggedAtMs = now
        if (now - countersLoggedAtMs < COUNTERS_LOG_MS) return
        countersLoggedAtMs = now
        val counters = decoderCounters
        Log.d(
            NAME,
            "rendered ${counters.renderedOutputBufferCount}, dropped ${counters.droppedBufferCount} " +
                "(max run ${counters.maxConsecutiveDroppedBufferCount}), " +
                "skipped ${counters.skippedOutputBufferCount}, to keyframe ${counters.droppedToKeyframeCount}, " +
                "skip flags ${getSkipFlags()}"
        )
    }

    companion object {
        const val NAME = "CfFfmpegVideoRenderer"

        /**
         * Minimum length of a load window; windows longer than twice this carry no rate.
         */
        private const val LOAD_WINDOW_MS = 2000L
        // Rendered + dropped frames a window needs before its verdict means
        // anything, and the drop ratio (one in five) that reads as slow.
        private const val MIN_WINDOW_FRAMES = 10
        private const val OVERLOAD_RATIO = 5
        // Clean windows before a step-down is tried.
        private const val RELAX_WINDOWS = 8
        // Upper bound of the backed-off relax wait.
        private const val MAX_RELAX_WINDOWS = 128
        // Ceilings older than this do not block a step-down.
        private const val CEILING_FRESH_MS = 5L * 60L * 1000L
        // Factors deriving the ceilings of skip flags 1 and 2 from the
        // no-skip ceiling while they are unmeasured.
        private const val LOOP_FILTER_GAIN = 1.08f
        private const val LOOP_FILTER_B_GAIN = 1.2f
        // Margin a ceiling must have over the needed rate.
        private const val HEADROOM = 1.05f
        // Consecutive slow windows at the top step that mark an HDR stream
        // as too heavy for software decoding.
        private const val HDR_SLOW_WINDOWS = 4
        /**
         * The last entry of each profile has flag 4 set, so the top step keeps no ceiling and is
         * always taken by chooseStep.
         */
        private val NORMAL_STEPS = intArrayOf(0, 1, 4)

        // Profile for playback faster than normal speed.
        private val FAST_STEPS = intArrayOf(0, 2, 6)

        /**
         * A buffer more than 1.5 s late causes a flush to the next keyframe.
         */
        private const val KEYFRAME_DROP_US = 1_500_000L
        private const val COUNTERS_LOG_MS = 5000L

        // Decoder threads: the core count, kept within 2..8.
        fun threadCount(): Int = Runtime.getRuntime().availableProcessors().coerceIn(2, 8)
    }

    /** When this level was measured, and how fast it ran. */
    class Ceiling(val fps: Float, val measuredAtMs: Long)

    /**
     * Last output object passed with message type 1; compared by identity to detect a surface
     * change.
     */
    private var output: Any? = null
}
