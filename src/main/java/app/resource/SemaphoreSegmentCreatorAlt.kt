/*
 * Second function-reference object with the same behaviour: it creates a SemaphoreSegment from an
 * id and an optional previous segment. It is exposed through its own shared companion instance
 * carrying identical createSegment metadata.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.resource

import kotlinx.coroutines.sync.SemaphoreSegment

class SemaphoreSegmentCreatorAlt(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : kotlin.jvm.internal.h(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): SemaphoreSegment {
        // Non-Number p1 or a wrong p2 type throws ClassCastException; a Long 5 and null produce a
        // segment with id 5, no previous segment, and 0.
        return SemaphoreSegment((p1 as Number).toLong(), p2 as SemaphoreSegment?, 0)
    }

    companion object {
        @JvmField
        val CREATE_SEGMENT_ALT = SemaphoreSegmentCreatorAlt(
            2,
            ha.g_2::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1,
        )
    }
}
