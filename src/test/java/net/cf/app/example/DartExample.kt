package net.cf.app.example

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.KeyEvent
import io.flutter.plugin.common.*
import java.io.File
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import net.cf.app.MainActivity
import net.cf.player.*
import org.json.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the Dart side of the app: starts MainActivity, runs the lines of the calls file given as
 * -Dcalls=FILE and prints every reply, every message that the app sends to Dart and every activity
 * and service that it starts (services and the app's other activities are created, as Android
 * would) and every process exit that it asks for (printed; the JVM goes on). Lines:
 *   call CHANNEL METHOD [JSON]    a method call from Dart (JSON arguments; none = null)
 *   key NAME                      a key press and release, e.g. key VOLUME_UP
 *   intent URI|- [KEY=VALUE...]   a new intent with a data URI (- for none) and string extras
 *   pip true|false                a picture-in-picture mode change
 *   leave                         the user leaves the app (home button: onUserLeaveHint)
 *   send API METHOD [JSON list]   a Pigeon host-API call (dev.flutter.pigeon.cf_player.API.METHOD);
 *                                 integers go as Longs, {"XxxMessage": [fields]} as that message
 *   listen STREAM                 listens to dev.flutter.pigeon.cf_player.Media3Events.STREAM
 *   serve DIR                     serves DIR on 127.0.0.1; $SERVER in later lines is its base URL
 *   wait MS                       lets MS milliseconds of real time pass
 *   result OK|CANCELED [FILE]     answers the activity started last (e.g. a file picker), with FILE
 *                                 as a document provider's content:// URI (its name and size)
 *   permission grant|deny         answers the last permission request
 *   network up|lost               the default network validated or lost
 *   tilt DEGREES                  the accelerometer, the device turned (0, 90, 180, 270)
 * Empty lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class DartExample {
    private val services = HashMap<String, ServiceController<Service>>()
    private var started: Intent? = null // the activity started last
    private val starting = ArrayDeque<Intent>() // activities started and printed, to be created if they are the app's
    private var pending = 0 // host-API calls not answered yet
    private var exited = false // the app asked for its process to end: Dart, in it, gets no reply

    @Test
    fun run() {
        device()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        ReflectionHelpers.setField(activity.baseContext, "mContextType", 1) // a display context: the activity has a display, as on a device
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        for (name in listOf(MainActivity.PAYMENT_RESULT_CHANNEL, MainActivity.OPEN_INTENT_CHANNEL, MainActivity.VOLUME_KEY_CHANNEL)) {
            MethodChannel(dart, name).setMethodCallHandler { call, result ->
                println("  to Dart $name ${call.method} ${call.arguments}")
                result.success(null)
            }
        }
        var server = ""
        refuseExits { // process exits are printed, not done
            starts(activity)
            println("  process exits $it")
            exited = true
        }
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
                "leave" -> controller.userLeaving()
                "send" -> { // suspend operations reply later: waits up to 5 s (one that waits for a dialog replies after its answer)
                    val before = ++pending
                    BasicMessageChannel(dart, "dev.flutter.pigeon.cf_player.${words[1]}.${words[2]}", Media3HostApi.codec)
                        .send(words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue(), pigeon = true) }) { reply ->
                            pending--
                            if (!exited) println((reply as List<*>?).let { if (it == null) "  no handler" else if (it.size == 1) "  reply ${it[0]}" else "  error ${it[0]} ${it[1]}" })
                        }
                    pass(activity, 5000) { pending < before }
                }
                "result" -> shadowOf(activity).receiveResult(started, if (words[1] == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED,
                    Intent().setData(words.getOrNull(2)?.let { Documents.uri(File(it).absoluteFile) }))
                "permission" -> shadowOf(activity).lastRequestedPermission.let {
                    if (words[1] == "grant") shadowOf(activity.application).grantPermissions(*it.requestedPermissions)
                    activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { _ -> if (words[1] == "grant") 0 else -1 })
                }
                "listen" -> "dev.flutter.pigeon.cf_player.Media3Events.${words[1]}".let { name ->
                    dart.setMessageHandler(name) { message, _ -> println("  event ${words[1]} " + if (message == null) "end" else
                        try { Media3ApiPigeonMethodCodec.decodeEnvelope(message) } catch (e: FlutterException) { "error ${e.code} ${e.message}" }) }
                    dart.send(name, Media3ApiPigeonMethodCodec.encodeMethodCall(MethodCall("listen", null)), null)
                }
                "serve" -> server = LocalServer(File(words[1])).url("").trimEnd('/').also { println("  serving ${words[1]} at $it") }
                "wait" -> pass(activity, words[1].toLong()) { false }
                "network" -> activity.getSystemService(ConnectivityManager::class.java)!!.let { cm ->
                    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
                    shadowOf(cm).networkCallbacks.forEach { if (words[1] == "lost") it.onLost(cm.activeNetwork!!) else it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
                }
                "tilt" -> Math.toRadians(90.0 - words[1].toDouble()).let { a -> // gravity as the accelerometer sees it, the device turned DEGREES
                    val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER)[0])
                        .setValues(floatArrayOf((-9.8 * cos(a)).toFloat(), (9.8 * sin(a)).toFloat(), 0f)).setTimestamp(System.nanoTime()).build())
                }
                else -> println("  unknown line")
            }
            pass(activity, if (words[0] == "result" || words[0] == "permission") 5000 else 0) { pending == 0 } // the answered call replies
        }
        @Suppress("DEPRECATION") System.setSecurityManager(null)
    }

    // The device as a phone has it: an id, storage, a media store, a document provider, PiP, an
    // accelerometer, H.264 and AAC decoders, and the record of the app's last exit.
    private fun device() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36")
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt()) // the app's process is this JVM
        Robolectric.setupContentProvider(DownloadJobsTest.MediaStoreHost::class.java, "media")
        Robolectric.setupContentProvider(Documents::class.java, "example.documents")
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo( // killed in the background for low memory, a minute ago
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED).setTimestamp(System.currentTimeMillis() - 60_000).build())
        ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000) // 16 GB, half free
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // H.264 and AAC decoders: Robolectric's, passing video through and giving silence.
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
            starts(activity)
            while (starting.isNotEmpty()) starting.removeFirst().let { intent -> // the app's other activities are created (their exits are printed)
                val name = intent.component?.className
                if (name != null && name != MainActivity::class.java.name)
                    @Suppress("UNCHECKED_CAST") runCatching { Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).create() }
            }
            generateSequence { shadowOf(activity.application).nextStartedService }.forEach { intent ->
                println("  starts service $intent")
                @Suppress("UNCHECKED_CAST") val service = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(service.name) { Robolectric.buildService(service).create() }.withIntent(intent).startCommand(0, 1)
            }
            if (done() || System.currentTimeMillis() >= end) return
            Thread.sleep(10)
        } while (true)
    }

    // Prints the activities started since the last call, with their extras.
    private fun starts(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
        println("  starts $it" + (it.extras?.let { extras -> " $extras" } ?: ""))
        started = it
        starting += it
    }

    /** The phone's document provider: serves content://example.documents/PATH as the file PATH, with its own name and size. */
    class Documents : ContentProvider() {
        companion object { // a picked file's URI; the resolver reads its bytes (Robolectric's way: its file descriptors need java.io opened)
            fun uri(file: File): Uri = Uri.parse("content://example.documents" + file.path).also {
                shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
            }
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = File(uri.path!!).let {
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) }
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private object Printer : MethodChannel.Result {
        override fun success(result: Any?) = println("  reply $result")
        override fun error(code: String, message: String?, details: Any?) = println("  error $code $message $details")
        override fun notImplemented() = println("  not implemented")
    }
}
