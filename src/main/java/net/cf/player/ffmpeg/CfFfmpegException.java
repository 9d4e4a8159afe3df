/*
 * Package error type that takes only a message, handed to its superclass.
 */
package net.cf.player.ffmpeg;

import m2.d_2;

public final class CfFfmpegException extends d_2 {

  public CfFfmpegException(String message) {
    super(message);
  }
}
