/*
 * Holds two shared configuration values and builds two output config combinations, each pairing a
 * PRIV stream at the preview size with a second stream at the analysis size.
 */
package app.barcode2;

import j0.d2;
import j0.e2_2;
import j0.f2_2;
import j0.h2_2;
import j0.j2_2;

import java.util.ArrayList;

/** Lazily built configuration values and output config combinations. */
public abstract class CameraConfigs {

  public static final c9.k_2 privateConfigs =
      new c9.k_2(new f1.d_2(15));
  public static final c9.k_2 defaultConfigs =
      new c9.k_2(new f1.d_2(16));

  /**
   * Builds two output config combinations: a PRIV stream with a JPEG stream, and a PRIV stream
   * with a JPEG_R stream.
   */
  public static ArrayList createOutputConfigs(f2_2 previewSize, f2_2 analysisSize) {
    ArrayList configs = new ArrayList<>();
    e2_2 test1 = new e2_2();
    h2_2 priv = h2_2.PRIV;
    // Every stream in both combinations uses this same default, so the two combinations differ
    // only in the second stream's format: JPEG in the first, JPEG_R in the second.
    d2 defaults = j2_2.e;
    test1.a(h3.m_2.n(priv, previewSize, defaults));
    test1.a(h3.m_2.n(h2_2.JPEG, analysisSize, defaults));
    configs.add(test1);
    e2_2 test2 = new e2_2();
    test2.a(h3.m_2.n(priv, previewSize, defaults));
    test2.a(h3.m_2.n(h2_2.JPEG_R, analysisSize, defaults));
    configs.add(test2);
    return configs;
  }
}
