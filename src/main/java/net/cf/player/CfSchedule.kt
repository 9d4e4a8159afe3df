/*
 * Keeps downloads inside a daily time window. check compares the current minute with the stored
 * start and end, and pauses or resumes downloads when the state stored through CfTuning (UNKNOWN,
 * OUTSIDE or INSIDE) differs. It then schedules a JobScheduler job for the next window start.
 * configure stores new settings and forces a fresh decision, and checkThrottled limits how often
 * check runs.
 */
package net.cf.player

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadService
import java.util.Calendar

object CfSchedule {
    const val STOP_REASON = 4

    private const val JOB_ID = 7301
    private const val UNKNOWN = -1
    private const val OUTSIDE = 0
    private const val INSIDE = 1

    private const val CHECK_INTERVAL_MS = 15_000L
    private const val JOB_WINDOW_MS = 15 * 60_000L
    private var lastCheckAt = 0L

    // 距上次检查不足 CHECK_INTERVAL_MS 时直接跳过
    fun checkThrottled(context: Context) {
        // Example: a last check at 10,000 ms and now at 20,000 ms differ by 10,000, which is under
        // 15,000, so nothing runs.
        SystemClock.elapsedRealtime().let { now ->
            if (now - lastCheckAt < CHECK_INTERVAL_MS) return
            lastCheckAt = now
        }
        check(context)
    }

    // 设置有变化时清掉记录的窗口状态,让下一次 check 重新判定
    fun configure(context: Context, enabled: Boolean, startMinute: Int, endMinute: Int) {
        // Values are clamped to the minutes of one day, so 1500 becomes 1439 and -5 becomes 0.
        val start = startMinute.coerceIn(0, 1439)
        val end = endMinute.coerceIn(0, 1439)
        // Compared before setSchedule overwrites the stored values. Setting UNKNOWN makes check
        // see a state change and apply pause or resume again under the new window; switching off
        // keeps the old state, so check releases the downloads it held.
        val changed = CfTuning.scheduleEnabled(context) != enabled ||
            CfTuning.scheduleStart(context) != start ||
            CfTuning.scheduleEnd(context) != end
        CfTuning.setSchedule(context, enabled, start, end)
        if (changed && enabled) CfTuning.setScheduleInside(context, UNKNOWN)
        check(context)
    }

    fun insideNow(context: Context): Boolean {
        if (!CfTuning.scheduleEnabled(context)) return true
        return ScheduleWindow.contains(
            minuteOfDay(),
            CfTuning.scheduleStart(context),
            CfTuning.scheduleEnd(context)
        )
    }

    fun check(context: Context) {
        val app = context.applicationContext
        if (!CfTuning.scheduleEnabled(app)) {
            // 关闭计划时,若之前有过窗口状态,放行被暂停的任务
            CfTuning.scheduleInside(app).let { prev ->
                CfTuning.setScheduleInside(app, UNKNOWN)
                cancelJob(app)
                if (prev != UNKNOWN) resumeHeld(app)
            }
            return
        }
        val inside = if (insideNow(app)) INSIDE else OUTSIDE
        // The new state is stored only when pausing or resuming succeeded, so a failed attempt is
        // tried again on the next check.
        if (CfTuning.scheduleInside(app) != inside) {
            val applied = if (inside == INSIDE) resumeHeld(app) else pauseActive(app)
            if (applied) CfTuning.setScheduleInside(app, inside)
        }
        plan(app)
    }

    // 给未设停止原因、处于状态 0/2/7 的任务设上 STOP_REASON
    private fun pauseActive(context: Context): Boolean {
        return try {
            // Matches are sent STOP_REASON through DownloadService one by one. An exception partway through
            // returns false, and items already sent keep the reason.
            val store = CfDownloads.manager(context).currentDownloads

            store.filter { it.stopReason == Download.STOP_REASON_NONE && (it.state == Download.STATE_QUEUED || it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_RESTARTING) }
                .forEach {
                    DownloadService.sendSetStopReason(
                        context, CfDownloadService::class.java, it.request.id, STOP_REASON, false
                    )
                }

            true
        } catch (_: Exception) {
            false
        }
    }

    // 清除本类设置的 STOP_REASON;失败时改为通知用户
    private fun resumeHeld(context: Context): Boolean {
        return try {
            // Only items whose stopReason equals STOP_REASON are cleared to 0, so stop reasons with other
            // values stay in place.
            CfDownloads.all(context)
                .filter { it.stopReason == STOP_REASON }
                .forEach {
                    DownloadService.sendSetStopReason(
                        context, CfDownloadService::class.java, it.request.id, Download.STOP_REASON_NONE, false
                    )
                }

            true
        } catch (_: Exception) {
            CfDownloadNotifications.showScheduleReady(context)
            false
        }
    }

    private fun plan(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val start = CfTuning.scheduleStart(context)
        // Equal start and end leave no window start to wait for, so any pending job is cancelled
        // and none is scheduled.
        if (start == CfTuning.scheduleEnd(context)) {
            scheduler.cancel(JOB_ID)
            return
        }

        val calendar = Calendar.getInstance()
        // The result is used in milliseconds as the minimum latency. The deadline adds
        // JOB_WINDOW_MS, giving the system a 15-minute span in which to start the job.
        val delayMs = ScheduleWindow.msUntilStart(
            minuteOfDay(calendar),
            calendar.get(Calendar.SECOND),
            start
        )
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, CfScheduleJobService::class.java))
            .setMinimumLatency(delayMs)
            .setOverrideDeadline(delayMs + JOB_WINDOW_MS)
            .build()
        // Scheduling errors are dropped. Reusing JOB_ID means each plan replaces the previous job
        // rather than adding one.
        runCatching { scheduler.schedule(job) }
    }

    private fun cancelJob(context: Context) {
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
    }

    /**
     * Example: 13:45 gives 13 * 60 + 45 = 825.
     */
    private fun minuteOfDay(calendar: Calendar = Calendar.getInstance()): Int =
        calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

}
