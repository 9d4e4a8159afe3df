/*
 * Runs one of several kinds of camera, capture and media background work as a suspend function
 * over a CoroutineScope, with [kind] choosing the branch and [target] cast to the type that branch
 * needs. Most branches wait for something, such as a flow, a future, a deferred, a camera state or
 * a delay, and then act on the target or return the awaited value. Several branches mutate shared
 * objects only under those objects' own locks, so callers may race to run the same work. A kind
 * outside 0 to 12 falls through to a delayed release of a DelayedReleaseHolder.
 */
package app.camera.async

import android.util.Log
import app.camera.backends.BackendRegistry
import app.camera.pipe.CameraClosed
import app.camera.pipe.CameraError
import app.camera.pipe.CameraOpened
import app.camera.pipe.CameraState
import app.camera.pipe.CameraStopping
import app.camera.pipe.DeviceController
import app.camera.pipe.DeviceLease
import app.camera.pipe.DeviceOpener
import app.camera.pipe.OpenResult
import app.capture.CaptureController
import app.capture.PendingCapture
import app.flow.EventCollector
import app.flow.FlowTaskLambda
import app.flow.StatePredicate
import app.futures.CombinedFuture
import app.futures.FutureUtils
import app.media.DelayedReleaseHolder
import app.session.ReadyGate
import app.support.CameraLog
import app.support.FutureAwait
import app.support.FutureExecutors
import app.tasks.SupervisedTask
import app.usecase.UseCaseSession
import app.util.Failures
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.supervisorScope

private const val TAG = "CXCP"

/**
 * Coroutine bodies for camera, capture and media background work; [kind] selects the body
 * and [target] is the object it works on.
 */
class BackgroundTaskLambda(
    private val target: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Kind 11 just invokes [block] and returns its result.
     */
    constructor(block: suspend () -> Any?) : this(block, 11)

    /**
     * Kind 3 closes the session's executor and stops its surface manager.
     */
    constructor(session: UseCaseSession) : this(session, 3)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(p1: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                // Each step is optional; a null first step still lets the second one run, in that
                // order.
                val steps = target as StepPair
                steps.first?.execute()
                steps.second?.execute()
                return Unit
            }
            1 -> {
                val registry = target as BackendRegistry
                Log.d(TAG, "CameraBackends#shutdown")
                val backends = registry.activeBackends
                // The controller scope of each backend is cancelled before its shutdown task is
                // launched, and all shutdowns run concurrently before awaitAll waits for every
                // one; awaitAll fails as soon as any of them fails.
                val shutdowns = ArrayList<Deferred<Any?>>(backends.size)
                for ((_, backend) in backends) {
                    Log.d(TAG, "Camera2Backend#shutdownAsync")
                    backend.controller.controllerScope.cancel()
                    shutdowns.add(
                        backend.threads.backgroundScope.async(
                            block = FlowTaskLambda(backend, null, 11) as suspend CoroutineScope.() -> Any?
                        )
                    )
                }
                shutdowns.awaitAll()
                return Unit
            }
            2 -> {
                (target as Flow<*>).collect()
                return Unit
            }
            3 -> {
                val session = target as UseCaseSession
                if (CameraLog.isDebugEnabled(TAG)) {
                    Log.d(TAG, "Closing $session")
                }
                val threads = session.threads
                // claim() lets only one closing caller close the executor, so repeated closes skip
                // it.
                if (threads.closeGuard.claim()) {
                    threads.executor().close()
                }
                val manager = session.surfaceManager.value
                // Under the manager lock only the first caller cancels setup, clears tracking and
                // creates the stop signal; a later caller gets the same pending deferred and waits
                // on it too.
                val stopSignal = synchronized(manager.lock) {
                    val pending = manager.stopSignal
                    if (pending != null) {
                        if (CameraLog.isWarnEnabled()) {
                            Log.w(TAG, "UseCaseSurfaceManager is already stopping!")
                        }
                        pending
                    } else {
                        manager.setupJob?.cancel()
                        manager.sessionTracker.clear()
                        manager.activeConfig = null
                        val created = CompletableDeferred<Unit>()
                        manager.stopSignal = created
                        manager.notifyStopping()
                        created
                    }
                }
                // Awaited outside the lock so other threads can still reach the manager while this
                // caller waits for the stop to finish.
                stopSignal.await()
                return Unit
            }
            4 -> {
                val captures = target as List<PendingCapture>
                // Each capture's result future is wrapped and combined, and the combined result is
                // returned to the caller.
                val futures = captures.map { FutureUtils.wrap(it.resultFuture()) }
                return FutureAwait.await(
                    CombinedFuture(ArrayList(futures), false, FutureExecutors.defaultExecutor())
                )
            }
            5 -> {
                val lease = target as DeviceLease
                // Suspends until the device reports a state that passes the predicate, and only
                // then releases the permit held by the lease.
                lease.device.state.first(StatePredicate(2, null, 2) as suspend (CameraState) -> Boolean)
                lease.permit.release()
                return Unit
            }
            6 -> {
                val controller = target as DeviceController
                controller.events.collect(EventCollector(3, controller))
                return Unit
            }
            7 -> {
                (target as ReadyGate).ready.await()
                // After the gate opens this still waits 2000 ms before returning.
                delay(2000)
                return Unit
            }
            8 -> {
                val opener = target as DeviceOpener
                val state = opener.state.first(StatePredicate(2, null, 4) as suspend (CameraState) -> Boolean)
                // Every non-open outcome disconnects the opener first; error and closed states
                // carry their error into the result, while stopping is reported through Failures
                // and yields null.
                return when (state) {
                    is CameraOpened -> OpenResult(opener)
                    is CameraError -> {
                        opener.disconnect()
                        OpenResult(error = state.error)
                    }
                    is CameraClosed -> {
                        opener.disconnect()
                        OpenResult(error = state.error)
                    }
                    is CameraStopping -> {
                        opener.disconnect()
                        Failures.unexpected("Unexpected CameraState: ", state)
                        null
                    }
                }
            }
            9 -> {
                CaptureController.process(target as CaptureController)
                return Unit
            }
            10 -> {
                // Inside supervisorScope a failing child coroutine does not cancel its siblings.
                supervisorScope(
                    FlowTaskLambda(target as SupervisedTask, null, 14) as suspend CoroutineScope.() -> Any?
                )
                return Unit
            }
            11 -> {
                return (target as suspend () -> Any?).invoke()
            }
            12 -> {
                return (target as Deferred<*>).await()
            }
            else -> {
                // Waits one second, then releases only if nothing still references the holder.
                delay(1000)
                val holder = target as DelayedReleaseHolder
                synchronized(holder.lock) {
                    // Still in use or already released: nothing to do.
                    if (holder.released || holder.refCount != 0) {
                        return Unit
                    }
                    // released is set under the lock, so when two callers race only the first gets
                    // past the check and runs onRelease once, outside the lock.
                    holder.pendingRelease = null
                    holder.released = true
                }
                holder.onRelease.invoke()
                return Unit
            }
        }
    }
}
