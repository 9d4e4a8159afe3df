/*
 * Base for the Picture in Picture state event stream. Subclasses fill in onListen and onCancel,
 * and register binds one to a stream channel on the messenger.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Picture in Picture 状態のイベントストリーム。 */
abstract class PipStatesStreamHandler : Media3ApiPigeonEventChannelWrapper<PipStateMessage> {
  override fun onListen(p0: Any?, sink: PigeonEventSink<PipStateMessage>) {
  }

  override fun onCancel(p0: Any?) {
  }

companion object {
    fun register(messenger: BinaryMessenger, streamHandler: PipStatesStreamHandler, instanceName: String = "") {
      // A non-empty instanceName appends ".instanceName" to the channel name, giving each instance
      // its own channel.
      val separatedMessageChannelSuffix = if (instanceName.isNotEmpty()) ".$instanceName" else ""
      val channelName = "dev.flutter.pigeon.cf_player.Media3Events.pipStates$separatedMessageChannelSuffix"
      EventChannel(messenger, channelName, media3ApiPigeonMethodCodec).setStreamHandler(Media3ApiPigeonStreamHandler<PipStateMessage>(streamHandler))
    }
  }
}
