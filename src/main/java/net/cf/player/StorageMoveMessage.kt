/*
 * Carries a storage move's progress as a one-slot list for the platform channel; fromList and
 * toList both use slot 0.
 */
package net.cf.player

/** Progress of a storage move as [percent]. */
data class StorageMoveMessage (
  val percent: Double
)
{
  companion object {
    fun fromList(list: List<Any?>): StorageMoveMessage {
      // The slot must hold a Double; any other value in it throws a ClassCastException.
      val percent = list[0] as Double
      return StorageMoveMessage(percent)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      percent,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is StorageMoveMessage) {
      return false
    }
    if (this === other) {
      return true
    }
    return Media3ApiPigeonUtils.deepEquals(this.percent, other.percent)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.percent)
    return result
  }
}
