/*
 * Tracks and fills the cached part of one media entry. The cached-bytes and range queries read the
 * cache under one key. write fetches one byte range through a cache writer, and liveBytes adds the
 * bytes that writers report to the count taken when the store opens. The writers set lets another
 * thread flag running writes through cancelWrites.
 */
package net.cf.player

import androidx.media3.common.util.Assertions
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.InterruptedIOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong

// ChunkStore backed by a media cache; write() fills one byte range of the
// request's cache entry through a cache writer.
class CacheChunkStore(
    private val cache: Cache,
    private val request: DownloadRequest,
    private val factory: CacheDataSource.Factory,
    private val length: Long
) : ChunkStore {
    /**
     * customCacheKey wins over id when both are set. The same key is used for the cache queries and the written
     * data spec, so they address one entry.
     */
    private val key = request.customCacheKey ?: request.id
    private val writers = Collections.synchronizedSet(HashSet<CacheWriter>())

    // Bytes already cached when the store opens; liveBytes() adds the bytes
    // that writes report afterwards.
    private val base = cachedBytes()
    /**
     * Written from writer callbacks, which may run on the writing threads, so it is atomic.
     */
    private val received = AtomicLong()

    override fun cachedBytes(): Long =
        (cache as SimpleCache).getCachedBytes(key, 0L, length)

    /**
     * Only spans with isCached set are kept, each mapped to a range from position to position plus length.
     */
    override fun cachedRanges(): List<ByteRange> =
        (cache as SimpleCache).getCachedSpans(key)
            .filter { it.isCached }
            .map { ByteRange(it.position, it.position + it.length) }

    // Marks every writer that is still running as cancelled.
    override fun cancelWrites() {
        // Copying under the lock keeps the loop clear of concurrent add and remove calls from
        // write.
        val active = synchronized(writers) { writers.toSet() }
        for (writer in active) writer.cancel()
    }

    /**
     * With base 400, received 700 and length 1000, the result is capped at 1000.
     */
    override fun liveBytes(): Long = (base + received.get()).coerceAtMost(length)

    @Throws(DataSourceException::class, InterruptedIOException::class, Cache.CacheException::class)
    override fun write(range: ByteRange) {
        val uri = request.uri
        Assertions.checkStateNotNull(uri, "The uri must be set.")
        val dataSpec = DataSpec(uri, range.start, range.length, key)

        // Each progress callback adds its newBytesCached to the running total.
        val writer = CacheWriter(
            factory.createDataSource(),
            dataSpec,
            ByteArray(BUFFER_BYTES),
        ) { _, _, newBytesCached ->
            received.addAndGet(newBytesCached)
        }
        // The writer is registered before it runs, and the finally block removes it even when it
        // throws, so the set holds only running writers.
        writers.add(writer)
        try {
            writer.cache()
        } finally {
            writers.remove(writer)
        }
    }

    private companion object {
        // Copy buffer size for each range write.
        const val BUFFER_BYTES = 128 * 1024
    }
}
