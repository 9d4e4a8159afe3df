package net.cf.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkAttemptsTest {
    @Test
    fun attemptsRunOutAtTheSameBytesAndStartOverOnProgressOrAfterTheWindow() {
        val attempts = LinkAttempts()
        assertEquals(0L, attempts.next("a", 100, 0))
        assertEquals(10_000L, attempts.next("a", 100, 1_000))
        assertEquals(60_000L, attempts.next("a", 100, 2_000))
        assertNull(attempts.next("a", 100, 3_000))
        assertNull(attempts.next("a", 100, 4_000))
        // Other keys keep their own count.
        assertEquals(0L, attempts.next("b", 0, 4_000))
        // More bytes written: the count starts over.
        assertEquals(0L, attempts.next("a", 200, 5_000))
        assertEquals(10_000L, attempts.next("a", 200, 6_000))
        // More than ten minutes since the first attempt of this run: over again.
        assertEquals(0L, attempts.next("a", 200, 5_000 + 600_001))
        // reset forgets the key.
        attempts.next("a", 200, 700_000)
        attempts.reset("a")
        assertEquals(0L, attempts.next("a", 200, 700_001))
    }
}
