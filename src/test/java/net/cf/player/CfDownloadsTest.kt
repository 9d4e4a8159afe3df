/*
 * Runs a download end to end against a local HTTP server whose first link answers 403 and whose
 * second serves the file. A fake Dart download worker supplies the fresh link, and the test feeds
 * the download service its start intents until the download completes. It then checks that the
 * request URI was replaced and that every byte arrived.
 */
package net.cf.player

import android.os.Looper
import androidx.media3.exoplayer.offline.Download
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.util.function.BiConsumer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CfDownloadsTest {
    @Test
    fun refusedLinkIsRefreshedByTheDartWorkerAndTheFileDownloadsIntoTheCache() {
        // Sets up a 64 KiB body, so the byte count at the end tells a whole file apart from a
        // partial one.
        val body = ByteArray(64 * 1024) { it.toByte() }
        // Port 0 binds any free port; the real one is read back into base.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The first link has expired; the fresh one serves the file.
        server.createContext("/old") { it.sendResponseHeaders(403, -1); it.close() }
        // The fresh link sends 200 with the exact body length, then the body.
        server.createContext("/new") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The JDK server serves on its own thread, so download threads can reach it while the test
        // thread loops below.
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Dart's download worker: says ready, then answers freshLink with the new link.
        DartExecutor.onEntrypoint = BiConsumer { executor, _ ->
            val channel = MethodChannel(executor.dartMessenger, "net.cf.player/download_worker")
            // Every call is answered, whatever its method name, with the new link; the for
            // parameter carries the call's arguments, which the check at the end expects to be the
            // id d1.
            channel.setMethodCallHandler { call, result ->
                result.success(mapOf("status" to "ok", "url" to "$base/new?for=${call.arguments}"))
            }
            channel.invokeMethod("ready", null)
        }
        // onEntrypoint is static, so finally clears it and stops the server even when an assertion
        // fails, keeping both out of later tests.
        try {
            val app = RuntimeEnvironment.getApplication()
            // Room to spare: below 200 MB free, every download would be stopped.
            ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
            // As the plugin does on attach, before any command; no Dart UI listens.
            CfDownloads.manager(app)
            CfDownloads.setListener(null)
            runBlocking { CfDownloads.enqueue(app, "d1", "$base/old", "Film", true) }
            // The service is created once; the loop then hands it each start intent in turn.
            val service = Robolectric.buildService(CfDownloadService::class.java).create()
            var download: Download? = null
            // The loop runs for at most 20 s; if the deadline passes first, download is null or
            // incomplete and the assertions below fail.
            val deadline = System.currentTimeMillis() + 20_000
            while (download?.state != Download.STATE_COMPLETED && System.currentTimeMillis() < deadline) {
                // Android delivers each command sent to the download service.
                shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, 1) }
                // Runs work posted to the main thread by the manager and the service.
                shadowOf(Looper.getMainLooper()).idle()
                // Gives the download and server threads time to move between polls.
                Thread.sleep(20)
                download = CfDownloads.download(app, "d1")
            }
            // The stored request now holds the fresh link, so the 403 led to a refresh instead of
            // a failed download.
            assertEquals("$base/new?for=d1", download!!.request.uri.toString())
            assertEquals("completed", CfDownloads.state(download).state)
            // The full 64 KiB arrived in the cache.
            assertEquals(body.size.toLong(), download.bytesDownloaded)
        } finally {
            DartExecutor.onEntrypoint = null
            server.stop(0)
        }
    }
}
