/*
 * Tests the channel processor that copies, swaps, mixes or downmixes 16-bit PCM frames according
 * to its mode string. The run helper drives one fresh processor through mode, configure, flush and
 * queueInput, then reads its output buffer back as samples. The tests compare those samples for
 * stereo and 5.1 frames in every mode, check that full-scale input saturates, and check that mono
 * or float formats leave the processor inactive.
 */
package net.cf.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CfChannelProcessorTest {
    private fun run(mode: String, vararg frame: Int): List<Int> {
        val processor = CfChannelProcessor()
        processor.mode = mode
        // The channel count is the number of samples passed, so one call always queues exactly one
        // frame.
        processor.configure(AudioFormat(48000, frame.size, C.ENCODING_PCM_16BIT))
        // Under the Media3 AudioProcessor contract a new configuration only takes effect after
        // flush, so input must not be queued before it.
        processor.flush()
        // Two bytes per 16-bit sample; little-endian matches the order the output is read back in.
        val input = ByteBuffer.allocateDirect(frame.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        frame.forEach { input.putShort(it.toShort()) }
        // Flip limits the buffer to the bytes just written and rewinds it, so queueInput sees the
        // whole frame.
        input.flip()
        processor.queueInput(input)
        // A ByteBuffer reads big-endian unless told otherwise, so the order is set again before
        // decoding.
        val output = processor.output.order(ByteOrder.LITTLE_ENDIAN)
        return List(output.remaining() / 2) { output.short.toInt() }
    }

    @Test
    fun stereoInputIsCopiedSwappedOrMixed() {
        assertEquals(listOf(1000, -2000), run(CfChannelProcessor.AUTO, 1000, -2000))
        assertEquals(listOf(1000, -2000), run(CfChannelProcessor.STEREO, 1000, -2000))
        assertEquals(listOf(-2000, 1000), run(CfChannelProcessor.REVERSE, 1000, -2000))
        // MONO averages the pair: (1000 + -2000) / 2 = -500, written to both channels.
        assertEquals(listOf(-500, -500), run(CfChannelProcessor.MONO, 1000, -2000))
    }

    @Test
    fun surroundIsDownmixedToStereoWithinHeadroom() {
        // 5.1: FL FR C LFE SL SR; the LFE is dropped.
        val frame = intArrayOf(1000, 2000, 3000, 9999, 400, 800)
        // AUTO weighs center and surrounds at 0.7071, gain 1.2 / 2.4142.
        assertEquals(listOf(1692, 2329), run(CfChannelProcessor.AUTO, *frame))
        // STEREO: center 1, surrounds 0.5, gain 1.2 / 2.5.
        assertEquals(listOf(2016, 2592), run(CfChannelProcessor.STEREO, *frame))
        // REVERSE gives AUTO's two downmixed values with left and right traded.
        assertEquals(listOf(2329, 1692), run(CfChannelProcessor.REVERSE, *frame))
        // 2010 matches the mean of AUTO's channels, (1692 + 2329) / 2 = 2010.5, dropping the
        // fraction.
        assertEquals(listOf(2010, 2010), run(CfChannelProcessor.MONO, *frame))
        // Full-scale input saturates instead of wrapping.
        assertEquals(listOf(32767, 32767), run(CfChannelProcessor.STEREO, 32767, 32767, 32767, 0, 32767, 32767))
        // Mono or float input leaves the processor inactive.
        assertFalse(CfChannelProcessor().apply { configure(AudioFormat(48000, 1, C.ENCODING_PCM_16BIT)) }.isActive)
        // Six channels are not enough on their own; float encoding keeps the processor off as
        // well.
        assertFalse(CfChannelProcessor().apply { configure(AudioFormat(48000, 6, C.ENCODING_PCM_FLOAT)) }.isActive)
    }
}
