/*
 * Holds a file's path and name and converts them to and from a two-element list in path, name
 * order; equality and hashing cover both fields.
 */
package net.cf.player

/** A picked file: its path and name. */
data class PickedFileMessage (
  val path: String,
  val name: String
)
 {
  fun toList(): List<Any?> {
    return listOf(
      path,
      name,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PickedFileMessage::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PickedFileMessage
    return Media3ApiPigeonUtils.deepEquals(this.path, that.path) &&
      Media3ApiPigeonUtils.deepEquals(this.name, that.name)
  }
  override fun hashCode(): Int {
    var result = PickedFileMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.path)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.name)
    return result
  }
  companion object {
    fun fromList(list: List<Any?>): PickedFileMessage {
      // Both entries must be non-null strings; a null, a non-string or a list with fewer than two
      // entries throws.
      val path = list[0] as String
      val name = list[1] as String
      return PickedFileMessage(path, name)
    }
  }
}
