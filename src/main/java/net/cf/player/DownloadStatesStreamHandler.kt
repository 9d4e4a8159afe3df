/*
 * Lets a subclass push DownloadStateMessage events to Dart over an event channel. register must be
 * called with that subclass so the channel exists and routes to it.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Stream of download state/progress events. */
abstract class DownloadStatesStreamHandler :
    Media3ApiPigeonEventChannelWrapper<DownloadStateMessage> {

  /**
   * Does nothing by default; a subclass overrides this to keep the sink and emit messages through
   * it.
   */
  override fun onListen(arguments: Any?, sink: PigeonEventSink<DownloadStateMessage>) {}

  override fun onCancel(arguments: Any?) {}

  companion object {
    @Suppress("LocalVariableName")
    fun register(
        binaryMessenger: BinaryMessenger,
        streamHandler: DownloadStatesStreamHandler,
        instanceName: String = "",
    ) {
      var channelName: String =
          "dev.flutter.pigeon.cf_player.Media3Events.downloadStates"
      // A non-empty instanceName such as "a" gives
      // "dev.flutter.pigeon.cf_player.Media3Events.downloadStates.a", so several instances can
      // register apart. The Dart side must listen on the same name, and the empty default keeps
      // the base name.
      if (instanceName.isNotEmpty()) {
        channelName += ".$instanceName"
      }
      val internalStreamHandler =
          Media3ApiPigeonStreamHandler<DownloadStateMessage?>(streamHandler)
      EventChannel(binaryMessenger, channelName, media3ApiPigeonMethodCodec)
          .setStreamHandler(internalStreamHandler)
    }
  }
}
