/*
 * Registers two notification channels on Android 8.0 and later: a low-importance one for service
 * status and a high-importance one for the connect request. The ids come from getChannelId and the
 * titles from AppResources.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The app's notification channels: the service status, and the request to connect a profile.
 */
public class ChannelHelper {

    public static void createNotificationChannels(Context context) {
        // Channels do not exist before API 26. Calling createNotificationChannel with an existing
        // id only updates that channel, so calling this at every start adds nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannelBuilder.Builder(getChannelId("STARTING"),
                NotificationManager.IMPORTANCE_LOW).setName(context.getString(AppResources.title_notifications))
                .build().createNotificationChannel());
        notificationManager.createNotificationChannel(new NotificationChannelBuilder.Builder(getChannelId("CONNECT"),
                NotificationManager.IMPORTANCE_HIGH).setName(context.getString(AppResources.title_notification_connect_vpn))
                .build().createNotificationChannel());
    }

    /**
     * The type is appended to a fixed prefix, so code that posts notifications must pass the same
     * type strings used above.
     */
    public static String getChannelId(String type) {
        return "MaaS360_VPN_" + type;
    }
}
