/*
 * Wraps a single connected flag and converts it to and from a one-element list, with equality and
 * hashing based only on that flag.
 */
package net.cf.player

/** Network connectivity state sent to Flutter. */
data class NetworkStateMessage (
  val connected: Boolean
)
 {
  fun toList(): List<Any?> {
    return listOf(
      connected,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != NetworkStateMessage::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as NetworkStateMessage
    return Media3ApiPigeonUtils.deepEquals(this.connected, that.connected)
  }
  override fun hashCode(): Int {
    var result = NetworkStateMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.connected)
    return result
  }
  companion object {
    fun fromList(list: List<Any?>): NetworkStateMessage {
      // Throws if the first entry is missing, is null or is not a Boolean.
      val connected = list[0] as Boolean
      return NetworkStateMessage(connected)
    }
  }
}
