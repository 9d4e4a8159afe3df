/*
 * Forwards open, close, getUri and transfer listeners to the inner source unchanged; only read
 * does extra work after the inner call, and response headers always come back as an empty map.
 */
package net.cf.player;

import android.net.Uri;

import e2.q0_2;

import j2.d0_2;
import j2.h;
import j2.h0_2;
import j2.i0_2;
import j2.n_2;
import j2.v_2;
import j2.y_2;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * A DataSource wrapping another DataSource with download throttling via TokenBucket.
 * 
 * Each read charges the number of bytes it returned against the TokenBucket.
 */
public final class ThrottledDataSource implements h {
  private final h inner;
  private final TokenBucket limiter;
  public ThrottledDataSource(h inner, TokenBucket limiter) { this.inner = inner; this.limiter = limiter; }
  @Override public void addTransferListener(h0_2 transferListener) { inner.addTransferListener(transferListener); }
  @Override public long open(n_2 dataSpec) throws q0_2, j2.k_2, UnsupportedEncodingException, k2.c_2 { return inner.open(dataSpec); }
  /**
   * The limiter never changes readLength and is charged only after the bytes are in buffer, and
   * zero or negative results are not charged; for example, a request for 8192 bytes that yields
   * 4096 calls acquire(4096).
   */
  @Override public int read(byte[] buffer, int offset, int readLength) throws j2.a_2, d0_2, j2.d_2, i0_2, v_2, y_2, k2.c_2 { int n = inner.read(buffer, offset, readLength); if (n > 0) limiter.acquire(n); return n; }
  @Override public Uri getUri() { return inner.getUri(); }
  @Override public Map getResponseHeaders() { return Collections.emptyMap(); }
  @Override public void close() { inner.close(); }
}
