/*
 * Connects volume-key messages to a Dart event stream. register works out the channel name, wraps
 * the handler in a Media3ApiPigeonStreamHandler and installs it on an EventChannel using
 * Media3ApiPigeonMethodCodec. Subclasses override onListen to keep the sink and onCancel to stop;
 * the defaults do nothing.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Volume-key events mirrored to Dart via the `volumeKeys` event channel,
 * carried as a Pigeon stream on its own channel.
 */
abstract class VolumeKeysStreamHandler : Media3ApiPigeonEventChannelWrapper<VolumeKeyMessage> {
    companion object {
        @Suppress("LocalVariableName")
        fun register(
            binaryMessenger: BinaryMessenger,
            streamHandler: VolumeKeysStreamHandler,
            instanceName: String = ""
        ) {
            var channelName =
                "dev.flutter.pigeon.cf_player.Media3Events.volumeKeys"
            // A non-empty instanceName is appended after a dot, so "a" gives "...volumeKeys.a"; an
            // empty name keeps the base channel.
            if (instanceName.isNotEmpty()) {
                channelName += ".$instanceName"
            }
            val internalStreamHandler = Media3ApiPigeonStreamHandler<VolumeKeyMessage>(streamHandler)
            val channel = EventChannel(binaryMessenger, channelName, Media3ApiPigeonMethodCodec)
            channel.setStreamHandler(internalStreamHandler)
        }
    }
    override fun onListen(p0: Any?, sink: PigeonEventSink<VolumeKeyMessage>) {}

    override fun onCancel(p0: Any?) {}
}
