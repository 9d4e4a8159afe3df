/*
 * Robolectric tests that drive the download API over its Pigeon channels against a LocalServer,
 * and read the results through the all listing and the event streams. Android does not start
 * CfDownloadService here: until hands each queued start command to one service built per test, so
 * every wait on download state goes through it. The download manager, its cache, the
 * DownloadService helpers and the lock fields live in statics for the whole process, so
 * forgetDownloads clears them by reflection before and after each test. refuseExits lets the
 * restart test observe exit codes without the JVM ending.
 */
package net.cf.player

import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.BaseColumns
import android.provider.Settings
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Permission
import java.util.Calendar
import net.cf.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowStatFs

/** The download API's jobs, called from Dart through the plugin that MainActivity registers. */
/** Refuses process exits until the security manager is cleared, handing each exit's status to [onExit] first. */
@Suppress("DEPRECATION")
internal fun refuseExits(onExit: (Int) -> Unit) = System.setSecurityManager(object : SecurityManager() {
    // Every other permission check passes, so only exits are refused.
    override fun checkPermission(perm: Permission) {}
    override fun checkExit(status: Int) {
        // The status is handed over before the throw, so it is recorded even though the exit call
        // never returns.
        onExit(status)
        throw SecurityException("exit $status")
    }
})

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    // Kotlin runs initializers in order, so these resets and fake storage stats are in place
    // before PluginDart and the server below are created.
    init {
        forgetDownloads()
        // Room to spare: below 200 MB free, every download would be stopped.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // The card directory is reported as removable and mounted, to match the second external
        // files dir that ContextWithCard lists.
        ShadowEnvironment.setExternalStorageRemovable(ContextWithCard.card, true)
        ShadowEnvironment.setExternalStorageState(ContextWithCard.card, Environment.MEDIA_MOUNTED)
    }
    private val dart = PluginDart()
    private val server = LocalServer()
    private val clip = server.url("clip.mp4")
    // Null until the first command arrives; then one service takes every later command.
    private var service: ServiceController<CfDownloadService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
        // Cleared last, after the service and server that used it are gone.
        forgetDownloads()
    }

    /** One download manager (and service helper) lives per process: each test starts as a new process. */
    private fun forgetDownloads() {
        // Reads and writes static fields, hence get(null) and set(null, ...).
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        // One left by another test class may still watch its own, now gone, application.
        runCatching { (field(CfDownloads::class.java, "manager").get(null) as DownloadManager?)?.release() }
        (field(CfDownloads::class.java, "cache").get(null) as SimpleCache?)?.release()
        field(CfDownloads::class.java, "manager").set(null, null)
        (field(DownloadService::class.java, "downloadManagerHelpers").get(null) as MutableMap<*, *>).clear()
    }

    private fun api(method: String, vararg args: Any?) = dart.result("DownloadHostApi", method, *args)

    private fun state(id: String) =
        (api("all") as List<*>).map { it as DownloadStateMessage }.firstOrNull { it.id == id }

    /** Polls [done] for up to 10 s, delivering each command sent to the download service as Android would. */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Commands for other services are taken off the queue and dropped.
                if (intent.component?.className != CfDownloadService::class.java.name) continue
                val s = service ?: Robolectric.buildService(CfDownloadService::class.java).create().also { service = it }
                // Start flags 0 and start id 1 for every command.
                s.withIntent(intent).startCommand(0, 1)
            }
            dart.idle()
            if (done()) return
            // A timeout fails with the current listing attached.
            check(System.currentTimeMillis() < end) { "timed out: $what; ${api("all")}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun enqueuedFileCompletesAndIsReportedListedAndCounted() {
        val events = dart.listen("downloadStates")
        api("enqueue", "a", clip, "Clip", true)
        until("a completes") { state("a")?.state == "completed" }
        // The path is relative to the test's working directory; the stored byte count must equal
        // the file's length.
        val size = File("example/media/clip.mp4").length()
        assertEquals(size, state("a")!!.bytes)
        until("the stream reports it") { events.any { it is DownloadStateMessage && it.id == "a" && it.state == "completed" } }
        val storage = api("storage") as DownloadStorageMessage
        assertEquals("internal", storage.location)
        assertTrue(storage.available)
        assertTrue(storage.usedBytes >= size)
    }

    @Test
    fun aWifiLockThatFailsLetsTheWakeLockGo() {
        // The locks are per process: this one starts without them, on a device whose Wi-Fi lock fails.
        for (name in listOf("wake", "wifi", "held")) {
            // held goes back to false and the wake and Wi-Fi lock fields to null, as in a new
            // process.
            CfDownloadLocks::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "held") false else null)
        }
        val noWifi = object : ContextWrapper(app) {
            // Returning itself as the application context keeps the Wi-Fi refusal in force for
            // code that asks for it.
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any? =
                if (name == Context.WIFI_SERVICE) throw SecurityException("no wifi lock") else super.getSystemService(name)
        }
        CfDownloadLocks.update(noWifi, true)
        CfDownloadLocks.update(noWifi, false)
        // After update with true then false, the latest wake lock is not held even though the
        // Wi-Fi lock threw.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun tuningAndParallelismPaceDownloadsThatPauseResumeAndGo() {
        val events = dart.listen("downloadStates")
        api("setTuning", 2L, 2_000L) // 2 KB/s for all downloads together: clip.mp4 takes ~10 s
        api("setMaxParallel", 1L)
        try {
            api("enqueue", "b1", clip, "B1", true)
            api("enqueue", "b2", clip, "B2", true)
            until("b1 runs, b2 waits") { state("b1")?.state == "downloading" && state("b2")?.state == "queued" }
            // Waiting 300 ms and checking again shows b2 stays queued, not just for an instant.
            Thread.sleep(300)
            assertEquals("queued", state("b2")!!.state)
            api("pause", "b1")
            until("b1 pauses and b2 runs") { state("b1")?.state == "paused" && state("b2")?.state == "downloading" }
            // A single pause leaves stop reason 1.
            assertEquals(1L, state("b1")!!.stopReason)
            api("pauseAll")
            until("b2 pauses") { state("b2")?.state == "paused" }
            api("resumeStopped")
            // With one slot, either may be the one resumed.
            until("one runs again") { state("b1")?.state == "downloading" || state("b2")?.state == "downloading" }
            api("remove", "b1")
            api("remove", "b2")
            until("both are gone") { state("b1") == null && state("b2") == null }
            assertTrue(events.any { it is DownloadStateMessage && it.id == "b1" && it.state == "removing" })
        } finally {
            api("setTuning", 0L, 0L)
            api("setMaxParallel", 2L)
        }
    }

    @Test
    fun requirementsHoldADownloadUntilMet() {
        // The first flag makes c wait for Wi-Fi, the second for charging; clearing both lets it
        // finish.
        api("setRequirements", true, false)
        api("enqueue", "c", clip, "C", true)
        until("c waits for wifi") { state("c")?.waiting == "wifi" }
        api("setRequirements", false, true)
        until("c waits for charging") { state("c")?.waiting == "charging" }
        api("setRequirements", false, false)
        until("c completes") { state("c")?.state == "completed" }
    }

    @Test
    fun scheduleWindowHoldsANewDownloadUntilLifted() {
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Minutes of the day: the window opens 2 h from now and closes 3 h from now, wrapped at
        // 1440, so at 23:00 (1380) it runs from 60 to 120.
        api("setSchedule", true, (now + 120L) % 1440, (now + 180L) % 1440)
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertNotNull(jobs.getPendingJob(7301)) // the window's next start is planned
        api("enqueue", "s", clip, "S", true)
        // A download added outside the window is paused with the schedule's stop reason.
        until("s waits for the window") { state("s")?.stopReason == CfSchedule.STOP_REASON.toLong() }
        assertEquals("paused", state("s")!!.state)
        api("setSchedule", false, 0L, 0L)
        until("s completes") { state("s")?.state == "completed" }
        // Disabling the schedule releases the download and cancels job 7301.
        assertNull(jobs.getPendingJob(7301))
    }

    @Test
    fun serverLimitsChooseTheFetcherAndPrewarmTouchesTheServer() {
        val folder = File(app.cacheDir, "served").apply { mkdirs() }
        // 8 shl 20 is 8 MiB of repeating byte values.
        File(folder, "big.bin").writeBytes(ByteArray(8 shl 20) { it.toByte() })
        LocalServer(folder).use { big ->
            fun rangedGets() = big.requests.count { it.startsWith("GET") && "bytes=" in it && !it.endsWith("bytes=0-0") }
            api("setServerLimits", 1L, "", true) // one connection: the stock downloader, one plain GET
            api("enqueue", "one", big.url("big.bin"), "One", true)
            until("one completes") { state("one")?.state == "completed" }
            assertEquals(0, rangedGets())
            api("setServerLimits", 0L, "127.0.0.1=3", true) // three connections on this host: segments
            api("enqueue", "three", big.url("big.bin"), "Three", true)
            until("three completes") { state("three")?.state == "completed" }
            assertTrue(rangedGets() >= 3)
        }
        api("prewarm", server.url("video.mp4"))
        // Prewarm asks only for the first byte.
        until("prewarm reaches the server") { "GET /video.mp4 bytes=0-0" in server.requests }
    }

    /** A phone with a removable card: Robolectric's context lists only the phone's own storage. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class ContextWithCard : ShadowContextImpl() {
        @Implementation
        override fun getExternalFilesDirs(type: String?) = arrayOf(getExternalFilesDir(type), card)

        companion object {
            // A sibling of filesDir named card, recomputed from the current application on each
            // read.
            val card: File get() = RuntimeEnvironment.getApplication().filesDir.resolveSibling("card")
        }
    }

    @Test
    @Config(shadows = [ContextWithCard::class])
    fun storageMovesToTheCardReportingProgressAndDownloadsResumeAfter() {
        api("enqueue", "m", clip, "M", true)
        until("m completes") { state("m")?.state == "completed" }
        val moves = dart.listen("storageMoves")
        api("moveStorage", CfStorage.CARD)
        // The move reports percent progress on storageMoves, ending at 100.0.
        until("the move reaches 100 %") { moves.lastOrNull() == StorageMoveMessage(100.0) }
        assertEquals(CfStorage.CARD, (api("storage") as DownloadStorageMessage).location)
        assertTrue(File(CfStorage.cardRoot(app), "downloads").walk().any { it.isFile })
        // A move to where the files already are keeps them.
        api("moveStorage", CfStorage.CARD)
        assertTrue(File(CfStorage.cardRoot(app), "downloads").walk().any { it.isFile })
        // Downloads stay paused after the move, until resumeAll.
        api("enqueue", "m2", clip, "M2", true)
        // m2 is added after the move, and the 300 ms wait shows it stays queued, not just briefly.
        until("m2 is queued") { state("m2")?.state == "queued" }
        Thread.sleep(300)
        assertEquals("queued", state("m2")!!.state)
        api("resumeAll")
        until("m2 completes") { state("m2")?.state == "completed" }
    }

    @Test
    @Config(shadows = [ContextWithCard::class])
    fun storageLocationChoosesTheDownloadsFolderOfTheNextStart() {
        api("setStorageLocation", CfStorage.CARD)
        // Clearing the singletons stands for a new start, which picks up the saved location.
        forgetDownloads() // the app starts again
        val storage = api("storage") as DownloadStorageMessage
        assertEquals(CfStorage.CARD, storage.location)
        assertTrue(storage.directory.startsWith(ContextWithCard.card.path))
        // With a card in use, its free space is reported.
        assertNotNull(storage.cardFreeBytes)
    }

    /** Runs [block] with process exits refused; returns the exit codes asked for. */
    @Suppress("DEPRECATION")
    private fun exits(block: () -> Unit): List<Int> {
        val codes = mutableListOf<Int>()
        refuseExits { codes += it }
        // runCatching swallows the SecurityException from the refused exit, and anything else the
        // block throws.
        runCatching(block)
        // Clearing the manager lets exits through again.
        System.setSecurityManager(null)
        return codes
    }

    @Test
    fun restartRelaunchesTheAppThroughTheRestartActivity() {
        // restartApp starts CfRestartActivity and asks to exit with 0; creating that activity then
        // starts MainActivity and exits with 0 too.
        assertEquals(listOf(0), exits { dart.call("DownloadHostApi", "restartApp") })
        val restart = shadowOf(dart.activity).nextStartedActivity
        assertEquals(CfRestartActivity::class.java.name, restart.component!!.className)
        val controller = Robolectric.buildActivity(CfRestartActivity::class.java, restart)
        assertEquals(listOf(0), exits { controller.create() })
        val relaunch = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    }

    /** The system's media store, a host: keeps each entry's bytes. */
    class MediaStoreHost : ContentProvider() {
        /**
         * Keyed by the id at the end of each entry's uri.
         */
        val entries = HashMap<Long, ByteArrayOutputStream>()
        private fun has(uri: Uri) = ContentUris.parseId(uri) in entries
        override fun onCreate() = true
        /**
         * Ids count up from the entry count, and writes to the new uri land in its buffer through
         * the shadow resolver's stream supplier.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, entries.size + 1L).also {
            val bytes = ByteArrayOutputStream()
            entries[ContentUris.parseId(it)] = bytes
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { bytes }
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(BaseColumns._ID)).apply { if (has(uri)) addRow(arrayOf(1)) }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = if (has(uri)) 1 else 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (entries.remove(ContentUris.parseId(uri)) != null) 1 else 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun exportCopiesIntoPublicDownloadsReportingPercentThenDeletes() {
        // Registered under the media authority so the app's media store calls reach this host.
        val store = Robolectric.setupContentProvider(MediaStoreHost::class.java, "media")
        val progress = dart.listen("exportProgress")
        val source = File("example/media/clip.mp4").absolutePath
        val uri = api("exportToPublic", source, "clip.mp4", "A clip") as String
        until("export progress reaches 100 %") { progress.lastOrNull() == ExportProgressMessage(source, 100.0) }
        // The stored bytes must match the source file exactly.
        assertEquals(File(source).readBytes().toList(), store.entries.getValue(ContentUris.parseId(Uri.parse(uri))).toByteArray().toList())
        assertEquals(true, api("uriExists", uri))
        assertEquals(true, api("deletePublic", uri))
        assertEquals(false, api("uriExists", uri))
        // A second delete finds nothing and answers false.
        assertEquals(false, api("deletePublic", uri))
    }

    @Test
    fun permissionIsAskedThroughTheSystemDialogAndAnsweredThroughTheActivity() {
        assertEquals(false, api("hasPermission", CfPermissions.NOTIFICATIONS))
        assertEquals(true, api("hasPermission", CfPermissions.STORAGE)) // no runtime grant from Android 10
        // The answer is queued on the main looper before the call; it reads the last recorded
        // request, grants its permissions and reports them granted to the activity, so the call's
        // reply is true.
        Handler(Looper.getMainLooper()).post {
            val asked = shadowOf(dart.activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        assertEquals(true, api("requestPermission", CfPermissions.NOTIFICATIONS))
        assertEquals(true, api("hasPermission", CfPermissions.NOTIFICATIONS))
    }

    @Test
    fun batterySettingsOpenAndUnrestrictedIsRead() {
        api("openBatterySettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
        assertEquals(false, api("isBatteryUnrestricted"))
        // Unrestricted follows whether PowerManager ignores battery optimizations for this
        // package.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, api("isBatteryUnrestricted"))
    }

    @Test
    fun unknownDownloadIdIsHarmless() {
        api("pause", "nope")
        api("remove", "nope")
        // Waits until every queued command has been handed to the service; the unknown id is then
        // still not listed.
        until("the commands are delivered") { shadowOf(app).peekNextStartedService() == null }
        assertNull(state("nope"))
    }
}
