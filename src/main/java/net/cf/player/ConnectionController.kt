/*
 * Adjusts a target connection count from cumulative byte totals: the first sample only sets a
 * mark, later samples are ignored until stepMs has elapsed, and each closed window gives a
 * bytes-per-second figure that is compared with the previous window's.
 */
package net.cf.player

/**
 * Grows a connection count only while the measured throughput pays for it,
 * and stops — re-probing at long intervals — when it does not.
 *
 * One decision per call to [onSample] once [stepMs] has passed since the
 * last one. The count starts within 1..[cap] and only grows while it is
 * below [cap].
 */
class ConnectionController(
    initialCount: Int,
    private val cap: Int,
    private val stepMs: Long = 5_000,
    private val gain: Double = 1.10,
    private val missesToStop: Int = 2,
    private val reprobeMs: Long = 30_000,
) {
    /**
     * A cap of 0 or less is treated as 1 here, so the count is 1 and never grows; initialCount 10
     * with cap 4 starts at 4.
     */
    var target: Int = initialCount.coerceIn(1, cap.coerceAtLeast(1))
        private set

    private var markMs: Long = -1
    private var markBytes = 0L
    private var speed = -1.0
    private var growing = true
    private var misses = 0
    private var reprobeAtMs = 0L

    /**
     * A cumulative byte total sampled at [nowMs]; returns the count to hold
     * from now on.
     */
    fun onSample(nowMs: Long, cumulativeBytes: Long): Int {
        if (markMs < 0) {
            markMs = nowMs
            markBytes = cumulativeBytes
            return target
        }
        val elapsed = nowMs - markMs
        if (elapsed < stepMs) return target
        // Example: 5,000,000 bytes over 5,000 ms is 1,000,000 B/s, so with the default gain the
        // next window needs 1,100,000 B/s to grow.
        val bytesPerSecond = (cumulativeBytes - markBytes) * 1000.0 / elapsed
        if (target < cap) {
            if (growing && (speed < 0 || bytesPerSecond >= speed * gain)) {
                // climbing pays off (the first measured step always counts as a gain)
                target++
                speed = bytesPerSecond
                misses = 0
            } else if (growing) {
                // After missesToStop misses, growth stops until reprobeMs have passed.
                misses++
                if (misses >= missesToStop) {
                    growing = false
                    reprobeAtMs = nowMs + reprobeMs
                }
            } else if (nowMs >= reprobeAtMs) {
                growing = true
                target++
                misses = 0
            }
        }
        speed = bytesPerSecond
        markMs = nowMs
        markBytes = cumulativeBytes
        return target
    }
}
