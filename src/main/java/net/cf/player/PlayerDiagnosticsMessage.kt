/*
 * Holds one snapshot of player diagnostics (playback state, timing, byte count, the timeline
 * entries, video and audio format and decoder details, error cause, rebuffer and dropped-frame
 * counters, throughput and connection timings) and converts it to and from a flat positional list
 * of 34 slots. toList writes the fields in declaration order and fromList reads them back by fixed
 * index. A round trip fromList(x.toList()) therefore gives an object equal to x only while the
 * constructor, both methods, equals and hashCode keep the same field order. equals and hashCode
 * are overridden, which replaces the versions a data class would otherwise supply.
 */
package net.cf.player

// Field order matches the positional list produced by toList and read by fromList.
data class PlayerDiagnosticsMessage (
  val state: String,
  val elapsedMs: Long,
  val bytes: Long,
  val firstFrameRendered: Boolean,
  val timeline: List<TimelineEntryMessage?>,
  val host: String? = null,
  val firstFrameMs: Long? = null,
  val videoMime: String? = null,
  val videoCodec: String? = null,
  val width: Long? = null,
  val height: Long? = null,
  val bitrate: Long? = null,
  val videoDecoder: String? = null,
  val videoHardware: Boolean? = null,
  val audioMime: String? = null,
  val audioChannels: Long? = null,
  val audioDecoder: String? = null,
  val videoColor: String? = null,
  val frameRate: Double? = null,
  val causeClass: String? = null,
  val causeMessage: String? = null,
  val rebufferCount: Long,
  val rebufferMs: Long,
  val droppedFrames: Long,
  val throughputKbps: Long,
  val decoderFallback: Boolean,
  val decoderExcluded: Boolean,
  val dnsMs: Long? = null,
  val tcpMs: Long? = null,
  val tlsMs: Long? = null,
  val ttfbMs: Long? = null,
  val http2: Boolean? = null,
  val connectionReused: Boolean? = null,
  val newConnections: Long
)
{
  /**
   * fromList lives in the companion because it must build an instance from a list before any
   * instance exists.
   */
  companion object {
    /**
     * Reads slots 0 through 33 by fixed index and passes them to the constructor in that same
     * order. A list shorter than 34 elements throws IndexOutOfBoundsException, and extra trailing
     * elements are ignored. Each slot must already hold the exact boxed type: an Int in a slot
     * cast to Long throws ClassCastException, because Kotlin casts never widen numbers.
     */
    fun fromList(pigeonVar_list: List<Any?>): PlayerDiagnosticsMessage {
      // Non-nullable casts such as this one throw when the slot is null, so slots 0 to 4, 21 to 26
      // and 33 must always be filled.
      val state = pigeonVar_list[0] as String
      val elapsedMs = pigeonVar_list[1] as Long
      val bytes = pigeonVar_list[2] as Long
      val firstFrameRendered = pigeonVar_list[3] as Boolean
      // Only the List type is checked here because generic element types are erased. A wrong
      // element type fails later, when an element is read as TimelineEntryMessage.
      val timeline = pigeonVar_list[4] as List<TimelineEntryMessage?>
      // Nullable casts from this slot through slot 20 accept null and store it as the property's
      // absent value.
      val host = pigeonVar_list[5] as String?
      val firstFrameMs = pigeonVar_list[6] as Long?
      val videoMime = pigeonVar_list[7] as String?
      val videoCodec = pigeonVar_list[8] as String?
      val width = pigeonVar_list[9] as Long?
      val height = pigeonVar_list[10] as Long?
      val bitrate = pigeonVar_list[11] as Long?
      val videoDecoder = pigeonVar_list[12] as String?
      val videoHardware = pigeonVar_list[13] as Boolean?
      val audioMime = pigeonVar_list[14] as String?
      val audioChannels = pigeonVar_list[15] as Long?
      val audioDecoder = pigeonVar_list[16] as String?
      val videoColor = pigeonVar_list[17] as String?
      val frameRate = pigeonVar_list[18] as Double?
      val causeClass = pigeonVar_list[19] as String?
      val causeMessage = pigeonVar_list[20] as String?
      val rebufferCount = pigeonVar_list[21] as Long
      // Slots 21 to 26 are required again, so a null in any of them throws even though the slots
      // around them may be null.
      val rebufferMs = pigeonVar_list[22] as Long
      val droppedFrames = pigeonVar_list[23] as Long
      val throughputKbps = pigeonVar_list[24] as Long
      val decoderFallback = pigeonVar_list[25] as Boolean
      val decoderExcluded = pigeonVar_list[26] as Boolean
      // Slots 27 to 32 accept null once more, and slot 33 is a required Long.
      val dnsMs = pigeonVar_list[27] as Long?
      val tcpMs = pigeonVar_list[28] as Long?
      val tlsMs = pigeonVar_list[29] as Long?
      val ttfbMs = pigeonVar_list[30] as Long?
      val http2 = pigeonVar_list[31] as Boolean?
      val connectionReused = pigeonVar_list[32] as Boolean?
      val newConnections = pigeonVar_list[33] as Long
      // This constructor call is positional, so the arguments must follow declaration order.
      // Swapping two values of the same type, such as width and height, would still compile but
      // would silently exchange them.
      return PlayerDiagnosticsMessage(state, elapsedMs, bytes, firstFrameRendered, timeline, host, firstFrameMs, videoMime, videoCodec, width, height, bitrate, videoDecoder, videoHardware, audioMime, audioChannels, audioDecoder, videoColor, frameRate, causeClass, causeMessage, rebufferCount, rebufferMs, droppedFrames, throughputKbps, decoderFallback, decoderExcluded, dnsMs, tcpMs, tlsMs, ttfbMs, http2, connectionReused, newConnections)
    }
  }
  /**
   * Emits the fields in declaration order, so index n here is index n in fromList. For example,
   * rebufferCount lands at 21 because the 21 fields in slots 0 to 20 come before it. A new field
   * should be appended last here, read at slot 34 in fromList, and added to equals and hashCode.
   */
  fun toList(): List<Any?> {
    return listOf(
      state,
      elapsedMs,
      bytes,
      firstFrameRendered,
      timeline,
      host,
      firstFrameMs,
      videoMime,
      videoCodec,
      width,
      height,
      bitrate,
      videoDecoder,
      videoHardware,
      audioMime,
      audioChannels,
      audioDecoder,
      videoColor,
      frameRate,
      causeClass,
      causeMessage,
      rebufferCount,
      rebufferMs,
      droppedFrames,
      throughputKbps,
      decoderFallback,
      decoderExcluded,
      dnsMs,
      tcpMs,
      tlsMs,
      ttfbMs,
      http2,
      connectionReused,
      newConnections,
    )
  }
  /**
   * Two instances are equal only when their runtime classes match and every field compares equal
   * through Media3ApiPigeonUtils.deepEquals. The fields are checked in declaration order with &&,
   * so the first mismatch skips the remaining comparisons.
   */
  override fun equals(other: Any?): Boolean {
    // A null argument or any other runtime class is unequal, which also guarantees the cast below
    // cannot fail.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    // When both references point to the same object, this returns early and skips all 34 field
    // comparisons.
    if (this === other) {
      return true
    }
    // Shadowing the parameter with a typed view lets the comparison below read the fields
    // directly.
    val other = other as PlayerDiagnosticsMessage
    return Media3ApiPigeonUtils.deepEquals(this.state, other.state) && Media3ApiPigeonUtils.deepEquals(this.elapsedMs, other.elapsedMs) && Media3ApiPigeonUtils.deepEquals(this.bytes, other.bytes) && Media3ApiPigeonUtils.deepEquals(this.firstFrameRendered, other.firstFrameRendered) && Media3ApiPigeonUtils.deepEquals(this.timeline, other.timeline) && Media3ApiPigeonUtils.deepEquals(this.host, other.host) && Media3ApiPigeonUtils.deepEquals(this.firstFrameMs, other.firstFrameMs) && Media3ApiPigeonUtils.deepEquals(this.videoMime, other.videoMime) && Media3ApiPigeonUtils.deepEquals(this.videoCodec, other.videoCodec) && Media3ApiPigeonUtils.deepEquals(this.width, other.width) && Media3ApiPigeonUtils.deepEquals(this.height, other.height) && Media3ApiPigeonUtils.deepEquals(this.bitrate, other.bitrate) && Media3ApiPigeonUtils.deepEquals(this.videoDecoder, other.videoDecoder) && Media3ApiPigeonUtils.deepEquals(this.videoHardware, other.videoHardware) && Media3ApiPigeonUtils.deepEquals(this.audioMime, other.audioMime) && Media3ApiPigeonUtils.deepEquals(this.audioChannels, other.audioChannels) && Media3ApiPigeonUtils.deepEquals(this.audioDecoder, other.audioDecoder) && Media3ApiPigeonUtils.deepEquals(this.videoColor, other.videoColor) && Media3ApiPigeonUtils.deepEquals(this.frameRate, other.frameRate) && Media3ApiPigeonUtils.deepEquals(this.causeClass, other.causeClass) && Media3ApiPigeonUtils.deepEquals(this.causeMessage, other.causeMessage) && Media3ApiPigeonUtils.deepEquals(this.rebufferCount, other.rebufferCount) && Media3ApiPigeonUtils.deepEquals(this.rebufferMs, other.rebufferMs) && Media3ApiPigeonUtils.deepEquals(this.droppedFrames, other.droppedFrames) && Media3ApiPigeonUtils.deepEquals(this.throughputKbps, other.throughputKbps) && Media3ApiPigeonUtils.deepEquals(this.decoderFallback, other.decoderFallback) && Media3ApiPigeonUtils.deepEquals(this.decoderExcluded, other.decoderExcluded) && Media3ApiPigeonUtils.deepEquals(this.dnsMs, other.dnsMs) && Media3ApiPigeonUtils.deepEquals(this.tcpMs, other.tcpMs) && Media3ApiPigeonUtils.deepEquals(this.tlsMs, other.tlsMs) && Media3ApiPigeonUtils.deepEquals(this.ttfbMs, other.ttfbMs) && Media3ApiPigeonUtils.deepEquals(this.http2, other.http2) && Media3ApiPigeonUtils.deepEquals(this.connectionReused, other.connectionReused) && Media3ApiPigeonUtils.deepEquals(this.newConnections, other.newConnections)
  }

  /**
   * Starts from the class's hash and folds in each field's deepHash with the multiplier 31, in the
   * same field order as equals, so equal objects get equal hashes. After two steps, for example,
   * result is 961*c + 31*h(state) + h(elapsedMs), where c is the class hash. Int overflow wraps
   * without error.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.state)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.elapsedMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.bytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.firstFrameRendered)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.timeline)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.host)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.firstFrameMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoMime)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoCodec)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.width)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.height)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.bitrate)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoDecoder)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoHardware)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.audioMime)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.audioChannels)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.audioDecoder)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoColor)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.frameRate)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.causeClass)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.causeMessage)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.rebufferCount)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.rebufferMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.droppedFrames)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.throughputKbps)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.decoderFallback)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.decoderExcluded)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.dnsMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.tcpMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.tlsMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.ttfbMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.http2)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.connectionReused)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.newConnections)
    // Every field hashed above must also be compared in equals. Hashing a field that equals
    // ignores would let two equal objects get different hashes.
    return result
  }
}
