/*
 * Manages where downloads live and the download settings kept in the cf_downloads preferences:
 * parallelism, network and charging requirements, and the chosen location, internal or removable
 * card. Directories, free space and MediaStore URIs are resolved from that location, with branches
 * by API level. Moving storage takes two steps. copyTo copies the files and records the new
 * location plus the old directory as pending. deletePending later removes that directory on a
 * background thread.
 */
package net.cf.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.media3.exoplayer.scheduler.Requirements
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object CfStorage {
    const val INTERNAL = "internal"
    const val CARD = "card"

    const val MAX_PARALLEL = 5

    private const val PREFS = "cf_downloads"
    private const val KEY_LOCATION = "location"
    private const val KEY_PENDING_DELETE = "pending_delete"
    private const val KEY_MAX_PARALLEL = "max_parallel"
    private const val KEY_WIFI_ONLY = "wifi_only"
    private const val KEY_CHARGING_ONLY = "charging_only"
    private const val DIR = "downloads"
    // 搬移时目标盘在文件总量之外还需留出的余量
    private const val MOVE_SPARE_BYTES = 100L shl 20
    private const val DEFAULT_PARALLEL = 2

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Out-of-range stored values are clamped on read, so 9 yields 5 and 0 yields 1.
     */
    fun maxParallel(context: Context): Int =
        prefs(context).getInt(KEY_MAX_PARALLEL, DEFAULT_PARALLEL).coerceIn(1, MAX_PARALLEL)

    // 位 2 对应 wifi_only,位 8 对应 charging_only
    fun requirements(context: Context): Requirements {
        val prefs = prefs(context)
        // With both options on, the bits are 2 or 8, which is 10. With neither on, Requirements gets 0.
        var bits = 0
        if (prefs.getBoolean(KEY_WIFI_ONLY, false)) bits = bits or Requirements.NETWORK_UNMETERED
        if (prefs.getBoolean(KEY_CHARGING_ONLY, false)) bits = bits or Requirements.DEVICE_CHARGING
        return Requirements(bits)
    }

    /**
     * Falls back to the private filesDir when no external files directory is available.
     */
    private fun internalRoot(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir

    fun cardRoot(context: Context): File? {
        // The first entry of getExternalFilesDirs is the primary volume, so it is skipped. The
        // result is null when no removable volume is mounted.
        return context.getExternalFilesDirs(null).drop(1).firstOrNull {
            it != null &&
                    android.os.Environment.isExternalStorageRemovable(it) &&
                    android.os.Environment.getExternalStorageState(it) ==
                    android.os.Environment.MEDIA_MOUNTED
        }
    }

    /**
     * Any location other than CARD, including an unknown string, resolves to internal storage.
     */
    private fun root(context: Context, location: String): File? = when (location) {
        CARD -> cardRoot(context)
        else -> internalRoot(context)
    }

    fun location(context: Context): String = prefs(context).getString(KEY_LOCATION, INTERNAL) ?: INTERNAL

    fun downloadsDir(context: Context): File? = root(context, location(context))?.let { File(it, DIR) }

    fun internalFree(context: Context): Long = freeBytes(internalRoot(context))
    fun internalTotal(context: Context): Long = totalBytes(internalRoot(context))

    fun freeBytes(dir: File): Long = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(0L)
    fun totalBytes(dir: File): Long = runCatching { StatFs(dir.path).totalBytes }.getOrDefault(0L)

    fun publicFreeBytes(context: Context): Long {
        // Below API 29 the card is never measured here, and primary external storage is used even
        // when the location is CARD.
        val root = if (location(context) == CARD && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            cardRoot(context)
        } else null
        return freeBytes(root ?: android.os.Environment.getExternalStorageDirectory())
    }

    fun publicDownloadsUri(context: Context): Uri {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }

        // If the card's volume name cannot be found, this falls back to the primary external
        // volume.
        val volume = if (location(context) == CARD) cardVolumeName(context) else null
        return MediaStore.Downloads.getContentUri(volume ?: MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }

    private fun cardVolumeName(context: Context): String? {
        val card = cardRoot(context) ?: return null
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return context.getSystemService(StorageManager::class.java)?.getStorageVolume(card)
                ?.mediaStoreVolumeName
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return null
        // VERSION_CODES.Q ~ VERSION_CODES.R-1
        return MediaStore.getExternalVolumeNames(context).firstOrNull { it != MediaStore.VOLUME_EXTERNAL_PRIMARY }
    }

    fun setLocation(context: Context, location: String) {
        // commit writes synchronously, unlike the apply calls in the other setters.
        prefs(context).edit().putString(KEY_LOCATION, location).commit()
    }

    fun setMaxParallel(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_MAX_PARALLEL, value.coerceIn(1, MAX_PARALLEL)).apply()
    }

    fun setRequirements(context: Context, wifiOnly: Boolean, chargingOnly: Boolean) {
        prefs(context).edit().putBoolean(KEY_WIFI_ONLY, wifiOnly).putBoolean(KEY_CHARGING_ONLY, chargingOnly).apply()
    }

    // 把下载目录拷到目标存储,进度以百分比回报;成功后旧目录记为待删
    fun copyTo(context: Context, location: String, onProgress: (Double) -> Unit) {
        val from = downloadsDir(context) ?: throw FlutterError("unavailable", "Current storage is unavailable", null)
        val toRoot = root(context, location) ?: throw FlutterError("unavailable", "Target storage is unavailable", null)
        val to = File(toRoot, DIR)
        // The files are already where they are asked to go: nothing to copy, and nothing to delete.
        if (to == from) return

        val kept = from.walkTopDown().filter { it.isFile }.toList()
        val total = kept.sumOf { it.length() }
        // Example: 2 GiB of files needs at least 2 GiB plus 100 MiB free on the target root, or
        // the copy fails with no_space before anything is touched.
        if (freeBytes(toRoot) < total + MOVE_SPARE_BYTES) {
            throw FlutterError("no_space", "Not enough free space", null)
        }

        // Clears any leftover target directory so files from an earlier attempt cannot mix with
        // this copy.
        to.deleteRecursively()
        try {
            var copied = 0L
            var lastPercent = -1
            val buffer = ByteArray(1 shl 20)
            for (source in kept) {
                // Each file keeps its path relative to the source directory, so the folder layout
                // is reproduced under the target.
                val destination = File(to, source.relativeTo(from).path)
                destination.parentFile?.mkdirs()
                FileInputStream(source).use { input ->
                    FileOutputStream(destination).use { output ->
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            copied += n.toLong()
                            // The percentage covers all files together and is sent only when it
                            // changes: 512 MiB of 2048 MiB gives 25, sent once. When every file is
                            // empty, no bytes are read and no progress is reported.
                            val percent = if (total > 0) ((copied * 100) / total).toInt() else 100
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent.toDouble())
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // 拷贝失败时清掉拷了一半的目标目录
            to.deleteRecursively()
            // Any error that is not already a FlutterError is wrapped with the code failed and the
            // original message.
            throw e as? FlutterError ?: FlutterError("failed", e.message, null)
        }

        // The location switches only after every file has been copied, and commit stores it before
        // returning. The old directory stays on disk until deletePending runs.
        prefs(context).edit()
            .putString(KEY_LOCATION, location)
            .putString(KEY_PENDING_DELETE, from.path)
            .commit()
    }

    // 在后台线程删除待删的旧目录
    fun deletePending(context: Context) {
        val prefs = prefs(context)
        val path = prefs.getString(KEY_PENDING_DELETE, null) ?: return
        Thread { clearPending(path, prefs) }.start()
    }

    fun unavailableDir(context: Context): File = File(context.filesDir, "downloads-unavailable")

    @JvmStatic
    fun clearPending(dir: String, prefs: SharedPreferences) {
        // The key is removed once deleteRecursively returns, whatever its result, so a failed
        // delete is not retried.
        File(dir).deleteRecursively()

        prefs.edit().remove(KEY_PENDING_DELETE).apply()
    }

    fun restart(context: Context, activity: Activity?) {
        // Passes the activity when one is given, otherwise the plain context.
        CfRestartActivity.trigger(activity ?: context)
    }
}
