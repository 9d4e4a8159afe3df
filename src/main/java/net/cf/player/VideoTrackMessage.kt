/*
 * Mirrors one video track as a flat six-element list for the Pigeon channels. toList writes id,
 * width, height, bitrate, selected and label in that order, and fromList reads them back by index,
 * so the two must change together. equals and hashCode compare and hash the same fields through
 * Media3ApiPigeonUtils.
 */
package net.cf.player

/**
 * A video track as carried over the `List<Any?>`-payload Pigeon channels.
 */
data class VideoTrackMessage (
  val id: String,
  val width: Long,
  val height: Long,
  val bitrate: Long,
  val selected: Boolean,
  val label: String? = null

)
{
  companion object {
    /**
     * Casts each slot unchecked: a short list throws IndexOutOfBoundsException, and a non-Long
     * width, height or bitrate throws ClassCastException. Only label may be null.
     */
    fun fromList(list: List<Any?>): VideoTrackMessage {
      return VideoTrackMessage(
        id = list[0] as String,
        width = list[1] as Long,
        height = list[2] as Long,
        bitrate = list[3] as Long,
        selected = list[4] as Boolean,
        label = list[5] as String?
      )
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
      width,
      height,
      bitrate,
      selected,
      label,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is VideoTrackMessage) {
      return false
    }
    if (this === other) {
      return true
    }
    return Media3ApiPigeonUtils.deepEquals(id, other.id) &&
      Media3ApiPigeonUtils.deepEquals(width, other.width) &&
      Media3ApiPigeonUtils.deepEquals(height, other.height) &&
      Media3ApiPigeonUtils.deepEquals(bitrate, other.bitrate) &&
      Media3ApiPigeonUtils.deepEquals(selected, other.selected) &&
      Media3ApiPigeonUtils.deepEquals(label, other.label)
  }

  /**
   * Starts from the class hash and folds in each field with multiplier 31, matching the fields
   * equals compares.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(id)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(width)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(height)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(bitrate)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(selected)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(label)
    return result
  }
}
