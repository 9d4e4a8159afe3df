/*
 * Tracks whether the default network is validated and streams changes to one listener. start
 * registers a callback whose reports pass through update, which moves to the main thread, drops
 * repeats and forwards to the current sink. onListen replays the last known state, and stop
 * unregisters.
 */
package net.cf.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/** Validated-network transitions; listeners get the current state on listen, then changes only. */
internal class NetworkEvents : NetworkStatesStreamHandler() {
    private var sink: PigeonEventSink<NetworkStateMessage>? = null
    private var connected: Boolean? = null
    private val main = Handler(Looper.getMainLooper())
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            update(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }

        override fun onLost(network: Network) {
            update(false)
        }
    }

    private fun connectivity(ctx: Context): ConnectivityManager? =
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun update(value: Boolean) {
        // Posting to the main looper keeps connected and sink on one thread, whatever thread the
        // callback runs on.
        main.post {
            if (connected == value) return@post
            connected = value
            // connected is stored even when no listener is attached, so the next onListen replays
            // it.
            sink?.success(NetworkStateMessage(value))
        }
    }

    override fun onListen(p0: Any?, sink: PigeonEventSink<NetworkStateMessage>) {
        this.sink = sink
        connected?.let { sink.success(NetworkStateMessage(it)) }
    }

    override fun onCancel(p0: Any?) {
        sink = null
    }

    fun start(ctx: Context) {
        // runCatching swallows any failure, so start and stop never throw.
        runCatching { connectivity(ctx)?.registerDefaultNetworkCallback(callback) }
    }

    fun stop(ctx: Context) {
        runCatching { connectivity(ctx)?.unregisterNetworkCallback(callback) }
    }
}
