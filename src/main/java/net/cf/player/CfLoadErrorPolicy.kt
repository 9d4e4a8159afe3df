/*
 * Extends the library retry policy. The parent's answer is checked first, then fatal source errors
 * and most 4xx responses are cut off, and every other failure gets a delay that grows linearly.
 */
package net.cf.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource.InvalidContentTypeException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import kotlin.math.min

// Retries failed loads up to six times, waiting one second per error count, capped at five
// seconds. Some failures are given up on at once instead.

internal class CfLoadErrorPolicy : DefaultLoadErrorHandlingPolicy(RETRIES) {

    /**
     * Does nothing when a load task ends, so this policy keeps no per-task state.
     */
    override fun onLoadTaskConcluded(loadTaskId: Long) = Unit

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long {
        val retryDelay = super.getRetryDelayMsFor(loadErrorInfo)
        // The parent policy already declined to retry.
        if (retryDelay == C.TIME_UNSET) return retryDelay
        val cause = loadErrorInfo.exception
        // A fatal source exception (a response of the wrong content type) gets no retry, whatever
        // the parent allowed.
        if (cause is InvalidContentTypeException) return C.TIME_UNSET
        if (cause is InvalidResponseCodeException) {
            val code = cause.responseCode
            // Client errors won't recover on retry, except request timeouts and throttling.
            if (code in 400..499 && code != 408 && code != 429) {
                return C.TIME_UNSET
            }
        }
        // Example: the third error waits 3000 ms, while an error count of 6 would give 6000 ms and
        // is capped at 5000 ms.
        return min(loadErrorInfo.errorCount * 1000L, MAX_DELAY_MS)
    }

    private companion object {
        const val RETRIES = 6
        const val MAX_DELAY_MS = 5_000L
    }
}
