/*
 * Static helpers for ending a connection. disconnectProfile asks OpenVPNService to stop a profile.
 * onProfileDisconnected clears the connected and connecting keys and AlwaysOnChecker's fields,
 * then broadcasts a status update. showChangeSelectionAlert asks the user before stopping the
 * connected profile and selecting another. profileConnecting is the key VpnConnectionManager
 * writes.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;

/**
 * Disconnecting a profile, and switching the selection away from a connected one.
 */
public class VpnSwitchDialog {

    public static final String TAG = "VpnSwitchDialog";

    public static void disconnectProfile(long id) {
        Context context = MaaS360SecureVpnApplication.getInstance();
        Intent intent = new Intent(context, OpenVPNService.class);
        // Uses the same startOpenVpnService call as a connect, distinguished by the STOP_VPN
        // action and carrying the profile id.
        intent.setAction("STOP_VPN");
        intent.putExtra("VPN_PROFILE_ID", id);
        OpenVPNService.startOpenVpnService(context, intent);
    }

    /**
     * Clears what marks a profile connected or connecting, and tells the screens.
     */
    public static void onProfileDisconnected(long id) {
        Context context = MaaS360SecureVpnApplication.getInstance();
        Logger.d(TAG, "Profile disconnected: " + id);
        KeyValueStore store = ManagerFactory.getInstance().getKeyValueStore(context);
        // Both keys are removed, so the profile is neither connected nor connecting afterwards,
        // whichever state it was in.
        store.remove("profileConnected");
        store.remove("profileConnecting");
        // Resets AlwaysOnChecker's static alwaysOnProfileId and currentAssignedIp to null together
        // with the stored keys.
        AlwaysOnChecker.alwaysOnProfileId = null;
        AlwaysOnChecker.currentAssignedIp = null;
        // A local broadcast reaches only receivers in this process registered for
        // UPDATE_CONNECTION_STATUS_ACTION.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPDATE_CONNECTION_STATUS_ACTION"));
    }

    /**
     * On OK the connected profile is disconnected and the given one selected.
     */
    public static void showChangeSelectionAlert(final Activity activity, final long profileId, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(AppResources.disconnect_confirmation_title)
                .setMessage(message)
                .setPositiveButton(AppResources.disconnect_confirmation_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read when OK is clicked, not when the dialog is built, so the value
                        // reflects a connection that changed while the dialog was open.
                        String connected = ManagerFactory.getInstance().getKeyValueStore(activity).get("profileConnected");
                        if (!TextUtils.isEmpty(connected)) {
                            // The stored decimal text is parsed back to the id, so "12" becomes
                            // 12.
                            disconnectProfile(Long.valueOf(connected));
                        }
                        // The new selection is broadcast whether or not a profile was connected.
                        // The stop goes through a service start, so the selection can arrive
                        // before the disconnect completes.
                        Bundle bundle = new Bundle();
                        bundle.putLong("VPN_PROFILE_ID", profileId);
                        Intent intent = new Intent("SET_PROFILE_SELECTED_ACTION");
                        intent.putExtra("BUNDLE_DATA", bundle);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                })
                .setNegativeButton(AppResources.disconnect_confirmation_button_cancel, null)
                .show();
    }
}
