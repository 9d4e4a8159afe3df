/*
 * Holds the local values of TaskRunner.runFirstPass while it is suspended and re-enters that
 * method when resumed. invokeSuspend stores the resume value, sets the sign bit of resumePoint
 * while keeping its lower bits (2 becomes Int.MIN_VALUE + 2), and calls runFirstPass with only
 * this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera.async

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Saved state of [TaskRunner.runFirstPass] while it is suspended. */
class FirstPassContinuation(
    @JvmField val runner: TaskRunner,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var currentItems: List<*>? = null
    @JvmField var currentItem: StepPair? = null
    @JvmField var sharedRef: Any? = null
    @JvmField var destination: List<*>? = null
    @JvmField var nextItem: StepPair? = null
    @JvmField var index = 0
    @JvmField var count = 0
    @JvmField var currentResult: Any? = null
    @JvmField var resumePoint = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        currentResult = result.value
        resumePoint = resumePoint or Int.MIN_VALUE
        return runner.runFirstPass(null, 0, null, this)
    }
}
