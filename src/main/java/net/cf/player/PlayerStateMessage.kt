/*
 * Holds one snapshot of a player's state as fifteen fields and converts it to and from a flat
 * positional list for the platform channel. fromList reads slots by index and toList writes them
 * in the same order, so the two must change together whenever a field is added, removed or moved.
 * equals and hashCode go through Media3ApiPigeonUtils for every field, so two messages built from
 * equal lists compare and hash alike.
 */
package net.cf.player

/** A player's latest state, sent over the player-states event stream. */
data class PlayerStateMessage (
  val playerId: Long,
  val positionMs: Long,
  val durationMs: Long,
  val bufferedMs: Long,
  val playing: Boolean,
  val buffering: Boolean,
  val ended: Boolean,
  val videoWidth: Long,
  val videoHeight: Long,
  val videoPixelRatio: Double,
  val errorCode: String? = null,
  val errorMessage: String? = null,
  val httpStatus: Long? = null,
  val cueText: String? = null,
  val tracksVersion: Long
)
{
  companion object {
    /**
     * Each slot is cast to its field's type, so a list shorter than fifteen, a slot of the wrong
     * type, or a null in a non-nullable slot throws instead of producing a message.
     */
    fun fromList(list: List<Any?>): PlayerStateMessage {
      val playerId = list[0] as Long
      val positionMs = list[1] as Long
      val durationMs = list[2] as Long
      val bufferedMs = list[3] as Long
      val playing = list[4] as Boolean
      val buffering = list[5] as Boolean
      val ended = list[6] as Boolean
      val videoWidth = list[7] as Long
      val videoHeight = list[8] as Long
      val videoPixelRatio = list[9] as Double
      // Slots 10 to 13 are the optional error and cue fields; a null in any of them is kept as
      // null rather than rejected.
      val errorCode = list[10] as String?
      val errorMessage = list[11] as String?
      val httpStatus = list[12] as Long?
      val cueText = list[13] as String?
      val tracksVersion = list[14] as Long
      return PlayerStateMessage(playerId, positionMs, durationMs, bufferedMs, playing, buffering, ended, videoWidth, videoHeight, videoPixelRatio, errorCode, errorMessage, httpStatus, cueText, tracksVersion)
    }
  }
  /**
   * Writes the fields in the exact index order that fromList reads, so fromList(message.toList())
   * rebuilds an equal message.
   */
  fun toList(): List<Any?> {
    return listOf(
      playerId,
      positionMs,
      durationMs,
      bufferedMs,
      playing,
      buffering,
      ended,
      videoWidth,
      videoHeight,
      videoPixelRatio,
      errorCode,
      errorMessage,
      httpStatus,
      cueText,
      tracksVersion,
    )
  }
  /**
   * The type check comes first, so null or any other class returns false before any field is
   * compared.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is PlayerStateMessage) {
      return false
    }
    if (this === other) {
      return true
    }
    return Media3ApiPigeonUtils.deepEquals(this.playerId, other.playerId) &&
      Media3ApiPigeonUtils.deepEquals(this.positionMs, other.positionMs) &&
      Media3ApiPigeonUtils.deepEquals(this.durationMs, other.durationMs) &&
      Media3ApiPigeonUtils.deepEquals(this.bufferedMs, other.bufferedMs) &&
      Media3ApiPigeonUtils.deepEquals(this.playing, other.playing) &&
      Media3ApiPigeonUtils.deepEquals(this.buffering, other.buffering) &&
      Media3ApiPigeonUtils.deepEquals(this.ended, other.ended) &&
      Media3ApiPigeonUtils.deepEquals(this.videoWidth, other.videoWidth) &&
      Media3ApiPigeonUtils.deepEquals(this.videoHeight, other.videoHeight) &&
      Media3ApiPigeonUtils.deepEquals(this.videoPixelRatio, other.videoPixelRatio) &&
      Media3ApiPigeonUtils.deepEquals(this.errorCode, other.errorCode) &&
      Media3ApiPigeonUtils.deepEquals(this.errorMessage, other.errorMessage) &&
      Media3ApiPigeonUtils.deepEquals(this.httpStatus, other.httpStatus) &&
      Media3ApiPigeonUtils.deepEquals(this.cueText, other.cueText) &&
      Media3ApiPigeonUtils.deepEquals(this.tracksVersion, other.tracksVersion)
  }

  /**
   * Starts from the class's own hash and folds in each field with the multiplier 31, covering the
   * same fields in the same order as equals.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.playerId)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.positionMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.durationMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.bufferedMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.playing)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.buffering)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.ended)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoWidth)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoHeight)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.videoPixelRatio)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.errorCode)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.errorMessage)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.httpStatus)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.cueText)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.tracksVersion)
    return result
  }
}
