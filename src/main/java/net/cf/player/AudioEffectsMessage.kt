/*
 * Carries audio-effect state as a six-slot positional list, with the slots in the order of the
 * constructor parameters. fromList reads slots 0 to 5 in exactly the order toList writes them, so
 * adding or reordering a field means changing both together. equals and hashCode replace the
 * data-class versions and compare or hash each field through Media3ApiPigeonUtils.
 */
package net.cf.player

/** Generated class from Pigeon that represents data sent in messages. */
data class AudioEffectsMessage(
  val channelMode: String,
  val boost: Long,
  val nightMode: Boolean,
  val nightModeSupported: Boolean,
  val equalizerPresets: List<String>,
  val equalizerPreset: Long
) {
  companion object {
    /**
     * A list shorter than six throws IndexOutOfBoundsException, and a slot of the wrong type fails
     * its cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): AudioEffectsMessage {
      val channelMode = pigeonVar_list[0] as String
      // The cast needs a boxed Long, so an Integer in this slot throws ClassCastException;
      // equalizerPreset follows the same rule.
      val boost = pigeonVar_list[1] as Long
      val nightMode = pigeonVar_list[2] as Boolean
      val nightModeSupported = pigeonVar_list[3] as Boolean
      // Erasure leaves the elements unchecked here, so a non-string element fails only when it is
      // later read as a String.
      val equalizerPresets = pigeonVar_list[4] as List<String>
      val equalizerPreset = pigeonVar_list[5] as Long
      return AudioEffectsMessage(channelMode, boost, nightMode, nightModeSupported, equalizerPresets, equalizerPreset)
    }
  }
  fun toList(): List<Any> {
    return listOf(
      channelMode,
      boost,
      nightMode,
      nightModeSupported,
      equalizerPresets,
      equalizerPreset,
    )
  }
  override fun equals(pigeonVar_other: Any?): Boolean {
    // Only an exact class match can be equal.
    if (pigeonVar_other == null || pigeonVar_other.javaClass != AudioEffectsMessage::class.java) {
      return false
    }
    if (this === pigeonVar_other) {
      return true
    }
    val other = pigeonVar_other as AudioEffectsMessage
    return Media3ApiPigeonUtils.deepEquals(channelMode, other.channelMode) && Media3ApiPigeonUtils.deepEquals(boost, other.boost) && Media3ApiPigeonUtils.deepEquals(nightMode, other.nightMode) && Media3ApiPigeonUtils.deepEquals(nightModeSupported, other.nightModeSupported) && Media3ApiPigeonUtils.deepEquals(equalizerPresets, other.equalizerPresets) && Media3ApiPigeonUtils.deepEquals(equalizerPreset, other.equalizerPreset)  }

  override fun hashCode(): Int {
    // Seeding with the class hash and then folding each field as 31 * result + hash, in
    // declaration order, keeps the result consistent with equals.
    var result = AudioEffectsMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(channelMode)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(boost)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(nightMode)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(nightModeSupported)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(equalizerPresets)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(equalizerPreset)
    return result
  }
}
