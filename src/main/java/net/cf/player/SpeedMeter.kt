/*
 * Turns a series of (time, held bytes) samples into a download rate in bytes per second. add trims
 * old samples and restarts the series when the byte count drops.
 */
package net.cf.player

/**
 * A sliding window over download progress.
 *
 * [bytesPerSecond] reports the rate since the window's oldest sample, and reports nothing until the
 * window spans [minSpanMs].
 *
 * Not thread-safe.
 */
internal class SpeedMeter(
    private val windowMs: Long = 5_000,
    private val minSpanMs: Long = 1_500
) {
  private val times = ArrayDeque<Long>()
  private val bytes = ArrayDeque<Long>()

  fun add(nowMs: Long, heldBytes: Long) {
    // A drop in bytes starts a new series; keeping the old samples would read a negative rate.
    if (bytes.isNotEmpty() && heldBytes < bytes.last()) clear()
    times.addLast(nowMs)
    bytes.addLast(heldBytes)
    // Drop samples older than [windowMs], always keeping at least two.
    while (times.size > 2 && nowMs - times.first() > windowMs) {
      times.removeFirst()
      bytes.removeFirst()
    }
  }

  fun bytesPerSecond(): Long {
    if (times.size < 2) return 0
    val span = times.last() - times.first()
    if (span < minSpanMs) return 0
    // Samples (0 ms, 0) and (2000 ms, 1000000) give a span of 2000, and 1000000 × 1000 / 2000 =
    // 500000 bytes per second.
    return (bytes.last() - bytes.first()) * 1_000 / span
  }

  fun clear() {
    times.clear()
    bytes.clear()
  }
}
