/*
 * Forwards intents, key events and picture-in-picture changes from the activity to the channel
 * fields and CfPip. Each channel send uses a safe call, so it is skipped while its field is null.
 * An open request is stored in pendingOpenArgs before "changed" is sent, so the new arguments are
 * already in place when the notification goes out. A payment-return link ends intent handling
 * early, without open parsing or super.onNewIntent.
 */
package net.cf.app

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioFocusRequest
import android.os.Bundle
import android.view.KeyEvent
import app.update.AppChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import net.cf.player.CfPip
import net.cf.player.CfPlayerPlugin
import net.cf.player.CfVolumeKeys

class MainActivity : FlutterActivity() {
    companion object {
        const val DEFAULT_VALUE: Int = 0

        // Method channel names shared with the Dart side.
        const val PAYMENT_RESULT_CHANNEL = "net.cf.app/payment_result"
        const val OPEN_INTENT_CHANNEL = "net.cf.app/open_intent"
        const val VOLUME_KEY_CHANNEL = "net.cf.app/volume_keys"

        // Served by AppChannelHandler; the index is the handler's kind.
        val APP_CHANNELS = listOf("net.cf.app/audio", "net.cf.app/wake", "net.cf.app/hardware_id", "net.cf.app/update")

        // Takes the open request out of the intent's extras; null when the intent carries none.
        @JvmStatic
        fun parseOpenArgs(intent: Intent?): Map<String, String>? {
            val open = intent?.getStringExtra("cf_open") ?: return null
            // Removing the extra means a second parse of the same intent returns null, so one
            // request is handled once.
            intent.removeExtra("cf_open")
            return buildMap {
                put("open", open)
                // The id is optional: extras with only cf_open="x" yield {"open": "x"}.
                intent.getStringExtra("cf_open_id")?.let { put("id", it) }
            }
        }

    }

    var paymentResultChannel: MethodChannel? = null
    var openIntentChannel: MethodChannel? = null
    var volumeKeyChannel: MethodChannel? = null
    var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Holds only the latest request; a newer one replaces it rather than queueing.
     */
    var pendingOpenArgs: Map<String, String>? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        paymentResultChannel = MethodChannel(messenger, PAYMENT_RESULT_CHANNEL)
        openIntentChannel = MethodChannel(messenger, OPEN_INTENT_CHANNEL)
        volumeKeyChannel = MethodChannel(messenger, VOLUME_KEY_CHANNEL)
        APP_CHANNELS.forEachIndexed { kind, name ->
            MethodChannel(messenger, name).setMethodCallHandler(AppChannelHandler(this, kind))
        }
        // Registered as a generated plugin registrant would: attaches to the engine and the activity.
        flutterEngine.plugins.add(CfPlayerPlugin())
    }

    // A launch from a download notification carries its open request in the start intent; Dart
    // takes it with "take" once it runs.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingOpenArgs = parseOpenArgs(intent)
    }

    // Volume-up presses that CfVolumeKeys does not consume are also reported to Flutter.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A consumed event reaches neither the channel nor super.
        if (CfVolumeKeys.handle(this, event)) return true
        // ACTION_DOWN with repeatCount 0 reports a held key once and ignores its release.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            volumeKeyChannel?.invokeMethod("volumeUp", null)
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Deep links filmhub://app/payment-result... → Flutter paymentReturn(uri) ──
    override fun onNewIntent(intent: Intent) {
        val data = intent.data
        // The prefix test also matches longer paths, such as "/payment-result/ok".
        if (data != null && data.scheme == "filmhub" && data.host == "app" &&
            data.path?.startsWith("/payment-result") == true
        ) {
            paymentResultChannel?.invokeMethod("paymentReturn", intent.dataString)
            // An intent that carries both a payment link and a cf_open extra loses the open
            // request.
            return
        }
        val args = parseOpenArgs(intent)
        if (args != null) {
            pendingOpenArgs = args
            openIntentChannel?.invokeMethod("changed", null)
        }
        super.onNewIntent(intent)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CfPip.onModeChanged(isInPictureInPictureMode)
    }

}
