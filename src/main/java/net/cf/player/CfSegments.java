/*
 * Computes byte ranges for segmented downloads, with no state and no I/O. chunkSize picks a chunk
 * size from the file length, missing finds the holes left by cached ranges, and split cuts those
 * holes into chunk-sized pieces.
 */
package net.cf.player;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

/**
 * Pure range math for the segmented download. No state, no I/O.
 */
public final class CfSegments {

    public static final long MIN_CHUNK = 1024 * 1024;
    public static final long MAX_CHUNK = 8 * 1024 * 1024;
    private static final int CHUNKS_PER_FILE = 16;

    public static final CfSegments INSTANCE = new CfSegments();

    private CfSegments() {}

    /** Chunk size for a file of this length: about 16 chunks, clamped to 1-8 MiB, so medium
        files land mid-range and only the huge ones pin at 8 MiB. */
    public static long chunkSize(final long length) {
        // Examples: 100 MiB / 16 = 6.25 MiB stays as is; 10 MiB / 16 = 640 KiB rises to 1 MiB; 1
        // GiB / 16 = 64 MiB drops to 8 MiB.
        return RangesKt.coerceIn((length / CHUNKS_PER_FILE), MIN_CHUNK, MAX_CHUNK);
    }

    /** Sub-ranges of [regions] chunked at [chunk]. Remainders up to 1.5x chunk stay whole
        (no small tail slivers); only longer regions get split. */
    public static List<ByteRange> split(
        final List<ByteRange> regions,
        final long chunk
    ) {
        regions.getClass();
        List<ByteRange> out = new ArrayList<ByteRange>();
        for (ByteRange r : regions) {
            long pos = r.getStart();
            while (pos < r.getEnd()) {
                // With a 4 MiB chunk, a 10 MiB region yields [0,4), then [4,10), because the 6 MiB
                // left is within 1.5x. chunk must be positive for pos to advance.
                long end = r.getEnd() - pos <= chunk + chunk / 2 ? r.getEnd() : pos + chunk;
                out.add(new ByteRange(pos, end));
                pos = end;
            }
        }
        return out;
    }

    /** Holes in [0, length). Input need not be sorted or normalized. */
    public static List<ByteRange> missing(
        final long length,
        final List<ByteRange> cached
    ) {
        ArrayList<ByteRange> out = new ArrayList<ByteRange>();
        ArrayList<ByteRange> list = new ArrayList<ByteRange>();
        for (ByteRange r : cached) {
            if (r.getLength() > 0) list.add(r);
        }
        long pos = 0;
        for (ByteRange r : CollectionsKt.sortedWith(list,
                (a, b) -> Long.compare(a.getStart(), b.getStart()))) {
            // Trace for length 100 with [50,60), [0,20), [15,30): after sorting, pos moves
            // 0→20→30, the hole [30,50) is added, pos becomes 60, and the tail adds [60,100).
            // Overlaps never add holes, because pos keeps the maximum end seen.
            if (r.getStart() > pos) out.add(new ByteRange(pos, Math.min(r.getStart(), length)));
            pos = Math.max(pos, r.getEnd());
            if (pos >= length) break;
        }
        if (pos < length) out.add(new ByteRange(pos, length));
        // Drops empty holes, such as the [0,0) produced when length is 0 and a cached range starts
        // later.
        ArrayList<ByteRange> filtered = new ArrayList<ByteRange>();
        for (ByteRange r : out) {
            if (r.getLength() > 0) filtered.add(r);
        }
        return filtered;
    }

}
