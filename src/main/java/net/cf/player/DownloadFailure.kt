package net.cf.player

/**
 * A failed download: its kind, HTTP status, cause and host, with the delay
 * before a retry and the number of attempts.
 */
data class DownloadFailure(
    val kind: FailureKind,
    val httpStatus: Int,
    val cause: String,
    val host: String?,
    val retryAfterMs: Long = 0,
    val attempts: Int = 0,
)
