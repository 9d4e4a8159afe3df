/*
 * Suspending extension helpers that turn callback- and future-style calls into plain suspend
 * calls. The repository helpers pass their arguments to the session backend or writer and await
 * the pending result. openChannel waits for the opened handle's first non-null state and reduces
 * it to an outcome pair. runGuarded acquires a lock, runs a block in a child scope and releases
 * the lock afterwards. mergeFlowInto and dispatchStream adapt flow collection and channel sends
 * for callers in a coroutine scope.
 */
package app.flow

import android.util.Log
import ca.k_2
import ca.l_2
import config.ConfigBuilder
import data.DataKey
import format.UriFormat
import app.runtime.DelegateWrapper
import app.resource.c_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import locking.AcquireLock
import opener.ChannelOpener
import opener.OpenOptions
import opener.OpenOutcome
import opener.OpenSuccess
import repo.RepoQuery
import repo.RepoSession
import repo.RepoWriter
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.mergeFlowInto(
    operator: l_2,
    collector: FlowCollector<Any?>,
) {
    // Mutable holder that starts out null and is handed to the k_2 collector, so one value can
    // persist across every emission of operator.e0.
    val previous = Ref.ObjectRef<Any?>()
    operator.e0.collect(
        k_2(
            previous,
            this,
            operator,
            collector,
        ),
    )
}

/** Sends [element] and reports a failed send as a closed result instead of throwing. */
@OptIn(InternalCoroutinesApi::class)
suspend fun <E> CoroutineScope.dispatchStream(
    channel: SendChannel<E>,
    element: E,
): ChannelResult<Unit> {
    // Any throwable from send is caught here, so this function never throws it to the caller.
    val result = runCatching {
        channel.send(element)
    }
    return if (result.isSuccess) {
        ChannelResult.success(Unit)
    } else {
        // The caught exception becomes the closed cause, so callers inspect the result rather than
        // catching.
        ChannelResult.closed(result.exceptionOrNull())
    }
}

/**
 * The arguments reach submitMapped as values, query, key, which is not their parameter order.
 */
suspend fun RepoSession.queryMapped(
    query: RepoQuery,
    values: Map<String, Any?>,
    key: DataKey,
): Any? =
    backend
        .submitMapped(values, query, key)
        .await()

suspend fun RepoSession.queryBatch(
    values: Map<String, Any?>,
    query: RepoQuery,
    key: DataKey,
): Any? =
    backend
        .submitBatch(
            values,
            query,
            key,
        ).await()

/**
 * The three lists are forwarded positionally without being read or copied here.
 */
suspend fun RepoSession.queryList(
    first: List<Any?>,
    second: List<Any?>,
    third: List<Any?>,
): Any? =
    backend
        .submitList(
            first,
            second,
            third,
        )
        .await()

suspend fun RepoWriter.writeMapped(
    query: RepoQuery,
    values: Map<String, Any?>,
    key: DataKey,
) {
    startWrite(
        query,
        values,
        key,
    ).await()
}

suspend fun ChannelOpener.openChannel(
    id: String,
    options: OpenOptions,
): OpenOutcome {
    // A null handle means opening failed at once, and the state is never waited on.
    val handle = open(id, options, ConfigBuilder(16)).handle
    if (handle == null) {
        Log.e("CXCP", "Failed to open ${UriFormat.format(id)}!")
        return OpenOutcome(
            null,
            null,
        )
    }
    // Suspends until the handle's state emits its first non-null value, and ignores any null
    // values before it.
    val result = handle.state.first { it != null }
    // Any non-null result that is not OpenSuccess counts as a failure, and the handle is then
    // dropped from the outcome.
    if (result is OpenSuccess) {
        Log.i("CXCP", "${UriFormat.format(id)} opened successfully.")
        return OpenOutcome(
            result.value,
            handle,
        )
    } else {
        Log.e("CXCP", "Failed to open ${UriFormat.format(id)}!")
        return OpenOutcome(
            null,
            null,
        )
    }
}

suspend fun DelegateWrapper.runGuarded(
    block: suspend CoroutineScope.() -> Unit,
) {
    // Throws if the caller is already cancelled, so the lock is never taken for a dead coroutine.
    coroutineContext.ensureActive()
    val mutex = lock
    // Runs the acquire step, then always resumes through the dispatcher.
    suspendCoroutineUninterceptedOrReturn<Unit> { cont ->
        if (AcquireLock.startCoroutineUninterceptedOrReturn(mutex, cont) !== COROUTINE_SUSPENDED) {
            cont.intercepted().resume(Unit)
        }
        COROUTINE_SUSPENDED
    }
    try {
        // coroutineScope returns only after every child launched in block completes, so the lock
        // covers all of that work.
        coroutineScope(block)
    } finally {
        // Runs on normal return, on exceptions and on cancellation, so the lock is released on
        // every path out of block.
        c_2.a(mutex)
    }
}
