/*
 * Keeps one application-context instance that ExpeditedJobService calls into. startJob reads the
 * service class name that ForegroundServiceWrapper stored in the job extras and starts that
 * service in the foreground; stopJob only logs.
 */
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Runs the jobs of ExpeditedJobService: starts the service named in the job in the foreground.
 */
public class JobHandler {

    public static final String TAG = JobHandler.class.getSimpleName();

    private static JobHandler instance;

    private final Context context;

    private JobHandler(Context context) {
        this.context = context;
    }

    /** One handler per Application. */
    public static synchronized JobHandler getInstance(Context context) {
        Context app = context.getApplicationContext();
        // As in the other singletons here, a different application context replaces the instance.
        if (instance == null || instance.context != app) {
            instance = new JobHandler(app);
        }
        return instance;
    }

    /**
     * Starts the named service in the foreground. Returns false: the job is finished once the
     * service is started.
     */
    public boolean startJob(JobService jobService, JobParameters params) {
        String serviceClass = params.getExtras().getString(ForegroundServiceWrapper.EXTRA_SERVICE_CLASS);
        try {
            // A missing extra, an unknown class or a refused start is only logged, and the job
            // still reports that it has finished.
            ContextCompat.startForegroundService(context, new Intent(context, Class.forName(serviceClass)));
            Logger.info(TAG, "Started " + serviceClass + " in the foreground");
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        // Returning false tells JobScheduler that no work continues on another thread, so the job
        // is released at once.
        return false;
    }

    /**
     * The job finishes as it starts, so there is nothing to stop or reschedule.
     */
    public boolean stopJob(JobService jobService, JobParameters params) {
        Logger.info(TAG, "Job " + params.getJobId() + " stopped");
        return false;
    }
}
