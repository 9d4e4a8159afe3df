/*
 * Suspends a producer coroutine until its channel closes, then runs a cleanup block.
 */
package app.flow

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

object ProducerAwait {
    suspend fun awaitClose(producer: ProducerScope<*>, block: () -> Unit) {
        // Only the producer's own Job may call this; any other context fails with
        // IllegalStateException.
        check(coroutineContext[Job] === producer) {
            "awaitClose() can only be invoked from the producer context"
        }

        try {
            suspendCancellableCoroutine<Unit> { cont ->
                producer.invokeOnClose { cont.resume(Unit) }
            }
        } finally {
            // Runs whether the wait ends through closing or through cancellation of the producer.
            block()
        }
    }
}
