/*
 * Holds the loop state of TaskRunner.runSecondPass, meaning the items, the current item, the index
 * and the count, while it is suspended. On resume it saves the result, marks resumePoint by
 * setting its sign bit, and calls runSecondPass again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera.async

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Saved state of [TaskRunner.runSecondPass] while it is suspended. */
class SecondPassContinuation(
    @JvmField val runner: TaskRunner,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var items: List<*>? = null
    @JvmField var currentItem: StepPair? = null
    @JvmField var index = 0
    @JvmField var count = 0
    @JvmField var result: Any? = null
    @JvmField var resumePoint = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        resumePoint = resumePoint or Int.MIN_VALUE
        return runner.runSecondPass(null, this)
    }
}
