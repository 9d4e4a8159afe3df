/*
 * Registers two fake hardware H.264 decoders and one AAC decoder with Robolectric before each
 * test, and none for H.265. It then checks how CfDecoderPolicy turns the platform's support level
 * into its own answer under each mode. It also checks how noted failures move a format between the
 * platform and FFmpeg, and that hardware failures outlive one policy until forgetFailures. Last,
 * it checks that CfDecoderSelector drops excluded decoder names unless that would leave none.
 */
package net.cf.player.ffmpeg

import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import net.cf.player.CfDecoderSelector
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CfDecoderPolicyTest {
    private val context = RuntimeEnvironment.getApplication()
    private val selector = CfDecoderSelector()
    private val handled = RendererCapabilities.create(C.FORMAT_HANDLED)
    private val unsupported = RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
    /**
     * The policy returns this level to leave a format to the platform decoder.
     */
    private val standBack = RendererCapabilities.create(C.FORMAT_EXCEEDS_CAPABILITIES)
    private val avc = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build()
    /**
     * No platform decoder is registered for H.265, so SMART and HW keep it on this renderer.
     */
    private val hevc = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).build()
    private val aac = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build()

    @Before
    fun registerDecoders() {
        // Without this, an earlier cached lookup could hide the codecs added below.
        MediaCodecUtil.clearDecoderInfoCache()
        for ((name, mime) in listOf("hw.avc.a" to MimeTypes.VIDEO_H264, "hw.avc.b" to MimeTypes.VIDEO_H264, "hw.aac" to MimeTypes.AUDIO_AAC)) {
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            if (mime == MimeTypes.VIDEO_H264) caps.setColorFormats(intArrayOf(0x7F420888)).setProfileLevels(arrayOf())
            // The selector lists the two H.264 decoders in the order they are added here.
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(true)
                    .setCapabilities(caps.build()).build()
            )
        }
    }

    @Test
    fun modeDecidesWhichDecoderTakesTheFormat() {
        // A new policy acts as SMART: H.264 and AAC, which have platform decoders, get standBack.
        val policy = CfDecoderPolicy(context, selector)
        // SMART leaves formats the platform decodes to it, and keeps those it can't.
        assertEquals(standBack, policy.videoSupport(avc, handled))
        assertEquals(handled, policy.videoSupport(hevc, handled))
        assertEquals(standBack, policy.audioSupport(aac, handled))
        // A format FFmpeg can't take passes unchanged.
        assertEquals(unsupported, policy.videoSupport(avc, unsupported))
        // HW and SYSTEM go further than SMART. A format that a platform decoder takes is refused
        // outright with unsupported, not standBack, while H.265 stays handled.
        policy.videoMode = CfDecoderPolicy.HW
        policy.audioMode = CfDecoderPolicy.SYSTEM
        assertEquals(unsupported, policy.videoSupport(avc, handled))
        assertEquals(handled, policy.videoSupport(hevc, handled))
        assertEquals(unsupported, policy.audioSupport(aac, handled))
        policy.videoMode = CfDecoderPolicy.SW
        policy.audioMode = CfDecoderPolicy.SW
        assertEquals(handled, policy.videoSupport(avc, handled))
        assertEquals(handled, policy.audioSupport(aac, handled))
    }

    @Test
    fun failuresMoveTheFormatToTheOtherDecoder() {
        val policy = CfDecoderPolicy(context, selector)
        // After one hardware failure each, H.264 and AAC come back to this renderer even in SMART.
        policy.noteHwFailure(avc)
        policy.noteAudioHwFailure(aac)
        assertEquals(handled, policy.videoSupport(avc, handled))
        assertEquals(handled, policy.audioSupport(aac, handled))
        // A software failure declines the format even in SW mode.
        policy.noteSwFailure(avc)
        policy.videoMode = CfDecoderPolicy.SW
        assertEquals(unsupported, policy.videoSupport(avc, handled))
        // This clears the failures this policy holds for both video and audio, so both formats are
        // declined again.
        policy.forgetNow()
        policy.videoMode = CfDecoderPolicy.SMART
        assertEquals(standBack, policy.videoSupport(avc, handled))
        assertEquals(standBack, policy.audioSupport(aac, handled))
        // The second persisted hardware failure holds for later players until forgotten.
        policy.noteHwFailure(avc)
        // A fresh policy on the same context still sees the hardware failure, which forgetNow did
        // not wipe. forgetFailures clears it.
        assertEquals(handled, CfDecoderPolicy(context, selector).videoSupport(avc, handled))
        CfDecoderPolicy.forgetFailures(context)
        assertEquals(standBack, CfDecoderPolicy(context, selector).videoSupport(avc, handled))
    }

    @Test
    fun selectorSkipsExcludedDecodersUnlessNoneIsLeft() {
        fun names() = selector.getDecoderInfos(MimeTypes.VIDEO_H264, false, false).map { it.name }
        assertEquals(listOf("hw.avc.a", "hw.avc.b"), names())
        selector.exclude("hw.avc.a")
        assertEquals(listOf("hw.avc.b"), names())
        selector.exclude("hw.avc.b")
        // With every H.264 decoder excluded none would be left, so the full list comes back.
        assertEquals(listOf("hw.avc.a", "hw.avc.b"), names())
    }
}
