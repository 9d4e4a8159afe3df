/*
 * Drives MainActivity under Robolectric and checks what it exchanges with Dart over the engine's
 * channels. dartCalls installs Dart-side handlers that collect the calls the activity sends. call
 * invokes the activity's app channels, chosen by index into MainActivity.APP_CHANNELS, and then
 * idles the main looper so the reply has landed before the test reads it. Some tests also set
 * global state, such as CfVolumeKeys capture or CfPip.listener, and reset it in finally blocks.
 */
package net.cf.app

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.KeyEvent
import io.flutter.plugin.common.MethodChannel
import java.io.File
import net.cf.player.CfPip
import net.cf.player.CfVolumeKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

// Each test plays Dart through the engine's Dart-side messenger.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the engine and its channel handlers exist before a
     * test body runs. JUnit makes a new instance, and therefore a new activity, for each test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    // Records the calls that the app sends to Dart on a channel as "method arguments".
    private fun dartCalls(channel: String): List<String> {
        // The list is returned while still live. The handler appends to it later, so a test reads
        // it only after triggering the app.
        val calls = mutableListOf<String>()
        MethodChannel(activity.flutterEngine.dartExecutor.dartMessenger, channel).setMethodCallHandler { call, result ->
            calls += "${call.method} ${call.arguments}"
            // Answering success(null) gives the app a reply, as Dart would.
            result.success(null)
        }
        return calls
    }

    // Calls an AppChannelHandler channel from Dart; the answer is the result, "error <code>" or
    // "notImplemented".
    private fun call(kind: Int, method: String, args: Any? = null, activity: MainActivity = this.activity): Any? {
        // The answer stays "no answer" if no reply arrives by the time the looper idles, and the
        // assertion then shows that.
        var answer: Any? = "no answer"
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        MethodChannel(dart, MainActivity.APP_CHANNELS[kind]).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Robolectric's main looper holds posted work until it is idled. Idling it delivers the
        // reply before answer is returned.
        shadowOf(getMainLooper()).idle()
        return answer
    }

    /**
     * Dispatches through the activity's own dispatchKeyEvent, the same path a hardware key takes.
     */
    private fun key(action: Int) = activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP))

    @Test
    fun volumeUpPressReachesDartOnceUnlessCaptured() {
        val calls = dartCalls(MainActivity.VOLUME_KEY_CHANNEL)
        key(KeyEvent.ACTION_DOWN)
        key(KeyEvent.ACTION_UP)
        // A press and release together reach Dart as a single volumeUp call with null arguments.
        assertEquals(listOf("volumeUp null"), calls)
        CfVolumeKeys.setCapture(true)
        try {
            // While capture is on, the press is not forwarded, so the count stays at 1.
            key(KeyEvent.ACTION_DOWN)
        } finally {
            CfVolumeKeys.setCapture(false)
        }
        assertEquals(1, calls.size)
    }

    @Test
    fun paymentResultLinkReachesDartAndSkipsOpenParsing() {
        val payments = dartCalls(MainActivity.PAYMENT_RESULT_CHANNEL)
        val opens = dartCalls(MainActivity.OPEN_INTENT_CHANNEL)
        val link = "filmhub://app/payment-result/ok?order=7"
        // The intent carries a cf_open extra as well. The payment link takes precedence, so no
        // open request is recorded.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("cf_open", "library"))
        assertEquals(listOf("paymentReturn $link"), payments)
        assertEquals(listOf<String>(), opens)
        assertNull(activity.pendingOpenArgs)
    }

    @Test
    fun openIntentSetsPendingArgsThatTakeHandsOutOnce() {
        val opens = dartCalls(MainActivity.OPEN_INTENT_CHANNEL)
        controller.newIntent(Intent().putExtra("cf_open", "library").putExtra("cf_open_id", "d1"))
        // Dart only learns that something changed, with null arguments. The open request itself
        // comes from take.
        assertEquals(listOf("changed null"), opens)
        assertEquals(mapOf("open" to "library", "id" to "d1"), call(1, "take"))
        // A second take returns null, because the request is handed out once.
        assertEquals(null, call(1, "take"))
        controller.newIntent(Intent().putExtra("cf_open", "downloads"))
        // Without cf_open_id, the map holds only the open key.
        assertEquals(mapOf("open" to "downloads"), call(1, "take"))
        // A cold start from a notification keeps the request for Dart's first take.
        val launch = Intent(Intent.ACTION_MAIN).putExtra("cf_open", "library")
        val started = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(mapOf("open" to "library"), call(1, "take", activity = started))
    }

    @Test
    fun pictureInPictureChangeReachesCfPip() {
        val seen = mutableListOf<Boolean>()
        CfPip.listener = { seen += it }
        try {
            activity.onPictureInPictureModeChanged(true, Configuration())
        } finally {
            CfPip.listener = null
        }
        assertEquals(listOf(true), seen)
    }

    @Test
    fun audioFocusIsRequestedAndReleased() {
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        assertEquals(null, call(0, "focusOn"))
        // The request created on focusOn must be the same object the shadow AudioManager recorded,
        // and the same one abandoned on focusOff.
        val request = activity.audioFocusRequest
        assertSame(request, audio.lastAudioFocusRequest.audioFocusRequest)
        assertEquals(null, call(0, "focusOff"))
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun hardwareIdIsTheAndroidId() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", call(2, "hardwareId"))
    }

    @Test
    fun updateCalls() {
        ShadowBuild.setManufacturer("Acme")
        // Returns the manufacturer lower-cased, so "Acme" becomes "acme".
        assertEquals("acme", call(3, "brand"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call(3, "canInstall"))
        assertEquals(null, call(3, "openInstallSettings"))
        val settings = shadowOf(activity).nextStartedActivity
        // The settings screen is opened for this app's own package URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:net.cf.app", settings.action to settings.dataString)

        val dir = File(activity.cacheDir, "updates")
        assertEquals(dir.path, call(3, "directory"))
        val apk = File(dir, "u.apk")
        // A missing file is reported differently by the two methods: inspect answers "missing",
        // while install answers with the not_found error.
        assertEquals("missing", call(3, "inspect", mapOf("path" to apk.path)))
        assertEquals("error not_found", call(3, "install", mapOf("path" to apk.path)))
        apk.writeText("not an apk")
        assertEquals("not_apk", call(3, "inspect", mapOf("path" to apk.path)))
        // Although inspect calls this file not_apk, install still answers null and starts the
        // installer.
        assertEquals(null, call(3, "install", mapOf("path" to apk.path)))
        val installer = shadowOf(activity).nextStartedActivity
        // The file is handed over as a content URI on the net.cf.app.updates authority, with read
        // permission granted, rather than as a file path.
        assertEquals("content://net.cf.app.updates/updates/u.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun unknownMethodIsNotImplementedOnEveryChannel() {
        // Every app channel answers notImplemented for a method it does not handle.
        for (kind in MainActivity.APP_CHANNELS.indices) assertEquals("notImplemented", call(kind, "nope"))
    }
}
