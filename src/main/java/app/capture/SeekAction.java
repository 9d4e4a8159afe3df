/*
 * Holds one fixed position and delivers it two ways: accept seeks a media player to it, and invoke
 * forwards it to the pipeline's position sink.
 */
package app.capture;

import app.events.Consumer;
import app.events.Converter;

import app.recorder.RecorderState;
import app.recorder.PipelineState;
import app.recorder.PositionSink;

import app.media.MediaPlayer;

public final class SeekAction
        implements Consumer, Converter {
    public final long position;

    public SeekAction(long l) {
        this.position = l;
    }

    @Override
    public void accept(Object object) {
        long l = this.position;
        ((MediaPlayer) object).seekTo(l);
    }

    @Override
    public void invoke(Object object) {
        RecorderState recorderState = (RecorderState) object;
        PipelineState pipeline = recorderState.pipeline;
        // Nothing is reported unless this state equals the pipeline's active state and a sink is
        // set.
        if (recorderState.equals(pipeline.activeState)) {
            PositionSink sink = pipeline.positionSink;
            if (sink != null) {
                sink.onPosition(this.position);
            }
        }
    }
}
