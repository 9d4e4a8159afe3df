/*
 * Serves byte ranges to parallel fetchers from one deque under a lock; giveBack returns a range to
 * the head, so the next call hands it out before any later range.
 */
package net.cf.player

/**
 * The queue of byte ranges still waiting to be fetched.
 *
 * Ranges are handed out whole and only halved at the last moment — [next]
 * splits the head when the queue has run thin. [MIN_SPLIT] is the smallest
 * piece a split produces.
 *
 * Push, pop, and requeue are all serialized.
 */
class ChunkQueue(ranges: List<ByteRange>) {
    private val pending = ArrayDeque(ranges)

    /**
     * The next piece to fetch. [parallelism] is how many connections are
     * asking. The head of the queue is halved when fewer ranges are queued
     * than [parallelism] and it is at least twice [MIN_SPLIT] long; the second
     * half goes back to the head of the queue.
     */
    @Synchronized
    fun next(parallelism: Int = 1): ByteRange? {
        val range = pending.removeFirstOrNull() ?: return null
        // Counts the removed range plus what remains. Example with parallelism 3 and one 4 MiB
        // range: it is halved to 2 MiB, the next call halves the queued 2 MiB to 1 MiB, and 1 MiB
        // pieces are then returned whole.
        val pieces = pending.size + 1
        if (pieces < parallelism &&
            range.length >= 2 * MIN_SPLIT
        ) {
            val cut = range.start + range.length / 2
            pending.addFirst(ByteRange(cut, range.end))
            return ByteRange(range.start, cut)
        }
        return range
    }

    /** Puts [range] back at the head. */
    @Synchronized
    fun giveBack(range: ByteRange) {
        pending.addFirst(range)
    }

    @get:Synchronized
    val isEmpty: Boolean get() = pending.isEmpty()

    @Synchronized
    fun size(): Int = pending.size

    companion object {
        /** The smallest piece [next] splits a range into. */
        const val MIN_SPLIT = 1_048_576L
    }
}
