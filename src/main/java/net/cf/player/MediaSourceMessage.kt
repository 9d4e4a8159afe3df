/*
 * Carries one playback input and converts it to and from a flat positional list. toList and
 * fromList share the index order url, downloadId, audioUrl, startMs, title, subtitle, so changing
 * one without the other breaks round-tripping.
 */
package net.cf.player

/** 1 単位の再生入力。 */
data class MediaSourceMessage (
  val url: String,
  val downloadId: String? = null,
  val audioUrl: String? = null,
  val startMs: Long,
  val title: String? = null,
  val subtitle: String? = null
)
 {
  fun toList(): List<Any?> {
    return listOf(
      url,
      downloadId,
      audioUrl,
      startMs,
      title,
      subtitle,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Checked before identity, so null and any other class return false at once.
    if (other == null || other.javaClass != MediaSourceMessage::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as MediaSourceMessage
    return Media3ApiPigeonUtils.deepEquals(this.url, that.url) &&
      Media3ApiPigeonUtils.deepEquals(this.downloadId, that.downloadId) &&
      Media3ApiPigeonUtils.deepEquals(this.audioUrl, that.audioUrl) &&
      Media3ApiPigeonUtils.deepEquals(this.startMs, that.startMs) &&
      Media3ApiPigeonUtils.deepEquals(this.title, that.title) &&
      Media3ApiPigeonUtils.deepEquals(this.subtitle, that.subtitle)
  }
  override fun hashCode(): Int {
    // Seeding with the class hash and folding in each field with 31 keeps hashCode consistent with
    // the field-by-field equals.
    var result = MediaSourceMessage::class.java.hashCode()
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.url)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.downloadId)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.audioUrl)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.startMs)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.title)
    result = 31 * result + Media3ApiPigeonUtils.deepHash(this.subtitle)
    return result
  }
  companion object {
    fun fromList(list: List<Any?>): MediaSourceMessage {
      // Throws on a list shorter than six entries or on a wrongly typed entry; startMs must arrive
      // as a boxed Long, not an Int.
      val url = list[0] as String
      val downloadId = list[1] as String?
      val audioUrl = list[2] as String?
      val startMs = list[3] as Long
      val title = list[4] as String?
      val subtitle = list[5] as String?
      return MediaSourceMessage(url, downloadId, audioUrl, startMs, title, subtitle)
    }
  }
}
