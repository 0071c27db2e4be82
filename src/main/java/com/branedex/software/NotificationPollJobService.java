/*
 * Runs the background notification poll as a job; returning true keeps the job active until
 * jobFinished is called, and onStopJob's true asks for a reschedule.
 */
package com.branedex.software;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.JobCallback;

public final class NotificationPollJobService extends JobService {
    @Override
    public final boolean onStartJob(JobParameters params) {
        NotificationHelper.INSTANCE.pollAndNotifyAsync(this, new JobCallback(this, params));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return true;
    }
}
