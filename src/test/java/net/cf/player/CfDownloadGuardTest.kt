package net.cf.player

import net.cf.player.CfDownloadGuard.Fingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CfDownloadGuardTest {
    @Test
    fun fingerprintMatchesOnLengthThenValidatorsOfTheSameHost() {
        val saved = Fingerprint("a", 5000, "e1", "mon")
        assertFalse(CfDownloadGuard.matches(saved, saved.copy(length = 4000)))
        assertTrue(CfDownloadGuard.matches(saved, saved.copy(length = -1)))
        assertFalse(CfDownloadGuard.matches(saved, saved.copy(etag = "e2")))
        // Another host (a mirror) is judged by length alone.
        assertTrue(CfDownloadGuard.matches(saved, Fingerprint("b", 5000, "e2", "tue")))
        // Without an ETag pair, Last-Modified decides; with neither, the length alone.
        assertFalse(CfDownloadGuard.matches(saved, saved.copy(etag = null, lastModified = "tue")))
        assertTrue(CfDownloadGuard.matches(saved, saved.copy(etag = null, lastModified = null)))
        // The probe's total comes from Content-Range; Content-Length (a 206's is the range's) only
        // without one.
        assertEquals(12345L, CfDownloadGuard.totalLength("bytes 0-0/12345", "1"))
        assertEquals(-1L, CfDownloadGuard.totalLength("bytes 0-0/*", "1"))
        assertEquals(500L, CfDownloadGuard.totalLength(null, "500"))
    }
}
