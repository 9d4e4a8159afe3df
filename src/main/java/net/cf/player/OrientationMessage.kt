/*
 * Wraps a rotation number and converts it to and from a one-element list; equality and hashing
 * depend only on rotation.
 */
package net.cf.player

/** Display orientation as a rotation value. */
data class OrientationMessage (
  val rotation: Long
)
 {
  fun toList(): List<Any?> {
    return listOf(
      rotation,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != OrientationMessage::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as OrientationMessage
    return Media3ApiPigeonUtils.deepEquals(this.rotation, that.rotation)
  }
  override fun hashCode(): Int {
    var result = OrientationMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.rotation)
    return result
  }
  companion object {
    fun fromList(list: List<Any?>): OrientationMessage {
      // The entry must be a boxed Long; an Int or a null fails the cast and throws.
      val rotation = list[0] as Long
      return OrientationMessage(rotation)
    }
  }
}
