/*
 * Builds the download notifications in Persian, with Persian digits and size, speed and time
 * labels. progress() turns the current Download list into one ongoing summary and returns it
 * without posting it. The show* methods post one-off notices themselves. The paused-state notices
 * all share PAUSED_ID, so each replaces the last and cancelPaused() clears whichever is showing.
 * Failure notices get one slot per item id. Action buttons are PendingIntents aimed at
 * CfDownloadService, each with its own request code.
 */
package net.cf.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import java.util.Locale

/**
 * Download notifications with Persian wording and digits.
 */
object CfDownloadNotifications {

    /**
     * Single slot shared by the conditions-met, no-space, system-limit, paused and schedule
     * notices. It lies below the failure range that starts at FAILED_BASE, so it never collides
     * with a failure notice.
     */
    private const val PAUSED_ID = 7102
    private const val FAILED_BASE = 7400

    /** Pause-all intent action, sent to CfDownloadService. */
    const val ACTION_PAUSE_ALL = "net.cf.player.action.PAUSE_ALL"

    /**
     * Shifts each ASCII digit by a fixed code-point offset into the Persian digit range and leaves
     * every other character alone. For example, "12.5" keeps its dot, so callers swap the decimal
     * separator before converting.
     */
    private fun persianDigits(value: Any): String =
        value.toString().map { c ->
            if (c in '0'..'9') (c.code + 0x06C0).toChar() else c
        }.joinToString("")

    /** e.g. "۳۶ دقیقه مانده" / "۲ ساعت و ۴ دقیقه مانده" */
    private fun remaining(bytesLeft: Long, bytesPerSecond: Double): String {
        // Integer seconds, truncated. For example, 150 MB left at 1 MB/s gives 150 s, which falls
        // in the minutes branch as 150/60 = 2 minutes. The only caller passes a speed above 1024,
        // so this never divides by zero.
        val seconds = (bytesLeft / bytesPerSecond).toLong()
        return when {
            seconds < 60L -> "کمتر از یک دقیقه مانده"
            // Minutes are truncated, so 119 s reads as one minute.
            seconds < 3600L -> "${persianDigits(seconds / 60L)} دقیقه مانده"
            else -> "${persianDigits(seconds / 3600L)} ساعت و " +
                "${persianDigits((seconds % 3600L) / 60L)} دقیقه مانده"
        }
    }

    /**
     * Uses binary units. For example, 1,572,864 bytes is 1.5 MB and prints "1.5" with the Persian
     * decimal separator. Anything under 1 MiB shows whole kilobytes, truncated, so 500 bytes shows
     * as zero.
     */
    private fun bytesLabel(bytes: Long): String = when {
        bytes >= 1024L * 1024L -> {
            // The format uses Locale.US so the separator is always a dot before it is replaced. A
            // locale with a comma separator would leave the replace with nothing to match.
            val mb = bytes.toDouble() / (1024.0 * 1024.0)
            "${persianDigits(String.format(Locale.US, "%.1f", mb).replace('.', '٫'))} مگابایت"
        }
        else -> "${persianDigits(bytes / 1024L)} کیلوبایت"
    }

    /** Gigabyte-scale values, e.g. "۲٫۱ گیگابایت". */
    private fun sizeLabel(bytes: Long): String {
        // Under 1 GiB the megabyte/kilobyte wording of bytesLabel is used instead.
        if (bytes.toDouble() < 1024.0 * 1024.0 * 1024.0) return bytesLabel(bytes)
        val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        return "${persianDigits(String.format(Locale.US, "%.1f", gb).replace('.', '٫'))} گیگابایت"
    }

    private fun pauseIntent(context: Context): PendingIntent {
        val intent = Intent(context, CfDownloadService::class.java).apply {
            action = ACTION_PAUSE_ALL
        }
        // Request code 1 keeps this PendingIntent separate from the resume intents (codes 2 and
        // 3). FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
        return PendingIntent.getService(
            context,
            1,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun resumeDownloadsIntent(context: Context): PendingIntent {
        val intent = DownloadService.buildResumeDownloadsIntent(
            context,
            CfDownloadService::class.java,
            true,
        )
        // From API 26 (Android O) the resume action goes through getForegroundService, because
        // starting the download service from a notification tap is a background start.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                context,
                3,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            PendingIntent.getService(
                context,
                3,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }

    /**
     * Differs from resumeDownloadsIntent in sending a set-stop-reason intent with a null id and
     * reason 0 instead of a resume-downloads intent. It uses request code 2 so both can exist at
     * once.
     */
    private fun resumeIntent(context: Context): PendingIntent {
        val intent = DownloadService.buildSetStopReasonIntent(
            context,
            CfDownloadService::class.java,
            null,
            Download.STOP_REASON_NONE,
            true,
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                context,
                2,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            PendingIntent.getService(
                context,
                2,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }

    /**
     * One notification summarizing every active item.
     */
    fun progress(
        context: Context,
        items: List<Download>,
        notMetReasons: Int,
    ): Notification {
        // Only items with status 2 or 0 count toward the title, totals and percentage. Every other
        // status is ignored.
        val active = items.filter {
            it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED // downloading + queued
        }
        val downloading = active.filter { it.state == Download.STATE_DOWNLOADING }
        // Speed counts only downloading items, since queued ones transfer nothing.
        val bytesPerSecond =
            downloading.sumOf { CfDownloads.speedOf(it.request.id) }.toDouble()
        // Negative (unknown) totals count as zero here, but allSized below then suppresses the
        // percentage anyway.
        val knownTotal = active.sumOf { it.contentLength.coerceAtLeast(0L) }
        val downloaded = active.sumOf { it.bytesDownloaded }
        val allSized = active.isNotEmpty() && active.all { it.contentLength > 0L }
        // A percentage is shown only when every active item has a known size. For example, totals
        // of 100 and 300 with 50 and 100 downloaded give 150*100/400 = 37. One unsized item gives
        // -1.
        val percent = if (allSized && knownTotal > 0L) {
            ((downloaded * 100L) / knownTotal).toInt()
        } else {
            -1
        }
        // A single active item is titled by its own name. Otherwise the title shows the active
        // count, which can read zero when the list is empty.
        val single = active.singleOrNull()
        val title = single?.let(CfDownloads::title)
            ?: "دانلود ${persianDigits(active.size)} فایل"
        // Checked in order: the network wait from bit 2 of notMetReasons overrides everything,
        // then "queued" when nothing is downloading, then the reconnect message when every
        // downloading item is retrying. Otherwise up to four parts are joined with " · ": percent,
        // done-of-total, speed and time left. Speed and time left appear only above 1 KB/s.
        val text = when {
            // Waiting for an unmetered network.
            notMetReasons and Requirements.NETWORK_UNMETERED != 0 ->
                "در انتظار وای‌فای"

            downloading.isEmpty() -> "در صف"
            downloading.all { CfDownloads.isRetrying(it.request.id) } ->
                "اتصال قطع شد؛ دوباره وصل می‌شویم"
            else -> listOfNotNull(
                if (percent >= 0) "${persianDigits(percent)}٪" else null,
                if (allSized && knownTotal > 0L) "${sizeLabel(downloaded)} از ${sizeLabel(knownTotal)}" else null,
                if (bytesPerSecond > 1024) "${bytesLabel(bytesPerSecond.toLong())}/ثانیه" else null,
                if (allSized && bytesPerSecond > 1024) remaining(knownTotal - downloaded, bytesPerSecond) else null,
            ).joinToString(" · ")
        }
        // The progress bar is indeterminate only when the percentage is unknown and something is
        // actually downloading. Queued-only state shows an empty determinate bar. setOnlyAlertOnce
        // and setSilent keep repeated rebuilds from making noise.
        return NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(CfDownloads.launchIntent(context))
            .setProgress(100, if (percent >= 0) percent else 0, percent < 0 && downloading.isNotEmpty())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .addAction(0, "توقف همه", pauseIntent(context))
            .build()
    }

    /**
     * Conditions are met again; the action resumes the downloads.
     */
    fun showConditionsMet(context: Context) {
        // Quietly does nothing when the manager is unavailable or the user has turned
        // notifications off. Every show* method follows the same pattern.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("دانلودها آماده‌ی ادامه است")
            .setContentText("برای ادامه‌ی دانلودها «ادامه» را بزنید.")
            .setContentIntent(CfDownloads.launchIntent(context))
            .setSilent(true)
            .setAutoCancel(true)
            .addAction(0, "ادامه", resumeDownloadsIntent(context))
            .build()
        // runCatching drops any exception from notify, so a failed post never reaches the caller.
        runCatching { nm.notify(PAUSED_ID, notification) }
    }

    fun cancelPaused(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(PAUSED_ID)
    }

    /**
     * Maps a failure kind to user text. For PERMANENT, a "no_space" cause wins over an HTTP
     * status, and a status of 0 or below falls through to the generic message.
     */
    private fun failureText(failure: DownloadFailure): String = when (failure.kind) {
        FailureKind.CHANGED -> "فایل تغییر کرده است. برای شروع دوباره برنامه را باز کنید."
        FailureKind.LINK -> "برای ادامه، برنامه را باز کنید."
        FailureKind.TRANSIENT -> "اتصال برقرار نشد. برای تلاش دوباره برنامه را باز کنید."
        FailureKind.STALLED -> "دانلود پیش نرفت و متوقف شد. برای تلاش دوباره برنامه را باز کنید."
        FailureKind.PERMANENT -> when {
            failure.cause == "no_space" -> "فضای کافی در گوشی نیست."
            failure.httpStatus > 0 ->
                "سرور پاسخ نداد (کد ${persianDigits(failure.httpStatus)}). کمی بعد دوباره امتحان کنید."
            else -> "دانلود انجام نشد. دوباره امتحان کنید."
        }
    }

    /**
     * The mask keeps the low 12 bits of the hash, so ids land in 7400..11495. Two ids whose hashes
     * share those bits use the same slot, and the later notice replaces the earlier one.
     */
    private fun failedId(id: String): Int =
        FAILED_BASE + (id.hashCode() and 0x0FFF)

    /**
     * Its action uses resumeIntent, the stop-reason reset, not resumeDownloadsIntent.
     */
    fun showNoSpace(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("فضای کافی برای دانلود نیست")
            .setContentText("کمی جا باز کنید و دانلودها را ادامه دهید.")
            .setContentIntent(CfDownloads.launchIntent(context))
            .setSilent(true)
            .setAutoCancel(true)
            .addAction(0, "ادامه", resumeIntent(context))
            .build()
        runCatching { nm.notify(PAUSED_ID, notification) }
    }

    /** An item failed terminally. */
    fun showFailed(context: Context, id: String, title: String, failure: DownloadFailure) {
        // Only converts the failure into text. Posting and slot choice happen in
        // showFailedMessage.
        showFailedMessage(context, id, title, failureText(failure))
    }

    fun showFailedMessage(context: Context, id: String, title: String, message: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(CfDownloads.launchIntent(context))
            .setSilent(true)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(failedId(id), notification) }
    }

    /**
     * Must be given the same id string that was shown, since the slot is derived from its hash.
     */
    fun cancelFailed(context: Context, id: String) {
        context.getSystemService(NotificationManager::class.java)?.cancel(failedId(id))
    }

    /**
     * Same layout as showPaused but with explanatory text, and its action resumes downloads
     * instead of resetting the stop reason.
     */
    fun showSystemLimit(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("دانلودها متوقف شد")
            .setContentText(
                "گوشی دانلود در پس‌زمینه را متوقف کرد. برای ادامه، «ادامه» را بزنید.",
            )
            .setContentIntent(CfDownloads.launchIntent(context))
            .setSilent(true)
            .setAutoCancel(true)
            .addAction(0, "ادامه", resumeDownloadsIntent(context))
            .build()
        runCatching { nm.notify(PAUSED_ID, notification) }
    }

    fun showPaused(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("دانلودها متوقف شد")
            .setContentIntent(CfDownloads.launchIntent(context))
            .setSilent(true)
            .setAutoCancel(true)
            .addAction(0, "ادامه", resumeIntent(context))
            .build()
        runCatching { nm.notify(PAUSED_ID, notification) }
    }

    /**
     * Has no action button. Tapping opens the app through the launch intent, and auto-cancel
     * removes the notice.
     */
    fun showScheduleReady(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CfDownloads.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("زمان دانلود شروع شد")
            .setContentText("برای ادامه‌ی دانلودها، برنامه را باز کنید.")
            .setContentIntent(CfDownloads.launchIntent(context))
            .setSilent(true)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(PAUSED_ID, notification) }
    }
}
