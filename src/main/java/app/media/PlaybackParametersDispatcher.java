/*
 * Hands one fixed PlaybackParameters value to whatever object each call receives. invoke casts its
 * argument to Player.Listener and reports the value through onPlaybackParametersChanged, while
 * accept casts to Player and applies it with setPlaybackParameters. A wrong argument type
 * throws ClassCastException.
 */
package app.media;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class PlaybackParametersDispatcher implements Consumer, ListenerSet.Event {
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
        ((Player.Listener) from)
            .onPlaybackParametersChanged(
                playbackParameters);
        break;
      default:
        ((Player.Listener) from)
            .onPlaybackParametersChanged(
                playbackParameters);
        break;
    }
  }

  @Override
  public void accept(final Object from) {
    ((Player) from)
        .setPlaybackParameters(
            playbackParameters);
  }
}
