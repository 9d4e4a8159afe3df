/*
 * Carries one volume-key event as the two-element list [volume, boost]. fromList reverses toList
 * by position, and equals and hashCode go field by field through Media3ApiPigeonUtils.
 */
package net.cf.player

/**
 * One volume-key event: the resulting [volume] and the current [boost].
 */
data class VolumeKeyMessage (
  val volume: Double,
  val boost: Long

)
{
  companion object {
    fun fromList(list: List<Any?>): VolumeKeyMessage {
      // volume must arrive as a Double and boost as a Long; any other boxed type fails the cast.
      return VolumeKeyMessage(
        volume = list[0] as Double,
        boost = list[1] as Long
      )
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      volume,
      boost,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is VolumeKeyMessage) {
      return false
    }
    if (this === other) {
      return true
    }
    return Media3ApiPigeonUtils.deepEquals(volume, other.volume) &&
      Media3ApiPigeonUtils.deepEquals(boost, other.boost)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(volume)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(boost)
    return result
  }
}
