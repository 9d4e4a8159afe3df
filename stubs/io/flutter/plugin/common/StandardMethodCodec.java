// Stand-in for the Flutter embedding (io.flutter.plugin.common.StandardMethodCodec): no registry
// serves it. A call is its method name and arguments; an envelope is a byte (0 success, 1 error)
// followed by the result, or by code, message and details.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        return encode(-1, methodCall.method, methodCall.arguments);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        // Flutter reads calls and envelopes in native byte order; this stub uses big-endian to
        // match its message codec.
        methodCall.order(ByteOrder.BIG_ENDIAN);
        Object method = messageCodec.readValue(methodCall);
        Object arguments = messageCodec.readValue(methodCall);
        if (!(method instanceof String) || methodCall.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(0, result);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        // Flutter writes a Throwable given as details as its stack-trace string; here such details
        // reach writeValue and throw.
        return encode(1, errorCode, errorMessage, errorDetails);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.BIG_ENDIAN);
        byte kind = envelope.get();
        Object first = messageCodec.readValue(envelope);
        if (kind == 0 && !envelope.hasRemaining()) {
            return first;
        }
        if (kind == 1) {
            Object message = messageCodec.readValue(envelope);
            Object details = messageCodec.readValue(envelope);
            if (first instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new FlutterException((String) first, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    // A call has no envelope byte (kind -1).
    private ByteBuffer encode(int kind, Object... values) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (kind >= 0) {
            stream.write(kind);
        }
        for (Object value : values) {
            messageCodec.writeValue(stream, value);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.toByteArray());
        return buffer;
    }
}
