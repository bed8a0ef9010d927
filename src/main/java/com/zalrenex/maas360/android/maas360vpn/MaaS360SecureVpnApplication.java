/*
 * Starts the VPN app's one-time initialization in the background as soon as the application
 * context is attached, then sets up file logging and a process-wide crash handler. Broadcasts
 * handed to queueBroadcast are held in a shared list until initialization succeeds. The background
 * task then replays them, and once appReady is set, later calls send immediately. If
 * initialization fails, the queue is discarded on the main thread. The crash handler logs the
 * exception, schedules ConnectVpnActivity to reopen when the crash happened on the main thread,
 * and then passes the exception to the previously installed handler.
 */
package com.zalrenex.maas360.android.maas360vpn;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zalrenex.maas360.android.maas360vpn.ui.activities.ConnectVpnActivity;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppInitializer;
import unnamed.Logger;
import unnamed.Pendings;
import unnamed.VpnAppsFormatter;

public class MaaS360SecureVpnApplication extends Application {

	private Context context;
	private static MaaS360SecureVpnApplication instance;
	private static final String TAG = MaaS360SecureVpnApplication.class.getSimpleName();
	/**
	 * Guarded by its own monitor because callers' threads fill it while the initialization task's
	 * worker thread drains it.
	 */
	private final List<Intent> queuedBroadcasts = new ArrayList<Intent>();
	/**
	 * Written by the background task and read from other threads through isAppReady, so volatile
	 * makes the new value visible without locking.
	 */
	private volatile boolean appReady;

	private InitTask initTask;

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set before the task starts because the task reads the application back through
		// getInstance().
		instance = this;
		this.context = base;
		
		initTask = new InitTask();
		// Initialization runs off the main thread, and appReady stays false until it completes.
		initTask.execute();

		Logger.setTag("MaaS360");
		Logger.setLogLevel(Log.WARN);

		// Creating Log files
		String dir = VpnAppsFormatter.getLogDirectory(context);
		Logger.initLogFiles(dir + "MaaS360_vpn_logs.txt", dir + "MaaS360_vpn_x_logs.txt", dir + "MaaS360_vpn_upgrade_logs.txt", null,
				dir + "MaaS360_vpn_connection_logs.txt");

		// Log App Version Name and Number
		logAppVersion();

		installUncaughtExceptionHandler();
	}

	private void logAppVersion() {
		Logger.info(TAG, "App Ver Name : ", VpnAppsFormatter.getVersionName(context));
		Logger.info(TAG, "App Ver Num : ", String.valueOf(VpnAppsFormatter.getVersionCode(context)));
	}

	private void clearQueuedBroadcasts() {
		Logger.info(TAG, "Clearing queued broadcasts");
		synchronized (queuedBroadcasts) {
			queuedBroadcasts.clear();
		}
	}

	private void sendQueuedBroadcasts() {
		Logger.info(TAG, "Processing queued broadcasts " + queuedBroadcasts.size());
		synchronized (queuedBroadcasts) {
			for (final Intent queuedIntent : queuedBroadcasts) {
				// Marks each replayed intent so receivers can tell it was delayed rather than sent
				// live.
				queuedIntent.putExtra("EXTRA_QUEUED_BROADCAST", true);
				sendBroadcast(queuedIntent);
			}
			// Cleared inside the same lock, so an intent added meanwhile waits on the lock and is
			// kept for the next send.
			queuedBroadcasts.clear();
		}
	}

	private class InitTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.info(TAG, "Initialization task for vpn app in progress");
			boolean rv = true;
			try {
				loadLibraries();
				AppInitializer.getInstance(MaaS360SecureVpnApplication.getInstance()).initialize();
				Logger.info(TAG, "isAppInitializationDone ; so setting the variable");
				appReady = true;
			} catch (Exception e) {
				Logger.info(TAG, "Exception in initializing vpn app");
				Logger.info(TAG, "isAppInitializationDone failed; so setting the variable");
				appReady = false;
				rv = false;
			}
			// Replays queued broadcasts from the worker thread right after success; on failure the
			// list is left for onPostExecute to clear.
			if (rv) {
				sendQueuedBroadcasts();
			}
			return rv;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure nothing was sent and appReady stays false, so the queued broadcasts are
			// dropped rather than replayed.
			if (!result) {
				clearQueuedBroadcasts();
			}

		}
	}

	/**
	 * Loads the SQLCipher native libraries.
	 */
	public void loadLibraries() {
		Logger.info(TAG, "Loading Libraries.");
		SQLiteDatabase.loadLibs(context);
	}

	public static MaaS360SecureVpnApplication getInstance() {
		return instance;
	}

	public boolean isAppReady() {
		Logger.info(TAG, "app readiness = " + appReady);
		return appReady;
	}

	public void queueBroadcast(final Intent intent) {
		synchronized (queuedBroadcasts) {
			queuedBroadcasts.add(intent);
		}

		// Once ready, the just-added intent is sent at once along with anything still queued;
		// before that, it waits for the init task.
		if (isAppReady()) {
			Logger.info(TAG, "processing broadcast");
			sendQueuedBroadcasts();
		}
	}

	private void installUncaughtExceptionHandler() {

		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Wraps the previous default handler so the system's usual crash handling still runs
		// afterward.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				try {
					Logger.error("UNCAUGHT EXCEPTION", ex);

					if (Looper.getMainLooper() == Looper.myLooper()) {
						/*
						 * The uncaught exception is thrown in the main looper,
						 * hence the connect activity is scheduled to start
						 * again through an alarm.
						 */
						Logger.info(TAG, "In the looper");
						Intent startActivityIntent = new Intent(MaaS360SecureVpnApplication.this.getApplicationContext(),ConnectVpnActivity.class);
						startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityIntent.setAction("CONNECT_ALWAYS_ON_VPN_ACTION");

						PendingIntent pendingIntent = Pendings.getActivity(MaaS360SecureVpnApplication.getInstance(), 0,
								startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager mgr = (AlarmManager) MaaS360SecureVpnApplication.this.getSystemService(Context.ALARM_SERVICE);
						// ELAPSED_REALTIME set to the current elapsedRealtime() makes the alarm
						// due at once, and the alarm service, not this process, delivers the
						// PendingIntent that relaunches the activity.
						mgr.set(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime(), pendingIntent);
						Logger.info(TAG, "In the looper");
					}
				} catch (Exception e) {
					Logger.error("Failed to cleanup after uncaught exception", e);
				}
				// Runs even if the restart logic threw, so the error entry reaches the log files
				// before control passes to the previous handler.
				Logger.flush();
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}
}
