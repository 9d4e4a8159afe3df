/*
 * Describes storage for the downloads directory as byte counts, sent across the platform channel
 * as a ten-entry list. toList and fromList share one index order, and equals and hashCode walk the
 * same fields through Media3ApiPigeonUtils. A new field must therefore be added at the same
 * position in all four.
 */
package net.cf.player

/** Storage snapshot for the downloads directory, in bytes. */
data class DownloadStorageMessage(
    val directory: String,
    val location: String,
    val available: Boolean,
    val usedBytes: Long,
    val freeBytes: Long,
    val totalBytes: Long,
    val internalFreeBytes: Long,
    val internalTotalBytes: Long,
    val cardFreeBytes: Long? = null,
    val cardTotalBytes: Long? = null,
) {
  /**
   * Indexes 8 and 9 hold the card figures and are null when those fields are null. The slots are
   * always present, so readers can rely on ten entries.
   */
  fun toList(): List<Any?> =
      listOf(
          directory,
          location,
          available,
          usedBytes,
          freeBytes,
          totalBytes,
          internalFreeBytes,
          internalTotalBytes,
          cardFreeBytes,
          cardTotalBytes,
      )

  override fun equals(other: Any?): Boolean {
    // Another class or null is never equal, and this class check is what lets the cast below
    // succeed.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as DownloadStorageMessage
    return Media3ApiPigeonUtils.deepEquals(this.directory, that.directory) &&
        Media3ApiPigeonUtils.deepEquals(this.location, that.location) &&
        Media3ApiPigeonUtils.deepEquals(this.available, that.available) &&
        Media3ApiPigeonUtils.deepEquals(this.usedBytes, that.usedBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.freeBytes, that.freeBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.totalBytes, that.totalBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.internalFreeBytes, that.internalFreeBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.internalTotalBytes, that.internalTotalBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.cardFreeBytes, that.cardFreeBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.cardTotalBytes, that.cardTotalBytes)
  }

  override fun hashCode(): Int {
    // Each step computes 31 * result + deepHash(field) in the same order equals compares fields,
    // so equal snapshots give equal hashes. Overflow wraps silently.
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.directory)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.location)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.available)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.usedBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.freeBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.totalBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.internalFreeBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.internalTotalBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.cardFreeBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.cardTotalBytes)
    return result
  }

  companion object {
    fun fromList(list: List<Any?>): DownloadStorageMessage {
      // The casts require exact types: available must be a Boolean and every other non-card count
      // a non-null Long, otherwise ClassCastException is thrown. Only indexes 8 and 9 may be null.
      return DownloadStorageMessage(
          directory = list[0] as String,
          location = list[1] as String,
          available = list[2] as Boolean,
          usedBytes = list[3] as Long,
          freeBytes = list[4] as Long,
          totalBytes = list[5] as Long,
          internalFreeBytes = list[6] as Long,
          internalTotalBytes = list[7] as Long,
          cardFreeBytes = list[8] as Long?,
          cardTotalBytes = list[9] as Long?,
      )
    }
  }
}
