/*
 * Paces retries per key: next walks through delaysMs and starts over when progress or elapsed time
 * resets the count, and reset forgets the key.
 */
package net.cf.player

import java.util.HashMap

internal class LinkAttempts(
    private val delaysMs: List<Long> = listOf(0, 10_000, 60_000),
    private val windowMs: Long = 10 * 60_000,
) {
    class State(val attempt: Int, val bytes: Long, val since: Long)

    private val states = HashMap<String, State>()

    /** 次を試す遅延(ms)。返すたびに試行回数が進む(=2回目は2番目の遅延…)。上限超はnull。 */
    fun next(key: String, bytes: Long, now: Long): Long? {
        val previous = states[key]
        val expired = previous == null || bytes > previous.bytes || now - previous.since > windowMs
        val attempt = if (previous == null || expired) 1 else previous.attempt + 1
        /**
         * With the defaults, repeated calls at the same bytes return 0, 10000, 60000, then null; a
         * null stores nothing, so it keeps repeating until bytes grow or windowMs passes since the
         * first attempt.
         */
        if (attempt > delaysMs.size) return null
        // expired 時は since をリセット(windowMs の窓は since 起点)。
        states[key] = State(attempt, bytes, if (previous == null || expired) now else previous.since)
        return delaysMs[attempt - 1]
    }

    fun reset(key: String) {
        states.remove(key)
    }
}
