package net.cf.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleWindowTest {
    @Test
    fun windowAcrossMidnightHoldsLateEveningAndEarlyMorningOnly() {
        // 22:00 to 06:00: start inclusive, end exclusive.
        assertTrue(ScheduleWindow.contains(22 * 60, 22 * 60, 6 * 60))
        assertTrue(ScheduleWindow.contains(23 * 60 + 59, 22 * 60, 6 * 60))
        assertTrue(ScheduleWindow.contains(0, 22 * 60, 6 * 60))
        assertFalse(ScheduleWindow.contains(6 * 60, 22 * 60, 6 * 60))
        assertFalse(ScheduleWindow.contains(12 * 60, 22 * 60, 6 * 60))
        // The same bounds within one day.
        assertTrue(ScheduleWindow.contains(12 * 60, 6 * 60, 22 * 60))
        assertFalse(ScheduleWindow.contains(23 * 60, 6 * 60, 22 * 60))
        // Equal bounds: the whole day.
        assertTrue(ScheduleWindow.contains(3, 600, 600))
    }

    @Test
    fun startAlreadyPassedTodayIsWaitedForUntilTomorrow() {
        // Now 10:00:30, start 09:00: 23 hours less 30 seconds.
        assertEquals(23 * 3_600_000L - 30_000L, ScheduleWindow.msUntilStart(600, 30, 540))
        // Now exactly at the start: a full day, never zero.
        assertEquals(86_400_000L, ScheduleWindow.msUntilStart(540, 0, 540))
    }
}
