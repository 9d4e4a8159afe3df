/*
 * Wraps an inPip flag and converts it to and from a one-element list, with equality and hashing
 * based on that flag alone.
 */
package net.cf.player

/** Picture in Picture 状態。 */
data class PipStateMessage (
  val inPip: Boolean
)
 {
  fun toList(): List<Any?> {
    return listOf(
      inPip,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PipStateMessage::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PipStateMessage
    return Media3ApiPigeonUtils.deepEquals(this.inPip, that.inPip)
  }
  override fun hashCode(): Int {
    var result = PipStateMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.inPip)
    return result
  }
  companion object {
    fun fromList(list: List<Any?>): PipStateMessage {
      // A missing, null or non-Boolean first entry makes this throw.
      val inPip = list[0] as Boolean
      return PipStateMessage(inPip)
    }
  }
}
