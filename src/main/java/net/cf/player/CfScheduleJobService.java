/*
 * Runs the schedule check when the job fires. Returning false from both callbacks reports the work
 * as finished and asks for no reschedule.
 */
package net.cf.player;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class CfScheduleJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        params.getClass();
        CfSchedule.INSTANCE.check(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        params.getClass();
        return false;
    }
}
