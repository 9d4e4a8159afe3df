/*
 * Carries one audio track as a four-slot list: id, language, label and selected. Only language and
 * label may be null, in both directions.
 */
package net.cf.player

/** Generated class from Pigeon that represents data sent in messages. */
data class AudioTrackMessage(
  val id: String,
  val language: String? = null,
  val label: String? = null,
  val selected: Boolean
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AudioTrackMessage {
      val id = pigeonVar_list[0] as String
      // The nullable cast lets an empty language or label slot through, while a null id or
      // selected fails its non-null cast.
      val language = pigeonVar_list[1] as String?
      val label = pigeonVar_list[2] as String?
      val selected = pigeonVar_list[3] as Boolean
      return AudioTrackMessage(id, language, label, selected)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
      language,
      label,
      selected,
    )
  }
  override fun equals(pigeonVar_other: Any?): Boolean {
    if (pigeonVar_other == null || pigeonVar_other.javaClass != AudioTrackMessage::class.java) {
      return false
    }
    if (this === pigeonVar_other) {
      return true
    }
    val other = pigeonVar_other as AudioTrackMessage
    return Media3ApiPigeonUtils.deepEquals(id, other.id) && Media3ApiPigeonUtils.deepEquals(language, other.language) && Media3ApiPigeonUtils.deepEquals(label, other.label) && Media3ApiPigeonUtils.deepEquals(selected, other.selected)  }

  /**
   * Hashing follows the same field order as equals, on top of the class hash.
   */
  override fun hashCode(): Int {
    var result = AudioTrackMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(id)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(language)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(label)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(selected)
    return result
  }
}
