/*
 * Turns link-refresh requests into a one-at-a-time pipeline. request stores the title and byte
 * count and posts submit after the LinkAttempts delay. submit queues the id and starts the engine,
 * and pump sends one freshLink call once the isolate has said ready. Every reply, error or timeout
 * goes through settle, which re-enqueues the download, posts a failure notice, or books another
 * delayed attempt, and then pumps again. Delayed steps are posted to the main looper, and
 * coroutines use the Main dispatcher.
 */
package net.cf.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Refreshes reclaimed download links through a headless Flutter engine running the download
 * worker entrypoint, without a UI.
 *
 * The engine is started on demand and shut down again once the queue has drained and stayed idle
 * for [IDLE_STOP_MS], or when [stop] is called.
 */
object CfLinkWorker {
    private const val IDLE_STOP_MS = 5_000L   // keep the engine briefly after a drain, then free it
    private const val REQUEST_TIMEOUT_MS = 60_000L  // a hung refresh link can't wedge the worker turn
    private const val CHANNEL = "net.cf.player/download_worker"

    /** True while a headless engine is being constructed. */
    @Volatile
    var building: Boolean = false
        private set

    private const val ENTRYPOINT = "downloadWorkerMain"
    private const val LIBRARY = "package:cf_mobile/features/downloads/download_worker.dart"

    // Per-job retry policy and accounting live in LinkAttempts.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The delayed submits, the idle stop and the request timeout are all posted here, so
     * removeCallbacks can cancel the last two by identity.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var app: Context
    /**
     * Decides per group whether another attempt is allowed and how long to wait; a null from next
     * means no attempt is allowed.
     */
    private val attempts = LinkAttempts()
    private val titles = HashMap<String, String>()    // groupId -> title (the notification + enqueue)
    private val lastBytes = HashMap<String, Long>()   // groupId -> bytes reported with the last request
    /**
     * Ids waiting for the isolate; submit checks both this queue and busy, so an id is never
     * queued twice or queued while in flight.
     */
    private val queue = ArrayDeque<String>()

    /**
     * A single shared Runnable, so submit and stop can cancel a pending idle shutdown.
     */
    private val idleStop = Runnable { stop() }
    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null
    private var ready = false     // the isolate has reported that its handler is installed
    /**
     * The id whose freshLink call is in flight; while it is non-null pump sends nothing, so only
     * one request reaches Dart at a time.
     */
    private var busy: String? = null
    /**
     * The pending timeout for busy, kept so settle and stop can cancel it.
     */
    private var timeout: Runnable? = null

    /**
     * Schedules a headless link refresh for [groupId] after the delay [LinkAttempts] allows.
     * Returns false when headless refresh is off, a listener is attached, or no attempts are left.
     */
    fun request(context: Context, groupId: String, title: String, bytes: Long): Boolean {
        if (CfTuning.headlessRefresh(context) && CfDownloads.listener == null) {
            // A null delay means no further attempt for this group, so nothing is stored and false
            // is returned.
            val delay = attempts.next(groupId, bytes, SystemClock.elapsedRealtime())
            if (delay != null) {
                // Kept because later steps, such as engine setup and the notifications, need a
                // context outside this call.
                app = context.applicationContext
                titles[groupId] = title
                lastBytes[groupId] = bytes
                // A repeat request before this fires posts a second submit, which submit
                // deduplicates against the queue and busy.
                handler.postDelayed({ submit(groupId) }, delay)
                return true
            }
        }
        return false
    }

    // Queues the id and makes sure an engine is running; if none can be started, every queued job fails.
    @JvmStatic
    fun submit(groupId: String) {
        // A listener attached during the delay ends this turn without a notice.
        if (CfDownloads.listener != null) return
        // New work cancels a pending idle shutdown so that the running engine is reused.
        handler.removeCallbacks(idleStop)
        if (!queue.contains(groupId) && busy != groupId) {
            queue.addLast(groupId)
        }
        // If no engine can be built, waiting won't help, so every queued id is failed. The list is
        // copied first because giveUp calls forget, which removes ids from the queue during the
        // loop.
        if (!ensureEngine()) {
            for (id in queue.toList()) {
                giveUp(id)
            }
            queue.clear()
            return
        }
        pump()
    }

    // Initializes Flutter and starts the worker entrypoint on a new engine.
    private fun ensureEngine(): Boolean {
        // An existing engine is reused even before its isolate has said ready; pump waits for
        // that.
        if (engine != null) return true
        var built: FlutterEngine? = null
        return try {
            val loader = FlutterInjector.instance().flutterLoader()
            loader.startInitialization(app)
            loader.ensureInitializationComplete(app, null)
            val newEngine = try {
                // building is true only during the constructor call and is reset even if the
                // constructor throws.
                building = true
                FlutterEngine(app, PlatformViewsController(), null, true, false)
            } finally {
                building = false
            }
            built = newEngine
            val newChannel = MethodChannel(newEngine.dartExecutor.binaryMessenger, CHANNEL)
            // The handler is installed before the entrypoint runs, so the ready message can't
            // arrive unheard.
            newChannel.setMethodCallHandler { call, result ->
                // The first message on the channel: the entrypoint isolate is alive and listening,
                // so no `freshLink` is sent before it arrives.
                if (call.method == "ready") {
                    ready = true
                    result.success(null)
                    pump()
                } else {
                    result.notImplemented()
                }
            }
            val bundlePath = loader.findAppBundlePath()
            newEngine.dartExecutor.executeDartEntrypoint(DartEntrypoint(bundlePath, LIBRARY, ENTRYPOINT), null)
            // engine and channel are assigned only after the entrypoint has started; a throw
            // before this leaves both null and destroys the engine built, so the next submit
            // tries again.
            engine = newEngine
            channel = newChannel
            true
        } catch (e: Throwable) {
            built?.destroy()
            false
        }
    }

    // Sends the next queued id to the Dart side, or schedules the idle stop when the queue is empty.
    private fun pump() {
        // Without a channel there is no engine to send to.
        val ch = channel ?: return
        if (!ready || busy != null) return
        // An empty queue with nothing in flight arms the idle stop; submit cancels it if work
        // arrives within IDLE_STOP_MS.
        val groupId = queue.removeFirstOrNull() ?: run {
            handler.postDelayed(idleStop, IDLE_STOP_MS)
            return
        }
        busy = groupId
        // The timeout settles the job with no result, so it takes the retry path like any other
        // failure.
        handler.postDelayed(Runnable { settle(groupId, null) }.also { timeout = it }, REQUEST_TIMEOUT_MS)
        ch.invokeMethod("freshLink", groupId, object : MethodChannel.Result {
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = settle(groupId, null)
            override fun notImplemented() = settle(groupId, null)
            // A success reply that isn't a map becomes null and is retried the same way.
            override fun success(result: Any?) = settle(groupId, result as? Map<*, *>)
        })
    }

    @JvmStatic
    fun settle(groupId: String, result: Map<*, *>?) {
        // A reply racing the timeout is not settled twice.
        if (busy != groupId) return
        // Cancelling the timeout keeps it from settling a later job that reuses this id.
        timeout?.let(handler::removeCallbacks)
        timeout = null
        busy = null
        // Example: {status: ok, url: …} re-enqueues the download, {status: missing} warns and
        // forgets, and any other status or a null result backs off through retryLater.
        when (result?.get("status")) {
            "ok" -> {
                val url = result["url"] as? String
                // A malformed `ok` is still this job's own failed attempt, so it gets the same
                // finite backoff instead of another no-delay dispatch.
                if (!url.isNullOrEmpty()) {
                    resume(groupId, url)
                } else {
                    retryLater(groupId)
                }
            }
            // The server refused this link; resolving it again would be refused too. Its own
            // message is shown when it sent one.
            "refused" -> {
                warn(groupId, (result["message"] as? String)?.takeIf { it.isNotEmpty() }
                    ?: "دسترسی به این دانلود رد شد؛ وارد برنامه شوید.")
                forget(groupId)
            }
            // The file is gone from the server, so even a fresh link has nothing to fetch.
            "missing" -> {
                warn(groupId, "این فایل دیگر روی سرور نیست؛ آن را حذف و دوباره دانلود کنید.")
                forget(groupId)
            }
            else -> retryLater(groupId)
        }
        // Pumping after every outcome either keeps the queue draining or arms the idle stop.
        pump()
    }

    private fun retryLater(groupId: String) {
        // Reuses the bytes recorded at request time, or 0 once the group has been forgotten.
        val delay = attempts.next(groupId, lastBytes[groupId] ?: 0L, SystemClock.elapsedRealtime())
        if (delay == null) {
            giveUp(groupId)
            return
        }
        // The retry goes back through submit, so it is checked again against an attached listener
        // and may start a new engine.
        handler.postDelayed({ submit(groupId) }, delay)
    }

    private fun resume(groupId: String, url: String) {
        // A forgotten group has no title, so its late ok reply is dropped.
        val title = titles[groupId] ?: return
        scope.launch {
            try {
                CfDownloads.enqueue(app, groupId, url, title, true)
            } catch (e: Throwable) {
                // A throwing enqueue still ends this job with a failure notice.
                giveUp(groupId)
            }
        }
    }

    private fun giveUp(groupId: String) {
        warn(groupId, null)
        // warn runs before forget because warn needs the title that forget removes.
        forget(groupId)
    }

    private fun warn(groupId: String, message: String?) {
        // Without a stored title no notification is posted.
        val title = titles[groupId] ?: return
        if (message == null) {
            CfDownloadNotifications.showFailed(
                app, groupId, title,
                DownloadFailure(FailureKind.LINK, 0, "http", null),
            )
        } else {
            CfDownloadNotifications.showFailedMessage(app, groupId, title, message)
        }
    }

    /**
     * Clears all per-group state, including the LinkAttempts record; a call already in flight is
     * not cancelled here.
     */
    fun forget(groupId: String) {
        attempts.reset(groupId)
        titles.remove(groupId)
        lastBytes.remove(groupId)
        queue.remove(groupId)
    }

    fun stop() {
        // The in-flight job and the queued ids are dropped without a notice, while titles, byte
        // counts and attempt records are kept, so a submit still pending can start a new engine.
        handler.removeCallbacks(idleStop)
        timeout?.let(handler::removeCallbacks)
        timeout = null
        channel?.setMethodCallHandler(null)
        channel = null
        engine?.destroy()
        engine = null
        // A new engine must send ready again before pump sends anything.
        ready = false
        busy = null
        queue.clear()
    }
}
