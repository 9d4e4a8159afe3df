/*
 * Downmixes 16-bit PCM with three to eight channels into stereo, or keeps stereo input as it is,
 * and then writes each frame in normal, swapped or mono order according to mode. onConfigure picks
 * a Layout by channel count and declares the output format. queueInput reads each frame into a
 * reused int array, sums it through the layout weights under a gain limit, and clamps the result
 * back to 16 bits. mode is read once per buffer, so a change applies from the next queued buffer.
 * onReset drops the layout until the next configure.
 */
package net.cf.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Client-side channel matrixing: downmixes 16-bit PCM with up to eight channels to stereo and
 * applies the selected channel mode (normal order, reversed order or mono).
 *
 * The weighted matrix sums into every output, so the gain is limited by the sum of the layout's
 * coefficients against a fixed headroom. Stereo input in [AUTO] mode is copied unchanged.
 */
@UnstableApi
class CfChannelProcessor : BaseAudioProcessor() {

    /**
     * Volatile so that a write from another thread is seen by queueInput. A value outside MODES
     * gets the non-STEREO weights and normal order, but not the stereo copy shortcut.
     */
    @Volatile
    var mode: String = AUTO

    private var layout: Layout? = null
    /**
     * Scratch space for one frame's samples, sized for the eight-channel maximum that onConfigure
     * allows, and reused across frames.
     */
    private var frame = IntArray(8)

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        val channels = inputAudioFormat.channelCount

        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || channels !in 2..8) {
            // Other encodings and more than eight channels leave the processor inactive.
            return AudioFormat.NOT_SET
        }

        // The map covers every count from 2 to 8, and only 2 maps to null.
        layout = LAYOUTS[channels]

        // Every mode writes two channels per frame, so stereo input keeps its format and its byte
        // size.
        if (channels == 2) {
            return inputAudioFormat // reorder-only modes run in queueInput
        }

        return if (layout == null) {
            AudioFormat.NOT_SET
        } else {
            // Same sample rate with two channels, so each input frame of channels*2 bytes becomes
            // one 4-byte output frame.
            AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT)
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val channels = inputAudioFormat.channelCount
        // A frame takes channels*2 bytes, and a trailing partial frame is not counted.
        val frames = inputBuffer.remaining() / (channels * 2)

        // With less than one whole frame, the bytes are consumed and no output is produced.
        if (frames == 0) {
            inputBuffer.position(inputBuffer.limit())
            return
        }

        // Snapshot mode and layout so that every frame in this buffer uses the same settings.
        val currentMode = mode
        val currentLayout = layout

        if (currentLayout == null && currentMode == AUTO) {
            // Stereo passthrough: exact copy, no buffer re-ordering overhead.
            val output = replaceOutputBuffer(frames * 4)
            val oldLimit = inputBuffer.limit()
            // The narrowed limit makes put copy exactly frames*4 bytes, which is the output's
            // capacity. The old limit is then restored and the input is marked fully consumed.
            inputBuffer.limit(inputBuffer.position() + frames * 4)
            output.put(inputBuffer)
            inputBuffer.limit(oldLimit)
            inputBuffer.position(oldLimit)
            output.flip()
            return
        }

        val input = inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val output = replaceOutputBuffer(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // STEREO weights the center at 1.0 and the surrounds at 0.5, and every other mode weights
        // both at ITU.
        val factor = if (currentMode == STEREO) 1.0f else ITU
        val sideFactor = if (currentMode == STEREO) 0.5f else ITU
        // For six channels in AUTO the total is 1 + 0.7071 + 1*0.7071 = 2.414, so the gain is
        // 1.2/2.414 ≈ 0.497. In STEREO the total is 1 + 1 + 0.5 = 2.5, giving 0.48. Stereo input
        // has no layout and keeps a gain of 1.
        val gain = currentLayout?.let {
            val center = if (it.c >= 0) factor else 0f
            val total = 1.0f + center + it.pairs * sideFactor
            min(1.0f, HEADROOM / total)
        } ?: 1.0f
        val sample = frame

        repeat(frames) {
            for (index in 0 until channels) {
                // Reads little-endian shorts in channel order, which advances the input by one
                // frame.
                sample[index] = input.short.toInt()
            }

            val left: Float
            val right: Float

            if (currentLayout == null) {
                left = sample[0].toFloat()
                right = sample[1].toFloat()
            } else {
                val center = if (currentLayout.c >= 0) sample[currentLayout.c] * factor else 0f
                // The cs channel feeds both sides at sideFactor*ITU, which matches its ITU share
                // inside pairs.
                val sub = if (currentLayout.cs >= 0) sample[currentLayout.cs] * sideFactor * ITU else 0f
                var sideLeft = 0f
                var sideRight = 0f
                val sideCount = currentLayout.ls.size

                for (slot in 0 until sideCount) {
                    sideLeft += sample[currentLayout.ls[slot]]
                    sideRight += sample[currentLayout.rs[slot]]
                }

                // Front left and right come from indices 0 and 1 at weight 1, while center and cs
                // are added equally to both sides.
                left = (sideLeft * sideFactor + (sample[0] + center) + sub) * gain
                right = (sideRight * sideFactor + (sample[1] + center) + sub) * gain
            }

            when (currentMode) {
                REVERSE -> {
                    output.putShort(clamp(right))
                    output.putShort(clamp(left))
                }
                MONO -> {
                    // The average of both sides is written to both output channels.
                    val mix = (left + right) / 2f
                    output.putShort(clamp(mix))
                    output.putShort(clamp(mix))
                }
                else -> {
                    output.putShort(clamp(left))
                    output.putShort(clamp(right))
                }
            }
        }

        // Marks the whole buffer consumed, including any trailing partial frame.
        input.position(input.limit())
        output.flip()
    }

    override fun onReset() {
        layout = null
    }

    /**
     * Frame count and sample rate stay the same, so the duration does too.
     */
    override fun getDurationAfterProcessorApplied(inputDurationUs: Long): Long = inputDurationUs

    class Layout(
        // Source channel indices; -1 = absent. Weight totals drive the gain limit.
        val c: Int, val ls: IntArray, val rs: IntArray, val cs: Int = -1,
    ) {
        /**
         * The number of side pairs, plus ITU when a cs channel exists, which the gain total
         * multiplies by sideFactor. For seven channels this is 1 + 0.7071 = 1.7071.
         */
        val pairs = ls.size + if (cs >= 0) ITU else 0f
    }

    companion object {
        const val AUTO = "auto"
        const val STEREO = "stereo"
        const val REVERSE = "reverse"
        const val MONO = "mono"

        val MODES = setOf(AUTO, STEREO, REVERSE, MONO)

        // -3 dB (1/sqrt 2) weight for center and surround channels.
        private const val ITU = 0.7071f

        // Upper bound for the summed matrix gain; the gain is only ever reduced.
        private const val HEADROOM = 1.2f

        private fun clamp(sample: Float): Short {
            // toInt truncates toward zero and the result is then saturated to 16 bits, so 40000.7
            // becomes 32767 and -12.9 becomes -12.
            return sample.toInt().coerceIn(-32768, 32767).toShort()
        }

        // Channel count -> downmix layout; plain stereo needs none.
        private val LAYOUTS = mapOf(
            2 to null,
            3 to Layout(2, intArrayOf(), intArrayOf()),
            4 to Layout(-1, intArrayOf(2), intArrayOf(3)),
            5 to Layout(2, intArrayOf(3), intArrayOf(4)),
            6 to Layout(2, intArrayOf(4), intArrayOf(5)),
            7 to Layout(2, intArrayOf(5), intArrayOf(6), 4),
            8 to Layout(2, intArrayOf(4, 6), intArrayOf(5, 7)),
        )
    }
}
