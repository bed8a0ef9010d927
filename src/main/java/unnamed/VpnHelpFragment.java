/*
 * Fills a preference screen from the shared key-value store and keeps connection details current
 * while visible. onAttach keeps the host activity, and onCreatePreferences loads the XML and looks
 * up each preference by key. onStart then registers a local broadcast receiver for byte counts and
 * the assigned IP and schedules a timer that redraws the connect time every second. The connected
 * profile is found through the id stored under "profileConnected". The log-level switch flips a
 * stored flag and sends the new level to the VPN service.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.HelpActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Help screen that shows account, device and policy details plus live stats for the connected
 * profile. onStart starts the live updates and onStop stops them.
 */
public class VpnHelpFragment extends PreferenceFragmentCompat {

    /**
     * Looked up in onCreatePreferences and null before that, so every method that sets summaries
     * depends on it having run.
     */
    public Preference accountNumberPref;
    public Preference deviceNamePref;
    public Preference appVersionPref;
    public Preference policyNamePref;
    public Preference serverPref;
    public Preference connectTimePref;
    public Preference dataInPref;
    public Preference dataOutPref;
    public Preference assignedIpPref;
    public Preference profileNamePref;
    public SwitchPreference logLevelPref;
    /**
     * Set in onAttach; the cast fails for any host that is not a HelpActivity.
     */
    public HelpActivity activity;
    /**
     * Created by refreshConnectionInfo only when a connected profile is found.
     */
    public Timer refreshTimer;
    public BroadcastReceiver byteCountReceiver = null;
    /**
     * Resolved once when the fragment is constructed; every stored flag below is read and written
     * through it.
     */
    public KeyValueStore settingsStore = ManagerFactory.getInstance().getKeyValueStore(MaaS360SecureVpnApplication.getInstance());

    @Override
    public void onStart() {
        // Each call registers a new receiver and may start a new one-second timer. onStop unregisters
        // and cancels them.
        super.onStart();
        registerByteCountReceiver();
        refreshConnectionInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // byteCountReceiver stays null until onStart has run, so the guard covers the case where onStop
        // runs first.
        if (byteCountReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(byteCountReceiver);
        }

        if (refreshTimer != null) {
            // cancel stops further runs, and purge drops the cancelled task from the timer's
            // queue.
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before the lookups, since findPreference finds nothing until the XML is
        // loaded.
        this.addPreferencesFromResource(XmlResources.help_preferences);

        accountNumberPref = findPreference("mAccountNumber");
        deviceNamePref = findPreference("mDeviceName");
        appVersionPref = findPreference("mAppVersion");
        policyNamePref = findPreference("mPolicyName");
        serverPref = findPreference("mServer");
        connectTimePref = findPreference("mConnectTime");
        dataInPref = findPreference("mDataIn");
        dataOutPref = findPreference("mDataOut");
        assignedIpPref = findPreference("mAssignedIp");
        profileNamePref = findPreference("mProfileName");

        logLevelPref = findPreference("mLogLevel");
        logLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.P)
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only the log-level key is handled; any other change is accepted without action.
                if (preference != null && preference.getKey() != null
                    && preference.getKey().equals("mLogLevel")) {
                    Intent verboseLevel = new Intent(activity, OpenVPNService.class);
                    verboseLevel.setAction("CHANGE_VPN_VERBOSE_LOG_LEVEL_ACTION");

                    // The toggle follows the stored flag, not newValue. A missing or empty flag
                    // turns verbose logging on and stores "1"; otherwise the flag is removed. The
                    // service receives LOG_LEVEL "10" or "4" to match.
                    if (TextUtils.isEmpty(settingsStore.get("keyVerboseLevel"))) {
                        settingsStore.put("keyVerboseLevel", "1");
                        Logger.setVerbose(true);
                        verboseLevel.putExtra("LOG_LEVEL", "10");
                    } else {
                        settingsStore.remove("keyVerboseLevel");
                        Logger.setVerbose(false);
                        verboseLevel.putExtra("LOG_LEVEL", "4");
                    }
                    Logger.log("LOG_TAG", "BUG : Connecting from HelpFragment");
                    OpenVPNService.startOpenVpnService(activity, verboseLevel);
                }
                // Returning true lets the switch keep its new checked state.
                return true;
            }
        });

        // Static values are shown once, and updateVerboseToggle syncs the switch with the stored
        // flag.
        populateDeviceInfo();
        updateVerboseToggle();
    }

    /**
     * Shows the connected profile's name, server and connect time, then starts a one-second timer.
     * Each tick reloads the profile, so the elapsed time follows the stored connected time.
     */
    public final void refreshConnectionInfo() {
        ProfileStore profileStore = ManagerFactory.getInstance().getProfileManager(MaaS360SecureVpnApplication.getInstance());
        Profile profile = null;
        // The connected profile id is stored as a string and parsed to a Long for the lookup.
        if (!TextUtils.isEmpty(settingsStore.get("profileConnected"))) {
            profile = profileStore.getProfile(
                Long.valueOf(settingsStore.get("profileConnected")));
        }
        if (profile != null) {
            profileNamePref.setSummary(profile.getName());
            VpnInfo vpnInfo = VpnInfo.fromJson(profile.getVpnInfoJson());
            // The server summary is left unchanged when the profile's VPN info does not parse.
            if (vpnInfo != null) {
                serverPref.setSummary(vpnInfo.getServerName());
            }
            connectTimePref.setSummary(VpnAppsFormatter.formatConnectTime(activity, profile.getConnectedTime()));

            // Timer tasks run on the timer's own thread, starting at once (delay 0) and repeating
            // every 1000 ms.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ignore if fragment is removed from activity
                    if (VpnHelpFragment.this.getActivity() == null) {
                        return;
                    }

                    // Returning early on a missing id or profile skips only this tick; the timer
                    // stays scheduled.
                    String profileId = settingsStore.get("profileConnected");
                    if (TextUtils.isEmpty(profileId)) {
                        return;
                    }

                    ProfileStore profileStore = ManagerFactory.getInstance().getProfileManager(MaaS360SecureVpnApplication.getInstance());
                    final Profile profile = profileStore.getProfile(Long.valueOf(profileId));
                    if (profile == null) {
                        return;
                    }

                    final long connectedAt = profile.getConnectedTime();
                    final long updatedTime = (System.currentTimeMillis() - connectedAt);

                    // Preference summaries must change on the UI thread, so the formatted text is
                    // posted there.
                    VpnHelpFragment.this.getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Hours are not wrapped. 3,725,000 ms gives 1 hour, 62 % 60 = 2
                                // minutes and 3725 % 60 = 5 seconds, shown as "01:02:05".
                                connectTimePref.setSummary(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(updatedTime),
                                    TimeUnit.MILLISECONDS.toMinutes(updatedTime) % TimeUnit.HOURS.toMinutes(1),
                                    TimeUnit.MILLISECONDS.toSeconds(updatedTime) % TimeUnit.MINUTES.toSeconds(1)));
                            }
                        });
                }
            }, 0, 1000);
        }

        // Clear the stored assigned IP when none is currently known
        if (TextUtils.isEmpty(AlwaysOnChecker.currentAssignedIp)) {
            settingsStore.remove("keyAssignedIp");
        }
        // When no IP is stored, the summary keeps whatever it already showed.
        if (!TextUtils.isEmpty(settingsStore.get("keyAssignedIp"))) {
            assignedIpPref.setSummary(settingsStore.get("keyAssignedIp"));
        }
    }

    public final void updateVerboseToggle() {
        // The switch is checked whenever the stored flag holds any non-empty value.
        if (TextUtils.isEmpty(settingsStore.get("keyVerboseLevel"))) {
            logLevelPref.setChecked(false);
        } else {
            logLevelPref.setChecked(true);
        }
    }

    public final void populateDeviceInfo() {
        appVersionPref.setSummary(VpnAppsFormatter.getAppVersion(activity));
        if (!TextUtils.isEmpty(settingsStore.get("deviceName"))) {
            deviceNamePref.setSummary(settingsStore.get("deviceName"));
        }
        if (!TextUtils.isEmpty(settingsStore.get("accountNumber"))) {
            accountNumberPref.setSummary(settingsStore.get("accountNumber"));
        }
        // The policy name is followed by a version text built from a resource string with the
        // stored policy version as its argument.
        if (!TextUtils.isEmpty(settingsStore.get("policyName"))) {
            String policyName = settingsStore.get("policyName");
            String ver = settingsStore.get("policyVer");
            String version = MaaS360SecureVpnApplication.getInstance().getResources().getString(AppResources.policy_version_number_title, ver);
            policyName += version;
            policyNamePref.setSummary(policyName);
        }
    }

    public final void registerByteCountReceiver() {
        byteCountReceiver = new ByteCountReceiver();
        IntentFilter updatesFilter = new IntentFilter();
        // Both actions go to the same receiver, which tells them apart by action string.
        updatesFilter.addAction("UPDATE_BYTE_COUNT_ACTION");
        updatesFilter.addAction("UPDATE_ASSIGNED_IP_ACTION");
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through it
        // reach this receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(byteCountReceiver, updatesFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as the host activity for broadcasts, service intents and formatting.
        activity = (HelpActivity) context;
    }

    /**
     * Inner class so it can set the fragment's preference summaries directly.
     */
    public class ByteCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("UPDATE_BYTE_COUNT_ACTION".equals(intent.getAction())) {
                // Retrieve byte count data
                Bundle bundle = intent.getBundleExtra("BUNDLE_DATA");
                if (bundle != null) {
                    // Byte counts arrive as strings inside the bundle and are parsed to long
                    // before formatting.
                    String bytesIn = bundle.getString("BYTES_IN");
                    String bytesOut = bundle.getString("BYTES_OUT");
                    dataInPref.setSummary(VpnAppsFormatter.formatBytes(Long.valueOf(bytesIn)));
                    dataOutPref.setSummary(VpnAppsFormatter.formatBytes(Long.valueOf(bytesOut)));
                }
            } else if ("UPDATE_ASSIGNED_IP_ACTION".equals(intent.getAction())) {
                // The IP comes from the store, not the intent, so the summary shows whatever
                // keyAssignedIp holds when the broadcast arrives.
                assignedIpPref.setSummary(settingsStore.get("keyAssignedIp"));
            }
        }
    }
}
