package net.cf.player

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.nio.ByteBuffer

/* Per-track names of an MP4 file, keyed by the `tkhd` track id. Each top-level `moov/trak`
 * is walked for the `udta/name` string and the `hdlr` handler name; the first one that is
 * not a generic boilerplate name ("VideoHandler", muxer stamps, …) wins. Best-effort: a
 * read or parse failure yields whatever was collected so far. Reads run on the caller's
 * thread. */
object CfMp4Names {
  private const val TAG = "CfMp4Names"

  private val GENERIC =
    setOf(
      "",
      "videohandler",
      "soundhandler",
      "subtitlehandler",
      "texthandler",
      "core media audio",
      "core media video",
      "core media text",
      "gpac iso audio handler",
      "gpac iso video handler",
      "l-smash audio handler",
      "l-smash video handler",
      "mainconcept mp4 sound media handler",
      "isomedia file produced by google inc.",
      "bento4 sound handler",
      "apple sound media handler",
    )

  private const val MAX_SMALL_BOX = 4096
  private const val MAX_TOP_BOXES = 12

  class Reader(
    val source: DataSource,
    val uri: Uri,
    val key: String?,
  )

  private fun bytes(
    r: Reader,
    pos: Long,
    len: Int,
  ): ByteArray {
    val spec = DataSpec.Builder().setUri(r.uri).setPosition(pos).setLength(len.toLong()).setKey(r.key).build()
    val source = r.source
    return try {
      source.open(spec)
      val buf = ByteArray(len)
      var n = 0
      while (n < len) {
        val c = source.read(buf, n, len - n)
        if (c == C.RESULT_END_OF_INPUT) break
        n += c
      }
      if (n == len) buf else buf.copyOf(n)
    } finally {
      source.close()
    }
  }

  /* Box header at pos: type, header size and box size. A size field of 1 means a 64-bit
   * size follows the type; a size field of 0 yields a box size of 0. */
  private fun header(
    r: Reader,
    pos: Long,
  ): Triple<String, Int, Long>? {
    val h = bytes(r, pos, 16)
    if (h.size < 8) return null
    val size = ByteBuffer.wrap(h, 0, 4).getInt().toLong() and 0xFFFFFFFFL
    val type = String(h, 4, 4, Charsets.ISO_8859_1)
    return if (size == 1L && h.size >= 16) {
      Triple(type, 16, ByteBuffer.wrap(h, 8, 8).getLong())
    } else if (size == 0L) {
      Triple(type, 8, 0L)
    } else {
      Triple(type, 8, size)
    }
  }

  private fun cString(
    b: ByteArray,
    from: Int,
  ): String? {
    if (b.size <= from) return null
    val end = (from until b.size).firstOrNull { b[it] == 0.toByte() } ?: b.size
    return String(b, from, end - from, Charsets.UTF_8).ifEmpty { null }
  }

  // Walks `udta`'s child boxes for the `name` box and returns its payload without
  // trailing NUL characters.
  private fun nameIn(udta: ByteArray): String? {
    var off = 0
    while (off + 8 <= udta.size) {
      val size = ByteBuffer.wrap(udta, off, 4).getInt()
      val type = String(udta, off + 4, 4, Charsets.ISO_8859_1)
      if (size < 8) return null
      if (off + size > udta.size) return null
      if (type == "name") {
        return String(udta, off + 8, size - 8, Charsets.UTF_8).trimEnd('\u0000')
      }
      off += size
    }
    return null
  }

  private fun readTrak(
    r: Reader,
    start: Long,
    len: Long,
  ): Pair<String, String>? {
    var udta: String? = null
    var hdlr: String? = null
    var trackId: String? = null
    var pos = start
    while (pos + 8 <= start + len) {
      val (type, headerSize, size) = header(r, pos) ?: break
      val contentStart = pos + headerSize
      val contentLen = size - headerSize
      if (contentLen < 0) break
      when (type) {
        "tkhd" -> {
          val p = bytes(r, contentStart, minOf(contentLen, 32L).toInt())
          trackId = ByteBuffer.wrap(p, if (p[0].toInt() == 1) 20 else 12, 4)
            .getInt()
            .toString()
        }
        "udta" ->
          if (contentLen in 9..MAX_SMALL_BOX) {
            udta = nameIn(bytes(r, contentStart, contentLen.toInt()))
          }
        "mdia" -> {
          var childPos = contentStart
          while (childPos + 8 <= contentStart + contentLen) {
            val (childType, childHeaderSize, childSize) = header(r, childPos) ?: break
            val cs = childPos + childHeaderSize
            val cl = childSize - childHeaderSize
            if (cl < 0) break
            if (childType == "hdlr" && cl in 25..MAX_SMALL_BOX) {
              hdlr = cString(bytes(r, cs, cl.toInt()), 24)
            }
            childPos += childSize
          }
        }
      }
      pos += size
    }
    val name =
      listOf(udta, hdlr).firstOrNull {
        it != null && !GENERIC.contains(it.trim().lowercase())
      }?.trim()
    return if (trackId != null && name != null) Pair(trackId, name) else null
  }

  // Content start and end of the first top-level box of the given type, searched among
  // the first few top-level boxes only.
  private fun findTop(
    r: Reader,
    type: String,
  ): Pair<Long, Long>? {
    var pos = 0L
    for (i in 0 until MAX_TOP_BOXES) {
      val (boxType, headerSize, size) = header(r, pos) ?: return null
      if (boxType == type) return Pair(pos + headerSize, pos + size)
      if (size <= 0) return null
      pos += size
    }
    return null
  }

  fun read(
    sourceFactory: DataSource.Factory,
    uri: Uri,
    key: String? = null,
  ): Map<String, String> {
    val r = Reader(sourceFactory.createDataSource(), uri, key)
    val result = HashMap<String, String>()
    try {
      val moov = findTop(r, "moov") ?: return emptyMap()
      var tpos = moov.first
      while (tpos + 8 <= moov.second) {
        val (type, headerSize, size) = header(r, tpos) ?: break
        if (size < headerSize) break
        if (type == "trak") {
          readTrak(r, tpos + headerSize, size - headerSize)?.let {
            result[it.first] = it.second
          }
        }
        tpos += size
      }
    } catch (e: Exception) {
      Log.d(TAG, "names skipped: ${e.message}")
    }
    return result
  }
}
