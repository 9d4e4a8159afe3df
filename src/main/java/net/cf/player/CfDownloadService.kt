/*
 * The download service that CfDownloads, CfDownloadNotifications and CfSchedule start and command:
 * media3's DownloadService over CfDownloads' manager, restarted by CfDownloadScheduler, with
 * CfDownloadNotifications' summary as its foreground notification. The summary's pause-all action
 * gives every download the user's stop reason and posts the paused notice.
 */
package net.cf.player

import android.app.Notification
import android.content.Intent
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

class CfDownloadService : DownloadService(
    CfDownloads.PROGRESS_NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CfDownloads.CHANNEL_ID,
    net.cf.app.R.string.exo_download_notification_channel_name,
    0,
) {
    override fun getDownloadManager(): DownloadManager = CfDownloads.manager(this)

    override fun getScheduler(): Scheduler = CfDownloadScheduler(this)

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        CfDownloadNotifications.progress(this, downloads, notMetRequirements)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != CfDownloadNotifications.ACTION_PAUSE_ALL) return super.onStartCommand(intent, flags, startId)
        CfDownloadNotifications.showPaused(this)
        val pause = buildSetStopReasonIntent(this, javaClass, null, CfDownloads.STOP_REASON_USER, false)
        return super.onStartCommand(pause, flags, startId)
    }
}
