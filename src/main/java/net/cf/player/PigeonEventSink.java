/*
 * Offers typed success, error and end-of-stream calls on top of a g_2 sink. Each method casts the
 * sink to h, so a sink of any other type throws ClassCastException.
 */
package net.cf.player;

import java.util.concurrent.atomic.AtomicReference;

import app.dispatch.d_2;
import p8.f_2;
import p8.g_2;
import p8.h;

public final class PigeonEventSink<T> {
    private final g_2 sink;

    public PigeonEventSink(g_2 sink) {
        this.sink = sink;
    }

    public final void endOfStream() {
        h eventSink = (h) this.sink;
        d_2 handler = eventSink.b;
        // Only the first call on the still-active sink tells the channel that the stream has ended.
        if (!eventSink.a.getAndSet(true) && ((AtomicReference) handler.Z).get() == eventSink) {
            d_2 channel = (d_2) handler.e0;
            ((f_2) channel.Y).l((String) channel.Z, null);
        }
    }

    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        ((h) this.sink).a(errorCode, errorMessage, errorDetails);
    }

    /**
     * error and success pass straight to the wrapped sink, with no state check here.
     */
    public final void success(T value) {
        ((h) this.sink).b(value);
    }
}
