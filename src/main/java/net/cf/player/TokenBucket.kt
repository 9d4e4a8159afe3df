/*
 * Throttles callers by charging each acquire against a bucket that refills at rate tokens per
 * second and holds at most one second's worth. State changes under the object lock, but the wait
 * is slept outside it.
 */
package net.cf.player

/**
 * A token-bucket rate limiter.
 *
 * [acquire] blocks until [bytes] tokens are available, refilled at [rate] tokens per
 * second. A [rate] of `0` (the default) means **unlimited** and makes [acquire] a no-op.
 * Thread-safe.
 *
 * @param now injectable clock in milliseconds (defaults to `System.nanoTime()` in ms)
 * @param sleep injectable sleeper, so tests can drive time/sleep without real-clock waits.
 */
internal class TokenBucket(
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    /** Tokens per second; 0 = unlimited. Read without the lock (volatile) on the hot path. */
    @Volatile var rate: Long = 0L

    // guarded by `this`
    private var available: Double = 0.0
    private var last: Long = -1L // -1 → not yet primed (avoid a huge initial refill)

    /**
     * Blocks until [bytes] tokens are available.
     * Any deficit stays in [available] and is paid back by later refills.
     */
    fun acquire(bytes: Int) {
        // Reads rate once, so the whole call uses one value even if rate changes meanwhile.
        val r = rate
        if (r <= 0) return // unlimited — never block
        val sleepMs: Long
        synchronized(this) {
            val t = now()
            if (last < 0) { last = t; available = r.toDouble() } // prime to full
            // Example: at rate 1000, 250 ms since last with 100 available gives 350. A long idle
            // gap is capped at 1000.
            available = Math.min(r.toDouble(), available + r * (t - last) / 1000.0)
            available -= bytes
            last = t
            // Example: 1000 available at rate 1000 and acquire(1500) leaves -500, so this caller
            // sleeps 500 ms. The next caller starts from that debt.
            sleepMs = if (available < 0) (-available * 1000 / r).toLong() else 0L
        }
        if (sleepMs > 0) sleep(sleepMs)
    }
}
