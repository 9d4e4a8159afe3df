/*
 * Offers typed success, error and end-of-stream calls on top of an EventChannel.EventSink.
 */
package net.cf.player;

import io.flutter.plugin.common.EventChannel;

public final class PigeonEventSink<T> {
    private final EventChannel.EventSink sink;

    public PigeonEventSink(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    public final void endOfStream() {
        // Only the first call on the still-active sink tells the channel that the stream has ended.
        this.sink.endOfStream();
    }

    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        this.sink.error(errorCode, errorMessage, errorDetails);
    }

    /**
     * error and success pass straight to the wrapped sink, with no state check here.
     */
    public final void success(T value) {
        this.sink.success(value);
    }
}
