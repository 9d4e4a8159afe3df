/*
 * Tests the backoff formula in CfDownloadErrors and the retry loop of CfRetryingDownloader. The
 * loop runs against a fake Downloader whose attempts are scripted, with an injected clock, a sleep
 * that only records the wait, and a fixed jitter, so every wait is exact.
 */
package net.cf.player

import androidx.media3.exoplayer.offline.Downloader
import java.net.SocketException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CfRetryingDownloaderTest {
    @Test
    fun backoffDoublesToTheCapWithJitterAndHonoursRetryAfter() {
        // These expectations fit a base of 2000 ms that doubles per attempt, is capped at 60000 ms
        // and is scaled by 0.8 + 0.4 × jitter. For example, attempt 3 at jitter 0.5 gives 8000 ×
        // 1.0 = 8000.
        assertEquals(2_000, CfDownloadErrors.backoffMs(1, jitter = 0.5))
        assertEquals(8_000, CfDownloadErrors.backoffMs(3, jitter = 0.5))
        // Attempt 9 hits the cap: 60000 × 1.2 = 72000.
        assertEquals(72_000, CfDownloadErrors.backoffMs(9, jitter = 1.0))
        // Attempt 0 is priced like attempt 1: 2000 × 0.8 = 1600.
        assertEquals(1_600, CfDownloadErrors.backoffMs(0, jitter = 0.0))
        // A Retry-After value takes the place of the computed 2000 ms.
        assertEquals(30_000, CfDownloadErrors.backoffMs(1, retryAfterMs = 30_000, jitter = 0.5))
    }

    @Test
    fun retriesTransientFailuresUntilAnotherKindOrAStall() {
        val sleeps = mutableListOf<Long>()
        var clock = 0L
        // Each scripted step is one attempt, taken from the front of the queue.
        val steps = ArrayDeque<(Downloader.ProgressListener?) -> Unit>(listOf(
            { throw SocketException() },
            { it?.onProgress(10, 5, 50f); throw SocketException() },
            { throw CfDownloadException(DownloadFailure(FailureKind.LINK, 404, "http", "h")) },
        ))
        fun fake() = object : Downloader {
            // Every download call consumes the next step; an attempt beyond the script would fail
            // on an empty queue.
            override fun download(p: Downloader.ProgressListener?) = steps.removeFirst()(p)
            override fun cancel() {}
            override fun remove() {}
        }
        val retrying = CfRetryingDownloader("h", ::fake, now = { clock }, sleep = { sleeps += it }, jitter = { 0.5 })
        // A LINK failure is not retried; it ends the loop and is rethrown.
        val link = assertThrows(CfDownloadException::class.java) { retrying.download(null) }
        // Progress in the second attempt reset the count, so both waits are first-attempt waits.
        assertEquals(listOf(2_000L, 2_000L), sleeps)
        // After the reset, the LINK failure is counted as attempt 1.
        assertEquals(FailureKind.LINK to 1, link.failure.kind to link.failure.attempts)

        // This step moves the clock seven hours ahead before it fails. The loop then gives up with
        // STALLED instead of waiting again.
        steps += { clock = 7L * 60 * 60 * 1000; throw SocketException() }
        assertEquals(FailureKind.STALLED, assertThrows(CfDownloadException::class.java) { retrying.download(null) }.failure.kind)
    }

    @Test
    fun aCancelDuringTheBackoffStartsNoOtherAttempt() {
        var attempts = 0
        fun fake() = object : Downloader {
            override fun download(p: Downloader.ProgressListener?) {
                if (++attempts == 1) throw SocketException()
            }
            override fun cancel() {}
            override fun remove() {}
        }
        lateinit var retrying: CfRetryingDownloader
        // The sleep calls cancel on the downloader under test, which is why it must be declared
        // before it is constructed.
        retrying = CfRetryingDownloader("h", ::fake, sleep = { retrying.cancel() }, jitter = { 0.5 })
        // The cancel during the wait ends the loop with InterruptedException.
        assertThrows(InterruptedException::class.java) { retrying.download(null) }
        // Only the first attempt ran.
        assertEquals(1, attempts)
    }
}
