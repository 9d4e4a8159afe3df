package net.cf.app.example

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import io.flutter.plugin.common.MethodChannel
import java.io.File
import net.cf.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the app: starts MainActivity, runs the lines of the calls file given as
 * -Dcalls=FILE and prints every reply, every call that the app sends to Dart and every activity
 * that it starts. Lines:
 *   call CHANNEL METHOD [JSON]    a method call from Dart (JSON arguments; none = null)
 *   key NAME                      a key press and release, e.g. key VOLUME_UP
 *   intent URI|- [KEY=VALUE...]   a new intent with a data URI (- for none) and string extras
 *   pip true|false                a picture-in-picture mode change
 * Empty lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class DartExample {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        for (name in listOf(MainActivity.PAYMENT_RESULT_CHANNEL, MainActivity.OPEN_INTENT_CHANNEL, MainActivity.VOLUME_KEY_CHANNEL)) {
            MethodChannel(dart, name).setMethodCallHandler { call, result ->
                println("  to Dart $name ${call.method} ${call.arguments}")
                result.success(null)
            }
        }
        for (line in File(System.getProperty("calls", "example/app.calls")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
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
                else -> println("  unknown line")
            }
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  starts $it") }
        }
    }

    // JSON values as the codec's types: maps, lists, strings, numbers, booleans, null.
    private fun plain(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        else -> v
    }

    private object Printer : MethodChannel.Result {
        override fun success(result: Any?) = println("  reply $result")
        override fun error(code: String, message: String?, details: Any?) = println("  error $code $message $details")
        override fun notImplemented() = println("  not implemented")
    }
}
