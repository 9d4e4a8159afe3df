// Stand-in for the Flutter embedding (io.flutter.plugin.common.EventChannel): no registry serves it.
// The listening side sends the method calls "listen" and "cancel"; events go back on the same
// channel as success or error envelopes, and the end of the stream as an empty (null) message.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            // The sink of the current listen; a new listen cancels the one before.
            private Sink active;

            @Override
            public void onMessage(java.nio.ByteBuffer message, BinaryMessenger.BinaryReply reply) {
                MethodCall call = codec.decodeMethodCall(message);
                Sink previous = active;
                if (call.method.equals("listen")) {
                    active = new Sink();
                    if (previous != null) {
                        handler.onCancel(null);
                    }
                    // Flutter catches a RuntimeException from onCancel or onListen, clears the
                    // sink after a failed listen and answers with an error envelope; here the
                    // exception propagates and no reply is sent.
                    handler.onListen(call.arguments, active);
                } else if (call.method.equals("cancel")) {
                    active = null;
                    if (previous == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                        return;
                    }
                    handler.onCancel(call.arguments);
                } else {
                    reply.reply(null);
                    return;
                }
                reply.reply(codec.encodeSuccessEnvelope(null));
            }

            final class Sink implements EventSink {
                private boolean ended;

                private boolean open() {
                    return !ended && active == this;
                }

                @Override
                public void success(Object event) {
                    if (open()) {
                        messenger.send(name, codec.encodeSuccessEnvelope(event));
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    if (open()) {
                        messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }
                }

                @Override
                public void endOfStream() {
                    if (open()) {
                        ended = true;
                        messenger.send(name, null);
                    }
                }
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
