/*
 * Downloads one task. download records the expected content length as "exo_len" metadata under the
 * task's key, then hands control to the SegmentedRun along with the progress callback. cancel
 * forwards to the run, and remove drops the key's cached resource. The ByteCache must be a
 * FileCache, since both cache calls cast to it.
 */
package net.cf.player;

import mediacache.ByteCache;
import mediacache.FileCache;
import mediacache.MetadataChanges;

import offline.ContentDownloader;
import offline.ProgressCallback;

/** Downloader for one task: records the content length under the task's cache key, then
    drives a SegmentedRun. Cancel stops the run; remove drops the key's cached resource. */
public final class CfSegmentedDownloader implements ContentDownloader {
    private final SegmentedRun run;
    private final ByteCache cache;
    private final String key;
    private final long length;

    public CfSegmentedDownloader(
        final SegmentedRun run,
        final ByteCache cache,
        final String key,
        final long length
    ) {
        run.getClass();
        cache.getClass();
        key.getClass();
        this.run = run;
        this.cache = cache;
        this.key = key;
        this.length = length;
    }

    @Override
    public void download(final ProgressCallback onProgress) {
        // Content length goes in before the run starts writing.
        ByteCache c = cache;
        String k = key;
        MetadataChanges m = new MetadataChanges();
        // Set before run starts, so the length is already recorded when the run writes its first
        // bytes.
        m.set("exo_len", length);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        ((FileCache) c).applyMetadata(k, m);
        run.run(onProgress);
    }

    @Override
    public void cancel() {
        run.cancel();
    }

    @Override
    public void remove() {
        ByteCache c = cache;
        String k = key;
        ((FileCache) c).removeResource(k);
    }
}
