/*
 * Mirrors one text track as a flat six-element list for the Pigeon channels. toList writes the
 * fields in a fixed order and fromList reads them back by index, so the two must change together.
 * equals and hashCode work field by field through Media3ApiPigeonUtils in that same order.
 */
package net.cf.player

/**
 * A text track as carried over the `List<Any?>`-payload Pigeon channels.
 */
data class TextTrackMessage (
  val id: String,
  val language: String? = null,
  val label: String? = null,
  val selected: Boolean,
  val forced: Boolean,
  val isDefault: Boolean

)
{
  companion object {
    /**
     * Reads by position with unchecked casts: a list shorter than six throws
     * IndexOutOfBoundsException and a wrong element type throws ClassCastException. Only language
     * and label may be null.
     */
    fun fromList(list: List<Any?>): TextTrackMessage {
      return TextTrackMessage(
        id = list[0] as String,
        language = list[1] as String?,
        label = list[2] as String?,
        selected = list[3] as Boolean,
        forced = list[4] as Boolean,
        isDefault = list[5] as Boolean
      )
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
      language,
      label,
      selected,
      forced,
      isDefault,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is TextTrackMessage) {
      return false
    }
    if (this === other) {
      return true
    }
    return Media3ApiPigeonUtils.deepEquals(id, other.id) &&
      Media3ApiPigeonUtils.deepEquals(language, other.language) &&
      Media3ApiPigeonUtils.deepEquals(label, other.label) &&
      Media3ApiPigeonUtils.deepEquals(selected, other.selected) &&
      Media3ApiPigeonUtils.deepEquals(forced, other.forced) &&
      Media3ApiPigeonUtils.deepEquals(isDefault, other.isDefault)
  }

  /**
   * Seeds with the class hash, then folds in each field with the multiplier 31, in the order
   * equals compares them.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(id)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(language)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(label)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(selected)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(forced)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(isDefault)
    return result
  }
}
