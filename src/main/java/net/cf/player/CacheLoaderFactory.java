/*
 * Each call to a builds a fresh downloader for the request, and every request reuses the same
 * config and cache.
 */
package net.cf.player;

import z2.n_2;
import z2.t_2;

public final class CacheLoaderFactory implements t_2 {
    public final z2.c_2 config;
    public final k2.e cache;

    public CacheLoaderFactory(z2.c_2 config, k2.e cache) {
        this.config = config;
        this.cache = cache;
    }

    @Override
    public final z2.s_2 a(n_2 request) {
        return CfDownloads.createRetryingDownloader(this.config, this.cache, request);
    }
}
