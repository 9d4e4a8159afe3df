package net.cf.player

import android.os.Looper
import androidx.media3.exoplayer.offline.Download
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CfDownloadsTest {
    @Test
    fun fileServedFromThisMachineDownloadsThroughTheServiceIntoTheCache() {
        val body = ByteArray(64 * 1024) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/f") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // As the plugin does on attach, before any command.
            CfDownloads.manager(app)
            runBlocking { CfDownloads.enqueue(app, "d1", "http://127.0.0.1:${server.address.port}/f", "Film", true) }
            // Android starts the download service with the add command that enqueue sent.
            Robolectric.buildService(CfDownloadService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            var download: Download? = null
            val deadline = System.currentTimeMillis() + 20_000
            while (download?.state != Download.STATE_COMPLETED && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                download = CfDownloads.download(app, "d1")
            }
            assertEquals("completed", CfDownloads.state(download!!).state)
            assertEquals(body.size.toLong(), download.bytesDownloaded)
        } finally {
            server.stop(0)
        }
    }
}
