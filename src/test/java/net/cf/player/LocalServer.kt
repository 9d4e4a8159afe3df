/*
 * Serves files under root over plain HTTP on loopback for the tests, using the JDK's HttpServer on
 * a port the system picks. Each request is first logged to requests and then answered. A path that
 * is no file gets 404. A requested byte range gets 206 with a Content-Range. Anything else gets
 * 200 and the whole file. Handlers run on a cached thread pool, url reads the bound port, and
 * close stops the server without waiting.
 */
package net.cf.player

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/** Serves a folder from 127.0.0.1 on a free port for the tests, with HEAD and single byte ranges. */
class LocalServer(private val root: File = File("example/media")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Each request as "METHOD /path Range", in arrival order. */
    val requests = ConcurrentLinkedQueue<String>()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val rangeHeader = exchange.requestHeaders.getFirst("Range")
                requests += "${exchange.requestMethod} ${exchange.requestURI.path} ${rangeHeader ?: ""}".trim()
                val file = File(root, exchange.requestURI.path.removePrefix("/"))
                if (!file.isFile) return@use exchange.sendResponseHeaders(404, -1)
                val size = file.length()
                // Only the forms bytes=N- and bytes=N-M match, so a suffix range such as
                // bytes=-500 finds no match and gets the whole file with 200. For a 500-byte file,
                // bytes=100-999 gives from 100, to 499 and a length of 400.
                val range = Regex("bytes=(\\d+)-(\\d*)").find(rangeHeader ?: "")
                val from = range?.groupValues?.get(1)?.toLong() ?: 0L
                val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
                val headers = exchange.responseHeaders
                headers.add("Accept-Ranges", "bytes")
                if (range != null) headers.add("Content-Range", "bytes $from-$to/$size")
                val status = if (range != null) 206 else 200
                if (exchange.requestMethod == "HEAD") {
                    headers.add("Content-Length", "${to - from + 1}")
                    return@use exchange.sendResponseHeaders(status, -1)
                }
                exchange.sendResponseHeaders(status, to - from + 1)
                file.inputStream().use { input ->
                    input.skip(from)
                    val buffer = ByteArray(64 * 1024)
                    var left = to - from + 1
                    while (left > 0) {
                        // Reads at most what is left of the range; if the file ends early the loop
                        // stops and the body comes up short.
                        val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                        if (n < 0) break
                        exchange.responseBody.write(buffer, 0, n)
                        left -= n
                    }
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** The URL of a file under the folder. */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    override fun close() = server.stop(0)
}
