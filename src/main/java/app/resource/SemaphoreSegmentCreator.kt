/*
 * Function-reference object that builds a SemaphoreSegment from a numeric id and an optional
 * previous segment. Its companion holds a shared instance whose metadata names the createSegment
 * target and its signature.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.resource

import kotlinx.coroutines.sync.SemaphoreSegment

class SemaphoreSegmentCreator(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : kotlin.jvm.internal.h(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): SemaphoreSegment {
        // p1 must be a Number and p2 a SemaphoreSegment or null, or the casts throw; a Double 3.7
        // becomes id 3, and the third argument is always 0.
        return SemaphoreSegment((p1 as Number).toLong(), p2 as SemaphoreSegment?, 0)
    }

    companion object {
        @JvmField
        val CREATE_SEGMENT = SemaphoreSegmentCreator(
            2,
            ha.g_2::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1,
        )
    }
}
