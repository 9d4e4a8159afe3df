/*
 * Carries one download's state and progress across the platform channel as a flat list. toList
 * writes the fourteen fields in a fixed order, and fromList reads them back by the same indexes,
 * so the two must change together. equals and hashCode go field by field through
 * Media3ApiPigeonUtils, so two messages match only when every field matches.
 */
package net.cf.player

/** A pushed download state/progress event. */
data class DownloadStateMessage(
    val id: String,
    val state: String,
    val bytes: Long,
    val totalBytes: Long? = null,
    val failureKind: String? = null,
    val httpStatus: Long? = null,
    val cause: String? = null,
    val host: String? = null,
    val attempts: Long? = null,
    val retryReason: String? = null,
    val speed: Long? = null,
    val percent: Double,
    val stopReason: Long,
    val waiting: String? = null
) {
  /**
   * Position in this list is the wire format: id is index 0 and waiting is index 13. Null optional
   * fields keep their slot, so the list always has fourteen entries.
   */
  fun toList(): List<Any?> =
      listOf(
          id,
          state,
          bytes,
          totalBytes,
          failureKind,
          httpStatus,
          cause,
          host,
          attempts,
          retryReason,
          speed,
          percent,
          stopReason,
          waiting,
      )

  override fun equals(other: Any?): Boolean {
    // A null or an object of another class is never equal, and this class check guarantees the
    // cast below cannot fail.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as DownloadStateMessage
    return Media3ApiPigeonUtils.deepEquals(this.id, that.id) &&
        Media3ApiPigeonUtils.deepEquals(this.state, that.state) &&
        Media3ApiPigeonUtils.deepEquals(this.bytes, that.bytes) &&
        Media3ApiPigeonUtils.deepEquals(this.totalBytes, that.totalBytes) &&
        Media3ApiPigeonUtils.deepEquals(this.failureKind, that.failureKind) &&
        Media3ApiPigeonUtils.deepEquals(this.httpStatus, that.httpStatus) &&
        Media3ApiPigeonUtils.deepEquals(this.cause, that.cause) &&
        Media3ApiPigeonUtils.deepEquals(this.host, that.host) &&
        Media3ApiPigeonUtils.deepEquals(this.attempts, that.attempts) &&
        Media3ApiPigeonUtils.deepEquals(this.retryReason, that.retryReason) &&
        Media3ApiPigeonUtils.deepEquals(this.speed, that.speed) &&
        Media3ApiPigeonUtils.deepEquals(this.percent, that.percent) &&
        Media3ApiPigeonUtils.deepEquals(this.stopReason, that.stopReason) &&
        Media3ApiPigeonUtils.deepEquals(this.waiting, that.waiting)
  }

  override fun hashCode(): Int {
    // Each field is folded in as 31 * result + deepHash(field), in the same order equals compares
    // them, so equal messages give equal hashes. For example, a seed of 1 and an id hash of 5 give
    // 36 before state is added. Int overflow wraps without error.
    var result = javaClass.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.id)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.state)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.bytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.totalBytes)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.failureKind)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.httpStatus)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.cause)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.host)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.attempts)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.retryReason)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.speed)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.percent)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.stopReason)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.waiting)
    return result
  }

  companion object {
    fun fromList(list: List<Any?>): DownloadStateMessage {
      // Each index is cast to the exact type it was written with. A short list throws
      // IndexOutOfBoundsException, and a value of another type, such as an Integer where a Long is
      // expected, throws ClassCastException. Only the nullable casts accept null.
      return DownloadStateMessage(
          id = list[0] as String,
          state = list[1] as String,
          bytes = list[2] as Long,
          totalBytes = list[3] as Long?,
          failureKind = list[4] as String?,
          httpStatus = list[5] as Long?,
          cause = list[6] as String?,
          host = list[7] as String?,
          attempts = list[8] as Long?,
          retryReason = list[9] as String?,
          speed = list[10] as Long?,
          percent = list[11] as Double,
          stopReason = list[12] as Long,
          waiting = list[13] as String?,
      )
    }
  }
}
