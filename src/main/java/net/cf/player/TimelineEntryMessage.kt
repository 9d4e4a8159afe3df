/*
 * Carries one timeline entry as the two-element list [atMs, event]. fromList reads back exactly
 * what toList writes, and equals and hashCode go field by field through Media3ApiPigeonUtils.
 */
package net.cf.player

/** One timeline entry: an event label at a position in milliseconds. */
data class TimelineEntryMessage (
  val atMs: Long,
  val event: String

)
{
  companion object {
    /**
     * atMs must arrive boxed as a Long; any other type, such as an Integer, fails the cast.
     */
    fun fromList(list: List<Any?>): TimelineEntryMessage {
      return TimelineEntryMessage(
        atMs = list[0] as Long,
        event = list[1] as String
      )
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      atMs,
      event,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is TimelineEntryMessage) {
      return false
    }
    if (this === other) {
      return true
    }
    return Media3ApiPigeonUtils.deepEquals(atMs, other.atMs) &&
      Media3ApiPigeonUtils.deepEquals(event, other.event)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(atMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(event)
    return result
  }
}
