/*
 * Single instance plus a native check for whether a decoder exists for a MIME type.
 */
package net.cf.player.ffmpeg;

public final class CfFfmpegProbe {

  public static final CfFfmpegProbe INSTANCE = new CfFfmpegProbe();

  private CfFfmpegProbe() {}

  public static final native boolean nHasDecoder(String mime);
}
