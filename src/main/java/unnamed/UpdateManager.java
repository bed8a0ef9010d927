/*
 * Lazy singleton around one AppUpdateManager built from the application context. Both public
 * methods first fetch fresh info through fetchAppUpdateInfo, waiting up to 30 seconds, and treat
 * any failure as no information. getUpdateInfo reduces the info to an available flag. startUpdate
 * continues only when an immediate update is both available and allowed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.concurrent.TimeUnit;

/**
 * Asks the store, through Play's in-app update client, whether a newer version exists and starts
 * its update flow. Both calls block on the store, so they run off the main thread.
 */
public class UpdateManager {

    public static final String TAG = "UpdateManager";
    /**
     * Created on the first getInstance call; the class lock keeps two threads from building two
     * instances.
     */
    public static UpdateManager instance;
    public final AppUpdateManager appUpdateManager;

    public UpdateManager(AppUpdateManager appUpdateManager) {
        this.appUpdateManager = appUpdateManager;
    }

    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity passed in
            // as context.
            instance = new UpdateManager(AppUpdateManagerFactory.create(context.getApplicationContext()));
        }
        return instance;
    }

    public static class UpdateInfo {
        /**
         * True only for UPDATE_AVAILABLE; every other availability state gives false.
         */
        public boolean available;
    }

    /**
     * Null when the store cannot be asked (e.g. it is not installed).
     */
    public UpdateInfo getUpdateInfo() {
        AppUpdateInfo appUpdateInfo = fetchAppUpdateInfo();
        if (appUpdateInfo == null) {
            return null;
        }
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.available = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
        return updateInfo;
    }

    /**
     * Starts the store's immediate update flow when an update is available; its result reaches
     * activity with requestCode.
     */
    public void startUpdate(Activity activity, int requestCode) {
        AppUpdateInfo appUpdateInfo = fetchAppUpdateInfo();
        // No info, no update, or a disallowed immediate type each end the call with only a warning
        // logged.
        if (appUpdateInfo == null || appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                || !appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            Logger.warn(TAG, "No update to start");
            return;
        }
        try {
            // Any exception is logged and not rethrown, so the caller gets no sign that the flow
            // failed to start.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, requestCode);
        } catch (Exception e) {
            Logger.warn(TAG, "Cannot start the update: " + e);
        }
    }

    private AppUpdateInfo fetchAppUpdateInfo() {
        try {
            // Tasks.await blocks the calling thread. It throws on task failure, on timeout, on
            // interrupt, and when called from the main thread, and each of these becomes null
            // here.
            return Tasks.await(appUpdateManager.getAppUpdateInfo(), 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.warn(TAG, "Cannot check for updates: " + e);
            return null;
        }
    }
}
