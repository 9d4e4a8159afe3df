/*
 * Checks the plugin as the engine and the activity come and go. Destroying MainActivity must
 * release the players, which stops the playback service. It must also drop the network callback,
 * unregister the host API channels and give volume keys back to the app. Detaching from the
 * activity must answer a pending file pick, and reattaching must serve picks again. With auto PiP
 * set, the leave hint alone must not enter PiP. Each test builds its own PluginDart and destroys
 * it at the end.
 */
package net.cf.player

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.KeyEvent
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import net.cf.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The plugin attached to and detached from the engine and the activity, as MainActivity joins it.
@RunWith(RobolectricTestRunner::class)
class PluginLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()

    // Sends a call whose reply comes later; the list gets the reply when it comes.
    private fun later(dart: PluginDart, method: String): MutableList<Any?> {
        // Filled by the send callback; a pick replies only when the picker's result or a detach
        // comes, so the list may still be empty on return.
        val replies = mutableListOf<Any?>()
        BasicMessageChannel(dart.activity.flutterEngine!!.dartExecutor.dartMessenger,
            "dev.flutter.pigeon.cf_player.DeviceHostApi.$method", DeviceHostApi.codec).send(null) { replies += it }
        dart.idle()
        return replies
    }

    private fun awaitReply(dart: PluginDart, replies: List<Any?>): Any? {
        val end = System.currentTimeMillis() + 5000
        while (replies.isEmpty() && System.currentTimeMillis() < end) { dart.idle(); Thread.sleep(10) }
        // single throws if no reply came within the 5 seconds.
        return replies.single()
    }

    @Test
    fun destroyingTheActivityDetachesFromTheEngine() {
        val dart = PluginDart()
        val id = dart.result("Media3HostApi", "create") as Long
        dart.result("Media3HostApi", "setBackgroundPlayback", id, true, null)
        assertEquals(CfPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        dart.result("DeviceHostApi", "captureVolumeKeys", true)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The plugin registers one network callback while attached; after destroy none may be
        // left.
        assertEquals(1, connectivity.networkCallbacks.size)
        dart.controller.pause().stop().destroy()
        // The player is released, so its background playback service is stopped.
        assertEquals(CfPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(0, connectivity.networkCallbacks.size)
        // The channels have no handler after destroy, so the reply is null and PluginDart.call
        // throws.
        assertTrue(runCatching { dart.call("DeviceHostApi", "volume", waitMs = 100) }.isFailure)
        assertTrue(runCatching { dart.call("Media3HostApi", "create", waitMs = 100) }.isFailure)
        // Volume-key capture ended with the engine: the next activity's key press goes to the app's channel.
        val next = PluginDart()
        val calls = mutableListOf<String>()
        // A handler on the app's own volume-key channel records which key calls reach it.
        MethodChannel(next.activity.flutterEngine!!.dartExecutor.dartMessenger, MainActivity.VOLUME_KEY_CHANNEL)
            .setMethodCallHandler { call, result -> calls += call.method; result.success(null) }
        next.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(listOf("volumeUp"), calls)
        next.controller.pause().stop().destroy()
    }

    @Test
    fun detachingFromTheActivityCancelsAPendingPickAndReattachingServesPicksAgain() {
        val dart = PluginDart()
        val controlSurface = dart.activity.flutterEngine!!.activityControlSurface
        val pending = later(dart, "pickSubtitleFile")
        // The picker started for the pending call; its request code is compared with the one
        // started after reattaching.
        val stale = shadowOf(dart.activity).nextStartedActivityForResult
        controlSurface.detachFromActivity()
        // The pending pick is answered with [null], a success carrying no file.
        assertEquals(listOf(null), awaitReply(dart, pending))
        // With no activity there is nothing to start a picker from.
        assertEquals(listOf(null), awaitReply(dart, later(dart, "pickSubtitleFile")))
        controlSurface.attachToActivity(dart.activity)
        val replies = later(dart, "pickSubtitleFile")
        val uri = Uri.fromFile(File(app.cacheDir, "a.srt").apply { writeText("1\n") })
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(stale.requestCode, started.requestCode)
        // Delivers RESULT_OK with the file's URI to the activity, which passes it on to the
        // reattached plugin; the picked path must read back the same text.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        val picked = (awaitReply(dart, replies) as List<*>).single() as PickedFileMessage
        assertEquals("1\n", File(picked.path).readText())
        dart.controller.pause().stop().destroy()
    }

    @Test
    fun autoPipOnSdk35IsLeftToTheSystemWhenTheUserLeaves() {
        // From API 31 setAutoPip hands the system auto-enter params; the leave hint enters nothing itself.
        val dart = PluginDart()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        dart.result("DeviceHostApi", "setAutoPip", true, 1920L, 1080L)
        dart.controller.userLeaving()
        assertFalse(dart.activity.isInPictureInPictureMode)
        dart.controller.pause().stop().destroy()
    }
}
