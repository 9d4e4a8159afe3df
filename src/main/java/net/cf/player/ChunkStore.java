/*
 * Abstracts the storage a segmented download writes into. write stores one range and may fail with
 * source, interruption or cache errors. cachedBytes and cachedRanges report what is already
 * stored, and cancelWrites stops writing.
 */
package net.cf.player;

import java.io.InterruptedIOException;
import java.util.List;

import androidx.media3.datasource.DataSourceException;

import androidx.media3.datasource.cache.Cache;

/**
 * Where an in-flight range's bytes are written, and which of them are already cached.
 */
public interface ChunkStore {
    void write(ByteRange range) throws DataSourceException, InterruptedIOException, Cache.CacheException;

    long cachedBytes();

    List<ByteRange> cachedRanges();

    /**
     * Bytes written so far, for the live speed meter. Defaults to {@link #cachedBytes()}.
     */
    default long liveBytes() {
        return cachedBytes();
    }

    void cancelWrites();
}
