/*
 * Shows one stored VPN profile and lets the user connect or disconnect it, keeping the connection
 * state as string keys in a shared key-value store ("profileConnected", "profileConnecting",
 * "profileSelected"). On each onStart a ProfilesLoadTask chooses the profile off the main thread.
 * It then updates the views through updateUi, which calls updateProfileInfo and
 * updateConnectionStatus. Connecting hands off to ConnectVpnActivity and starts a button
 * animation, while stopping sends a STOP_VPN intent to OpenVPNService. Local broadcasts and two
 * content observers, registered in onStart and removed in onStop, either refresh the button or
 * reload the profiles when the service or the stored data changes.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.util.List;

import unnamed.AlwaysOnChecker;
import unnamed.AppResources;
import unnamed.AnimResources;
import unnamed.BaseActivity;
import unnamed.Dialogs;
import unnamed.IdResources;
import unnamed.KeyValueStore;
import unnamed.LayoutResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.ManagerFactory;
import unnamed.Profile;
import unnamed.ProfileContract;
import unnamed.ProfileResources;
import unnamed.ProfileStore;
import unnamed.ProfileUris;
import unnamed.VpnAppsFormatter;

/**
 * Main activity of the app. It shows the current VPN profile and lets the
 * user select a profile and connect or disconnect it.
 */
public class VpnActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = VpnActivity.class.getSimpleName();

    /**
     * Holds the connection-state keys read on every status refresh; a profile counts as connected
     * only while "profileConnected" is non-empty.
     */
    private KeyValueStore prefs = ManagerFactory.getInstance().getKeyValueStore(MaaS360SecureVpnApplication.getInstance());
    private ProfileStore profileDao = ManagerFactory.getInstance().getProfileManager(MaaS360SecureVpnApplication.getInstance());

    /**
     * Id of the displayed profile, -1 until updateUi runs with at least one profile; it is the id
     * connectProfile uses from the button and the id sent with STOP_VPN.
     */
    private long shownProfileId = -1;

    private Button connectButton;
    private TextView allowedAppsView;
    private TextView noProfilesView;
    private TextView contactAdminView;
    private TextView alwaysOnMsgView;

    private LinearLayout profileNameLayout;
    private TextView configureProfileName;
    private TextView selectProfileText;

    private BroadcastReceiver statusReceiver = null;

    /**
     * Both observers post onChange through a main-looper handler, so their callbacks may touch
     * views directly.
     */
    private ConnectionStatusObserver statusObserver = new ConnectionStatusObserver(new Handler(Looper.getMainLooper()));
    private ProfileChangeObserver profileObserver = new ProfileChangeObserver(new Handler(Looper.getMainLooper()));

    /**
     * Load in flight, or null; it is cancelled before a replacement starts so only the newest
     * result reaches the views.
     */
    private ProfilesLoadTask profilesTask;

    /**
     * Name-sorted profiles filled on the background thread by loadProfileCount; the first entry is
     * the last fallback when choosing what to show.
     */
    private List<Profile> profiles;

    private ImageView helpFab;

    /**
     * Written by the background task and read by updateUi in onPostExecute; zero switches the
     * screen to the no-profiles layout.
     */
    private int profileCount = 0;

    /**
     * Profile being shown, chosen by the background task and overwritten by updateConnectionStatus
     * with the connected profile, so the display follows the connection rather than the last
     * selection.
     */
    private Profile currentProfile = null;

    @TargetApi(28)
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        
        setContentView(LayoutResources.activity_vpn);

        profileNameLayout = findViewById(IdResources.profile_name_layout);
        selectProfileText = findViewById(IdResources.select_profile_text);
        configureProfileName = findViewById(IdResources.configure_profile_name);
        connectButton = findViewById(IdResources.button_connect_disconnect);
        noProfilesView = findViewById(IdResources.no_profiles_view);
        allowedAppsView = findViewById(IdResources.allowed_apps);
        alwaysOnMsgView = findViewById(IdResources.alwaysOn_profile_msg);
        contactAdminView = findViewById(IdResources.contact_admin);

        helpFab = findViewById(IdResources.help_fab);

        profileNameLayout.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        helpFab.setOnClickListener(this);

        // Verbose logging is switched off each time this activity is created.
        prefs.remove("keyVerboseLevel");
        Logger.setVerbose(false);

        Logger.d(TAG, "BUG:the profile connected is ", prefs.get("profileConnected"));
        // Only when a profile is already recorded as connected is the running service sent the
        // log-level action.
        if(!TextUtils.isEmpty(prefs.get("profileConnected"))) {
            Intent intent = new Intent(getApplicationContext(), OpenVPNService.class);
            intent.setAction("CHANGE_VPN_VERBOSE_LOG_LEVEL_ACTION");
            intent.putExtra("LOG_LEVEL", "4");
            Logger.d(TAG, "BUG: the verbose log start service");
            OpenVPNService.startOpenVpnService(this.getApplicationContext(), intent);
        }
        
    }

    /**
     * Cancels an unfinished load with interruption and clears the reference in every case,
     * including when cancelling throws, so the caller can start a fresh task.
     */
    public void cancelProfilesTask() {
        try {
            if(null != profilesTask) {
                if(profilesTask.getStatus() != AsyncTask.Status.FINISHED) {
                    profilesTask.cancel(true);
                    Logger.i(TAG, "Interrupted existing profiles updation task");
                }
                profilesTask = null;
            }
        }catch(Exception e) {
            Logger.e(TAG, e, "Error cancelling task ");
            profilesTask = null;
        }
    }

    private void connectProfile(final long profileId) {
        // Marking the id as connecting before launching makes updateConnectionStatus show the
        // connecting state until a connected id is stored.
        prefs.put( "profileConnecting", String.valueOf(profileId));

        final Profile profile = profileDao.getProfile(profileId);

        final Bundle bundle = new Bundle();
        bundle.putLong("VPN_PROFILE_ID", profileId);
        bundle.putString("VPN_PROFILE_NAME", profile.getName());

        // ConnectVpnActivity receives the id and name inside a nested bundle under BUNDLE_DATA.
        final Intent intent = new Intent(VpnActivity.this, ConnectVpnActivity.class);
        intent.putExtra("BUNDLE_DATA", bundle);
        intent.setAction("CONNECT_VPN_ACTION");

        startActivity(intent);
        // Only the animation is started here; callers refresh the button text afterwards through
        // updateConnectionStatus.
        setConnectingAnimation(true);
    }

    /**
     * Asks the service to stop the shown profile, clears the connecting flag, then redraws the
     * button from the stored keys; this method does not clear "profileConnected", so the button
     * keeps showing disconnect until that key is emptied.
     */
    private void stopVpn() {
        final Intent intent = new Intent(VpnActivity.this, OpenVPNService.class);
        intent.setAction("STOP_VPN");
        intent.putExtra("VPN_PROFILE_ID", shownProfileId);
        OpenVPNService.startOpenVpnService(VpnActivity.this, intent);
        prefs.remove("profileConnecting");
        updateConnectionStatus();
    }

    /**
     * Runs on the background thread, reloading the sorted list into profiles and returning its
     * size, or 0 when the query returns null.
     */
    private int loadProfileCount() {

        profiles = profileDao.queryProfiles(null, null, "NAME ASC");
        if(null != profiles) {
            Logger.d(TAG, " Number of profiles in DB :" + profiles.size());
            return profiles.size();
        } else {
            return 0;
        }
    }

    /**
     * True only when the profile's id equals the stored connected id and its VPN info JSON marks
     * it always-on; null gives false. Example: id 7 with "profileConnected" = "7" and always-on
     * set returns true.
     */
    private boolean isAlwaysOnConnected( Profile profile) {
        if(null != profile) {
            boolean isConnected = String.valueOf(profile.getId()).equals(prefs.get("profileConnected"));
            boolean isAlwaysOn =
                    VpnInfo.fromJson(profile.getVpnInfoJson()).isAlwaysOn();
            return isConnected && isAlwaysOn;
        } 
        return false;
    }

    /**
     * A new receiver is created on each onStart and unregistered in onStop.
     */
    private void registerStatusReceiver() {

        statusReceiver = new ConnectionStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_CONNECTION_STATUS_ACTION");
        filter.addAction("CONNECTION_ERROR_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                filter);
    }

    /**
     * A status update redraws the button; an error ends the attempt, first showing the
     * authentication dialog only when the error string is exactly "tls-error".
     */
    class ConnectionStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("UPDATE_CONNECTION_STATUS_ACTION".equals(action)) {
                updateConnectionStatus();
            } else if ("CONNECTION_ERROR_ACTION".equals(action)) {
                final Bundle bundleData = intent.getBundleExtra("BUNDLE_DATA");
                if (null != bundleData) {
                    final String connectionError = bundleData.getString("CONNECTION_ERROR");
                    if (!TextUtils.isEmpty(connectionError)&&"tls-error".equals(connectionError)) {
                        showDialog(getResources().getString(AppResources.auth_error_dialog_title), getResources().getString(AppResources.auth_error));
                    }
                }
                // Every connection error, not only tls-error, clears the animation and stops the
                // shown profile.
                setConnectingAnimation(false);
                stopVpn();
            }

        }
    }

    private void showDialog(String title, String message) {
        Dialogs.show( VpnActivity.this, title, message);
    }

    /**
     * The animation resource is loaded on each call, even when the call only clears it.
     */
    private void setConnectingAnimation(boolean startAnimation) {
        final Animation progressAnimation = AnimationUtils.loadAnimation(VpnActivity.this, AnimResources.button_progress);
        if(startAnimation) {
            connectButton.startAnimation(progressAnimation);
        } else {
            connectButton.clearAnimation();
        }
    }
    
    /**
     * Derives the button from the stored keys: with nothing connected it shows connect, or
     * connecting when "profileConnecting" is set, and stays enabled; with a connected id it loads
     * that profile and shows a disabled connected button if it is always-on, otherwise an enabled
     * disconnect button.
     */
    public void updateConnectionStatus() {
        Logger.d(TAG, "Updating connection status");

        if(TextUtils.isEmpty(prefs.get("profileConnected"))) {
            if(!TextUtils.isEmpty(prefs.get("profileConnecting"))) {
                setConnectingAnimation(true);
                connectButton.setText(AppResources.button_connecting_title);
            } else {
                setConnectingAnimation(false);
                connectButton.setText(AppResources.button_connect_title);
            }

            connectButton.setVisibility(View.VISIBLE);
            connectButton.setBackgroundResource(ProfileResources.connect_button_bg);
            connectButton.setEnabled(true);
            
        } else {
            setConnectingAnimation(false);

            // Once a connection is recorded, the connecting flag is stale and is removed.
            prefs.remove("profileConnecting");

            long id = -1;
            String currConnectedProfileId = prefs.get("profileConnected");
            if (!TextUtils.isEmpty(currConnectedProfileId)) {
                id = Long.valueOf(currConnectedProfileId);
            }

            currentProfile = profileDao.getProfile(id);
            if(isAlwaysOnConnected(currentProfile)) {
                // Only this always-on branch refreshes the name label and always-on message for
                // the connected profile.
                updateProfileInfo();
                connectButton.setBackgroundResource(ProfileResources.connect_button_bg);
                connectButton.setText(AppResources.button_connected_title);
                connectButton.setEnabled(false);

            } else {
                Logger.d(TAG, "Enabling the disconnect button as the profile is connected => ",
                        currentProfile != null ? currentProfile.getName() : currConnectedProfileId);
                connectButton.setBackgroundResource(ProfileResources.diconnect_button_bg);
                connectButton.setText(AppResources.button_disconnect_title);
                connectButton.setEnabled(true);
                setConnectingAnimation(false);
            }
        }
        // Both branches end with the button visible, so a later call shows it even after updateUi
        // hid it.
        connectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a non-null currentProfile; shows its name and reveals the always-on message only when
     * it is the connected always-on profile.
     */
    private void updateProfileInfo(){
        configureProfileName.setText(currentProfile.getName());
        if(isAlwaysOnConnected(currentProfile)) {
            alwaysOnMsgView.setVisibility(View.VISIBLE);
        } else {
            alwaysOnMsgView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the profile to show in doInBackground, then on the main thread applies it to the
     * views and starts the always-on profile if needed.
     */
    class ProfilesLoadTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... any) {

            profileCount = loadProfileCount();
            if (profileCount > 0) {

                // consider the profileConnected profile if any
                // (or) profileSelected if saved previously
                // (or) the always-on profile
                // (or) the first profile in the list
                String currConnectedProfileId = prefs.get("profileConnected");
                if (TextUtils.isEmpty(currConnectedProfileId)) {
                    currConnectedProfileId = prefs.get("profileSelected");
                }

                // Ids are kept as decimal strings, so the stored value is parsed back to a long
                // for the lookup.
                if (!TextUtils.isEmpty(currConnectedProfileId)) {
                    currentProfile = profileDao.getProfile(Long.valueOf(currConnectedProfileId));
                }

                // The always-on and first-in-list fallbacks run only when no profile has been
                // found, including one kept from an earlier load.
                if (null == currentProfile) {
                    Profile alwaysOnProfile = AlwaysOnChecker.getAlwaysOnProfile();
                    if (alwaysOnProfile != null) {
                        currentProfile = alwaysOnProfile;
                    } else {
                        // The list is non-empty here because profileCount is positive.
                        currentProfile = profiles.get(0);
                    }
                    // The fallback is saved as the selection so later loads and the profiles
                    // screen start from it.
                    prefs.put ("profileSelected", String.valueOf(currentProfile.getId()));

                }
                            }
            return null;
        }

        /**
         * Runs after every load, including when no profiles were found.
         */
        protected void onPostExecute(Void param) {
        updateUi();
        
        // Start Always ON profile if its not connected
        final Profile alwaysOnProfile = AlwaysOnChecker.getAlwaysOnProfile();
        if(null != alwaysOnProfile) {
            Logger.d(VpnActivity.getTag(), "Always on profile is present");
            String connecting = prefs.get("profileConnecting");
            String connected = prefs.get("profileConnected");
            String alwaysOnProfileid = String.valueOf(alwaysOnProfile.getId());
            // Connects the always-on profile unless its id already equals the connecting or
            // connected id. Example: always-on id 3 with "profileConnected" = "5" starts a connect
            // to 3.
            if(!alwaysOnProfileid.equals(connecting) && !alwaysOnProfileid.equals(connected)) {
                Logger.d(VpnActivity.getTag(), "Always on profile is not connected or connecting");
                connectProfile(alwaysOnProfile.getId());
                updateConnectionStatus();
            }
        }

        }
    }

    
    /**
     * With no profiles, only the no-profiles and contact-admin views remain. Otherwise it records
     * the shown id, refreshes the name and button, and shows the allowed-apps note only for a
     * per-app VPN with a non-empty allowed-apps value.
     */
    private void updateUi() {
        
        if(profileCount == 0) {
            profileNameLayout.setVisibility(View.GONE);
            selectProfileText.setVisibility(View.GONE);
            noProfilesView.setVisibility(View.VISIBLE);
            contactAdminView.setVisibility(View.VISIBLE);
            allowedAppsView.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);
            alwaysOnMsgView.setVisibility(View.GONE);
        } else {
            noProfilesView.setVisibility(View.GONE);
            contactAdminView.setVisibility(View.GONE);
            profileNameLayout.setVisibility(View.VISIBLE);
            selectProfileText.setVisibility(View.VISIBLE);

            shownProfileId = currentProfile.getId();

            /**
             * check if the selected profile is a per-app vpn
             */
            final VpnInfo vpnInfo = VpnInfo.fromJson(currentProfile.getVpnInfoJson());

            updateProfileInfo();
            updateConnectionStatus();
            if(VpnInfo.VPN_TYPE_PER_APP.equals(vpnInfo.getVpnType()) && !TextUtils.isEmpty(vpnInfo.getAllowedApps())) {
                Logger.d(TAG, "Its a perApp vpn with specified allowed apps");
                allowedAppsView.setText(getResources().getString(AppResources.vpn_activity_allowed_apps_text));
                allowedAppsView.setVisibility(View.VISIBLE);
            } else {
                allowedAppsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a network the click only shows an error dialog. The connect button then works as a
     * toggle: with nothing connected it either cancels a pending connect or starts one for the
     * shown profile, and with a profile connected it stops the VPN.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.profile_name_layout) {
            final Intent intent = new Intent(this, VpnProfilesActivity.class);
            startActivityForResult(intent,1);
        }
        else if(view.getId() == IdResources.button_connect_disconnect) {
            Logger.d(TAG, "Clicked on connect-disconnect button");
            if(!VpnAppsFormatter.isNetworkAvailable()){
                Dialogs.show(this, getResources().getString(AppResources.network_error_dialog_title), getResources().getString(AppResources.network_error_dialog_messsage));
                return;
            }
            if(TextUtils.isEmpty(prefs.get("profileConnected"))) {
                 if(!TextUtils.isEmpty(prefs.get("profileConnecting"))) {
                     setConnectingAnimation(false);
                     stopVpn();
                     // stopVpn has already removed the connecting key; clearing the user-connect
                     // flag marks the cancelled attempt as no longer user-started.
                     prefs.remove("profileConnecting");
                     prefs.remove("keyUserConnected");
                } else {
                    // Records that this connect was started by the user rather than by the
                    // always-on auto-connect.
                    prefs.put("keyUserConnected", "true");
                    connectProfile(shownProfileId);
                    updateConnectionStatus();
                }
            } else { // disconnect the profile
                stopVpn();
            }
        } else if (view.getId() == IdResources.help_fab) {
            final Intent intent = new Intent(VpnActivity.this, HelpActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending connecting flag so the next launch does not show a stale connecting
        // state.
        prefs.remove("profileConnecting");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts listening and reloads the profiles each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerStatusReceiver();
        if(null != profilesTask) {
            cancelProfilesTask();
        }

        // Clear the connected profile if no always-on profile is set.
        if(TextUtils.isEmpty(AlwaysOnChecker.alwaysOnProfileId)) {
            prefs.remove("profileConnected");
        }

        profilesTask = new ProfilesLoadTask();
        profilesTask.execute(new Void[]{});

        
        // Changes under ProfileContract's URI only redraw the button, while changes under
        // ProfileUris reload the profiles; both also watch descendant URIs.
        getContentResolver().registerContentObserver(ProfileContract.CONTENT_URI, true, statusObserver);
        getContentResolver().registerContentObserver(ProfileUris.CONTENT_URI, true, profileObserver);
    }

    @Override
    protected void onStop() {

        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        }

        getContentResolver().unregisterContentObserver(statusObserver);
        getContentResolver().unregisterContentObserver(profileObserver);

        super.onStop();
    }

    private class ConnectionStatusObserver extends ContentObserver {

        public ConnectionStatusObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateConnectionStatus();
        }
    }
    /**
     * Reloads the profiles on every change, cancelling an unfinished load first.
     */
    private class ProfileChangeObserver extends ContentObserver {

        public ProfileChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // An AsyncTask can only run once, so a new one is created for each reload

            if(null != profilesTask) {
                cancelProfilesTask();
            }
            profilesTask = new ProfilesLoadTask();
            profilesTask.execute(new Void[]{});
        }
    }

    /**
     * Gives the nested load task this class's log tag.
     */
    public static String getTag() {
        return TAG;
    }
}
