/*
 * Reacts to boot completion, replacement of this app's package and an internal always-on action by
 * connecting the always-on VPN profile if there is one, or else disconnecting the profile recorded
 * as connected in the key-value store. While the application is not ready, it hands a copy of the
 * internal always-on action to the application's broadcast queue, calls the not-ready startup hook
 * and returns without checking anything. A second internal action shows a long toast for an
 * inactivity disconnect or a connection timeout, chosen by the error string in the intent's
 * bundle.
 */
package com.zalrenex.maas360.android.maas360vpn.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;

import unnamed.AlwaysOnChecker;
import unnamed.AppResources;
import unnamed.KeyValueStore;
import unnamed.Logger;
import unnamed.ManagerFactory;
import unnamed.Profile;
import unnamed.StartupHelper;
import unnamed.VpnConnectionManager;
import unnamed.VpnSwitchDialog;

public class DeviceBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = DeviceBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Logger.info(TAG, "Action recieved is " + action);
        // The internal action is also the one queued below while the app is not ready, so a
        // deferred check comes back through this same branch.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "com.zalrenex.maas360.android.maas360vpn.receivers.CONNECT_ALWAYS_ON_ACTION".equals(action)) {
            Logger.info(TAG, "Action boot completed or pkg replaced ; check for the always on scenario");
            if (!MaaS360SecureVpnApplication.getInstance().isAppReady()) {
                Logger.info(TAG, "App is not ready to use");
                Intent vpnIntent = new Intent();
                vpnIntent.setAction("com.zalrenex.maas360.android.maas360vpn.receivers.CONNECT_ALWAYS_ON_ACTION");
                // Setting the package limits the queued intent to this app's own receivers.
                vpnIntent.setPackage(context.getPackageName());
                MaaS360SecureVpnApplication.getInstance().queueBroadcast(vpnIntent);
                StartupHelper.onAppNotReady(context);
                return;
            }
            KeyValueStore keyValueStore;
            Logger.info(TAG, "Getting always on profile");
            //If always on
            Profile alwaysOnProfile = AlwaysOnChecker.getAlwaysOnProfile();

            // An always-on profile takes priority: it is connected, and the recorded connected
            // profile is not touched.
            if (alwaysOnProfile != null) {
                VpnConnectionManager.getInstance().connect(alwaysOnProfile);
            } else {
                keyValueStore = ManagerFactory.getInstance().getKeyValueStore(context);
                // profileConnected holds a profile id as a decimal string; TextUtils.isEmpty
                // treats both a missing and an empty value as nothing connected.
                if (!TextUtils.isEmpty(keyValueStore.get("profileConnected"))) {
                    Logger.info(TAG, "There is connected profile; so disconnecting it ");
                    VpnSwitchDialog.disconnectProfile(Long.valueOf(keyValueStore.get("profileConnected")));
                }
            }
            // Runs after either outcome above, but not after the not-ready early return.
            StartupHelper.onAlwaysOnHandled(context);
        } else if ("com.zalrenex.maas360.android.maas360vpn.receivers.SHOW_TOAST".equals(action)) {
            Logger.info(TAG, "Show error toast");
            Bundle connectActivityBundle = intent.getBundleExtra("BUNDLE_DATA");
            // A missing bundle, a missing error string or any other error value shows no toast.
            if (connectActivityBundle != null) {
                String connectionError = connectActivityBundle.getString("CONNECTION_ERROR");
                if (!TextUtils.isEmpty(connectionError) &&
                        "inactive".equals(connectionError)) {
                    Logger.info(TAG, "Show inactivity toast");
                    // Both toasts take their text from the application context's string resources
                    // and show for Toast.LENGTH_LONG.
                    final Toast toast = Toast.makeText(MaaS360SecureVpnApplication.getInstance().getApplicationContext(),
                            MaaS360SecureVpnApplication.getInstance().getApplicationContext()
                                    .getString(AppResources.toast_for_inactivity_disconnect),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if(!TextUtils.isEmpty(connectionError) &&
                        "connection-timeout-error".equals(connectionError)) {
                    Logger.info(TAG, "Show connection timeout toast");
                    final Toast toast = Toast.makeText(MaaS360SecureVpnApplication.getInstance().getApplicationContext(),
                            MaaS360SecureVpnApplication.getInstance().getApplicationContext()
                                    .getString(AppResources.connection_error_message),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }
}
