/*
 * Tracks and fills the cached part of one media entry. The cached-bytes and range queries read the
 * cache under one key. write fetches one byte range through a cache writer, and liveBytes adds the
 * bytes that writers report to the count taken when the store opens. The writers set lets another
 * thread flag running writes through cancelWrites.
 */
package net.cf.player

import k2.k_2
import k2.v_2
import w6.w0_2
import z2.n_2
import java.io.InterruptedIOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong

// ChunkStore backed by a media cache; write() fills one byte range of the
// request's cache entry through a cache writer.
class CacheChunkStore(
    private val cache: k2.b_2,
    private val request: n_2,
    private val factory: k2.e,
    private val length: Long
) : ChunkStore {
    /**
     * g0 wins over X when both are set. The same key is used for the cache queries and the written
     * data spec, so they address one entry.
     */
    private val key = request.g0 ?: request.X
    private val writers = Collections.synchronizedSet(HashSet<k_2>())

    // Bytes already cached when the store opens; liveBytes() adds the bytes
    // that writes report afterwards.
    private val base = cachedBytes()
    /**
     * Written from writer callbacks, which may run on the writing threads, so it is atomic.
     */
    private val received = AtomicLong()

    override fun cachedBytes(): Long =
        (cache as v_2).g(key, 0L, length)

    /**
     * Only spans with e0 set are kept, each mapped to a range from Y to Y plus Z.
     */
    override fun cachedRanges(): List<ByteRange> =
        (cache as v_2).i(key)
            .filter { it.e0 }
            .map { ByteRange(it.Y, it.Y + it.Z) }

    // Marks every writer that is still running as cancelled.
    override fun cancelWrites() {
        // Copying under the lock keeps the loop clear of concurrent add and remove calls from
        // write.
        val active = synchronized(writers) { writers.toSet() }
        for (writer in active) writer.j = true
    }

    /**
     * With base 400, received 700 and length 1000, the result is capped at 1000.
     */
    override fun liveBytes(): Long = (base + received.get()).coerceAtMost(length)

    @Throws(j2.k_2::class, InterruptedIOException::class, k2.c_2::class)
    override fun write(range: ByteRange) {
        val uri = request.Y
        w0_2.k("The uri must be set.", uri)
        val dataSpec = j2.n_2(
            uri,
            0L,
            1,
            null,
            Collections.emptyMap<String, String>(),
            range.start,
            range.length,
            key,
            0
        )

        // Each progress callback adds its newBytesCached to the running total.
        val writer = k_2(
            factory.b(factory.d?.createDataSource(), factory.e),
            dataSpec,
            ByteArray(BUFFER_BYTES),
        ) { _, _, newBytesCached ->
            received.addAndGet(newBytesCached)
        }
        // The writer is registered before it runs, and the finally block removes it even when it
        // throws, so the set holds only running writers.
        writers.add(writer)
        try {
            writer.a()
        } finally {
            writers.remove(writer)
        }
    }

    private companion object {
        // Copy buffer size for each range write.
        const val BUFFER_BYTES = 128 * 1024
    }
}
