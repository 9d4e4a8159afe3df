/*
 * Declares the export-progress event stream. Subclasses override the empty onListen and onCancel,
 * and register binds such a handler to a named stream channel on a messenger.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Event stream of export progress messages. */
abstract class ExportProgressStreamHandler : Media3ApiPigeonEventChannelWrapper<ExportProgressMessage> {
  override fun onListen(p0: Any?, sink: PigeonEventSink<ExportProgressMessage>) {
  }

  override fun onCancel(p0: Any?) {
  }

companion object {
    fun register(messenger: BinaryMessenger, streamHandler: ExportProgressStreamHandler, instanceName: String = "") {
      val separatedMessageChannelSuffix = if (instanceName.isNotEmpty()) ".$instanceName" else ""
      // A non-empty instanceName adds a dot-separated suffix, so "x" gives a channel ending in
      // exportProgress.x and lets several instances coexist.
      val channelName = "dev.flutter.pigeon.cf_player.Media3Events.exportProgress$separatedMessageChannelSuffix"
      EventChannel(messenger, channelName, media3ApiPigeonMethodCodec).setStreamHandler(Media3ApiPigeonStreamHandler<ExportProgressMessage>(streamHandler))
    }
  }
}
