/*
 * Restarts the download service once its requirements are met. schedule books one
 * CfDownloadRequirementsJob with JobScheduler for the network and charging requirements, and
 * start, run by that job, checks them again and starts the service with the action it was given.
 * When the system refuses to start the service from the background, a notice lets the user
 * resume.
 */
package net.cf.player

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.scheduler.Scheduler

class CfDownloadScheduler(context: Context) : Scheduler {
    private val context = context.applicationContext

    override fun schedule(requirements: Requirements, servicePackage: String, serviceAction: String): Boolean {
        val supported = getSupportedRequirements(requirements)
        val extras = PersistableBundle()
        extras.putString(KEY_ACTION, serviceAction)
        extras.putString(KEY_PACKAGE, servicePackage)
        extras.putInt(KEY_REQUIREMENTS, requirements.requirements)
        val network = when {
            supported.isUnmeteredNetworkRequired -> JobInfo.NETWORK_TYPE_UNMETERED
            supported.isNetworkRequired -> JobInfo.NETWORK_TYPE_ANY
            else -> JobInfo.NETWORK_TYPE_NONE
        }
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, CfDownloadRequirementsJob::class.java))
            .setRequiredNetworkType(network)
            .setRequiresCharging(supported.isChargingRequired)
            .setExtras(extras)
            .build()
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return false
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }

    override fun cancel(): Boolean {
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        return true
    }

    override fun getSupportedRequirements(requirements: Requirements): Requirements =
        requirements.filterRequirements(SUPPORTED)

    companion object {
        private const val JOB_ID = 7302
        private const val KEY_ACTION = "service_action"
        private const val KEY_PACKAGE = "service_package"
        private const val KEY_REQUIREMENTS = "requirements"
        private const val SUPPORTED =
            Requirements.NETWORK or Requirements.NETWORK_UNMETERED or Requirements.DEVICE_CHARGING

        /** Runs the job: false when nothing is left to do, with a reschedule while requirements are unmet. */
        @JvmName("start")
        internal fun start(service: JobService, params: JobParameters): Boolean {
            val extras = params.extras
            if (Requirements(extras.getInt(KEY_REQUIREMENTS)).getNotMetRequirements(service) != 0) {
                service.jobFinished(params, true)
                return false
            }
            val intent = Intent(extras.getString(KEY_ACTION)).setPackage(extras.getString(KEY_PACKAGE))
            try {
                Util.startForegroundService(service, intent)
            } catch (e: IllegalStateException) {
                // Background starts of a foreground service are refused from Android 12 on.
                CfDownloadNotifications.showConditionsMet(service)
            }
            return false
        }
    }
}
