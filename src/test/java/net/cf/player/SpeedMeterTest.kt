package net.cf.player

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeedMeterTest {
    @Test
    fun rateSpansTheLastFiveSecondsOnlyOnceLongEnoughAndRestartsWhenBytesDrop() {
        val meter = SpeedMeter()
        meter.add(0, 0)
        meter.add(1_000, 1_000_000)
        // Under 1.5 s of samples: nothing yet.
        assertEquals(0L, meter.bytesPerSecond())
        meter.add(2_000, 1_000_000)
        assertEquals(500_000L, meter.bytesPerSecond())
        // Samples more than five seconds old drop out: 2 s .. 7 s carries 3 MB.
        meter.add(7_000, 4_000_000)
        assertEquals(600_000L, meter.bytesPerSecond())
        // Fewer bytes than before (a restarted download) start a new series.
        meter.add(8_000, 10)
        assertEquals(0L, meter.bytesPerSecond())
    }
}
