/*
 * Connects storage move messages to a Dart event stream. register works out the channel name,
 * wraps the given handler in a Media3ApiPigeonStreamHandler and installs it on an EventChannel
 * that encodes with Media3ApiPigeonMethodCodec. Subclasses override onListen to keep the sink for
 * sending and onCancel to stop; the defaults here do nothing.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Storage move messages mirrored to Dart via the `storageMoves` event
 * channel, carried as a Pigeon stream on its own channel.
 */
abstract class StorageMovesStreamHandler : Media3ApiPigeonEventChannelWrapper<StorageMoveMessage> {
    companion object {
        @Suppress("LocalVariableName")
        fun register(
            binaryMessenger: BinaryMessenger,
            streamHandler: StorageMovesStreamHandler,
            instanceName: String = ""
        ) {
            var channelName =
                "dev.flutter.pigeon.cf_player.Media3Events.storageMoves"
            // A non-empty instanceName is appended after a dot, so "a" gives "...storageMoves.a";
            // an empty name keeps the base channel.
            if (instanceName.isNotEmpty()) {
                channelName += ".$instanceName"
            }
            val internalStreamHandler = Media3ApiPigeonStreamHandler<StorageMoveMessage>(streamHandler)
            val channel = EventChannel(binaryMessenger, channelName, Media3ApiPigeonMethodCodec)
            channel.setStreamHandler(internalStreamHandler)
        }
    }
    override fun onListen(p0: Any?, sink: PigeonEventSink<StorageMoveMessage>) {}

    override fun onCancel(p0: Any?) {}
}
