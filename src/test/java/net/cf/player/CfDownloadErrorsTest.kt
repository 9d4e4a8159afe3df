/*
 * Tests how CfDownloadErrors.classify turns an exception and a host into a DownloadFailure
 * carrying kind, status, cause label, host and retry delay. The cases cover HTTP status codes,
 * exceptions nested in the cause chain, message text, exceptions that are not IO errors, and an
 * already classified CfDownloadException.
 */
package net.cf.player

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.CleartextNotPermittedException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CfDownloadErrorsTest {
    /**
     * Every fabricated HTTP error shares this spec; the host expected in a result comes from
     * classify's second argument, not from this URI.
     */
    private val spec = DataSpec(Uri.parse("http://h/f"))

    /**
     * Builds a response-code error with the given status, headers and optional cause, plus an
     * empty body.
     */
    private fun http(code: Int, headers: Map<String, List<String>> = emptyMap(), cause: IOException? = null) =
        InvalidResponseCodeException(code, null, cause, headers, spec, ByteArray(0))

    @Test
    fun classifiesByStatusThenCauseChain() {
        // The status wins over a network error further down the chain, and Retry-After is capped.
        val busy = IOException(http(503, mapOf("retry-after" to listOf("3600")), UnknownHostException()))
        // The 503 sits one level down, inside a plain IOException. Retry-After of 3600 s would be
        // 3,600,000 ms, but the expected delay is 600,000 ms.
        assertEquals(DownloadFailure(FailureKind.TRANSIENT, 503, "http", "h", 600_000), CfDownloadErrors.classify(busy, "h"))
        assertEquals(FailureKind.LINK, CfDownloadErrors.classify(http(404), null).kind)
        // 416 maps to CHANGED rather than to LINK or PERMANENT.
        assertEquals(FailureKind.CHANGED, CfDownloadErrors.classify(http(416), null).kind)
        assertEquals(FailureKind.PERMANENT, CfDownloadErrors.classify(http(400), null).kind)
        // The cleartext refusal is found one cause level down.
        assertEquals("cleartext", CfDownloadErrors.classify(IOException(CleartextNotPermittedException(IOException(), spec)), null).cause)
        // Here no typed cause exists, so the label comes from the ENOSPC text in the message.
        assertEquals("no_space", CfDownloadErrors.classify(IOException("write: ENOSPC"), null).cause)
        assertEquals("dns", CfDownloadErrors.classify(ConnectException().initCause(UnknownHostException()), null).cause)
        // An exception that is not an IOException yields PERMANENT with status 0, the label
        // "internal" and a null host.
        assertEquals(DownloadFailure(FailureKind.PERMANENT, 0, "internal", null), CfDownloadErrors.classify(IllegalStateException(), null))
        val known = DownloadFailure(FailureKind.STALLED, 0, "x", null)
        // An existing failure passes through unchanged, even though its cause is a 500 that would
        // classify differently.
        assertEquals(known, CfDownloadErrors.classify(CfDownloadException(known, http(500)), null))
    }
}
