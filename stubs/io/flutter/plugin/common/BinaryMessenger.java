// Stand-in for the Flutter embedding (io.flutter.plugin.common.BinaryMessenger): no registry serves it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Sends encoded messages on named channels and routes incoming ones to the handler set per channel. */
public interface BinaryMessenger {
    /** An encoded message travels from its buffer's start to its position. */
    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means that nobody handled the message. */
        void reply(ByteBuffer reply);
    }
}
