/*
 * Connects an orientation stream to Flutter: register opens an EventChannel with the Pigeon codec
 * and wraps the handler, so listen and cancel calls reach its overrides, which do nothing by
 * default.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Event channel handler for device orientation updates; subclasses override
 * [onListen] and [onCancel].
 */
abstract class DeviceOrientationsStreamHandler : Media3ApiPigeonEventChannelWrapper<OrientationMessage> {
  override fun onListen(p0: Any?, sink: PigeonEventSink<OrientationMessage>) {}

  override fun onCancel(p0: Any?) {}

  companion object {
    fun register(
      messenger: BinaryMessenger,
      streamHandler: DeviceOrientationsStreamHandler,
      instanceName: String = ""
    ) {
      var channelName: String =
          "dev.flutter.pigeon.cf_player.Media3Events.deviceOrientations"
      // A non-empty instanceName, such as main, gives each instance its own channel with that
      // suffix; an empty one uses the base name.
      if (instanceName.isNotEmpty()) {
        channelName += ".$instanceName"
      }
      EventChannel(messenger, channelName, Media3ApiPigeonMethodCodec)
          .setStreamHandler(
              Media3ApiPigeonStreamHandler<OrientationMessage>(streamHandler))
    }
  }
}
