/*
 * Wraps the default decoder query and filters out codec names registered through exclude(), which
 * any thread may call because the names are kept in a concurrent set. When every decoder is
 * excluded, the unfiltered list is returned so playback still has a decoder.
 */
package net.cf.player;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

// Decoder selector that drops excluded codec names from the candidate list.
// If every candidate is excluded, the unfiltered list is returned.
public final class CfDecoderSelector implements MediaCodecSelector {
    private final ConcurrentHashMap.KeySetView<String, Boolean> excluded = ConcurrentHashMap.newKeySet();

    public final void exclude(String codecName) {
        // A null name throws here instead of entering the set.
        codecName.getClass();
        excluded.add(codecName);
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
        String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder
    ) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> base = MediaCodecUtil.getDecoderInfos(
            mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        base.getClass();
        if (excluded.isEmpty()) return base;

        List<MediaCodecInfo> kept = new ArrayList<>();
        for (MediaCodecInfo d : base) {
            if (!excluded.contains(d.name)) kept.add(d);
        }
        // Order is preserved, e.g. base [a, b] with a excluded gives [b], and with both excluded
        // gives [a, b].
        return kept.isEmpty() ? base : kept;
    }

    public final boolean getHasExcluded() {
        return !excluded.isEmpty();
    }
}
