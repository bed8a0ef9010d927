/*
 * Subclasses name a Service class, and start packs that class name into a job for
 * ExpeditedJobService. JobHandler then starts that service in the foreground when the job runs.
 */
package unnamed;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.zalrenex.maas360.android.maas360vpn.foregroundservice.system.ExpeditedJobService;

/**
 * Starts a service in the foreground through an expedited job, which may start foreground
 * services while the app is in the background.
 */
public abstract class ForegroundServiceWrapper {

    public static final String TAG = ForegroundServiceWrapper.class.getSimpleName();

    /**
     * Every subclass schedules with this one id, so a job still pending is replaced by the next
     * start.
     */
    public static final int JOB_ID = 16;

    public static final String EXTRA_SERVICE_CLASS = "EXTRA_SERVICE_CLASS";

    public abstract Class<? extends Service> getServiceClass();

    /**
     * Schedules the job for ExpeditedJobService; its extras name the service to start.
     */
    public void start(Context context) {
        PersistableBundle extras = new PersistableBundle();
        // Only the class name is sent, because a PersistableBundle cannot hold a Class; JobHandler
        // turns the name back into a class with Class.forName.
        extras.putString(EXTRA_SERVICE_CLASS, getServiceClass().getName());
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, ExpeditedJobService.class))
                .setExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Expedited jobs exist only from Android 12; earlier versions run this as an ordinary
            // job.
            builder.setExpedited(true);
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = jobScheduler.schedule(builder.build());
        Logger.info(TAG, "Scheduled job for " + getServiceClass().getSimpleName() + ", result " + result);
    }
}
