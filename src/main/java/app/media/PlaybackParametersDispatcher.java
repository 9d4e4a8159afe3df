/*
 * Hands one fixed PlaybackParameters value to whatever object each call receives. invoke casts its
 * argument to EventListener and reports the value through onPlaybackParametersChanged, while
 * accept casts to MediaPlayer and applies it with setPlaybackParameters. A wrong argument type
 * throws ClassCastException.
 */
package app.media;

import common.EventListener;
import common.PlaybackParameters;
import util.Consumer;
import util.Converter;

public final class PlaybackParametersDispatcher implements Consumer, Converter {
  public final int kind;

  /**
   * Final, so every call on this instance delivers the same parameters.
   */
  public final PlaybackParameters playbackParameters;

  public PlaybackParametersDispatcher(PlaybackParameters playbackParameters, int kind) {
    this.kind = kind;
    this.playbackParameters = playbackParameters;
  }

  @Override
  public void invoke(final Object from) {
    switch (kind) {
      case 0:
        ((EventListener) from)
            .onPlaybackParametersChanged(
                playbackParameters);
        break;
      default:
        ((EventListener) from)
            .onPlaybackParametersChanged(
                playbackParameters);
        break;
    }
  }

  @Override
  public void accept(final Object from) {
    ((MediaPlayer) from)
        .setPlaybackParameters(
            playbackParameters);
  }
}
