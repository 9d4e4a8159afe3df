/*
 * Stores per-session fingerprints of a remote resource in private SharedPreferences and decides
 * whether a partial download still belongs to the same server resource. probe builds a fresh
 * Fingerprint from a first-byte response, save writes it as JSON under the session key, load reads
 * it back, and matches compares the stored and fresh values. The only shared state is that
 * preferences file, so load returns nothing until save has run for the session, and forget clears
 * it.
 */
package net.cf.player

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Request
import org.json.JSONObject

/**
 * Guards HTTP Range downloads against a resource that changed between sessions.
 *
 * A fingerprint of the server resource is stored per session and compared against a fresh probe
 * before a partial file is kept or reused.
 *
 * The probe uses a `Range: bytes=0-0` GET; a `206` response's `Content-Range` carries the total size.
 */
internal object CfDownloadGuard {
    private const val PREFS = "cf_download_guard"

    /**
     * @param host lowercased request host.
     * @param length total length in bytes, or -1 when unknown.
     * @param etag ETag header as advertised.
     * @param lastModified Last-Modified header as advertised.
     */
    data class Fingerprint(
        val host: String,
        val length: Long,
        val etag: String?,
        val lastModified: String?,
    )

    /** Result of a validation probe plus the server's range capability. */
    data class Probe(val fingerprint: Fingerprint, val acceptsRanges: Boolean)

    /**
     * Session ids share one preferences file; the prefix keeps each entry under its own key.
     */
    private fun key(sessionId: String) = "m.$sessionId"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Drops any stored fingerprint for the session. */
    fun forget(context: Context, sessionId: String) {
        prefs(context).edit().remove(key(sessionId)).apply()
    }

    /** Returns the fingerprint stored for the session, or null when none was recorded or it can't be parsed. */
    fun load(context: Context, sessionId: String): Fingerprint? {
        val raw = prefs(context).getString(key(sessionId), null) ?: return null
        // Malformed JSON or a missing host or length field gives null instead of throwing, the
        // same as having no entry.
        return runCatching {
            val json = JSONObject(raw)
            Fingerprint(
                host = json.getString("host"),
                length = json.getLong("length"),
                etag = json.optString("etag").takeIf { it.isNotEmpty() },
                lastModified = json.optString("lm").takeIf { it.isNotEmpty() },
            )
        }.getOrNull()
    }

    /**
     * A different length (when both are known) means the server-side resource changed. On the same
     * host, matching validators decide; across hosts only the length is compared.
     */
    fun matches(saved: Fingerprint, current: Fingerprint): Boolean {
        // A length of -1 or 0 skips this check, so a saved 5000 against a current -1 falls through
        // to the validator checks.
        if (saved.length > 0 && current.length > 0 && saved.length != current.length) return false
        // Validators are only compared on the same host.
        if (saved.host != current.host) return true
        // ETag takes precedence. If only one side has an ETag and both have Last-Modified,
        // Last-Modified decides; with no pair on both sides the result is true.
        return when {
            saved.etag != null && current.etag != null -> saved.etag == current.etag
            saved.lastModified != null && current.lastModified != null ->
                saved.lastModified == current.lastModified
            // No validators on the origin: size match is the only evidence available.
            else -> true
        }
    }

    /**
     * Parses the total object size from a byte-zero probe response. Prefers the `Content-Range`
     * total (`bytes 0-0/12345`); falls back to `Content-Length` only when there is no
     * `Content-Range`, as a 206's `Content-Length` is the range's. An unknown size reports -1,
     * which only weakens length checking.
     */
    internal fun totalLength(contentRange: String?, contentLength: String?): Long =
        (if (contentRange != null) contentRange.substringAfterLast('/', "").trim().toLongOrNull()
            else contentLength?.toLongOrNull())
            ?: -1L

    /** Fetches the resource with a byte-zero ranged GET for fingerprint validation. */
    fun probe(url: String): Probe? {
        return try {
            val request = Request.Builder().apply {
                url(url)
                header("Range", "bytes=0-0")
            }.build()
            // The early return below leaves probe itself, and use still closes the response on
            // that path.
            CfHttp.client.newCall(request).execute().use { response ->
                val status = response.code
                // A non-2xx status makes probe return null, so callers keep no fingerprint for
                // that attempt.
                if (status !in 200..299) return null
                // Headers are trimmed, and blank values become null, matching how load turns
                // stored empty strings back into null.
                fun header(name: String) = response.header(name)?.trim()?.takeIf { it.isNotEmpty() }
                // Only a 206 status counts as range support; a 200 yields acceptsRanges false even
                // when the fingerprint is filled.
                Probe(
                    fingerprint = Fingerprint(
                        host = request.url.host.lowercase(),
                        length = totalLength(header("Content-Range"), header("Content-Length")),
                        etag = header("ETag"),
                        lastModified = header("Last-Modified"),
                    ),
                    acceptsRanges = status == 206,
                )
            }
        } catch (_: Exception) {
            // Any exception also gives null, so callers cannot tell a failed request from a
            // rejected status.
            null
        }
    }

    /** Records the validated fingerprint for the session. */
    fun save(context: Context, sessionId: String, fingerprint: Fingerprint) {
        // Null validators are written as empty strings because load reads them with optString and
        // maps empty back to null.
        val json = JSONObject()
            .put("host", fingerprint.host)
            .put("length", fingerprint.length)
            .put("etag", fingerprint.etag ?: "")
            .put("lm", fingerprint.lastModified ?: "")
        prefs(context).edit().putString(key(sessionId), json.toString()).apply()
    }
}
