/*
 * Carries device state as a value with positional list conversion; equals and hashCode are
 * overridden to compare and hash each of the seven fields through Media3ApiPigeonUtils.
 */
package net.cf.player

/**
 * Device state: chip, carrier, RAM class, network and the low-RAM,
 * battery-saver and data-saver flags.
 */
data class DeviceInfoMessage(
    val soc: String? = null,
    val operator: String? = null,
    val ramClass: String? = null,
    val network: String,
    val lowRam: Boolean,
    val batterySaver: Boolean,
    val dataSaver: Boolean,
) {
    /**
     * fromList reads by these same indices, so reordering one without the other breaks the round
     * trip.
     */
    fun toList(): List<Any?> = listOf(soc, operator, ramClass, network, lowRam, batterySaver, dataSaver)

    override fun equals(other: Any?): Boolean {
        // An object of any other class is never equal, because javaClass must match exactly.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as DeviceInfoMessage
        return Media3ApiPigeonUtils.deepEquals(this.soc, that.soc) &&
            Media3ApiPigeonUtils.deepEquals(this.operator, that.operator) &&
            Media3ApiPigeonUtils.deepEquals(this.ramClass, that.ramClass) &&
            Media3ApiPigeonUtils.deepEquals(this.network, that.network) &&
            Media3ApiPigeonUtils.deepEquals(this.lowRam, that.lowRam) &&
            Media3ApiPigeonUtils.deepEquals(this.batterySaver, that.batterySaver) &&
            Media3ApiPigeonUtils.deepEquals(this.dataSaver, that.dataSaver)
    }

    override fun hashCode(): Int {
        // Seeding with the class hash and folding each field in with 31 keeps hashCode consistent
        // with equals over the same seven fields.
        var result = javaClass.hashCode()
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.soc)
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.operator)
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.ramClass)
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.network)
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.lowRam)
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.batterySaver)
        result = 31 * result + Media3ApiPigeonUtils.deepHash(this.dataSaver)
        return result
    }

    /**
     * The casts throw if a slot has the wrong type, if network or a flag is null, or if the list
     * has fewer than seven items.
     */
    companion object { fun fromList(list: List<Any?>): DeviceInfoMessage = DeviceInfoMessage(list[0] as String?, list[1] as String?, list[2] as String?, list[3] as String, list[4] as Boolean, list[5] as Boolean, list[6] as Boolean) }
}
