/*
 * Runs a foreground service on Android 8.0 and later that shows a low-importance "initializing"
 * notification until stopService is called. startService launches it, onCreate stores the running
 * object in the static instance field and promotes it to the foreground, stopService uses that
 * field to remove the notification and stop it, and onDestroy clears the field. On older versions
 * both static methods do nothing.
 */
package com.zalrenex.maas360.android.maas360vpn.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import unnamed.Logger;
import com.zalrenex.maas360.android.maas360vpn.R;

@TargetApi(26)
public class ForegroundInitializationService extends Service {

    public static final String TAG = ForegroundInitializationService.class.getSimpleName();

    /**
     * Null whenever no service object is alive, so stopService called before onCreate or after
     * onDestroy has no effect.
     */
    public static ForegroundInitializationService instance;

    public static void startService(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                // Any exception from the start request is logged and not rethrown to the caller.
                context.startForegroundService(new Intent(context,
                        ForegroundInitializationService.class));
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    public static void stopService() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                // stopSelf below reads the static field again rather than this local.
                Service current = instance;
                if(current != null){
                    // Passing true also removes the ongoing notification.
                    current.stopForeground(true);
                    instance.stopSelf();
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelName = getResources().getString(R.string.title_notifications);


            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one given to the builder below.
            NotificationChannel mChannel = new NotificationChannel("CHANNEL ID", channelName, importance);

            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder builder =
                    new Notification.Builder(getApplicationContext(), "CHANNEL ID")
                            .setContentTitle(getResources()
                                    .getString(R.string.notification_initializing))
                                    .setOngoing(false)
                                    .setSmallIcon(R.drawable.ic_vpn_notification)
                                    .setAutoCancel(true);

            Notification notification = builder.build();


            // The service must call startForeground soon after startForegroundService, or the
            // system stops the app.
            startForeground(16, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system recreates the service and onCreate posts the
        // notification again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        /* Do nothing */
        return null;
    }
}
