/*
 * Forwards each job the system starts or stops to the JobHandler singleton and returns its answer,
 * so whether work goes on, or is rescheduled after a stop, is decided there; a null JobParameters
 * is only logged.
 */
package com.zalrenex.maas360.android.maas360vpn.foregroundservice.system;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.JobHandler;
import unnamed.Logger;

/**
 * A JobService that hands its jobs to the job handler.
 */
public class ExpeditedJobService extends JobService {
    public static final String TAG = ExpeditedJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (params != null) {
            Logger.debug(TAG, "onStartJob jobId=" + params.getJobId());
            return JobHandler.getInstance(getApplicationContext())
                    .startJob(this, params);
        }
        // Returning false from onStartJob tells the system that no work is still running for this
        // job.
        Logger.warn(TAG, "params were null in onStartJob");
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        if (params != null) {
            Logger.debug(TAG, "onStopJob jobId=" + params.getJobId());
            return JobHandler.getInstance(getApplicationContext())
                    .stopJob(this, params);
        }
        // From onStopJob, false asks the system not to reschedule the job.
        Logger.warn(TAG, "params were null in onStopJob");
        return false;
    }

}
