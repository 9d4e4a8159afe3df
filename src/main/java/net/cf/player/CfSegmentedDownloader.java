/*
 * Downloads one task. download records the expected content length as "exo_len" metadata under the
 * task's key, then hands control to the SegmentedRun along with the progress callback. cancel
 * forwards to the run, and remove drops the key's cached resource. The Cache must be a
 * SimpleCache, since both cache calls cast to it.
 */
package net.cf.player;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.ContentMetadataMutations;
import androidx.media3.datasource.cache.SimpleCache;

import androidx.media3.exoplayer.offline.Downloader;

import java.io.IOException;

/** Downloader for one task: records the content length under the task's cache key, then
    drives a SegmentedRun. Cancel stops the run; remove drops the key's cached resource. */
public final class CfSegmentedDownloader implements Downloader {
    private final SegmentedRun run;
    private final Cache cache;
    private final String key;
    private final long length;

    public CfSegmentedDownloader(
        final SegmentedRun run,
        final Cache cache,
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
    public void download(final Downloader.ProgressListener onProgress) throws IOException, InterruptedException {
        // Content length goes in before the run starts writing.
        ContentMetadataMutations mutations = new ContentMetadataMutations();
        // Set before run starts, so the length is already recorded when the run writes its first
        // bytes.
        ContentMetadataMutations.setContentLength(mutations, length);
        ((SimpleCache) cache).applyContentMetadataMutations(key, mutations);
        run.run(onProgress);
    }

    @Override
    public void cancel() {
        run.cancel();
    }

    @Override
    public void remove() {
        ((SimpleCache) cache).removeResource(key);
    }
}
