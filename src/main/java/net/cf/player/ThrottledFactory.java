/*
 * Wraps every source the upstream factory creates, and all the wrappers share one limiter, so
 * their reads draw from the same budget.
 */
package net.cf.player;

import androidx.media3.datasource.DataSource;

import java.util.Objects;

public final class ThrottledFactory implements DataSource.Factory {
  private final DataSource.Factory upstream;
  private final TokenBucket limiter;
  public ThrottledFactory(DataSource.Factory upstream, TokenBucket limiter) {
    this.upstream = upstream; this.limiter = limiter;
  }
  @Override public DataSource createDataSource() {
    return new ThrottledDataSource(Objects.requireNonNull(upstream.createDataSource()), limiter);
  }
}
