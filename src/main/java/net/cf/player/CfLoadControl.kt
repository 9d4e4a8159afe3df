/*
 * Builds a buffer load control whose minimum and maximum buffer, byte budget and back buffer come
 * from one of three Profiles picked by ramClass, while the playback start thresholds stay fixed.
 * The builder enforces the ordering between these values.
 */
package net.cf.player

import android.app.ActivityManager
import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl

/**
 * ExoPlayer load control whose buffer targets follow the device's RAM class.
 */
object CfLoadControl {

    /**
     * Milliseconds of buffered media needed to start playback; no profile's minMs may be below it.
     */
    private const val START_MS = 1500
    /**
     * Milliseconds needed to resume after a rebuffer, twice START_MS.
     */
    private const val AFTER_REBUFFER_MS = 3000
    private const val MB = 1024 * 1024

    fun create(context: Context): DefaultLoadControl {
        // Example: a 4 GiB device is "mid", which gives a 45 s minimum, a 60 s maximum, 96 MiB and
        // 60 s of back buffer.
        val profile = when (ramClass(context)) {
            "low" -> Profile(30_000, 40_000, 48 * MB, 30_000)
            "mid" -> Profile(45_000, 60_000, 96 * MB, 60_000)
            else -> Profile(75_000, 100_000, 192 * MB, 120_000)
        }
        // The builder checks each value against its floor; the lowest minMs, 30 s, clears both
        // start thresholds. The same durations serve streams and local playback.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(profile.minMs, profile.maxMs, START_MS, AFTER_REBUFFER_MS)
            .setTargetBufferBytes(profile.bytes)
            .setBackBuffer(profile.backMs, true)
            .build()
    }

    /**
     * Maps total device RAM to a memory class: low-RAM devices and anything under 3.2 GiB are
     * "low", under 6.2 GiB "mid", the rest "high". Without an ActivityManager the answer is "mid".
     */
    fun ramClass(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return "mid"
        if (am.isLowRamDevice) return "low"
        val info = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // Example: 3,435,973,837 bytes is just over 3.2 GiB, not below it, so the device is "mid".
        val gb = info.totalMem.toDouble() / (1024 * 1024 * 1024)
        return when {
            gb < 3.2 -> "low"
            gb < 6.2 -> "mid"
            else -> "high"
        }
    }

    /**
     * Buffer targets for one memory class: minMs, maxMs and backMs in milliseconds, bytes in
     * bytes.
     */
    data class Profile(val minMs: Int, val maxMs: Int, val bytes: Int, val backMs: Int)
}
