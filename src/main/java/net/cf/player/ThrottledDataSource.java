/*
 * Forwards open, close, getUri and transfer listeners to the inner source unchanged; only read
 * does extra work after the inner call, and response headers always come back as an empty map.
 */
package net.cf.player;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * A DataSource wrapping another DataSource with download throttling via TokenBucket.
 * 
 * Each read charges the number of bytes it returned against the TokenBucket.
 */
public final class ThrottledDataSource implements DataSource {
  private final DataSource inner;
  private final TokenBucket limiter;
  public ThrottledDataSource(DataSource inner, TokenBucket limiter) { this.inner = inner; this.limiter = limiter; }
  @Override public void addTransferListener(TransferListener transferListener) { inner.addTransferListener(transferListener); }
  @Override public long open(DataSpec dataSpec) throws IOException { return inner.open(dataSpec); }
  /**
   * The limiter never changes readLength and is charged only after the bytes are in buffer, and
   * zero or negative results are not charged; for example, a request for 8192 bytes that yields
   * 4096 calls acquire(4096).
   */
  @Override public int read(byte[] buffer, int offset, int readLength) throws IOException { int n = inner.read(buffer, offset, readLength); if (n > 0) limiter.acquire(n); return n; }
  @Override public Uri getUri() { return inner.getUri(); }
  @Override public Map getResponseHeaders() { return Collections.emptyMap(); }
  @Override public void close() throws IOException { inner.close(); }
}
