/*
 * Abstracts the storage a segmented download writes into. write stores one range and may fail with
 * source, interruption or cache errors. cachedBytes and cachedRanges report what is already
 * stored, and cancelWrites stops writing.
 */
package net.cf.player;

import java.io.InterruptedIOException;
import java.util.List;

import mediacache.CacheFailure;

import sources.DataSourceFailure;

/**
 * Where an in-flight range's bytes are written, and which of them are already cached.
 */
public interface ChunkStore {
    void write(ByteRange range) throws DataSourceFailure, InterruptedIOException, CacheFailure;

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
