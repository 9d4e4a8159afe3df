/*
 * Adjusts the capability that a caller has already computed for a video or audio format, and keeps
 * records of decoder failures that shape later answers. videoSupport and audioSupport change a
 * value only when its low bits say FORMAT_HANDLED. They then check the mode, the failure records
 * and platform support in a fixed order, and return that value, UNSUPPORTED or STAND_BACK. The
 * note methods feed failures back in two ways. The per-instance in-memory sets last until
 * forgetNow. Repeated hardware video failures, tone-map refusals and slow HDR size buckets are
 * kept in SharedPreferences, which every instance shares.
 */
package net.cf.player.ffmpeg

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import java.util.concurrent.ConcurrentHashMap

class CfDecoderPolicy(
    private val context: Context,
    private val selector: MediaCodecSelector
) {

    companion object {

        /**
         * videoSupport reads HW and SW, and audioSupport reads SYSTEM and SW; any other mode value
         * takes the SMART path.
         */
        const val SMART = "smart"
        const val HW = "hw"
        const val SW = "sw"
        const val SYSTEM = "system"

        private const val PREFS = "cf_player_decoders"
        private const val KEY_FAILED = "hw_failed"
        private const val KEY_HDR_SW_SLOW = "hdr_sw_slow"
        private const val KEY_TONEMAP_REFUSED = "tonemap_refused"

        /**
         * Returned to decline a format outright, whatever the platform can do.
         */
        private val UNSUPPORTED = RendererCapabilities.create(
            C.FORMAT_UNSUPPORTED_SUBTYPE,
            RendererCapabilities.ADAPTIVE_NOT_SUPPORTED,
            RendererCapabilities.TUNNELING_NOT_SUPPORTED,
            RendererCapabilities.AUDIO_OFFLOAD_NOT_SUPPORTED
        )

        // Reported when the platform decoder should take the format instead.
        private val STAND_BACK = RendererCapabilities.create(
            C.FORMAT_EXCEEDS_CAPABILITIES,
            RendererCapabilities.ADAPTIVE_NOT_SUPPORTED,
            RendererCapabilities.TUNNELING_NOT_SUPPORTED,
            RendererCapabilities.AUDIO_OFFLOAD_NOT_SUPPORTED
        )

        /**
         * A key counts as failed once it reaches two marks, each refreshing the timestamp, and it
         * is dropped on read after 30 days without a new mark; at most 60 keys are kept.
         */
        private const val FAILURES_TO_REMEMBER = 2
        private const val FORGET_AFTER_MS = 1000L * 60 * 60 * 24 * 30
        private const val MAX_KEYS = 60

        class Failure(val count: Int, val lastMs: Long)

        // Stored entries look like "key=count@lastMs"; result is ordered oldest first.
        private fun failures(context: Context): MutableMap<String, Failure> {
            val set = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_FAILED, emptySet()).orEmpty()
            val now = System.currentTimeMillis()
            val out = linkedMapOf<String, Failure>()
            /**
             * Entries with no '=' or an empty key, no '@', or a non-numeric part are skipped; for
             * example "k=2" has no '@', so substringAfter yields "" and the entry is ignored.
             */
            for (entry in set) {
                val eq = entry.indexOf('=')
                if (eq <= 0) continue
                val body = entry.substring(eq + 1)
                val count = body.substringBefore('@').toIntOrNull() ?: continue
                val at = body.substringAfter('@', "").toLongOrNull() ?: continue
                if (now - at > FORGET_AFTER_MS) continue
                out[entry.substring(0, eq)] = Failure(count, at)
            }

            /**
             * The stored string set carries no order, so the entries are re-sorted by lastMs to
             * put the oldest first, which is the entry that markHwFailed trims first.
             */
            return LinkedHashMap<String, Failure>().apply {
                out.entries.sortedBy { it.value.lastMs }.forEach { put(it.key, it.value) }
            }
        }

        fun keyOf(format: Format): String {
            // The codecs string minus its first two dot-separated segments, or empty if it has two
            // or fewer.
            val chipset = format.codecs
                ?.split('.')
                ?.drop(2)
                ?.joinToString(".")
                ?: ""
            // For example, 3840x2160 gives "4k", 1920x1080 gives "1080" and 640x360 gives "sd".
            val res = when {
                format.width >= 2000 || format.height >= 3000 -> "4k"
                format.width >= 1000 || format.height >= 1800 -> "1080"
                else -> "sd"
            }
            return "${format.sampleMimeType}|$chipset|$res"
        }

        private fun save(context: Context, map: Map<String, Failure>) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                putStringSet(KEY_FAILED, map.mapTo(LinkedHashSet()) {
                    "${it.key}=${it.value.count}@${it.value.lastMs}"
                })
            }
        }

        @Synchronized
        fun forgetFailures(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit { remove(KEY_FAILED) }
        }

        @Synchronized
        fun markHwFailed(context: Context, format: Format): String {
            val key = keyOf(format)
            val map = failures(context)
            // The entry is removed and re-inserted so that it moves to the newest end. For
            // example, a first mark stores count 1 and a second stores count 2, which makes
            // hwFailed true. Expired entries were already dropped by failures, so saving also
            // clears them from storage.
            val count = (map.remove(key)?.count ?: 0) + 1
            map[key] = Failure(count, System.currentTimeMillis())
            while (map.size > MAX_KEYS) map.remove(map.keys.first())
            save(context, map)
            return "$key x$count"
        }

        @Synchronized
        fun hwFailed(context: Context, format: Format): Boolean =
            (failures(context)[keyOf(format)]?.count ?: 0) >= FAILURES_TO_REMEMBER

        fun sizeOf(format: Format): String = keyOf(format).substringAfterLast('|')

        fun isHdr(format: Format): Boolean {
            // A known transfer value decides the answer; the codec-string prefixes are consulted
            // only when colorInfo or its transfer is absent.
            format.colorInfo?.colorTransfer?.let {
                if (it != Format.NO_VALUE) {
                    return it == C.COLOR_TRANSFER_ST2084 || it == C.COLOR_TRANSFER_HLG
                }
            }
            val c = format.codecs?.lowercase() ?: return false
            return c.startsWith("hvc1.2") || c.startsWith("hev1.2") ||
                    c.startsWith("vp09.02") || c.startsWith("dvh")
        }
    }


    @Volatile
    var videoMode = SMART

    @Volatile
    var audioMode = SMART

    /**
     * The video sets are keyed by keyOf, and the audio sets by mime type, with "" when it is
     * missing; none of them is persisted.
     */
    private val hwFailedNow = ConcurrentHashMap.newKeySet<String>()
    private val swFailedNow = ConcurrentHashMap.newKeySet<String>()
    private val audioHwFailedNow = ConcurrentHashMap.newKeySet<String>()
    private val audioSwFailedNow = ConcurrentHashMap.newKeySet<String>()

    private fun prefSet(key: String): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(key, emptySet()).orEmpty()

    /**
     * Adding a value already present writes nothing, and a new set is written instead of changing
     * the one that was read.
     */
    @Synchronized
    private fun addToPrefSet(key: String, value: String) {
        val set = prefSet(key)
        if (value in set) return
        val copy = LinkedHashSet(set).also { it.add(value) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putStringSet(key, copy) }
    }

    private fun systemHandlesAudio(format: Format): Boolean {
        val mime = format.sampleMimeType ?: return false
        // Any exception from the selector counts as the platform not handling the format, so SMART
        // mode keeps the track.
        return try {
            selector.getDecoderInfos(mime, false, false)
                .any { it.isFormatSupported(context, format) }
        } catch (_: Exception) {
            false
        }
    }

    private fun systemHandlesVideo(format: Format): Boolean =
        try {
            if ((MediaCodecVideoRenderer.supportsFormat(context, selector, format) and
                        RendererCapabilities.FORMAT_SUPPORT_MASK) == C.FORMAT_HANDLED
            ) true else false
        } catch (_: Exception) {
            false
        }

    fun hdrToSw(format: Format): Boolean {
        val mime = format.sampleMimeType
        // Returns false for non-HDR formats, for mimes that CfFfmpegVideoDecoder.supports rejects,
        // and for size buckets already marked slow. Below Android S it returns true without
        // looking at platform decoders.
        if (!isHdr(format) || !CfFfmpegVideoDecoder.supports(mime)) return false
        if (sizeOf(format) in prefSet(KEY_HDR_SW_SLOW)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val candidate = try {
            selector.getDecoderInfos(mime ?: "", false, false)
                .firstOrNull { it.isFormatSupported(context, format) }?.name
        } catch (_: Exception) {
            null
        }
        // From S upward, it routes to this path only if the first matching platform decoder's name
        // was recorded by noteToneMapRefused.
        if (candidate == null) return false
        return candidate in prefSet(KEY_TONEMAP_REFUSED)
    }

    fun videoSupport(format: Format, support: Int): Int =
        if ((support and RendererCapabilities.FORMAT_SUPPORT_MASK) != C.FORMAT_HANDLED) support
        else {
            val key = keyOf(format)
            val mode = videoMode
            // This order matters: a software failure in this session declines even in SW mode. In
            // SMART mode the track is kept after any hardware failure, when the platform can't
            // handle the format, or for HDR that needs software; otherwise it stands back.
            when {
                key in swFailedNow -> UNSUPPORTED
                mode == HW -> if (systemHandlesVideo(format)) UNSUPPORTED else support
                mode == SW -> support
                key in hwFailedNow || hwFailed(context, format) -> support
                !systemHandlesVideo(format) -> support
                hdrToSw(format) -> support
                else -> STAND_BACK
            }
        }

    fun audioSupport(format: Format, support: Int): Int =
        if ((support and RendererCapabilities.FORMAT_SUPPORT_MASK) != C.FORMAT_HANDLED) support
        else {
            val mime = format.sampleMimeType ?: ""
            val mode = audioMode
            when {
                mime in audioSwFailedNow -> UNSUPPORTED
                // SYSTEM mode declines every audio format that got this far, so only the platform
                // decoder is left.
                mode == SYSTEM -> UNSUPPORTED
                mode == SW -> support
                mime in audioHwFailedNow || !systemHandlesAudio(format) -> support
                else -> STAND_BACK
            }
        }

    fun noteAudioHwFailure(format: Format): String =
        (format.sampleMimeType ?: "").also { audioHwFailedNow.add(it) }

    fun noteAudioSwFailure(format: Format): String =
        (format.sampleMimeType ?: "").also { audioSwFailedNow.add(it) }

    /**
     * Only the in-memory sets are cleared; persisted failures need forgetFailures.
     */
    fun forgetNow() {
        hwFailedNow.clear()
        swFailedNow.clear()
        audioHwFailedNow.clear()
        audioSwFailedNow.clear()
    }

    fun noteToneMapRefused(decoderName: String) =
        addToPrefSet(KEY_TONEMAP_REFUSED, decoderName)

    /**
     * Marks the whole size bucket, so one slow 4K HDR stream stops hdrToSw from choosing software
     * for every 4K HDR format.
     */
    fun noteHdrSwSlow(format: Format) =
        addToPrefSet(KEY_HDR_SW_SLOW, sizeOf(format))

    /**
     * Blocks the key for this instance at once and also adds a persisted mark, which takes effect
     * after the second mark.
     */
    fun noteHwFailure(format: Format): String {
        hwFailedNow.add(keyOf(format))
        return markHwFailed(context, format)
    }

    fun noteSwFailure(format: Format): String =
        keyOf(format).also { swFailedNow.add(it) }
}
