/*
 * Wraps every source the upstream factory creates, and all the wrappers share one limiter, so
 * their reads draw from the same budget.
 */
package net.cf.player;

import j2.g_2;
import j2.h;

import java.util.Objects;

public final class ThrottledFactory implements g_2 {
  private final g_2 upstream;
  private final TokenBucket limiter;
  public ThrottledFactory(g_2 upstream, TokenBucket limiter) {
    this.upstream = upstream; this.limiter = limiter;
  }
  @Override public h createDataSource() {
    return new ThrottledDataSource(Objects.requireNonNull(upstream.createDataSource()), limiter);
  }
}
