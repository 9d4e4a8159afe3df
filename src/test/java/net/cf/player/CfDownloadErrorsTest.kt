package net.cf.player

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.CleartextNotPermittedException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.offline.Downloader
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CfDownloadErrorsTest {
    private val spec = DataSpec(Uri.parse("http://h/f"))

    private fun http(code: Int, headers: Map<String, List<String>> = emptyMap(), cause: IOException? = null) =
        InvalidResponseCodeException(code, null, cause, headers, spec, ByteArray(0))

    @Test
    fun classifiesByStatusThenCauseChain() {
        // The status wins over a network error further down the chain, and Retry-After is capped.
        val busy = IOException(http(503, mapOf("retry-after" to listOf("3600")), UnknownHostException()))
        assertEquals(DownloadFailure(FailureKind.TRANSIENT, 503, "http", "h", 600_000), CfDownloadErrors.classify(busy, "h"))
        assertEquals(FailureKind.LINK, CfDownloadErrors.classify(http(404), null).kind)
        assertEquals(FailureKind.CHANGED, CfDownloadErrors.classify(http(416), null).kind)
        assertEquals(FailureKind.PERMANENT, CfDownloadErrors.classify(http(400), null).kind)
        assertEquals("cleartext", CfDownloadErrors.classify(IOException(CleartextNotPermittedException(IOException(), spec)), null).cause)
        assertEquals("no_space", CfDownloadErrors.classify(IOException("write: ENOSPC"), null).cause)
        assertEquals("dns", CfDownloadErrors.classify(ConnectException().initCause(UnknownHostException()), null).cause)
        assertEquals(DownloadFailure(FailureKind.PERMANENT, 0, "internal", null), CfDownloadErrors.classify(IllegalStateException(), null))
        val known = DownloadFailure(FailureKind.STALLED, 0, "x", null)
        assertEquals(known, CfDownloadErrors.classify(CfDownloadException(known, http(500)), null))
    }

    @Test
    fun backoffDoublesToTheCapWithJitterAndHonoursRetryAfter() {
        assertEquals(2_000, CfDownloadErrors.backoffMs(1, jitter = 0.5))
        assertEquals(8_000, CfDownloadErrors.backoffMs(3, jitter = 0.5))
        assertEquals(72_000, CfDownloadErrors.backoffMs(9, jitter = 1.0))
        assertEquals(1_600, CfDownloadErrors.backoffMs(0, jitter = 0.0))
        assertEquals(30_000, CfDownloadErrors.backoffMs(1, retryAfterMs = 30_000, jitter = 0.5))
    }

    @Test
    fun retriesTransientFailuresUntilAnotherKindOrAStall() {
        val sleeps = mutableListOf<Long>()
        var clock = 0L
        val steps = ArrayDeque<(Downloader.ProgressListener?) -> Unit>(listOf(
            { throw SocketException() },
            { it?.onProgress(10, 5, 50f); throw SocketException() },
            { throw IOException(http(404)) },
        ))
        fun fake() = object : Downloader {
            override fun download(p: Downloader.ProgressListener?) = steps.removeFirst()(p)
            override fun cancel() {}
            override fun remove() {}
        }
        val retrying = CfRetryingDownloader("h", ::fake, now = { clock }, sleep = { sleeps += it }, jitter = { 0.5 })
        val link = assertThrows(CfDownloadException::class.java) { retrying.download(null) }
        // Progress in the second attempt reset the count, so both waits are first-attempt waits.
        assertEquals(listOf(2_000L, 2_000L), sleeps)
        assertEquals(FailureKind.LINK to 1, link.failure.kind to link.failure.attempts)

        steps += { clock = 7L * 60 * 60 * 1000; throw SocketException() }
        assertEquals(FailureKind.STALLED, assertThrows(CfDownloadException::class.java) { retrying.download(null) }.failure.kind)
    }
}
