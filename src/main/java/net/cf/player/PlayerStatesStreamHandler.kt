/*
 * Registers an event channel that carries PlayerStateMessage values, using the shared codec, and
 * gives subclasses no-op listen and cancel hooks to override.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

abstract class PlayerStatesStreamHandler : Media3ApiPigeonEventChannelWrapper<PlayerStateMessage> {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun register(messenger: BinaryMessenger, streamHandler: PlayerStatesStreamHandler, instanceName: String = "") {
      var channelName: String = "dev.flutter.pigeon.cf_player.Media3Events.playerStates"
      // An empty instanceName keeps the base channel name; a name such as "a" appends ".a", so
      // each instance gets its own channel.
      if (instanceName.isNotEmpty()) {
        channelName += ".$instanceName"
      }
      val internalStreamHandler = Media3ApiPigeonStreamHandler<PlayerStateMessage>(streamHandler)
      EventChannel(messenger, channelName, Media3ApiPigeonMethodCodec).setStreamHandler(internalStreamHandler)
    }
  }
  /**
   * The sink arrives here; a subclass must override this to keep it and send states.
   */
  override fun onListen(p0: Any?, sink: PigeonEventSink<PlayerStateMessage>) {}

  override fun onCancel(p0: Any?) {}
}
