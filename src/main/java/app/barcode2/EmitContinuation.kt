/*
 * Holds the suspended state of FlowEmitter.emit so that it can resume: it keeps the owner, the
 * state label and the delivered result, and re-enters emit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.barcode2

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class EmitContinuation(owner: FlowEmitter, continuation: Continuation<*>?) : ContinuationImpl(continuation as Continuation<Any?>?) {
    @JvmField
    val owner: FlowEmitter

    @JvmField
    var labelBits: Int = 0

    /**
     * The outcome delivered on resumption, which emit reads back.
     */
    var result: Result<Any?> = Result.success(null)

    init {
        this.owner = owner
    }

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        result = obj
        // The sign bit marks that emit is being resumed rather than called fresh
        labelBits = labelBits or Int.MIN_VALUE
        return owner.emit(null, this)
    }
}
