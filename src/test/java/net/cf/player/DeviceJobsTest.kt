/*
 * Robolectric tests that call the device API over its Pigeon channels and check each effect on the
 * shadowed Android services: window attributes, the music stream, power, connectivity, sensors,
 * exit records and the document picker. Calls with an immediate reply go through device; calls
 * that wait on a picker are sent by later, answered by answerPicker and collected by awaitReply,
 * in that order. Event streams are gathered with dart.listen and only fill after dart.idle runs.
 * Each test gets its own PluginDart, and detach winds the activity down afterwards unless a test
 * destroyed it already.
 */
package net.cf.player

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.Surface
import android.view.WindowManager
import io.flutter.plugin.common.BasicMessageChannel
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor

// The device API and its streams, played from Dart through the plugin that MainActivity registers.
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val dart = PluginDart()
    private val activity get() = dart.activity
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Fails at once with a NullPointerException if the application has no such service.
     */
    private inline fun <reified T> service(): T = app.getSystemService(T::class.java)!!

    private fun device(method: String, vararg args: Any?) = dart.result("DeviceHostApi", method, *args)

    // Sends a call whose reply comes later (the pickers); the list gets the reply when it comes.
    private fun later(method: String): MutableList<Any?> {
        val replies = mutableListOf<Any?>()
        // The message is null because these pickers take no arguments; idling once lets the host
        // launch the picker before the test answers it.
        BasicMessageChannel(activity.flutterEngine!!.dartExecutor.dartMessenger,
            "dev.flutter.pigeon.cf_player.DeviceHostApi.$method", DeviceHostApi.codec).send(null) { replies += it }
        dart.idle()
        return replies
    }

    private fun awaitReply(replies: List<Any?>): Any? {
        val end = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 s, idling Dart each time; single then fails if no reply
        // came or more than one did.
        while (replies.isEmpty() && System.currentTimeMillis() < end) { dart.idle(); Thread.sleep(10) }
        return replies.single()
    }

    // The system document picker answers with [uri], or is cancelled when uri is null.
    private fun answerPicker(uri: Uri?) {
        // Takes the picker launch off the shadow's queue, so each call answers one pending launch.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // A cancelled result carries no data intent.
        shadowOf(activity).receiveResult(started.intent, result, uri?.let { Intent().setData(it) })
    }

    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // Both halves of the key press are sent before idling, so any stream event is in the list
        // on return.
        dart.idle()
    }

    @After
    fun detach() {
        // Runs pause, stop and destroy in the lifecycle's order.
        if (!activity.isDestroyed) dart.controller.pause().stop().destroy()
    }

    @Test
    fun brightnessOverridesTheWindowAndFallsBackToTheSystemSetting() {
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        // The system setting is on a 0 to 255 scale, so 51 reads as 0.2.
        assertEquals(0.2, device("brightness") as Double, 1e-9)
        device("setBrightness", 0.5)
        assertEquals(0.5f, activity.window.attributes.screenBrightness)
        assertEquals(0.5, device("brightness"))
        // 0.001 is raised to the 0.01 floor, and a negative value drops the override so the
        // reading falls back to the system's 0.2.
        device("setBrightness", 0.001)
        assertEquals(0.01f, activity.window.attributes.screenBrightness)
        device("setBrightness", -1.0)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(0.2, device("brightness") as Double, 1e-9)
    }

    @Test
    fun volumeIsTheMusicStreamFraction() {
        val audio = service<AudioManager>()
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Volume is the stream index over its maximum: 3 reads as 3 / max; 0.5 sets the rounded
        // half, and 2.0 is held to the maximum.
        assertEquals(3.0 / max, device("volume") as Double, 1e-9)
        device("setVolume", 0.5)
        assertEquals(Math.round(max * 0.5).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        device("setVolume", 2.0)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun capturedVolumeKeysRaiseTheStreamThenTheBoostUnlessLocked() {
        val audio = service<AudioManager>()
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Starting one step below the maximum, the first up press fills the stream (level 1.0,
        // boost 100) and the second raises the boost to 110.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
        val keys = dart.listen("volumeKeys")
        device("captureVolumeKeys", true)
        key(KeyEvent.KEYCODE_VOLUME_UP)
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(listOf(VolumeKeyMessage(1.0, 100), VolumeKeyMessage(1.0, 110)), keys)
        device("lockVolumeKeys", true)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        // A locked key sends nothing.
        assertEquals(2, keys.size)
        device("lockVolumeKeys", false)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        // Unlocked, the first down press brings the boost back to 100 and only the second lowers
        // the stream, to (max - 1) / max.
        assertEquals(listOf(VolumeKeyMessage(1.0, 100), VolumeKeyMessage((max - 1.0) / max, 100)), keys.drop(2))
        device("captureVolumeKeys", false)
        key(KeyEvent.KEYCODE_VOLUME_UP)
        // Once capture is off, a key press adds no event.
        assertEquals(4, keys.size)
    }

    @Test
    fun keepScreenOnSetsAndClearsTheWindowFlag() {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        device("keepScreenOn", true)
        assertEquals(flag, activity.window.attributes.flags and flag)
        device("keepScreenOn", false)
        assertEquals(0, activity.window.attributes.flags and flag)
    }

    @Test
    fun pictureInPictureNeedsTheFeatureAndReportsItsMode() {
        val packages = shadowOf(app.packageManager)
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertEquals(false, device("pipSupported"))
        // Without the feature, both the query and the request answer false.
        assertEquals(false, device("enterPip", 1920L, 1080L))
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, device("pipSupported"))
        val states = dart.listen("pipStates")
        assertEquals(true, device("enterPip", 1920L, 1080L))
        assertTrue(activity.isInPictureInPictureMode)
        // The mode change is delivered by hand, and the stream reports it once.
        activity.onPictureInPictureModeChanged(true, Configuration())
        dart.idle()
        assertEquals(listOf(PipStateMessage(true)), states)
    }

    @Test
    fun rotationLockDisplayRotationAndRequestedOrientation() {
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        // Auto-rotate off counts as locked.
        assertEquals(true, device("rotationLocked"))
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        assertEquals(false, device("rotationLocked"))
        @Suppress("DEPRECATION")
        shadowOf(activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_270)
        // ROTATION_270 is reported in degrees; requesting 90 asks for landscape and 0 for
        // portrait.
        assertEquals(270L, device("displayRotation"))
        device("setScreenRotation", 90L)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        device("setScreenRotation", 0L)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun thermalStatusAndPowerSaveMode() {
        val power = shadowOf(service<PowerManager>())
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        // Thermal levels map to words: moderate reads fair, emergency reads critical.
        assertEquals("fair", device("thermalStatus"))
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_EMERGENCY)
        assertEquals("critical", device("thermalStatus"))
        power.setIsPowerSaveMode(true)
        assertEquals(true, device("powerSaveMode"))
        power.setIsPowerSaveMode(false)
        assertEquals(false, device("powerSaveMode"))
    }

    @Test
    fun meteredAndVpnFollowTheActiveNetwork() {
        val cm = service<ConnectivityManager>()
        val connectivity = shadowOf(cm)
        fun info(type: Int) = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE))
        // Metering follows the active network's type: mobile counts as metered and Wi-Fi does not.
        assertEquals(true, device("isMetered"))
        connectivity.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI))
        assertEquals(false, device("isMetered"))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivity.setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(false, device("vpnActive"))
        // The VPN transport is added to the already registered capabilities object, and the next
        // call reads it as active.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(true, device("vpnActive"))
    }

    @Test
    fun deviceInfoReadsNetworkMemoryPowerAndOperator() {
        val cm = service<ConnectivityManager>()
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        shadowOf(service<ActivityManager>()).setIsLowRamDevice(true)
        shadowOf(service<PowerManager>()).setIsPowerSaveMode(true)
        shadowOf(service<TelephonyManager>()).setNetworkOperatorName("  Acme Mobile ")
        val info = device("deviceInfo") as DeviceInfoMessage
        // soc is copied from the reply itself and so goes unchecked; the operator name comes back
        // trimmed, the transport is cellular, and the three true flags follow the data saver,
        // low-RAM and power-save settings set above.
        assertEquals(DeviceInfoMessage(info.soc, "Acme Mobile", CfLoadControl.ramClass(app), "cellular", true, true, true), info)
    }

    @Test
    fun lastExitInfoIsTheNewestExitReason() {
        // With no exit record the answer is null.
        assertEquals(null, device("lastExitInfo"))
        val exit = ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
            .setReason(ApplicationExitInfo.REASON_ANR)
            .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            .setTimestamp(1234L).build()
        shadowOf(service<ActivityManager>()).addApplicationExitInfo(exit)
        // An ANR at foreground importance with timestamp 1234 comes back as anr, true, 1234.
        assertEquals(ExitInfoMessage("anr", true, 1234L), device("lastExitInfo"))
    }

    @Test
    fun pickedSubtitleIsCopiedIntoAppFiles() {
        val uri = Uri.parse("content://docs/subs/7")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("1\n00:00:01,000 --> 00:00:02,000\nHi\n".toByteArray()))
        val replies = later("pickSubtitleFile")
        answerPicker(uri)
        // A Pigeon success reply is a one-element list; the copy is named subtitle.srt though the
        // uri carries no file name, and lands under subtitles/picked in the app files.
        val picked = (awaitReply(replies) as List<*>).single() as PickedFileMessage
        assertEquals("subtitle.srt", picked.name)
        assertTrue(picked.path.startsWith(File(app.filesDir, "subtitles/picked").path))
        assertTrue(File(picked.path).readText().endsWith("Hi\n"))
        // A cancelled picker answers null.
        val cancelled = later("pickSubtitleFile")
        answerPicker(null)
        assertEquals(listOf(null), awaitReply(cancelled))
    }

    @Test
    fun pickedFontIsNamedByItsHeaderAndOtherFilesAreRefused() {
        // Four header bytes plus 60 zero bytes make a 64-byte file with a .bin name.
        val font = Uri.fromFile(File(app.cacheDir, "a.bin").apply { writeBytes("OTTO".toByteArray() + ByteArray(60)) })
        val replies = later("pickFontFile")
        answerPicker(font)
        val picked = (awaitReply(replies) as List<*>).single() as PickedFileMessage
        // The extension comes from the header, not the .bin name, and all 64 bytes are copied.
        assertTrue(picked.path, picked.path.endsWith(".otf"))
        assertEquals(64L, File(picked.path).length())
        val text = Uri.fromFile(File(app.cacheDir, "b.txt").apply { writeText("hello world") })
        val refused = later("pickFontFile")
        answerPicker(text)
        // A refused file replies with a Pigeon error, a list whose first element is the code.
        assertEquals("not_font", (awaitReply(refused) as List<*>)[0])
    }

    @Test
    fun networkStatesReportValidatedChangesOnce() {
        val states = dart.listen("networkStates")
        val cm = shadowOf(service<ConnectivityManager>())
        val network = service<ConnectivityManager>().activeNetwork!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Each registered callback sees the same validated change twice and then the loss; the
        // stream holds one true and one false, so repeats are dropped.
        cm.networkCallbacks.forEach { it.onCapabilitiesChanged(network, validated) }
        cm.networkCallbacks.forEach { it.onCapabilitiesChanged(network, validated) }
        cm.networkCallbacks.forEach { it.onLost(network) }
        dart.idle()
        assertEquals(listOf(NetworkStateMessage(true), NetworkStateMessage(false)), states)
    }

    @Test
    fun deviceOrientationsSnapToQuarterTurns() {
        val sensors = service<SensorManager>()
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val rotations = dart.listen("deviceOrientations")
        // Gravity along +y is upright; along +x the device is turned a quarter.
        for (values in listOf(floatArrayOf(0f, 9.8f, 0f), floatArrayOf(0.5f, 9.8f, 0f), floatArrayOf(9.8f, 0f, 0f))) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build())
        }
        dart.idle()
        assertEquals(listOf(OrientationMessage(0), OrientationMessage(90)), rotations)
    }
}
