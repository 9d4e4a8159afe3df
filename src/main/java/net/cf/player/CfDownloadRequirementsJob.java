/*
 * Entry point the job scheduler calls once download requirements are met. onStartJob forwards to
 * CfDownloadScheduler and returns its result, and onStopJob returns false so a stopped job is not
 * rescheduled.
 */
package net.cf.player;

import android.app.job.JobParameters;
import android.app.job.JobService;

// JobService started when scheduled download requirements are met; the work
// is handed to CfDownloadScheduler.
public final class CfDownloadRequirementsJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        params.getClass();
        return CfDownloadScheduler.Companion.start(this, params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        params.getClass();
        return false;
    }
}
