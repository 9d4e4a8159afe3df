/*
 * Holds one exit record as reason, foreground flag and millisecond timestamp. It is sent over the
 * platform channel as a three-entry list in that order and rebuilt from the same positions.
 */
package net.cf.player

/** Exit record: reason, foreground flag and timestamp in milliseconds. */
data class ExitInfoMessage(
    val reason: String,
    val foreground: Boolean,
    val timestampMs: Long
) {
  fun toList(): List<Any?> = listOf(reason, foreground, timestampMs)

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as ExitInfoMessage
    return Media3ApiPigeonUtils.deepEquals(this.reason, that.reason) &&
        Media3ApiPigeonUtils.deepEquals(this.foreground, that.foreground) &&
        Media3ApiPigeonUtils.deepEquals(this.timestampMs, that.timestampMs)
  }

  override fun hashCode(): Int {
    // The hash folds in reason, foreground and timestampMs in the same order equals compares them,
    // so equal records always get equal hashes.
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.reason)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.foreground)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.timestampMs)
    return result
  }

  companion object {
    fun fromList(list: List<Any?>): ExitInfoMessage {
      // No field is nullable, so a null or wrongly typed entry at any of the three indexes throws
      // ClassCastException.
      return ExitInfoMessage(
          reason = list[0] as String,
          foreground = list[1] as Boolean,
          timestampMs = list[2] as Long
      )
    }
  }
}
