/*
 * Runs background downloads around one lazily built manager. The first call to manager() sets up
 * the context, the cache, the throttled HTTP sources and a downloader factory that picks segmented
 * or stock fetching for each request. It also adds a listener that turns state changes into
 * failure handling, notices and UI updates. Control methods go through command(), which sends to
 * the download service and falls back to the manager directly. While anything downloads, a
 * main-thread ticker runs every second to refresh speeds, locks, free space and the schedule.
 * Shared maps keyed by download id hold speeds, retries, failures and link and reset times.
 */
package net.cf.player

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.database.DatabaseIOException
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.DownloaderFactory
import androidx.media3.exoplayer.scheduler.Requirements
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

@SuppressLint("StaticFieldLeak")
object CfDownloads {
    const val CHANNEL_ID = "cf_downloads"
    const val PROGRESS_NOTIFICATION_ID = 7101
    /**
     * Extras that launchIntent() puts on the launch intent: EXTRA_OPEN carries the open argument
     * and EXTRA_ID the download id, when one is given.
     */
    const val EXTRA_ID = "cf_open_id"
    const val EXTRA_OPEN = "cf_open"

    /**
     * Stop reasons given to the manager; 0 clears a reason in resumeStopped, and enqueue also uses
     * 4 for a new download outside the schedule.
     */
    const val STOP_REASON_USER = 1
    const val STOP_REASON_SPACE = 3

    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes; below this much free space checkSpace stops every
     * download.
     */
    private const val LOW_SPACE_BYTES = 200L * 1024 * 1024
    /**
     * notifyDone adds a 12-bit hash of the id to this, giving ids 7200 through 11295.
     */
    private const val DONE_NOTIFICATION_BASE = 7200
    /**
     * 10 * 60 * 1000 = 600,000 ms must pass before the same id may be reset again.
     */
    private const val RESET_INTERVAL_MS = 10L * 60 * 1000
    /**
     * 30 * 60 * 1000 = 1,800,000 ms during which a link handed to enqueue counts as fresh.
     */
    private const val FRESH_LINK_MS = 30L * 60 * 1000

    /**
     * Period of the ticker while at least one download is running.
     */
    private const val TICK_MS = 1_000L
    /** Files below this size are never split into segments. */
    private const val SEGMENT_MIN_BYTES = 8L * 1024 * 1024

    /** Live speeds and retry state; pushed to the UI on every tick. */
    internal val meters = ConcurrentHashMap<String, SpeedMeter>()
    /**
     * Written by the retrying downloader's attempt callback; removed by its second callback, or
     * when the download leaves state 2.
     */
    internal val retries = ConcurrentHashMap<String, Retry>()
    /**
     * Set by handleFailure; cleared by any state change other than failed and by a new enqueue of
     * the same id.
     */
    internal val failures = ConcurrentHashMap<String, DownloadFailure>()

    /** When the link for each id was last handed over. */
    private val linkIssuedAt = ConcurrentHashMap<String, Long>()

    /**
     * An id never enqueued is never fresh. For example, issued at 1,000 ms and checked at
     * 1,801,000 ms, the difference of 1,800,000 is not below the limit, so the link is stale.
     */
    private fun isFresh(id: String): Boolean {
        val at = linkIssuedAt[id] ?: return false
        return SystemClock.elapsedRealtime() - at < FRESH_LINK_MS
    }

    /**
     * The ticker uses this so that a download waiting between attempts does not keep the locks
     * held.
     */
    fun isRetrying(id: String): Boolean = retries.containsKey(id)

    /** Resets are rate-limited per id. */
    private val resets = ConcurrentHashMap<String, Long>()
    /**
     * The first reset of an id is always allowed; later ones need strictly more than 600,000 ms
     * since the last one.
     */
    private fun canReset(id: String): Boolean {
        val last = resets[id] ?: return true
        return SystemClock.elapsedRealtime() - last > RESET_INTERVAL_MS
    }

    /**
     * What one download is doing right now. A queued download also reports
     * which requirement it is waiting for.
     */
    private fun baseState(d: Download): DownloadStateMessage {
        // download states: 0 queued, 1 stopped, 2 downloading, 3 completed, 4 failed, 7 restarting
        val state = when (d.state) {
            Download.STATE_QUEUED -> "queued"
            Download.STATE_STOPPED -> "paused"
            Download.STATE_DOWNLOADING -> "downloading"
            // A finished download is reported as failed when isIntact finds fewer cached bytes
            // than its known length.
            Download.STATE_COMPLETED -> if (isIntact(d)) "completed" else "failed"
            Download.STATE_FAILED -> "failed"
            // State 7 is shown as queued; any state not listed is reported as removing.
            Download.STATE_RESTARTING -> "queued"
            else -> "removing"
        }
        // An unknown length (0 or below) gives a null total. waitingFor reads the manager's bits
        // only for queued downloads, and uses 0 when no manager exists yet.
        return DownloadStateMessage(
            id = d.request.id,
            state = state,
            bytes = d.bytesDownloaded,
            totalBytes = d.contentLength.takeIf { it > 0L },
            percent = d.percentDownloaded.toDouble(),
            stopReason = d.stopReason.toLong(),
            waiting = if (d.state == Download.STATE_QUEUED) waitingFor(manager?.notMetRequirements ?: 0) else null,
        )
    }

    // requirement bits: 1 network, 2 unmetered network, 8 charging
    private fun waitingFor(reason: Int): String? = when {
        (reason and Requirements.NETWORK_UNMETERED) != 0 -> "wifi"
        (reason and Requirements.NETWORK) != 0 -> "network"
        (reason and Requirements.DEVICE_CHARGING) != 0 -> "charging"
        else -> null
    }

    /**
     * Returns true when the download was restarted from scratch here; false
     * when the failure was recorded and left to the listener or a notice.
     */
    internal fun handleFailure(d: Download, fallback: Exception?): Boolean {
        val id = d.request.id
        // With no exception, a generic IOException is classified. The host is lowercased, and null
        // when the URI has none.
        val failure = CfDownloadErrors.classify(
            fallback ?: IOException("download failed"),
            d.request.uri.host?.lowercase(),
        )

        // the file behind the link changed: start this download over
        if (failure.kind == FailureKind.CHANGED && canReset(id)) {
            // The time is stored before restarting, so a second changed-file failure within ten
            // minutes is recorded rather than restarted. The remove goes first so the add queues
            // the same request again with stop reason 0.
            resets[id] = SystemClock.elapsedRealtime()
            CfDownloadGuard.forget(appContext, id)
            command(appContext, { DownloadService.sendRemoveDownload(appContext, CfDownloadService::class.java, id, false) }) {
                it.removeDownload(id)
            }
            command(appContext, { DownloadService.sendAddDownload(appContext, CfDownloadService::class.java, d.request, Download.STOP_REASON_NONE, false) }) {
                it.addDownload(d.request, Download.STOP_REASON_NONE)
            }
            // True makes onDownloadChanged skip the listener for this change.
            return true
        }

        // Kept so state() can report the kind, status, cause, host and attempts.
        failures[id] = failure

        // with a listener attached, a link failure is left to it
        if (failure.kind != FailureKind.LINK || listener == null) {
            // With no listener, a link failure is first offered to CfLinkWorker together with the
            // bytes already written; if it accepts, no failure notice is shown.
            if (failure.kind == FailureKind.LINK &&
                CfLinkWorker.request(appContext, id, title(d), d.bytesDownloaded)
            ) {
                return false
            }
            CfDownloadNotifications.showFailed(appContext, id, title(d), failure)
        }
        // False lets onDownloadChanged pass the failed download on to the listener.
        return false
    }

    /**
     * Copies the downloads to another location with all downloads paused.
     * They are resumed here only when the copy fails.
     */
    suspend fun move(context: Context, location: String, progress: (Double) -> Unit) {
        // The pause runs on the main thread and, like the copy below, creates the manager if
        // needed. After a successful copy, downloads remain paused.
        val m = withContext(Dispatchers.Main) {
            manager(context).also { it.pauseDownloads() }
        }
        try {
            withContext(Dispatchers.IO) {
                CfStorage.copyTo(context, location, progress)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                // When no downloads folder exists the manager stays paused, as manager() set it
                // up, and the error is rethrown.
                if (!unavailable) m.resumeDownloads()
            }
            throw e
        }
    }

    internal fun notifyDone(d: Download) {
        // Nothing is shown for a download whose cache is short of its length, or when
        // notifications are off.
        if (!isIntact(d)) return
        val notificationManager = appContext.getSystemService(NotificationManager::class.java) ?: return
        if (!notificationManager.areNotificationsEnabled()) return
        val intent = launchIntent(appContext, "library", d.request.id)
        val title = title(d)
        // completion notice on the helper's builder
        val notification: Notification = this.notifications.buildDownloadCompletedNotification(
            appContext, android.R.drawable.stat_sys_download_done, intent, title)
        try {
            // The id's hash is masked to 0 to 4095 and offset by 7200. Ids whose hashes agree in
            // their low 12 bits share one notification slot, so the later notice replaces the
            // earlier.
            notificationManager.notify((d.request.id.hashCode() and 0xFFF) + DONE_NOTIFICATION_BASE, notification)
        } catch (denied: SecurityException) {
            // no permission to post notifications
        }
    }

    fun launchIntent(context: Context, open: String = "downloads", id: String? = null): PendingIntent? {
        // Null when the package has no launch intent.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        intent.putExtra(EXTRA_OPEN, open)
        if (id != null) intent.putExtra(EXTRA_ID, id)
        // The request code is the hash of "open:id", for example "library:abc", so each target
        // gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras for a repeated
        // pair.
        return PendingIntent.getActivity(
            context, (open + ":" + (id ?: "")).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Whether the cache holds every byte of a download of known length. */
    fun isIntact(d: Download): Boolean {
        val expected = d.contentLength
        // A length of 0 or below counts as intact, since there is nothing to compare against.
        if (expected <= 0L) return true
        // The cache key is the request's custom key when set, otherwise the id, matching the key
        // used in worker.
        val key = d.request.customCacheKey ?: d.request.id
        // Reads under the cache's lock; an id missing from the cache counts as 0 cached bytes and
        // so is not intact.
        val cached = synchronized(cache) { cache.getCachedBytes(key, 0L, expected) }
        return cached >= expected
    }

    /**
     * Assigned only in manager(); the ticker checks isInitialized before using it.
     */
    internal lateinit var appContext: Context
    /**
     * Null until the first manager() call and assigned only at the end of it.
     */
    private var manager: DownloadManager? = null
    /** No downloads folder is available; downloads stay paused. */
    var unavailable = false
        private set
    private lateinit var cache: SimpleCache
    private lateinit var cacheDirectory: File
    private lateinit var notifications: DownloadNotificationHelper
    /**
     * Called for every change the manager reports, for removals, for each download when
     * requirements change, and for each running download on every tick.
     */
    var listener: ((Download) -> Unit)? = null
        private set

    fun setListener(listener: ((Download) -> Unit)?) {
        this.listener = listener
    }

    /** Per-host range support and connection history. */
    private val profiles: HostProfiles by lazy {
        // Built on first use from appContext, so manager() must have run before.
        HostProfiles(PrefsHostStore(appContext))
    }

    /** One connection budget shared by all segmented downloads. */
    private val budget = ConnectionBudget(32)
    /**
     * Its rate is set in manager() and again by setTuning; every HTTP factory shares it, so the
     * limit covers all downloads together.
     */
    private val limiter = TokenBucket()

    /** Daemon threads for the segment fetches. */
    private val segmentPool: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "cf-segment").apply { isDaemon = true }
    }
    /**
     * Main-thread handler that runs the ticker.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /** Sends through the download service; when that is refused, applies the change to the manager directly. */
    private fun command(context: Context, send: () -> Unit, direct: (DownloadManager) -> Unit) {
        // Only IllegalStateException switches to the direct path, which may create the manager;
        // any other exception reaches the caller.
        try {
            send()
        } catch (e: IllegalStateException) {
            direct(manager(context))
        }
    }

    /**
     * Synchronized, so concurrent first calls build a single manager.
     */
    @Synchronized
    fun manager(context: Context): DownloadManager {
        manager?.let { return it }
        // keep the application context, not the caller's
        appContext = context.applicationContext
        val provider = StandaloneDatabaseProvider(appContext.applicationContext)

        val card = CfStorage.downloadsDir(appContext)
        // With no downloads folder, the cache lives in the fallback directory and the manager is
        // paused below.
        unavailable = card == null
        val dir = card ?: CfStorage.unavailableDir(appContext)
        dir.mkdirs()
        cacheDirectory = dir
        cache = SimpleCache(cacheDirectory, NoOpCacheEvictor(), provider)
        notifications = DownloadNotificationHelper(appContext, CHANNEL_ID)

        CfStorage.deletePending(appContext)

        limiter.rate = CfTuning.speedLimit(appContext)

        // stock downloads: cache over the throttled HTTP factory
        val downloadSource = CacheDataSource.Factory()
        downloadSource.setCache(cache)
        downloadSource.setUpstreamDataSourceFactory(httpFactory())
        // Five threads serve the stock downloader.
        val executor = Executors.newFixedThreadPool(5)
        val downloaderFactory = DefaultDownloaderFactory(downloadSource, executor)

        // segmented downloads: same cache and upstream, flags = 1
        val segmentSource = CacheDataSource.Factory()
        segmentSource.setCache(cache)
        segmentSource.setUpstreamDataSourceFactory(httpFactory())
        segmentSource.setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)

        // worker runs inside a lambda, so the choice between segmented and stock fetching is made
        // each time the retrying downloader calls it.
        val factory = DownloaderFactory { request ->
            val host = request.uri.host?.lowercase()
            CfRetryingDownloader(
                host,
                { worker(request, downloaderFactory, segmentSource) },
                { attempt: Int, failure: DownloadFailure -> retries[request.id] = Retry(attempt, failure.cause) },
                { retries.remove(request.id) },
            )
        }

        val manager = DownloadManager(appContext, DefaultDownloadIndex(provider), factory)
        // no retries inside the manager: minimum retry count 0, handed to its thread as message 6
        manager.minRetryCount = 0
        // Parallel limit and requirements come from stored settings, so they survive restarts.
        manager.maxParallelDownloads = CfStorage.maxParallel(appContext)
        manager.requirements = CfStorage.requirements(appContext)
        if (unavailable) manager.pauseDownloads()

        manager.addListener(object : DownloadManager.Listener {
            override fun onInitialized(m: DownloadManager) {}
            override fun onIdle(m: DownloadManager) {}
            override fun onWaitingForRequirementsChanged(m: DownloadManager, waiting: Boolean) {}
            override fun onDownloadsPausedChanged(m: DownloadManager, paused: Boolean) {}

            override fun onDownloadChanged(m: DownloadManager, d: Download, exception: Exception?) {
                val id = d.request.id
                val state = d.state
                // only a running download keeps its speed and retry state
                if (state != Download.STATE_DOWNLOADING) {
                    CfDownloads.retries.remove(id)
                    CfDownloads.meters.remove(id)
                }
                // For a failed download, handleFailure decides whether to restart it; any other
                // state clears the recorded failure and its notice.
                val resolved = if (state == Download.STATE_FAILED) {
                    CfDownloads.handleFailure(d, exception)
                } else {
                    CfDownloads.failures.remove(id)
                    CfDownloadNotifications.cancelFailed(appContext, id)
                    false
                }
                if (!resolved) listener?.invoke(d)
                // Removing before posting keeps only one ticker chain pending.
                handler.removeCallbacks(CfDownloads.ticker)
                handler.post(CfDownloads.ticker)
                // A completed download releases its link worker state and posts the completion
                // notice.
                if (state == Download.STATE_COMPLETED) {
                    CfLinkWorker.forget(id)
                    CfDownloads.notifyDone(d)
                }
                if (state == Download.STATE_DOWNLOADING) CfDownloadNotifications.cancelPaused(appContext)
            }

            override fun onDownloadRemoved(m: DownloadManager, d: Download) {
                listener?.invoke(d)
            }

            override fun onRequirementsStateChanged(
                m: DownloadManager,
                requirements: Requirements,
                notMetReasons: Int,
            ) {
                // Every download is passed on, since a change of requirements can affect any
                // queued one.
                for (item in m.currentDownloads) listener?.invoke(item)
            }
        })

        // Assigned last; during setup the field stays null, so baseState treats the requirement
        // bits as 0.
        this.manager = manager
        return manager
    }

    /**
     * While anything downloads: keeps the locks, the speed meters and the UI
     * current, checks free space and the schedule, and runs again a second later.
     */
    internal val ticker = object : Runnable {
        override fun run() {
            // Only downloads in state 2 count as active; with no manager the list is empty.
            val active = manager?.currentDownloads?.filter { it.state == Download.STATE_DOWNLOADING }.orEmpty()

            if (::appContext.isInitialized) {
                // The locks are held while at least one active download is not between retries.
                CfDownloadLocks.update(appContext, active.any { !CfDownloads.isRetrying(it.request.id) })
            }

            val now = SystemClock.elapsedRealtime()
            for (d in active) {
                // One meter per id, fed the current byte count at the current time.
                val meter = meters.getOrPut(d.request.id) { SpeedMeter() }
                meter.add(now, d.bytesDownloaded)
            }
            for (d in active) listener?.invoke(d)

            // The ticker reschedules itself only while something runs; after that a state change
            // or kick() starts it again.
            if (active.isNotEmpty()) {
                checkSpace()
                CfSchedule.checkThrottled(appContext)
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    /**
     * Removing first keeps a second one-second chain from starting.
     */
    fun kick() {
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /** Stops every download when free space runs low. */
    internal fun checkSpace() {
        if (CfStorage.freeBytes(cacheDirectory) >= LOW_SPACE_BYTES) return
        // A null id applies stop reason 3 to every download.
        command(appContext, { DownloadService.sendSetStopReason(appContext, CfDownloadService::class.java, null, STOP_REASON_SPACE, false) }) {
            it.setStopReason(null, STOP_REASON_SPACE)
        }
        CfDownloadNotifications.showNoSpace(appContext)
    }

    /** Read-only cache source without upstream, for playing downloaded files. */
    fun offlineSource(context: Context): CacheDataSource.Factory {
        // Called first so the cache exists before it is handed out.
        manager(context)
        val source = CacheDataSource.Factory()
        source.setCache(cache)
        source.setUpstreamDataSourceFactory(null)
        source.setCacheWriteDataSinkFactory(null)
        return source
    }

    internal fun guard(context: Context, id: String, url: String) {
        // When the probe returns null, nothing is recorded or saved.
        val probed = CfDownloadGuard.probe(url) ?: return

        val fp = probed.fingerprint
        if (fp.host.isNotEmpty()) profiles.recordRange(fp.host, probed.acceptsRanges)

        val stored = CfDownloadGuard.load(context, id)

        // only matters once bytes were written
        val started = manager(context).downloadIndex.getDownload(id)?.bytesDownloaded ?: 0L
        // The download is removed only when an earlier fingerprint exists, bytes were written and
        // the two fingerprints differ; the new fingerprint is saved in every case.
        if (stored != null && started > 0L && !CfDownloadGuard.matches(stored, fp)) {
            // the file behind the link changed: drop what was written
            command(context, { DownloadService.sendRemoveDownload(context, CfDownloadService::class.java, id, false) }) {
                it.removeDownload(id)
            }
        }
        CfDownloadGuard.save(context, id, fp)
    }

    /**
     * Decodes the bytes that enqueue stored from the title as UTF-8.
     */
    fun title(d: Download): String = String(d.request.data, Charsets.UTF_8)

    /**
     * Each call creates a new factory, but all of them share the one limiter.
     */
    fun httpFactory(): DataSource.Factory = ThrottledFactory(CfHttp.dataSourceFactory(), limiter)

    /**
     * Large files on hosts that accept ranges are fetched over several
     * connections; everything else goes to the stock downloader.
     */
    private fun worker(
        request: DownloadRequest,
        upstream: DownloaderFactory,
        cacheFactory: CacheDataSource.Factory,
    ): Downloader {
        val uri = request.uri
        val id = request.id
        val host = uri.host?.lowercase()
        // The length comes from the fingerprint saved by guard; with none saved, the stock
        // downloader is used.
        val saved = CfDownloadGuard.load(appContext, id)

        // At least 8,388,608 bytes on a host whose range support is known to be true; false or
        // unknown support goes to the stock downloader.
        if (host != null && saved != null && saved.length >= SEGMENT_MIN_BYTES &&
            profiles.rangeSupported(host) == true
        ) {
            val connections = ConnectionCaps.effective(
                CfTuning.connections(appContext),
                CfTuning.serverMax(appContext),
                CfTuning.serverHostCap(appContext, host),
                profiles.safeConnections(host),
            )
            // Fewer than two allowed connections falls back to the stock downloader.
            if (connections >= 2) {
                val key = request.customCacheKey ?: id
                val store = CacheChunkStore(cache, request, cacheFactory, saved.length)
                val downloader = SegmentedRun(
                    saved.length,
                    store,
                    connections,
                    host,
                    budget,
                    segmentPool,
                    { throttledAt: Int -> profiles.recordThrottle(host, throttledAt) },
                    { isFresh(request.id) },
                )
                return CfSegmentedDownloader(downloader, cache, key, saved.length)
            }
        }
        return upstream.createDownloader(request)
    }

    suspend fun enqueue(context: Context, id: String, url: String, title: String, start: Boolean) {
        // The link time is recorded first, so segmented runs see the new link as fresh.
        linkIssuedAt[id] = SystemClock.elapsedRealtime()
        failures.remove(id)
        CfDownloadNotifications.cancelFailed(context, id)
        withContext(Dispatchers.IO) {
            // The probe runs off the main thread and may remove a download whose file changed.
            guard(context, id, url)
        }
        val request = DownloadRequest.Builder(id, Uri.parse(url)).setCustomCacheKey(id).setData(title.toByteArray(Charsets.UTF_8)).build()
        val isNew = withContext(Dispatchers.IO) {
            download(context, id) == null
        }
        // not started: added as paused by the user; a new download outside the schedule waits with reason 4
        val stopReason = if (start) {
            // start and new outside the schedule gives 4; start otherwise gives 0; not starting
            // gives 1, as if paused by the user.
            if (isNew && !CfSchedule.insideNow(context)) CfSchedule.STOP_REASON else Download.STOP_REASON_NONE
        } else {
            STOP_REASON_USER
        }
        command(context, { DownloadService.sendAddDownload(context, CfDownloadService::class.java, request, stopReason, false) }) {
            it.addDownload(request, stopReason)
        }
    }

    /**
     * Null when the index has no download with this id.
     */
    fun download(context: Context, id: String): Download? = manager(context).downloadIndex.getDownload(id)

    /** Sends a one-byte range request and only closes the response. */
    fun prewarm(url: String) {
        // A request that cannot be built, such as one with a malformed URL, ends the call
        // silently.
        val request = runCatching {
            val builder = Request.Builder()
            builder.url(url)
            builder.header("Range", "bytes=0-0")
            builder.build()
        }.getOrNull() ?: return
        // The call is asynchronous; a failure is ignored, and a response is closed without reading
        // its body.
        CfHttp.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    fun setTuning(context: Context, connections: Int, bytesPerSecond: Long) {
        CfTuning.setUser(context, connections, bytesPerSecond)
        // The new limit takes effect at once through the shared limiter.
        limiter.rate = CfTuning.speedLimit(context)
    }

    fun setServerLimits(context: Context, serverMax: Int, hosts: String, headlessRefresh: Boolean) {
        // Stored only; worker reads these values when it next picks a fetcher.
        CfTuning.setServer(context, serverMax, hosts, headlessRefresh)
    }

    fun setMaxParallel(context: Context, value: Int) {
        CfStorage.setMaxParallel(context, value)
        // Applied straight to the manager, not through the service.
        manager(context).maxParallelDownloads = CfStorage.maxParallel(context)
    }

    fun setRequirements(context: Context, wifi: Boolean, charging: Boolean) {
        CfStorage.setRequirements(context, wifi, charging)
        command(context, { DownloadService.sendSetRequirements(context, CfDownloadService::class.java, CfStorage.requirements(context), false) }) {
            it.requirements = CfStorage.requirements(context)
        }
    }

    fun pause(context: Context, id: String) {
        command(context, { DownloadService.sendSetStopReason(context, CfDownloadService::class.java, id, STOP_REASON_USER, false) }) {
            it.setStopReason(id, STOP_REASON_USER)
        }
    }

    fun resumeAll(context: Context) {
        command(context, { DownloadService.sendResumeDownloads(context, CfDownloadService::class.java, false) }) {
            // Lifts the manager-wide pause; stop reasons on single downloads remain.
            it.resumeDownloads()
        }
    }

    /** Clears the stop reason of every download. */
    fun resumeStopped(context: Context) {
        // Clears every stop reason, including user pauses, low space and schedule waits.
        CfDownloadNotifications.cancelPaused(context)
        command(context, { DownloadService.sendSetStopReason(context, CfDownloadService::class.java, null, Download.STOP_REASON_NONE, false) }) {
            it.setStopReason(null, Download.STOP_REASON_NONE)
        }
    }

    fun pauseAll(context: Context) {
        command(context, { DownloadService.sendSetStopReason(context, CfDownloadService::class.java, null, STOP_REASON_USER, false) }) {
            it.setStopReason(null, STOP_REASON_USER)
        }
    }

    fun remove(context: Context, id: String) {
        // The fingerprint and link state are dropped before removal, so adding the same id again
        // starts clean.
        CfDownloadGuard.forget(context, id)
        CfLinkWorker.forget(id)
        command(context, { DownloadService.sendRemoveDownload(context, CfDownloadService::class.java, id, false) }) {
            it.removeDownload(id)
        }
    }

    /**
     * 0 when no meter exists, that is, when the download is not running.
     */
    fun speedOf(id: String): Long = meters[id]?.bytesPerSecond() ?: 0L

    fun state(d: Download): DownloadStateMessage {
        val base = baseState(d)
        val id = d.request.id
        return when (base.state) {
            "failed" -> failures[id]?.let {
                // A status of 0 or below is reported as null; with no recorded failure, the plain
                // state is returned.
                base.copy(
                    failureKind = it.kind.wire,
                    httpStatus = it.httpStatus.takeIf { s -> s > 0 }?.toLong(),
                    cause = it.cause,
                    host = it.host,
                    attempts = it.attempts.toLong(),
                )
            } ?: base

            "downloading" -> {
                // A speed of 0 is omitted, and retry details are added only while an attempt is
                // recorded.
                val speed = speedOf(id).takeIf { it > 0 }
                retries[id]?.let {
                    base.copy(attempts = it.attempt.toLong(), retryReason = it.cause, speed = speed)
                } ?: base.copy(speed = speed)
            }

            else -> base
        }
    }

    fun storage(context: Context): DownloadStorageMessage {
        // Called first so cacheDirectory and cache are set.
        manager(context)
        val card = CfStorage.cardRoot(context)
        return DownloadStorageMessage(
            cacheDirectory.path,
            CfStorage.location(context),
            !unavailable,
            if (unavailable) 0L else synchronized(cache) { cache.cacheSpace },
            CfStorage.freeBytes(cacheDirectory),
            CfStorage.totalBytes(cacheDirectory),
            CfStorage.internalFree(context),
            CfStorage.internalTotal(context),
            card?.let { CfStorage.freeBytes(it) },
            card?.let { CfStorage.totalBytes(it) },
        )
    }

    @Throws(DatabaseIOException::class)
    fun all(context: Context): List<Download> {
        // Reads all downloads straight from the manager's index, not from the manager's live list.
        val index = manager(context).downloadIndex
        return index.getDownloads().use { downloads ->
            buildList {
                // Moves one row at a time from the cursor's current position until the move fails;
                // use closes the cursor afterwards.
                while (downloads.moveToNext()) add(downloads.download)
            }
        }
    }

    /**
     * Attempt number and cause of the latest retry, reported by state() while downloading.
     */
    data class Retry(val attempt: Int, val cause: String)
}
