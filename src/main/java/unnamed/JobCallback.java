package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Reports the end of the poll job to the JobScheduler. */
public final class JobCallback implements PollCallback {
    private final JobService service;
    private final JobParameters params;

    public JobCallback(JobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public void onComplete() {
        service.jobFinished(params, false);
    }
}
