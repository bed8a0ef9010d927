/*
 * Robolectric tests of the VPN app's startup and crash paths: broadcasts that arrive before and
 * after initialization, the expedited job that keeps an initializing notification in the
 * foreground, the toast receiver and the uncaught exception handler. HeldApp replaces the
 * application so that its init task runs on a paused executor, which lets each test choose whether
 * the app is ready when a broadcast arrives. It also installs a recording default handler before
 * the app's own, so tests can see that crashes are passed on. runJob turns a pending JobInfo into
 * JobParameters by reflection and creates the service that the job starts.
 */
package com.zalrenex.maas360.android.maas360vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.zalrenex.maas360.android.maas360vpn.core.ForegroundInitializationService;
import com.zalrenex.maas360.android.maas360vpn.core.ForegroundInitializationServiceWrapper;
import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;
import com.zalrenex.maas360.android.maas360vpn.foregroundservice.system.ExpeditedJobService;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.ConnectVpnActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppResources;
import unnamed.ForegroundServiceWrapper;
import unnamed.ManagerFactory;
import unnamed.ProfileUris;
import unnamed.VpnAppsFormatter;

/**
 * Config swaps in HeldApp; each test gets a new application instance, whose attachBaseContext
 * resets the static state below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartupJobsTest.HeldApp.class)
public class StartupJobsTest {

    /**
     * Prefix of the receiver action names; the tests append CONNECT_ALWAYS_ON_ACTION and
     * SHOW_TOAST to it.
     */
    static final String ACTION = "com.zalrenex.maas360.android.maas360vpn.receivers.";

    /** The app as it is; its init task waits until the test runs it, and a crash handler sits before it. */
    public static class HeldApp extends MaaS360SecureVpnApplication {
        /**
         * These fields are static because Robolectric creates the application, so tests reach its
         * executor and flags through the class.
         */
        static PausedExecutorService init;
        static boolean librariesMissing;
        static final List<Throwable> previousHandlerGot = new ArrayList<>();

        @Override
        public void loadLibraries() {
            // When a test sets this flag, library loading throws, so initialization fails at that
            // step.
            if (librariesMissing) {
                throw new IllegalStateException("libraries not loaded");
            }
            super.loadLibraries();
        }

        @Override
        public void attachBaseContext(Context base) {
            librariesMissing = false;
            init = new PausedExecutorService();
            // AsyncTask work goes to the paused executor, so the init task stays queued until a
            // test calls init.runAll().
            ShadowPausedAsyncTask.overrideExecutor(init);
            previousHandlerGot.clear();
            // Set before super.attachBaseContext, so any handler the app installs afterwards finds
            // this one as the existing default, and the tests can check which crashes reached it.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot.add(e));
            super.attachBaseContext(base);
        }
    }

    private HeldApp app;

    @Before
    public void setUp() {
        app = (HeldApp) RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report permission as granted, so connects
        // do not stop for a consent intent.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void bootBeforeReadyQueuesShowsInitializingAndConnectsAlwaysOnWhenReady() throws Exception {
        long id = addProfile("Office", true);
        // A boot broadcast before init finishes starts no VPN; instead it schedules the wrapper
        // job, whose service sits in the foreground while the app initializes.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(app.isAppReady());
        JobInfo job = jobs().getPendingJob(ForegroundServiceWrapper.JOB_ID);
        ShadowService initializing = shadowOf(runJob(job));
        assertNull(shadowOf(app).peekNextStartedService());

        // Running the queued init makes the app ready; the boot is then replayed as a
        // CONNECT_ALWAYS_ON_ACTION broadcast marked EXTRA_QUEUED_BROADCAST, at index 1 after the
        // original boot.
        HeldApp.init.runAll();
        idle();

        Intent replayed = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(ACTION + "CONNECT_ALWAYS_ON_ACTION", replayed.getAction());
        assertTrue(replayed.getBooleanExtra("EXTRA_QUEUED_BROADCAST", false));
        // The always-on profile is started in OpenVPNService by its id; afterwards the
        // initializing service leaves the foreground, stops itself, and its job is no longer
        // pending.
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), connect.getComponent().getClassName());
        assertEquals(id, connect.getLongExtra("VPN_PROFILE_ID", -1));
        assertTrue(initializing.isForegroundStopped());
        assertTrue(initializing.isStoppedBySelf());
        assertNull(jobs().getPendingJob(ForegroundServiceWrapper.JOB_ID));
    }

    @Test
    public void failedInitSendsNoQueuedBroadcast() {
        // When library loading fails, init does not complete and the app stays not ready; the only
        // broadcast on record is the boot itself, so nothing queued is replayed.
        HeldApp.librariesMissing = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        HeldApp.init.runAll();
        idle();
        assertFalse(app.isAppReady());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void readyWithoutAlwaysOnDisconnectsStaleConnectedProfileOnly() {
        // Init runs first, so the package-replaced broadcast is handled at once; with no always-on
        // profile, the stored profileConnected id 7 gets a STOP_VPN for that id.
        HeldApp.init.runAll();
        addProfile("Home", false);
        ManagerFactory.getInstance().getKeyValueStore(app).put("profileConnected", "7");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_VPN", stop.getAction());
        assertEquals(7L, stop.getLongExtra("VPN_PROFILE_ID", -1));

        // Once nothing is recorded as connected, CONNECT_ALWAYS_ON_ACTION starts no service and
        // schedules no job.
        ManagerFactory.getInstance().getKeyValueStore(app).remove("profileConnected");
        app.sendBroadcast(new Intent(ACTION + "CONNECT_ALWAYS_ON_ACTION").setPackage(app.getPackageName()));
        idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(jobs().getAllPendingJobs().isEmpty());
    }

    @Test
    public void showToastShowsInactivityAndTimeoutToastsOnly() {
        // Only the inactive and connection-timeout-error codes show toasts; tls-error and a
        // broadcast with no bundle show none, so two toasts in all.
        showToast("inactive");
        assertEquals(app.getString(AppResources.toast_for_inactivity_disconnect), ShadowToast.getTextOfLatestToast());
        showToast("connection-timeout-error");
        assertEquals(app.getString(AppResources.connection_error_message), ShadowToast.getTextOfLatestToast());
        showToast("tls-error");
        app.sendBroadcast(new Intent(ACTION + "SHOW_TOAST").setPackage(app.getPackageName()));
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void mainThreadCrashIsLoggedFlushedAndSchedulesConnectActivity() throws Exception {
        RuntimeException crash = new RuntimeException("boom on main");
        // Calls the default handler on the test thread, which is the main looper thread under
        // Robolectric, so the main-thread path runs. The crash is written to the main log, an
        // elapsed-realtime alarm is set to open ConnectVpnActivity with the always-on connect
        // action, and the exception is handed to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertTrue(mainLog().contains("UNCAUGHT EXCEPTION") && mainLog().contains("boom on main"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ConnectVpnActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("CONNECT_ALWAYS_ON_VPN_ACTION", restart.getAction());
        assertEquals(Collections.singletonList(crash), HeldApp.previousHandlerGot);
    }

    @Test
    public void crashOffTheMainThreadIsLoggedWithoutRestart() throws Exception {
        // A crash on a new thread is still logged and passed on to the previous handler, but it
        // sets no restart alarm.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom off main"); });
        worker.start();
        worker.join();

        assertTrue(mainLog().contains("boom off main"));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals("boom off main", HeldApp.previousHandlerGot.get(0).getMessage());
    }

    @Test
    public void expeditedJobStartsNamedServiceInForegroundWithItsNotification() throws Exception {
        // Starting the wrapper schedules an expedited job for ExpeditedJobService under the shared
        // JOB_ID.
        new ForegroundInitializationServiceWrapper().start(app);
        JobInfo job = jobs().getPendingJob(ForegroundServiceWrapper.JOB_ID);
        assertEquals(ExpeditedJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isExpedited());

        // The started service shows notification id 16, with the initializing title and the VPN
        // icon, as its foreground notification.
        ShadowService service = shadowOf(runJob(job));
        assertEquals(16, service.getLastForegroundNotificationId());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_initializing), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_vpn_notification, notification.getSmallIcon().getResId());
    }

    /** Runs the job as the system would, then creates the service it started. */
    private ForegroundInitializationService runJob(JobInfo job) throws Exception {
        // Picks the public JobParameters constructor with the most parameters and fills it by
        // type: the first int gets the job id and later ints 0, booleans get false, the
        // PersistableBundle gets the job's extras, and everything else gets null.
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            args[i] = type == int.class ? (Object) (Arrays.asList(args).contains(job.getId()) ? 0 : job.getId())
                    : type == boolean.class ? false : type == PersistableBundle.class ? job.getExtras() : null;
        }
        JobParameters params = (JobParameters) constructor.newInstance(args);
        // onStartJob must return false, since its work ends once it has started the foreground
        // service; the intent it started is then used to create that service.
        assertFalse(Robolectric.buildService(ExpeditedJobService.class).create().get().onStartJob(params));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundInitializationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ForegroundInitializationService.class, started).create().get();
    }

    private long addProfile(String name, boolean alwaysOn) {
        VpnInfo vpnInfo = new VpnInfo();
        vpnInfo.setServerName("vpn.example.test");
        vpnInfo.setAlwaysOn(alwaysOn);
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("DATA", vpnInfo.toJson());
        // Inserts into the profile provider with only a name and VpnInfo JSON, skipping the policy
        // parser, and returns the new row id.
        return ContentUris.parseId(app.getContentResolver().insert(ProfileUris.CONTENT_URI, values));
    }

    private void showToast(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("CONNECTION_ERROR", error);
        // The receiver reads the error code from a bundle under BUNDLE_DATA, not from a top-level
        // extra; setPackage limits the broadcast to this app.
        app.sendBroadcast(new Intent(ACTION + "SHOW_TOAST").putExtra("BUNDLE_DATA", bundle).setPackage(app.getPackageName()));
        idle();
    }

    private String mainLog() throws Exception {
        // Reads the main log file that the crash handler writes to, in the platform's default
        // charset.
        return new String(Files.readAllBytes(Paths.get(VpnAppsFormatter.getLogDirectory(app) + "MaaS360_vpn_logs.txt")));
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    private static void idle() {
        // Runs every queued main-looper task so that broadcasts are delivered before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
