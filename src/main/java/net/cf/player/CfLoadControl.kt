/*
 * Builds a buffer load control whose minimum and maximum buffer, byte budget and back buffer come
 * from one of three Profiles picked by ramClass, while the playback start thresholds stay fixed.
 * The checkAtLeast calls enforce, before construction, the ordering between these values.
 */
package net.cf.player

import android.app.ActivityManager
import android.content.Context
import loadcontrol.BufferLoadControl
import playback.PlayerKey
import upstream.BufferAllocator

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

    fun create(context: Context): BufferLoadControl {
        // Example: a 4 GiB device is "mid", which gives a 45 s minimum, a 60 s maximum, 96 MiB and
        // 60 s of back buffer.
        val profile = when (ramClass(context)) {
            "low" -> Profile(30_000, 40_000, 48 * MB, 30_000)
            "mid" -> Profile(45_000, 60_000, 96 * MB, 60_000)
            else -> Profile(75_000, 100_000, 192 * MB, 120_000)
        }
        val map = HashMap<Any, Int>()
        map.put(PlayerKey.DEFAULT.name, 144_179_200)
        BufferLoadControl.checkAtLeast(START_MS, 0, "bufferForPlaybackMs", "0")
        BufferLoadControl.checkAtLeast(AFTER_REBUFFER_MS, 0, "bufferForPlaybackAfterRebufferMs", "0")
        // Each check compares a value with a floor named by the two strings; the lowest minMs, 30
        // s, clears both start thresholds.
        BufferLoadControl.checkAtLeast(profile.minMs, START_MS, "minBufferMs", "bufferForPlaybackMs")
        BufferLoadControl.checkAtLeast(profile.minMs, AFTER_REBUFFER_MS, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        BufferLoadControl.checkAtLeast(profile.maxMs, profile.minMs, "maxBufferMs", "minBufferMs")
        BufferLoadControl.checkAtLeast(profile.backMs, 0, "backBufferDurationMs", "0")
        return BufferLoadControl(
            BufferAllocator(),
            profile.minMs,
            profile.minMs,
            profile.maxMs,
            profile.maxMs,
            START_MS,
            START_MS,
            AFTER_REBUFFER_MS,
            AFTER_REBUFFER_MS,
            profile.bytes,
            false,
            profile.backMs,
            true,
            map,
        )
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
