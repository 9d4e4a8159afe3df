/*
 * Turns download failures into DownloadFailure values that carry a FailureKind, a short wire
 * cause, an optional HTTP status and a delay hint, and computes retry delays. classify passes a
 * CfDownloadException's failure through unchanged. Otherwise it searches the whole cause chain in
 * a fixed order: HTTP status first, through fromStatus and retryAfterMs, then the
 * CleartextNotPermittedException type, disk-space messages and network exception types. backoffMs keeps no state, so the caller
 * supplies the attempt count and any hint.
 */
package net.cf.player

import androidx.media3.datasource.HttpDataSource.CleartextNotPermittedException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.random.Random

/**
 * Classifies any download failure into a [DownloadFailure] by walking the exception's cause
 * chain. The taxonomy:
 *
 * - transient: 408/429/5xx and network errors; retried with [backoffMs].
 * - link: the host answered and refused this link (401/403/404/410).
 * - permanent: re-asking can never work (cleartext policy, ENOSPC, other 4xx).
 * - changed: 416 — media changed underneath a partial file.
 *
 * Internal errors (wire "internal") map to permanent so they are not retried.
 */
object CfDownloadErrors {

    /** Overall limit for a transfer that makes no progress. */
    const val NO_PROGRESS_LIMIT_MS: Long = 6L * 60L * 60L * 1000L

    /** Base transient backoff and its cap. */
    private const val BASE_BACKOFF_MS = 2_000L
    private const val MAX_BACKOFF_MS = 60_000L

    /** Upper bound for a server's Retry-After hint. */
    private const val RETRY_AFTER_CAP_MS = 10 * 60 * 1000L

    /**
     * Backoff for the attempt-th consecutive transient failure:
     * `min(60s, 2s * 2^(attempt-1)) * jitter(0.8..1.2)`, raised to a valid Retry-After hint when the
     * server gave one.
     *
     * @param attempt 1-based attempt number; the doubling is clamped to 0..5 steps.
     * @param retryAfterMs server hint; 0 = none.
     * @param jitter random value in 0..1; defaults to [Random].
     */
    fun backoffMs(attempt: Int, retryAfterMs: Long = 0L, jitter: Double = Random.nextDouble()): Long {
        // The shift is clamped to 0..5. Attempt 1 gives 2000, attempt 3 gives 8000, and attempt 6
        // or later gives 64000, which is cut to 60000. Attempt 0 or below also gives 2000.
        val exponential = minOf(BASE_BACKOFF_MS shl (attempt - 1).coerceIn(0, 5), MAX_BACKOFF_MS)
        // Jitter from 0 to 1 scales the delay by 0.8 to 1.2, so a capped 60000 can reach 72000,
        // and a jitter of 0.5 leaves the value unchanged.
        val jittered = (exponential * (0.8 + 0.4 * jitter)).toLong()
        // A capped Retry-After hint may lengthen the wait beyond the ordinary schedule.
        return maxOf(jittered, retryAfterMs.coerceIn(0L, RETRY_AFTER_CAP_MS))
    }

    /**
     * Classify a PlaybackException (or any Throwable) into a [DownloadFailure].
     * [url] is the URL that failed.
     */
    fun classify(error: Throwable, url: String?): DownloadFailure {
        // A failure already classified by this code is returned as it is, without walking its
        // causes.
        if (error is CfDownloadException) {
            return error.failure
        }

        // The outermost throwable comes first, and the list ends at the first null cause.
        val chain = generateSequence(error) { it.cause }.toList()

        // HTTP status from the first response-code exception in the chain; a Retry-After
        // header becomes a delay hint.
        chain.filterIsInstance<InvalidResponseCodeException>().firstOrNull()?.let {
            // The status decides the kind even when network exceptions also appear in the chain.
            return fromStatus(it.responseCode, retryAfterMs(it.headerFields), url)
        }

        // Cleartext HTTP denied. Retrying is futile.
        if (chain.any { it is CleartextNotPermittedException }) {
            return DownloadFailure(FailureKind.PERMANENT, 0, "cleartext", url)
        }

        // Disk space: surfaced as FileNotFoundException: ...(ENOSPC) or a generic IOException.
        if (chain.any { it.isNoSpace() }) {
            return DownloadFailure(FailureKind.PERMANENT, 0, "no_space", url)
        }

        // Branch order sets precedence across the whole chain, not chain depth. The specific
        // IOException subclasses are tested before the generic io case, so an UnknownHostException
        // anywhere yields dns.
        val wire = when {
            chain.any { it is UnknownHostException } -> "dns"
            chain.any { it is SocketTimeoutException } -> "timeout"
            chain.any { it is ConnectException } -> "connect"
            chain.any { it is SSLException } -> "tls"
            chain.any { it is SocketException || it is EOFException } -> "reset"
            chain.any { it is IOException } -> "io"
            else -> "internal" // fell through every branch: our bug, not the network's
        }
        val kind = if (wire == "internal") FailureKind.PERMANENT else FailureKind.TRANSIENT
        return DownloadFailure(kind, 0, wire, url)
    }

    /**
     * Maps an HTTP status to a [DownloadFailure] with the given Retry-After hint.
     */
    fun fromStatus(status: Int, retryAfterMs: Long, url: String?): DownloadFailure {
        // The status is kept in the failure, and the wire cause is always http.
        val kind = when (status) {
            401, 403, 404, 410 -> FailureKind.LINK // re-enqueue may recover
            416 -> FailureKind.CHANGED // media changed under our partial file
            408, 429 -> FailureKind.TRANSIENT // throttling / timeout
            in 500..599 -> FailureKind.TRANSIENT // upstream 5xx
            else -> FailureKind.PERMANENT // other 4xx
        }
        return DownloadFailure(kind, status, "http", url, retryAfterMs)
    }

    /**
     * Retry-After hint as milliseconds, or 0 when absent/unusable. Only the
     * delta-seconds form is honored; the HTTP-date form degrades to the plain backoff
     * schedule. A present but malformed value is ignored, never fatal.
     */
    fun retryAfterMs(headers: Map<String, List<String>>?): Long {
        // The header name is matched ignoring case, and only the first matching entry and its
        // first value are read.
        val entry = headers?.entries?.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) } ?: return 0L
        val value = entry.value?.firstOrNull() ?: return 0L
        val seconds = value.trim().toLongOrNull() ?: return 0L
        // For example, "120" gives 120000, "-5" gives 0, and "3600" is capped at 600000.
        return (seconds * 1000L).coerceIn(0L, RETRY_AFTER_CAP_MS)
    }

    /** Does this cause carry the ENOSPC signature ("No space left on device")? */
    private fun Throwable.isNoSpace(): Boolean {
        // A throwable with no message never counts as out of space.
        val m = message ?: return false
        return m.contains("ENOSPC") || m.contains("No space left", ignoreCase = true)
    }
}
