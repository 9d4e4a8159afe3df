// Stand-in for the Flutter embedding (io.flutter.plugin.common.MessageCodec): no registry serves it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
