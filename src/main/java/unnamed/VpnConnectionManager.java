/*
 * Lazy singleton with two connect paths. connect(Profile) records the profile as connecting in the
 * key/value store. With the VPN permission granted, it calls connect(id, name), which starts
 * OpenVPNService with the id and name as extras. Otherwise it posts a notification whose tap opens
 * ConnectVpnActivity with the same id and name in a bundle.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.ConnectVpnActivity;

/**
 * Starts OpenVPNService for a profile.
 */
public class VpnConnectionManager {

    public static final String TAG = "VpnConnectionManager";
    /**
     * Created on the first getInstance call; holds no state, and every call reads the application
     * instance.
     */
    public static VpnConnectionManager instance;

    public static synchronized VpnConnectionManager getInstance() {
        if (instance == null) {
            instance = new VpnConnectionManager();
        }
        return instance;
    }

    public void connect(long id, String name) {
        Context context = MaaS360SecureVpnApplication.getInstance();
        Intent intent = new Intent(context, OpenVPNService.class);
        // The id goes as a long under "VPN_PROFILE_ID", the same key VpnSwitchDialog's stop
        // request uses.
        intent.putExtra("VPN_PROFILE_ID", id);
        intent.putExtra("VPN_PROFILE_NAME", name);
        OpenVPNService.startOpenVpnService(context, intent);
    }

    /**
     * Connects at once when the VPN permission is granted. Otherwise a notification opens
     * ConnectVpnActivity, which asks for it.
     */
    public void connect(Profile profile) {
        Context context = MaaS360SecureVpnApplication.getInstance();
        // Written before the permission check, so the profile counts as connecting on both paths.
        // The id is stored as decimal text, so 12 becomes "12", and
        // VpnSwitchDialog.onProfileDisconnected removes it.
        ManagerFactory.getInstance().getKeyValueStore(context).put("profileConnecting", String.valueOf(profile.getId()));
        // VpnService.prepare returns null once the user has granted this app the VPN permission;
        // otherwise it returns the consent intent, and the notification path below runs.
        if (VpnService.prepare(context) == null) {
            connect(profile.getId(), profile.getName());
            return;
        }
        Logger.d(TAG, "VPN permission needed for ", profile.getName());
        Bundle bundle = new Bundle();
        bundle.putLong("VPN_PROFILE_ID", profile.getId());
        bundle.putString("VPN_PROFILE_NAME", profile.getName());
        Intent intent = new Intent(context, ConnectVpnActivity.class);
        intent.setAction("CONNECT_ALWAYS_ON_VPN_ACTION");
        intent.putExtra("BUNDLE_DATA", bundle);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = Pendings.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Channels must exist before posting on Android O and later. There the builder uses the
        // CONNECT channel; below O it uses the channel-less constructor.
        ChannelHelper.createNotificationChannels(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, ChannelHelper.getChannelId("CONNECT"))
                : new Notification.Builder(context);
        Notification notification = builder
                .setContentTitle(context.getString(AppResources.title_notification_connect_vpn))
                .setContentText(context.getString(AppResources.notification_content_vpn))
                .setSmallIcon(ProfileResources.ic_vpn_notification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed tag and id 1 mean a new request replaces one still showing, and auto-cancel
        // removes the notification when it is tapped.
        notificationManager.notify("MaaS360_VPN_Connection_Notification", 1, notification);
    }
}
