/*
 * Asks the user for VPN permission and then connects a chosen profile. handleIntent reads the
 * profile id and name from the launch intent, or for the always-on action falls back to the
 * always-on profile, records the id under profileConnecting in the key-value store and calls
 * requestVpnPermission; onNewIntent repeats this when the activity is reused. VpnService.prepare
 * either returns a consent screen, started with request code 1, or null when permission is already
 * held, in which case onActivityResult is called directly with RESULT_OK. A grant connects and
 * finishes; a cancel shows the always-on message on API 24 and up and broadcasts
 * CONNECTION_ERROR_ACTION locally.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;

import unnamed.AlwaysOnChecker;
import unnamed.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.IdResources;
import unnamed.LayoutResources;
import unnamed.Logger;
import unnamed.ManagerFactory;
import unnamed.Profile;
import unnamed.VpnConnectionManager;

/**
 * User activity to share the VPN permission
 */
public class ConnectVpnActivity extends BaseActivity {

    /**
     * -1 means no profile. A bundle without an id reads as -1 too.
     */
    public long profileId = -1;
    /**
     * Null when the bundle has no name; passed to the connect call as is.
     */
    public String profileName;
    public static final String TAG = "ConnectVpnActivity";
    /**
     * Hidden after a grant and shown after a cancel on API 24 and up.
     */
    public TextView alwaysOnMessage;

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(LayoutResources.activity_connect_vpn);
        alwaysOnMessage = findViewById(IdResources.always_on_message);
        handleIntent();
    }

    public void requestVpnPermission() {
        // VpnService.prepare returns null once the user has already consented for this app, so no
        // dialog is needed.
        Intent intent = VpnService.prepare(ConnectVpnActivity.this);
        if (intent != null) {
            try {
                // Request code 1 is the only one onActivityResult acts on.
                startActivityForResult(intent, 1);
            } catch (android.content.ActivityNotFoundException ane) {
                // With no activity to show consent, no result arrives and nothing else happens
                // here.
                Logger.warn(TAG, "Exception in starting the activity");
            }
        } else {
            // Passing RESULT_OK with null data sends an already-granted permission down the same
            // connect path as a fresh grant.
            onActivityResult(1, RESULT_OK, null);
        }
    }

    /**
     * Reads the profile to connect from the intent and requests the VPN permission for it.
     */

    public final void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            MaaS360SecureVpnApplication application = MaaS360SecureVpnApplication.getInstance();
            if ("CONNECT_VPN_ACTION".equals(action)) {
                Bundle bundle = intent.getBundleExtra("BUNDLE_DATA");
                profileId = bundle.getLong("VPN_PROFILE_ID", -1);
                profileName = bundle.getString("VPN_PROFILE_NAME");
                // Only a real id is stored; with -1 the permission is still requested and connect
                // receives -1.
                if (profileId != -1)
                    ManagerFactory.getInstance().getKeyValueStore(application).put("profileConnecting", String.valueOf(profileId));
                requestVpnPermission();
            } else if ("CONNECT_ALWAYS_ON_VPN_ACTION".equals(action)) {
                Logger.info(TAG, "Connecting always on");
                Bundle bundle = intent.getBundleExtra("BUNDLE_DATA");
                if (bundle != null) {
                    profileId = bundle.getLong("VPN_PROFILE_ID", -1);
                    profileName = bundle.getString("VPN_PROFILE_NAME");
                }
                // Stays -1 if neither the bundle nor the always-on profile gives an id.
                if (profileId == -1) {
                    Logger.info(TAG, "profile id is already -1");
                    Profile profile = AlwaysOnChecker.getAlwaysOnProfile();
                    if (profile != null) {
                        profileId = profile.getId();
                        profileName = profile.getName();
                    }
                }
                requestVpnPermission();
                // Unlike the plain connect action, the id is stored after requestVpnPermission,
                // which may already have connected through the direct onActivityResult call.
                if (profileId != -1)
                    ManagerFactory.getInstance().getKeyValueStore(application).put("profileConnecting", String.valueOf(profileId));
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent inside handleIntent return this new intent instead of the one
        // that first launched the activity.
        setIntent(intent);
        handleIntent();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.P)
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The connection notification, tag plus id 1, is cleared before any result is handled,
            // whatever the request code.
            notificationManager.cancel("MaaS360_VPN_Connection_Notification", 1);
        }
        if (request == 1) {
            if (result == RESULT_OK) {
                alwaysOnMessage.setVisibility(View.GONE);
                Logger.info(TAG, "Connecting from connect - vpn");
                // Uses the profileId and profileName set by the last handleIntent call.
                VpnConnectionManager.getInstance().connect(profileId, profileName);
                finish();
            } else if (result == RESULT_CANCELED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    alwaysOnMessage.setVisibility(View.VISIBLE);
                }
                Intent finishIntent = new Intent("CONNECTION_ERROR_ACTION");
                // A local broadcast reaches only receivers registered in this process.
                LocalBroadcastManager.getInstance(MaaS360SecureVpnApplication.getInstance()).sendBroadcast(finishIntent);
            }
        }
    }
}
