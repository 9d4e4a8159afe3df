package net.cf.player

import android.os.Looper.getMainLooper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import net.cf.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays Dart for the plugin's jobs: starts MainActivity, whose configureFlutterEngine registers
 * CfPlayerPlugin, and calls the host APIs and listens to the event streams over the engine's
 * Dart-side messenger, as the Dart side of the app would.
 */
class PluginDart {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val dart get() = activity.flutterEngine!!.dartExecutor.dartMessenger

    /** Calls API.method; the reply is [result] or, for a failed call, [code, message, details]. */
    fun call(api: String, method: String, vararg args: Any?, waitMs: Long = 5000): List<Any?> {
        var reply: Any? = null
        BasicMessageChannel(dart, "dev.flutter.pigeon.cf_player.$api.$method", Media3HostApi.codec)
            .send(args.toList()) { reply = it }
        val end = System.currentTimeMillis() + waitMs
        while (reply == null && System.currentTimeMillis() < end) {
            idle()
            if (reply == null) Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return reply as List<Any?>? ?: error("no reply from $api.$method")
    }

    /** The result of a call that must succeed. */
    fun result(api: String, method: String, vararg args: Any?): Any? =
        call(api, method, *args).also { check(it.size == 1) { "$api.$method failed: $it" } }.single()

    /** Listens to a Media3Events stream; its events arrive in the list ("end" closes it). */
    fun listen(stream: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        val channel = "dev.flutter.pigeon.cf_player.Media3Events.$stream"
        dart.setMessageHandler(channel) { message, _ ->
            events += if (message == null) "end" else try {
                Media3ApiPigeonMethodCodec.decodeEnvelope(message)
            } catch (e: FlutterException) {
                "error ${e.code}"
            }
        }
        dart.send(channel, Media3ApiPigeonMethodCodec.encodeMethodCall(MethodCall("listen", null)), null)
        idle()
        return events
    }

    fun idle() = shadowOf(getMainLooper()).idle()
}
