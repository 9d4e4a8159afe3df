/*
 * Wraps the downloader built by the create factory and runs it in a loop, with a fresh instance
 * for each attempt. CfDownloadErrors classifies each IOException: transient failures sleep for a
 * backoff and retry, and any other kind ends the call with CfDownloadException. Seeing progress
 * resets the retry count. Going longer than STALLED_LIMIT_MS without progress turns a transient
 * failure into STALLED. The clock, sleep and jitter are injected so the timing can be replaced.
 */
package net.cf.player

import androidx.media3.exoplayer.offline.Downloader
import java.io.IOException

// 包装下载器:瞬时失败按退避重试,长时间没有进展则判定为停滞
class CfRetryingDownloader(
    private val host: String?,
    private val create: () -> Downloader,
    private val onRetry: (Int, DownloadFailure) -> Unit = { _, _ -> },
    private val onProgressSeen: () -> Unit = {},
    private val now: () -> Long = ::nowMillis,
    private val sleep: (Long) -> Unit = ::sleepMillis,
    private val jitter: () -> Double = ::randomFraction
) : Downloader {
    @Volatile
    private var cancelled = false
    @Volatile
    private var current: Downloader? = null

    // The flag is set before the running instance is cancelled, so the IOException that
    // cancellation raises is rethrown by the catch and not retried.
    override fun cancel() {
        cancelled = true
        current?.cancel()
    }

    override fun download(progress: Downloader.ProgressListener?) {
        var retries = 0
        var lastProgressAt = now()
        var maxBytes = -1L

        while (true) {
            val downloader = create()
            current = downloader
            // A cancel during the backoff, or before current was assigned, ends the loop here.
            if (cancelled) throw InterruptedException("download cancelled")
            try {
                downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                    if (bytesDownloaded > maxBytes) {
                        maxBytes = bytesDownloaded
                        lastProgressAt = now()
                        if (retries != 0) {
                            onProgressSeen()
                            retries = 0
                        }
                    }
                    progress?.onProgress(contentLength, bytesDownloaded, percentDownloaded)
                }
                return
            } catch (t: IOException) {
                if (cancelled || Thread.currentThread().isInterrupted) throw t
                val failure = CfDownloadErrors.classify(t, host)
                // attempts records the retries since the last progress, not the total failures,
                // because progress sets retries back to 0.
                if (failure.kind != FailureKind.TRANSIENT) {
                    throw CfDownloadException(failure.copy(attempts = retries), t)
                }
                if (now() - lastProgressAt > STALLED_LIMIT_MS) {
                    throw CfDownloadException(
                        failure.copy(kind = FailureKind.STALLED, attempts = retries),
                        t
                    )
                }

                // Example: two failures give backoff attempts 1 and 2; if progress then arrives,
                // the next failure starts again at attempt 1.
                retries++
                onRetry(retries, failure)
                sleep(
                    CfDownloadErrors.backoffMs(
                        attempt = retries,
                        retryAfterMs = failure.retryAfterMs,
                        jitter = jitter()
                    )
                )
            }
        }
    }

    override fun remove() {
        create().remove()
    }

    private companion object {
        const val STALLED_LIMIT_MS = 6L * 60 * 60 * 1000

        /**
         * nanoTime is monotonic, so changing the wall clock does not stretch or shrink the stall
         * window.
         */
        fun nowMillis(): Long = System.nanoTime() / 1_000_000

        fun randomFraction(): Double = Math.random()

        fun sleepMillis(value: Long) {
            Thread.sleep(value)
        }
    }
}
