/*
 * Package error type that takes only a message, handed to its superclass.
 */
package net.cf.player.ffmpeg;

import androidx.media3.decoder.DecoderException;

public final class CfFfmpegException extends DecoderException {

  public CfFfmpegException(String message) {
    super(message);
  }
}
