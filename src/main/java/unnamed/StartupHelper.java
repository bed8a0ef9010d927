/*
 * Two calls that bracket start-up. onAppNotReady raises the initialization foreground service
 * while the app is not ready. onAlwaysOnHandled takes the service down once the broadcast is
 * handled, so it must follow the first call.
 */
package unnamed;

import android.app.job.JobScheduler;
import android.content.Context;

import com.zalrenex.maas360.android.maas360vpn.core.ForegroundInitializationService;
import com.zalrenex.maas360.android.maas360vpn.core.ForegroundInitializationServiceWrapper;

/**
 * Shows the initializing foreground service while a start-up broadcast waits for the app to be
 * ready, and stops it once that broadcast is handled.
 */
public class StartupHelper {

    public static final String TAG = StartupHelper.class.getSimpleName();

    public static void onAppNotReady(Context context) {
        Logger.info(TAG, "Starting foreground initialization");
        new ForegroundInitializationServiceWrapper().start(context);
    }

    public static void onAlwaysOnHandled(Context context) {
        Logger.info(TAG, "Stopping foreground initialization");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job under ForegroundServiceWrapper.JOB_ID is cancelled before the service is
        // stopped; cancel does nothing if no such job is pending.
        jobScheduler.cancel(ForegroundServiceWrapper.JOB_ID);
        ForegroundInitializationService.stopService();
    }
}
