/*
 * Plain JUnit checks of the connection-count helpers: how ConnectionCaps combines a user setting
 * with caps and parses per-host caps, how ConnectionBudget books connections, how
 * ConnectionController moves its target from throughput samples, and how HostProfiles keeps
 * per-host facts through a Store. Each test builds its own objects, so nothing is shared between
 * them.
 */
package net.cf.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionsTest {
    @Test
    fun effectiveIsTheLowestCapOfTheClampedUserSetting() {
        // Cases: a setting of 20 is held to the cap of 4, 1 is raised to 2, 0 yields 16, with caps
        // 8, 3 and 5 the lowest, 3, wins, and a last argument of 0 still gives 1.
        assertEquals(4, ConnectionCaps.effective(20, 4, 0, null))
        assertEquals(2, ConnectionCaps.effective(1, 0, 0, null))
        assertEquals(16, ConnectionCaps.effective(0, 0, 0, null))
        assertEquals(3, ConnectionCaps.effective(0, 8, 3, 5))
        assertEquals(1, ConnectionCaps.effective(8, 0, 0, 0))
    }

    @Test
    fun hostCapsKeepOnlyWellFormedPositivePairs() {
        // Keys are trimmed and lowercased; entries with no '=', a count of 0, a second '=' or an
        // empty host are dropped.
        assertEquals(mapOf("example.com" to 4), ConnectionCaps.parseHostCaps(" Example.com = 4, bad, x=0, y=3=1,=2"))
        assertEquals(emptyMap<String, Int>(), ConnectionCaps.parseHostCaps(" "))
    }

    @Test
    fun budgetRefusesPastTheTotalButForceAlwaysBooks() {
        val budget = ConnectionBudget(1)
        assertTrue(budget.tryAcquire())
        assertFalse(budget.tryAcquire())
        // force books past the total of 1, so after one release one connection is still in use and
        // tryAcquire is refused; surplus releases stop at 0.
        budget.force()
        budget.release()
        assertFalse(budget.tryAcquire())
        repeat(3) { budget.release() }
        assertEquals(0, budget.inUse())
    }

    @Test
    fun controllerGrowsWhileThroughputPaysThenStopsAndReprobes() {
        val c = ConnectionController(2, 6, stepMs = 1000, reprobeMs = 10_000)
        assertEquals(2, c.onSample(0, 0))
        assertEquals(2, c.onSample(500, 1000))
        assertEquals(3, c.onSample(1000, 1000)) // first measured step counts as a gain
        assertEquals(4, c.onSample(2000, 2200)) // 1200 B/s >= 1.1 x 1000
        assertEquals(4, c.onSample(3000, 3400)) // no gain: first miss
        assertEquals(4, c.onSample(4000, 4600)) // second miss: growth stops
        // Growth stopped at 4000 ms, so 13 000 ms is still inside the 10 s wait and 14 000 ms
        // reaches it.
        assertEquals(4, c.onSample(13_000, 6000))
        assertEquals(5, c.onSample(14_000, 6000)) // reprobe after 10 s
        // A maximum of 0 gives a target of 1, not the start value of 5.
        assertEquals(1, ConnectionController(5, 0).target)
    }

    @Test
    fun hostProfilesRememberRangesAndOnlyNarrowAfterThrottles() {
        val saved = mutableMapOf<String, String>()
        val store = object : HostProfiles.Store {
            override fun load() = saved.toMap()
            override fun save(map: Map<String, String>) { saved.clear(); saved += map }
        }
        val profiles = HostProfiles(store)
        assertEquals(null to null, profiles.rangeSupported("a") to profiles.safeConnections("a"))
        profiles.recordRange("a", true)
        // Throttles at 4 then 6 leave 3 for a: the larger, later count does not widen it; b,
        // throttled at 1, keeps 1 rather than 0.
        profiles.recordThrottle("a", 4)
        profiles.recordThrottle("a", 6)
        profiles.recordThrottle("b", 1)
        // A second HostProfiles over the same Store sees only what was saved.
        val reloaded = HostProfiles(store)
        assertEquals(true to 3, reloaded.rangeSupported("a") to reloaded.safeConnections("a"))
        assertEquals(1, reloaded.safeConnections("b"))
    }
}
