/*
 * Checks how missing bytes are planned, queued and fetched. Going by the lengths, a byte range
 * includes its start and excludes its end. CfSegments finds the holes that cached ranges leave and
 * cuts them into chunks. ChunkQueue hands the chunks out, halving what is left as it runs low, and
 * takes failed ones back. SegmentedRun fills a ChunkStore through them and reports progress.
 */
package net.cf.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors

class SegmentsTest {
    private val mib = 1_048_576L

    @Test
    fun plansTheHolesLeftByCachedRangesInChunks() {
        val cached = listOf(ByteRange(50, 60), ByteRange(0, 20), ByteRange(15, 30), ByteRange(70, 70))
        // The cached ranges come unsorted and overlapping. 0–20 and 15–30 join into 0–30, and the
        // empty 70–70 does not split the hole 60–100. So below 100 only 30–50 and 60–100 are
        // missing.
        assertEquals(listOf(ByteRange(30, 50), ByteRange(60, 100)), CfSegments.missing(100, cached))
        assertEquals(emptyList<ByteRange>(), CfSegments.missing(0, listOf(ByteRange(5, 9))))
        // A tail up to 1.5 chunks stays whole.
        assertEquals(listOf(ByteRange(0, 4), ByteRange(4, 10), ByteRange(20, 24), ByteRange(24, 27)),
            CfSegments.split(listOf(ByteRange(0, 10), ByteRange(20, 27)), 4))
        assertEquals(listOf(mib, 6 * mib + mib / 4, 8 * mib), listOf(10L, 100L, 1024L).map { CfSegments.chunkSize(it * mib) })
    }

    @Test
    fun queueHalvesItsHeadWhenRunningThinAndTakesBackFailures() {
        val queue = ChunkQueue(listOf(ByteRange(0, 4 * mib), ByteRange(4 * mib, 8 * mib)))
        assertEquals(ByteRange(0, 4 * mib), queue.next(2))
        // With one 4 MiB range left, next(3) hands out its first half, 4–6 MiB, and keeps 6–8. The
        // following call halves that again, giving 6–7.
        assertEquals(ByteRange(4 * mib, 6 * mib), queue.next(3))
        assertEquals(ByteRange(6 * mib, 7 * mib), queue.next(3))
        // Pieces under twice MIN_SPLIT are handed out whole.
        assertEquals(ByteRange(7 * mib, 8 * mib), queue.next(3))
        assertTrue(queue.isEmpty)
        queue.giveBack(ByteRange(0, 10))
        assertEquals(ByteRange(0, 10), queue.next(5))
        assertNull(queue.next())
    }

    @Test
    fun runFetchesOnlyTheMissingBytesAndReportsCompletion() {
        val written = mutableListOf<ByteRange>()
        val store = object : ChunkStore {
            override fun write(range: ByteRange) { synchronized(written) { written += range } }
            override fun cachedBytes() = mib + synchronized(written) { written.sumOf { it.length } }
            override fun cachedRanges() = listOf(ByteRange(0, mib))
            override fun cancelWrites() {}
        }
        var last = 0f
        SegmentedRun(10 * mib, store, 3, "h", ConnectionBudget(4), Executors.newCachedThreadPool(), {}, pollMs = 1)
            .run { _, _, percent -> last = percent }
        // The cached first MiB is not fetched again, nor any byte twice.
        assertEquals(listOf(ByteRange(0, mib)), CfSegments.missing(10 * mib, written))
        // Ranges that cover 1–10 MiB could still overlap. A total of exactly 9 MiB rules that out.
        assertEquals(9 * mib, written.sumOf { it.length })
        assertEquals(100f, last)
    }
}
