/*
 * Base for the network-state event stream. Its empty onListen and onCancel are overridden, as
 * NetworkEvents does, and register attaches the handler to a stream channel.
 */
package net.cf.player

import channels.StreamChannel
import messaging.Messenger

/** Event stream of network connectivity states. */
abstract class NetworkStatesStreamHandler : Media3ApiPigeonEventChannelWrapper<NetworkStateMessage> {
  override fun onListen(p0: Any?, sink: PigeonEventSink<NetworkStateMessage>) {
  }

  override fun onCancel(p0: Any?) {
  }

companion object {
    fun register(messenger: Messenger, streamHandler: NetworkStatesStreamHandler, instanceName: String = "") {
      // A non-empty instanceName appends ".instanceName" to the channel name, so separate
      // instances get separate streams.
      val separatedMessageChannelSuffix = if (instanceName.isNotEmpty()) ".$instanceName" else ""
      val channelName = "dev.flutter.pigeon.cf_player.Media3Events.networkStates$separatedMessageChannelSuffix"
      StreamChannel(messenger, channelName, media3ApiPigeonMethodCodec, 28).attachHandler(Media3ApiPigeonStreamHandler<NetworkStateMessage>(streamHandler))
    }
  }
}
