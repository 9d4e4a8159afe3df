/*
 * Bridges a channel's listen and cancel callbacks to a Media3ApiPigeonEventChannelWrapper. Each
 * raw EventSink is wrapped in a typed PigeonEventSink, which is kept until cancel.
 */
package net.cf.player;

import io.flutter.plugin.common.EventChannel;

final class Media3ApiPigeonStreamHandler<T> implements EventChannel.StreamHandler {
    private PigeonEventSink<T> pigeonSink;
    private final Media3ApiPigeonEventChannelWrapper<T> wrapper;

    public Media3ApiPigeonStreamHandler(Media3ApiPigeonEventChannelWrapper<T> wrapper) {
        this.wrapper = wrapper;
    }

    public final PigeonEventSink<T> getPigeonSink() {
        return this.pigeonSink;
    }

    public final Media3ApiPigeonEventChannelWrapper<T> getWrapper() {
        return this.wrapper;
    }

    @Override
    public void onCancel(Object arguments) {
        // Cleared before forwarding, so getPigeonSink returns null once the stream is cancelled.
        this.pigeonSink = null;
        this.wrapper.onCancel(arguments);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // A fresh PigeonEventSink is made on every listen and replaces any earlier one.
        PigeonEventSink<T> pigeonEventSink = new PigeonEventSink<>(events);
        this.pigeonSink = pigeonEventSink;
        this.wrapper.onListen(arguments, pigeonEventSink);
    }

    public final void setPigeonSink(PigeonEventSink<T> pigeonEventSink) {
        this.pigeonSink = pigeonEventSink;
    }
}
