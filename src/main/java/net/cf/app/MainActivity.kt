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
import android.view.KeyEvent
import e8.d_2
import net.cf.player.CfPip
import net.cf.player.CfVolumeKeys
import p8.q_2

class MainActivity : d_2() {
    companion object {
        const val DEFAULT_VALUE: Int = 0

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

    var paymentResultChannel: q_2? = null
    var openIntentChannel: q_2? = null
    var volumeKeyChannel: q_2? = null
    var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Holds only the latest request; a newer one replaces it rather than queueing.
     */
    var pendingOpenArgs: Map<String, String>? = null

    // Volume-up presses that CfVolumeKeys does not consume are also reported to Flutter.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A consumed event reaches neither the channel nor super.
        if (CfVolumeKeys.handle(this, event)) return true
        // ACTION_DOWN with repeatCount 0 reports a held key once and ignores its release.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            volumeKeyChannel?.a("volumeUp", null, null)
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
            paymentResultChannel?.a("paymentReturn", intent.dataString, null)
            // An intent that carries both a payment link and a cf_open extra loses the open
            // request.
            return
        }
        val args = parseOpenArgs(intent)
        if (args != null) {
            pendingOpenArgs = args
            openIntentChannel?.a("changed", null, null)
        }
        super.onNewIntent(intent)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CfPip.onModeChanged(isInPictureInPictureMode)
    }

}
