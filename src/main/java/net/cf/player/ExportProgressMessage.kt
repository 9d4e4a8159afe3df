/*
 * Reports how far one export has got as an id and a percent. It is sent over the platform channel
 * as the two-entry list [id, percent] and rebuilt by fromList from the same positions.
 */
package net.cf.player

/** Export progress event. */
data class ExportProgressMessage(
    val id: String,
    val percent: Double
) {
  fun toList(): List<Any?> = listOf(id, percent)

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as ExportProgressMessage
    return Media3ApiPigeonUtils.deepEquals(this.id, that.id) &&
        Media3ApiPigeonUtils.deepEquals(this.percent, that.percent)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.id)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.percent)
    return result
  }

  companion object {
    fun fromList(list: List<Any?>): ExportProgressMessage {
      // percent must arrive as a Double; an integer value at index 1 throws ClassCastException.
      return ExportProgressMessage(id = list[0] as String, percent = list[1] as Double)
    }
  }
}
