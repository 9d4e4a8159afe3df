/*
 * Base for the network-state event stream. Its empty onListen and onCancel are overridden, as
 * NetworkEvents does, and register attaches the handler to a stream channel.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Event stream of network connectivity states. */
abstract class NetworkStatesStreamHandler : Media3ApiPigeonEventChannelWrapper<NetworkStateMessage> {
  override fun onListen(p0: Any?, sink: PigeonEventSink<NetworkStateMessage>) {
  }

  override fun onCancel(p0: Any?) {
  }

companion object {
    fun register(messenger: BinaryMessenger, streamHandler: NetworkStatesStreamHandler, instanceName: String = "") {
      // A non-empty instanceName appends ".instanceName" to the channel name, so separate
      // instances get separate streams.
      val separatedMessageChannelSuffix = if (instanceName.isNotEmpty()) ".$instanceName" else ""
      val channelName = "dev.flutter.pigeon.cf_player.Media3Events.networkStates$separatedMessageChannelSuffix"
      EventChannel(messenger, channelName, media3ApiPigeonMethodCodec).setStreamHandler(Media3ApiPigeonStreamHandler<NetworkStateMessage>(streamHandler))
    }
  }
}
