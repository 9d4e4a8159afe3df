package net.cf.player

import org.junit.Assert.assertEquals
import org.junit.Test

class TokenBucketTest {
    @Test
    fun acquireSleepsOffTheDebtAndRefillsAtMostOneSecond() {
        var clock = 0L
        val sleeps = mutableListOf<Long>()
        val bucket = TokenBucket(now = { clock }, sleep = { sleeps += it; clock += it })
        // Rate 0 is unlimited.
        bucket.acquire(5000)
        assertEquals(emptyList<Long>(), sleeps)
        bucket.rate = 1000
        // Primed full at 1000 tokens: 1500 leaves a debt of 500, slept off as 500 ms.
        bucket.acquire(1500)
        // The 500 ms slept refill exactly the debt, so 250 more wait 250 ms.
        bucket.acquire(250)
        assertEquals(listOf(500L, 250L), sleeps)
        // Ten idle seconds refill one second's worth only.
        clock += 10_000L
        bucket.acquire(1000)
        bucket.acquire(100)
        assertEquals(listOf(500L, 250L, 100L), sleeps)
    }
}
