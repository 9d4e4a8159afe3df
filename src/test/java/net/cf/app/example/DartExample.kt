package net.cf.app.example

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import net.cf.app.MainActivity
import net.cf.player.Media3ApiPigeonMethodCodec
import net.cf.player.Media3HostApi
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Plays the Dart side of the app: starts MainActivity, runs the lines of the calls file given as
 * -Dcalls=FILE and prints every reply, every message that the app sends to Dart and every activity
 * and service that it starts (services are started, as Android would). Lines:
 *   call CHANNEL METHOD [JSON]    a method call from Dart (JSON arguments; none = null)
 *   key NAME                      a key press and release, e.g. key VOLUME_UP
 *   intent URI|- [KEY=VALUE...]   a new intent with a data URI (- for none) and string extras
 *   pip true|false                a picture-in-picture mode change
 *   send API METHOD [JSON list]   a Pigeon host-API call (dev.flutter.pigeon.cf_player.API.METHOD);
 *                                 integers go as Longs, {"XxxMessage": [fields]} as that message
 *   listen STREAM                 listens to dev.flutter.pigeon.cf_player.Media3Events.STREAM
 *   serve DIR                     serves DIR on 127.0.0.1; $SERVER in later lines is its base URL
 *   wait MS                       lets MS milliseconds of real time pass
 * Empty lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class DartExample {
    private val services = HashMap<String, ServiceController<Service>>()

    @Test
    fun run() {
        // The device's H.264 and AAC decoders: Robolectric's, passing video through and giving silence.
        for ((name, mime) in listOf("example.avc" to MediaFormat.MIMETYPE_VIDEO_AVC, "example.aac" to MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (name == "example.avc") caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).setProfileLevels(
                intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileMain,
                    CodecProfileLevel.AVCProfileHigh).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel52 } }.toTypedArray())
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
                if (name == "example.aac") output.put(ByteArray(4096)).also { input.position(input.limit()) } else output.put(input) // AAC: 1024 stereo frames
            })
        }
        System.setProperty("robolectric.createActivityContexts", "true") // the activity has a display, as on a device
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        for (name in listOf(MainActivity.PAYMENT_RESULT_CHANNEL, MainActivity.OPEN_INTENT_CHANNEL, MainActivity.VOLUME_KEY_CHANNEL)) {
            MethodChannel(dart, name).setMethodCallHandler { call, result ->
                println("  to Dart $name ${call.method} ${call.arguments}")
                result.success(null)
            }
        }
        var server = ""
        for (given in File(System.getProperty("calls", "example/app.calls")).readLines()) {
            if (given.isBlank() || given.startsWith("#")) continue
            val line = given.replace("\$SERVER", server)
            println("> $line")
            val words = line.trim().split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> MethodChannel(dart, words[1]).invokeMethod(words[2], words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue()) }, Printer)
                "key" -> {
                    val code = KeyEvent::class.java.getField("KEYCODE_" + words[1]).getInt(null)
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
                "intent" -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (words[1] != "-") intent.data = Uri.parse(words[1])
                    line.trim().split(Regex("\\s+")).drop(2).forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
                    controller.newIntent(intent)
                }
                "pip" -> activity.onPictureInPictureModeChanged(words[1].toBoolean(), Configuration())
                "send" -> {
                    var reply: List<*>? = null
                    BasicMessageChannel(dart, "dev.flutter.pigeon.cf_player.${words[1]}.${words[2]}", Media3HostApi.codec)
                        .send(words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue(), pigeon = true) }) { reply = it as List<*>? ?: listOf("no_handler", null) }
                    pass(activity, 30_000) { reply != null } // suspend operations reply later
                    println(reply.let { if (it == null) "  no reply" else if (it.size == 1) "  reply ${it[0]}" else "  error ${it[0]} ${it[1]}" })
                }
                "listen" -> {
                    val name = "dev.flutter.pigeon.cf_player.Media3Events.${words[1]}"
                    dart.setMessageHandler(name) { message, _ ->
                        println("  event ${words[1]} " + if (message == null) "end" else try {
                            Media3ApiPigeonMethodCodec.decodeEnvelope(message)
                        } catch (e: FlutterException) { "error ${e.code} ${e.message}" })
                    }
                    dart.send(name, Media3ApiPigeonMethodCodec.encodeMethodCall(MethodCall("listen", null)), null)
                }
                "serve" -> server = serve(File(words[1])).also { println("  serving ${words[1]} at $it") }
                "wait" -> pass(activity, words[1].toLong()) { false }
                else -> println("  unknown line")
            }
            pass(activity, 0) { false }
        }
    }

    // JSON values as the codec's types: maps, lists, strings, numbers, booleans, null. For Pigeon,
    // integers are Longs and {"XxxMessage": [fields]} is that message class (its fromList).
    private fun plain(v: Any?, pigeon: Boolean = false): Any? = when {
        v == JSONObject.NULL -> null
        pigeon && v is Int -> v.toLong()
        pigeon && v is JSONObject && v.length() == 1 && v.keys().next().endsWith("Message") -> {
            val companion = Class.forName("net.cf.player." + v.keys().next()).getField("Companion").get(null)
            companion.javaClass.getMethod("fromList", List::class.java).invoke(companion, plain(v.get(v.keys().next()), pigeon))
        }
        v is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it), pigeon) }
        v is JSONArray -> (0 until v.length()).map { plain(v.get(it), pigeon) }
        else -> v
    }

    // Runs the main looper, whose clock (read by the player's threads too) moves with real time, and
    // starts the services the app asks for, until done or ms have passed.
    private fun pass(activity: MainActivity, ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  starts $it") }
            generateSequence { shadowOf(activity.application).nextStartedService }.forEach { intent ->
                println("  starts service $intent")
                @Suppress("UNCHECKED_CAST") val service = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(service.name) { Robolectric.buildService(service).create() }.withIntent(intent).startCommand(0, 1)
            }
            if (done() || System.currentTimeMillis() >= end) return
            Thread.sleep(10)
        } while (true)
    }

    // Serves the files of root on 127.0.0.1 (GET and HEAD, with Range); returns the base URL.
    private fun serve(root: File): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val bytes = File(root, ex.requestURI.path).takeIf { it.isFile }?.readBytes() ?: ByteArray(0)
            val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")?.groupValues
            val from = range?.get(1)?.toInt() ?: 0
            val to = minOf(range?.get(2)?.toIntOrNull() ?: Int.MAX_VALUE, bytes.size - 1)
            ex.responseHeaders.add("Accept-Ranges", "bytes")
            if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
            if (ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-Length", "${to - from + 1}")
            val status = if (bytes.isEmpty()) 404 else if (from > to) 416 else if (range != null) 206 else 200
            ex.sendResponseHeaders(status, if (ex.requestMethod == "HEAD" || status >= 400) -1 else to - from + 1L)
            if (ex.requestMethod != "HEAD" && status < 400) ex.responseBody.write(bytes, from, to - from + 1)
            ex.close()
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        return "http://127.0.0.1:${http.address.port}"
    }

    private object Printer : MethodChannel.Result {
        override fun success(result: Any?) = println("  reply $result")
        override fun error(code: String, message: String?, details: Any?) = println("  error $code $message $details")
        override fun notImplemented() = println("  not implemented")
    }
}
