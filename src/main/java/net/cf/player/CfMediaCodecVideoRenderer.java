/*
 * Configures video decoding so that, on API 31 and later, HDR input asks the codec to tone-map to
 * SDR, then checks the first output format that follows the request. getMediaFormat builds the
 * codec format and sets the pending flag. onOutputFormatChanged consumes the flag once, reads the
 * color transfer the codec actually reports, and passes the codec name, success and transfer to
 * the ToneMapListener. The flag is the only state shared between the two calls, so the check
 * always refers to the most recent configuration.
 */
package net.cf.player;

import android.media.MediaFormat;
import android.os.Build;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import androidx.media3.common.Format;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import net.cf.player.ffmpeg.CfDecoderPolicy;

/**
 * Video renderer that asks the codec to tone-map HDR input to SDR (API 31+) and, once the
 * output format is known, reports which codec ran, whether the output really came out as
 * SDR video, and the color transfer the codec reported.
 */
public final class CfMediaCodecVideoRenderer extends MediaCodecVideoRenderer {

    /** Told about the outcome of a tone-mapping request. */
    private final Function3<String, Boolean, Integer, Unit> onToneMap;

    /** Set in getMediaFormat when tone-mapping was requested; read in onOutputFormatChanged. */
    private volatile boolean pending = false;

    public CfMediaCodecVideoRenderer(
        final MediaCodecVideoRenderer.Builder builder,
        final Function3<String, Boolean, Integer, Unit> onToneMap
    ) {
        super(builder);
        // getClass() serves only as a null check, so a null listener fails here rather than at
        // report time.
        onToneMap.getClass();
        this.onToneMap = onToneMap;
    }

    /**
     * Attaches the {@code color-transfer-request} key to the format the codec is configured
     * with. Gated to API 31+, where that key exists.
     */
    @Override
    public MediaFormat getMediaFormat(
        Format format,
        String codecMimeType,
        MediaCodecVideoRenderer.CodecMaxValues codecMaxValues,
        float codecOperatingRate,
        boolean deviceNeedsNoPostProcessWorkaround,
        int tunnelingAudioSessionId
    ) {
        format.getClass();
        codecMimeType.getClass();
        codecMaxValues.getClass();
        MediaFormat mediaFormat = super.getMediaFormat(
            format,
            codecMimeType,
            codecMaxValues,
            codecOperatingRate,
            deviceNeedsNoPostProcessWorkaround,
            tunnelingAudioSessionId
        );
        // Recomputed on every configuration, so a later non-HDR or pre-31 configuration clears a
        // request left over from an earlier HDR one.
        pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            CfDecoderPolicy.Companion.isHdr(format);
        if (pending) {
            mediaFormat.setInteger(
                MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
                MediaFormat.COLOR_TRANSFER_SDR_VIDEO
            );
        }
        return mediaFormat;
    }

    @Override
    public void onOutputFormatChanged(
        Format format,
        MediaFormat outputMediaFormat
    ) {
        format.getClass();
        super.onOutputFormatChanged(format, outputMediaFormat);
        // Only the first output format after a request is reported; a null format leaves the
        // request pending for the next change.
        if (!pending || outputMediaFormat == null) return;
        pending = false;
        // The codec reports the color transfer it actually delivers; SDR video here means the
        // requested tone-mapping took effect. An absent key reads as -1 (unknown).
        int transfer;
        if (outputMediaFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            transfer = outputMediaFormat.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
        } else {
            transfer = -1;
        }
        MediaCodecInfo codecInfo = getCodecInfo();
        String codecName = codecInfo != null ? codecInfo.name : null;
        // A missing codec info becomes an empty name. Success is true only when the reported
        // transfer equals SDR video, so -1 counts as failure.
        onToneMap.invoke(codecName == null ? "" : codecName, transfer == MediaFormat.COLOR_TRANSFER_SDR_VIDEO, transfer);
    }
}
