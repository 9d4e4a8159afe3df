/*
 * Tests the player's load error policy: the minimum retry count, a retry delay that grows with the
 * error count, which HTTP statuses are retried, and that errors the parent policy refuses stay
 * refused.
 */
package net.cf.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidContentTypeException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CfLoadErrorPolicyTest {
    private val spec = DataSpec(Uri.parse("https://example.test/v.mp4"))

    /**
     * Wraps the error in a LoadErrorInfo for media data with the given error count. C.TIME_UNSET
     * as a result means no retry.
     */
    private fun delay(error: IOException, count: Int = 1): Long =
        CfLoadErrorPolicy().getRetryDelayMsFor(
            LoadErrorInfo(LoadEventInfo(1L, spec, 0L), MediaLoadData(C.DATA_TYPE_MEDIA), error, count),
        )

    private fun status(code: Int) = InvalidResponseCodeException(code, null, null, emptyMap(), spec, ByteArray(0))

    @Test
    fun retriesGrowLinearlyAndFatalErrorsAreNotRetried() {
        assertEquals(6, CfLoadErrorPolicy().getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
        // The third error waits 3000 ms, 1000 ms per error so far.
        assertEquals(3000L, delay(IOException("reset"), 3))
        // The sixth would be 6000 ms by that rate, yet waits 5000, so the delay stops growing
        // there.
        assertEquals(5000L, delay(IOException("reset"), 6))
        // A 503 is delayed like a plain IO error on its first occurrence.
        assertEquals(1000L, delay(status(503)))
        // Request timeouts and throttling are retried; other client errors are not.
        assertEquals(2000L, delay(status(408), 2))
        assertEquals(1000L, delay(status(429)))
        // A 404 gets no retry at all, not a longer one.
        assertEquals(C.TIME_UNSET, delay(status(404)))
        // A wrong content type is also not retried.
        assertEquals(C.TIME_UNSET, delay(InvalidContentTypeException("text/html", spec)))
        // The parent's refusal stands.
        assertEquals(C.TIME_UNSET, delay(ParserException.createForMalformedContainer(null, null)))
    }
}
