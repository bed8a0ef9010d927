/*
 * Starts each screen through Robolectric's ActivityController and seeds profiles and key-value
 * entries directly. Each test then checks views, preferences, dialogs and the intents the screens
 * queue, never running the VPN service itself. Every screen goes through start, which records its
 * controller so stopAll can tear them down after each test. setUp resets static singletons and
 * waits for the application to report ready, so each test begins on an empty store bound to the
 * current application. AsyncTasks run inline, and waitFor idles the main looper before every check
 * so their posted results land.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.R;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import unnamed.AlwaysOnChecker;
import unnamed.KeyValueStore;
import unnamed.ManagerFactory;
import unnamed.Profile;
import unnamed.ProfileDbManager;
import unnamed.ProfileKeyStore;
import unnamed.UpdateManager;
import unnamed.VpnAppsFormatter;
import unnamed.VpnHelpFragment;
import unnamed.VpnProfilesAdapter;

/** The screens, each started as Android would start it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private MaaS360SecureVpnApplication app;
    private KeyValueStore prefs;
    /**
     * Every controller built by start, in start order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the stores keep the first context they see: drop the previous test's
        ProfileKeyStore.instance = null;
        // The key cache is cleared as well, so no profile from an earlier test survives in memory.
        ProfileKeyStore.cache.clear();
        ProfileDbManager.instance = null;
        AlwaysOnChecker.alwaysOnProfileId = null;
        AlwaysOnChecker.currentAssignedIp = null;
        UpdateManager.instance = null;
        app = MaaS360SecureVpnApplication.getInstance();
        // Waits for the application's init to finish before any store is touched.
        waitFor(app::isAppReady);
        prefs = ManagerFactory.getInstance().getKeyValueStore(app);
        // the screens' AsyncTasks run at once; their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopAll() {
        // Reverse order, so a screen opened from another goes down before the one beneath it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
    }

    // ---- open the app

    @Test
    public void splashOpensMainScreenAfter100msAndInitMarkedAppReady() {
        VpnSplashActivity splash = start(VpnSplashActivity.class, null);
        // Nothing is started before 100 ms pass on the looper clock.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VpnActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(app.isAppReady());
        assertTrue(app.getDatabasePath("securevpn.db").exists());

        VpnActivity main = start(VpnActivity.class, next);
        // With no profiles, the main screen shows the empty state and hides the connect button and
        // profile row.
        assertEquals(View.VISIBLE, view(main, R.id.no_profiles_view).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.contact_admin).getVisibility());
        assertEquals(View.GONE, view(main, R.id.button_connect_disconnect).getVisibility());
        assertEquals(View.GONE, view(main, R.id.profile_name_layout).getVisibility());
    }

    // ---- main screen state

    @Test
    public void mainScreenShowsSelectedPerAppProfileAndConnect() {
        // Beta is picked by "profileSelected". Its PerApp list holds this app's own package, which
        // is why the allowed-apps line shows.
        addProfile("Alpha", "alpha.example.com", "Device", null, false);
        long beta = addProfile("Beta", "beta.example.com", "PerApp", app.getPackageName(), false);
        prefs.put("profileSelected", String.valueOf(beta));

        VpnActivity main = start(VpnActivity.class, null);
        assertEquals("Beta", text(main, R.id.configure_profile_name));
        assertEquals(View.VISIBLE, view(main, R.id.allowed_apps).getVisibility());
        assertEquals(app.getString(R.string.vpn_activity_allowed_apps_text), text(main, R.id.allowed_apps));
        assertEquals(View.GONE, view(main, R.id.no_profiles_view).getVisibility());
        // No always-on profile exists, so the always-on message stays hidden.
        assertEquals(View.GONE, view(main, R.id.alwaysOn_profile_msg).getVisibility());
        Button button = (Button) view(main, R.id.button_connect_disconnect);
        assertEquals("Connect", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void profilesLoadTaskChoosesConnectedThenSelectedThenAlwaysOnThenFirstByName() {
        long zeta = addProfile("Zeta", "z", "Device", null, false);
        long alpha = addProfile("Alpha", "a", "Device", null, false);
        // nothing stored: the first by name, then kept as the selection
        assertEquals("Alpha", text(start(VpnActivity.class, null), R.id.configure_profile_name));
        assertEquals(String.valueOf(alpha), prefs.get("profileSelected"));
        // a stored selection
        stopAll();
        prefs.put("profileSelected", String.valueOf(zeta));
        assertEquals("Zeta", text(start(VpnActivity.class, null), R.id.configure_profile_name));
        // a profile connected by this process wins over the selection
        stopAll();
        prefs.put("profileConnected", String.valueOf(alpha));
        // Setting alwaysOnProfileId to the same id is what makes the load task treat
        // "profileConnected" as this process's connection.
        AlwaysOnChecker.alwaysOnProfileId = String.valueOf(alpha);
        assertEquals("Alpha", text(start(VpnActivity.class, null), R.id.configure_profile_name));
        // "profileConnected" left by a dead process is dropped
        stopAll();
        AlwaysOnChecker.alwaysOnProfileId = null;
        assertEquals("Zeta", text(start(VpnActivity.class, null), R.id.configure_profile_name));
        assertNull(prefs.get("profileConnected"));
        // nothing stored and an always-on profile: it is shown and connected
        stopAll();
        prefs.remove("profileSelected");
        addProfile("Mid", "m", "Device", null, true);
        VpnActivity main = start(VpnActivity.class, null);
        assertEquals("Mid", text(main, R.id.configure_profile_name));
        // The always-on profile is connected at once: the main screen starts ConnectVpnActivity
        // with the profile name in BUNDLE_DATA and shows Connecting.
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectVpnActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Mid", connect.getBundleExtra("BUNDLE_DATA").getString("VPN_PROFILE_NAME"));
        assertEquals("Connecting…", text(main, R.id.button_connect_disconnect));
    }

    @Test
    public void connectionStatusStatesAndButtonClicks() {
        long id = addProfile("Alpha", "a", "Device", null, false);
        long always = addProfile("Beta", "b", "Device", null, true);
        prefs.put("profileSelected", String.valueOf(id));
        prefs.put("profileConnecting", String.valueOf(always)); // keeps the always-on one from connecting
        VpnActivity main = start(VpnActivity.class, null);
        Button button = (Button) view(main, R.id.button_connect_disconnect);

        prefs.remove("profileConnecting");
        // Called directly, because no broadcast announces the changed keys.
        main.updateConnectionStatus();
        assertEquals("Connect", button.getText().toString());
        assertTrue(button.isEnabled());

        // no network: only the dialog
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the click show the network error dialog and nothing else.
        shadowOf(cm).setActiveNetworkInfo(null);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.network_error_dialog_messsage),
                shadowOf(dialog).getMessage().toString());
        assertNull(prefs.get("profileConnecting"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // with a network: Connecting, ConnectVpnActivity asked to connect the shown profile
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, the click stores "profileConnecting" before any service runs.
        button.performClick();
        assertEquals("Connecting…", button.getText().toString());
        assertEquals(String.valueOf(id), prefs.get("profileConnecting"));
        assertEquals(id, shadowOf(main).getNextStartedActivity().getBundleExtra("BUNDLE_DATA").getLong("VPN_PROFILE_ID"));

        prefs.put("profileConnected", String.valueOf(id));
        // Once "profileConnected" holds the id, the status shows Disconnect and clears
        // "profileConnecting".
        main.updateConnectionStatus();
        assertEquals("Disconnect", button.getText().toString());
        assertTrue(button.isEnabled());
        assertNull(prefs.get("profileConnecting"));

        // Disconnect sends STOP_VPN for the shown profile
        shadowOf(app).clearStartedServices();
        button.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_VPN", stop.getAction());
        assertEquals(id, stop.getLongExtra("VPN_PROFILE_ID", -1));

        prefs.put("profileConnected", String.valueOf(always));
        // When the connected profile is always-on, the button reads Connected and is disabled, the
        // shown name switches to it, and the always-on message appears.
        main.updateConnectionStatus();
        assertEquals("Connected", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals("Beta", text(main, R.id.configure_profile_name));
        assertEquals(View.VISIBLE, view(main, R.id.alwaysOn_profile_msg).getVisibility());

        // the connected profile no longer resolves
        prefs.put("profileConnected", "999");
        // An unknown id still leaves an enabled Disconnect, so the connection can be stopped.
        main.updateConnectionStatus();
        assertEquals("Disconnect", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    // ---- the connect screen, from the main screen or the always-on notification

    @Test
    public void connectScreenTakesEachNewIntentAndFallsBackToAlwaysOn() {
        long office = addProfile("Office", "o", "Device", null, false);
        long always = addProfile("Always", "a", "Device", null, true);
        // A null prepare result means consent is given, so the screen starts the service without
        // asking.
        ShadowVpnService.setPrepareResult(null);
        Intent noId = new Intent(app, ConnectVpnActivity.class).setAction("CONNECT_ALWAYS_ON_VPN_ACTION")
                .putExtra("BUNDLE_DATA", new Bundle());
        // The intent carries no id, so setup's onCreate falls back to the always-on profile.
        ActivityController<ConnectVpnActivity> connect = Robolectric.buildActivity(ConnectVpnActivity.class, noId).setup();
        assertEquals(always, shadowOf(app).getNextStartedService().getLongExtra("VPN_PROFILE_ID", -1));

        Bundle bundle = new Bundle();
        bundle.putLong("VPN_PROFILE_ID", office);
        // newIntent reaches the same activity instance, which connects the id in the new bundle.
        connect.newIntent(new Intent(app, ConnectVpnActivity.class).setAction("CONNECT_VPN_ACTION")
                .putExtra("BUNDLE_DATA", bundle));
        assertEquals(office, shadowOf(app).getNextStartedService().getLongExtra("VPN_PROFILE_ID", -1));
    }

    // ---- choose a profile

    @Test
    public void profileRowOpensListAndTapSelects() {
        long alpha = addProfile("Alpha", "alpha.example.com", "Device", null, false);
        long beta = addProfile("Beta", "beta.example.com", "PerApp", app.getPackageName(), false);
        prefs.put("profileSelected", String.valueOf(alpha));
        VpnActivity main = start(VpnActivity.class, null);
        view(main, R.id.profile_name_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VpnProfilesActivity.class.getName(), open.getComponent().getClassName());

        VpnProfilesActivity list = start(VpnProfilesActivity.class, open);
        RecyclerView rv = (RecyclerView) view(list, R.id.vpn_profiles_recycler_view);
        // The adapter fills asynchronously; waits for both rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        VpnProfilesAdapter.ProfileViewHolder a = row(rv, 0), b = row(rv, 1);
        assertEquals("Alpha", a.profileNameView.getText().toString());
        assertEquals("beta.example.com", b.serverAddressView.getText().toString());
        // "Security" is the label resolved for this app's own package.
        assertEquals("Allowed apps: Security", b.appsTextView.getText().toString());
        assertEquals(View.VISIBLE, a.selectIconView.getVisibility());
        assertEquals(View.INVISIBLE, b.selectIconView.getVisibility());

        // Nothing is connected, so the tap selects without a dialog.
        b.itemLayout.performClick();
        assertEquals(String.valueOf(beta), prefs.get("profileSelected"));
        assertEquals(View.INVISIBLE, row(rv, 0).selectIconView.getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).selectIconView.getVisibility());
    }

    @Test
    public void profileTapBlockedByAlwaysOnAndConfirmedWhileAnotherIsConnected() {
        long alpha = addProfile("Alpha", "a", "Device", null, false);
        long beta = addProfile("Beta", "b", "Device", null, false);
        prefs.put("profileSelected", String.valueOf(alpha));
        prefs.put("profileConnected", String.valueOf(alpha));
        VpnProfilesActivity list = start(VpnProfilesActivity.class, null);
        RecyclerView rv = (RecyclerView) view(list, R.id.vpn_profiles_recycler_view);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        // Tapping Beta while Alpha is connected asks for confirmation; the selection stays Alpha
        // until the positive button is pressed.
        row(rv, 1).itemLayout.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_changing_vpn_selection), shadowOf(dialog).getMessage().toString());
        assertEquals(String.valueOf(alpha), prefs.get("profileSelected"));
        shadowOf(app).clearStartedServices();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted: STOP_VPN, then the new selection.
        shadowOf(getMainLooper()).idle();
        assertEquals("STOP_VPN", shadowOf(app).getNextStartedService().getAction());
        assertEquals(String.valueOf(beta), prefs.get("profileSelected"));
        assertEquals(View.VISIBLE, row(rv, 1).selectIconView.getVisibility());

        // an always-on profile exists: a tap changes nothing
        prefs.remove("profileConnected");
        addProfile("Gamma", "g", "Device", null, true);
        // The list picks up the newly saved profile without being restarted.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // Row 0 is Alpha; with an always-on profile present, the tap is ignored.
        row(rv, 0).itemLayout.performClick();
        assertEquals(String.valueOf(beta), prefs.get("profileSelected"));
    }

    @Test
    public void adapterBindsAppsServerConnectedAndBorders() {
        long alpha = addProfile("Alpha", "alpha.example.com", "Device", null, false);
        addProfile("Beta", "beta.example.com", "Device", app.getPackageName(), false);
        addProfile("Gamma", "g", "PerApp", "no.such.app", false);
        Profile raw = new Profile();
        raw.setConnectionName("Delta");
        // Saved with no VpnInfo JSON, so its row has no server line.
        new AlwaysOnChecker().saveProfile(raw);
        prefs.put("profileConnected", String.valueOf(alpha));
        VpnProfilesActivity list = start(VpnProfilesActivity.class, null);
        RecyclerView rv = (RecyclerView) view(list, R.id.vpn_profiles_recycler_view);
        waitFor(() -> rv.getAdapter().getItemCount() == 4);

        VpnProfilesAdapter.ProfileViewHolder a = row(rv, 0), b = row(rv, 1), g = row(rv, 2), d = row(rv, 3);
        assertEquals(View.VISIBLE, a.connectedIndicatorView.getVisibility());
        assertEquals(View.GONE, b.connectedIndicatorView.getVisibility());
        assertEquals(View.GONE, a.appsTextView.getVisibility());
        // A Device profile with an app package lists it as excluded.
        assertEquals("Excluded apps: Security", b.appsTextView.getText().toString());
        assertEquals(View.GONE, g.appsTextView.getVisibility()); // no label resolves
        assertEquals(View.VISIBLE, g.serverAddressView.getVisibility());
        assertEquals(View.GONE, d.serverAddressView.getVisibility()); // no VpnInfo
        assertEquals(View.INVISIBLE, a.selectIconView.getVisibility()); // nothing selected
        // The first row's border keeps a 15 left margin, while the last row's has 0.
        assertEquals(15, ((android.widget.LinearLayout.LayoutParams) a.itemLayoutBorder.getLayoutParams()).leftMargin);
        assertEquals(0, ((android.widget.LinearLayout.LayoutParams) d.itemLayoutBorder.getLayoutParams()).leftMargin);
    }

    // ---- help screen

    @Test
    public void helpScreenShowsDetailsCountsAndFlipsVerbose() throws Exception {
        long id = addProfile("Alpha", "alpha.example.com", "Device", null, false);
        ContentValues connectedAt = new ContentValues();
        // Connected 5 s ago, so the first reading falls between 00:00:05 and 00:00:09, allowing
        // for a slow test.
        connectedAt.put("CONNECTED_TIME", System.currentTimeMillis() - 5000);
        ManagerFactory.getInstance().getProfileManager(app).updateProfile(id, connectedAt);
        prefs.put("profileConnected", String.valueOf(id));
        prefs.put("accountNumber", "1234567");
        prefs.put("deviceName", "Test phone");
        prefs.put("policyName", "Office");
        prefs.put("policyVer", "3");
        prefs.put("keyAssignedIp", "10.8.0.6");
        AlwaysOnChecker.alwaysOnProfileId = String.valueOf(id); // what the running VPN connected
        AlwaysOnChecker.currentAssignedIp = "10.8.0.6";
        VpnActivity main = start(VpnActivity.class, null);
        view(main, R.id.help_fab).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), open.getComponent().getClassName());

        HelpActivity help = start(HelpActivity.class, open);
        VpnHelpFragment f = (VpnHelpFragment) help.getSupportFragmentManager().findFragmentByTag("HelpView");
        assertEquals("1234567", summary(f, "mAccountNumber"));
        assertEquals("Test phone", summary(f, "mDeviceName"));
        assertEquals(VpnAppsFormatter.getAppVersion(app), summary(f, "mAppVersion"));
        assertEquals("Office (version 3)", summary(f, "mPolicyName"));
        assertEquals("Alpha", summary(f, "mProfileName"));
        assertEquals("alpha.example.com", summary(f, "mServer"));
        assertEquals("10.8.0.6", summary(f, "mAssignedIp"));
        String time = summary(f, "mConnectTime");
        assertTrue(time, time.matches("00:00:0[5-9]"));
        // The timer keeps ticking while the screen is open.
        waitFor(() -> !summary(f, "mConnectTime").equals(time));

        Bundle counts = new Bundle();
        counts.putString("BYTES_IN", "2048");
        counts.putString("BYTES_OUT", "512");
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("UPDATE_BYTE_COUNT_ACTION").putExtra("BUNDLE_DATA", counts));
        shadowOf(getMainLooper()).idle();
        // Counts arrive by local broadcast and are shown through formatBytes.
        assertEquals(VpnAppsFormatter.formatBytes(2048), summary(f, "mDataIn"));
        assertEquals(VpnAppsFormatter.formatBytes(512), summary(f, "mDataOut"));

        SwitchPreference verbose = f.findPreference("mLogLevel");
        assertFalse(verbose.isChecked());
        shadowOf(app).clearStartedServices();
        // Switching on stores "1" and sends level 10; switching off removes the key and sends
        // level 4.
        verbose.performClick();
        assertTrue(verbose.isChecked());
        assertEquals("1", prefs.get("keyVerboseLevel"));
        assertEquals("10", shadowOf(app).getNextStartedService().getStringExtra("LOG_LEVEL"));
        verbose.performClick();
        assertNull(prefs.get("keyVerboseLevel"));
        Intent level = shadowOf(app).getNextStartedService();
        assertEquals("CHANGE_VPN_VERBOSE_LOG_LEVEL_ACTION", level.getAction());
        assertEquals("4", level.getStringExtra("LOG_LEVEL"));

        // no store here: logs only, no update item
        Menu menu = menu(help);
        assertFalse(menu.findItem(R.id.action_update).isVisible());
        // The view-logs item opens LogWindowActivity.
        help.onOptionsItemSelected(menu.findItem(R.id.action_viewLogs));
        assertEquals(LogWindowActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateItemOnlyWhenTheStoreReportsOne() throws Exception {
        AtomicReference<Object> info = new AtomicReference<>("unset");
        // Asked on a separate thread; waitFor keeps idling the main looper until it ends. With no
        // store install, getUpdateInfo returns null.
        Thread ask = new Thread(() -> info.set(UpdateManager.getInstance(app).getUpdateInfo()));
        ask.start();
        waitFor(() -> !ask.isAlive());
        assertNull(info.get());

        FakeAppUpdateManager store = new FakeAppUpdateManager(app);
        // The singleton is replaced by one backed by the fake store, so the help screen's check
        // reads it.
        UpdateManager.instance = new UpdateManager(store);
        HelpActivity help = start(HelpActivity.class, null);
        assertFalse(help.toolbar.getMenu().findItem(R.id.action_update).isVisible());
        // Reports an available update with version code 2.
        store.setUpdateAvailable(2);
        // Pausing and resuming the last started screen, the help screen, lets it check the store
        // again.
        started.get(started.size() - 1).pause().resume();
        waitFor(() -> help.toolbar.getMenu().findItem(R.id.action_update).isVisible());
        // a menu first prepared before the check finished
        Menu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu reads updateAvailable each time, so the item hidden on the first
        // pass shows on the second.
        help.updateAvailable = false;
        help.onPrepareOptionsMenu(menu);
        help.updateAvailable = true;
        help.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_update).isVisible());
        assertEquals("Update Security", menu.findItem(R.id.action_update).getTitle().toString());
        // Choosing the item starts the immediate update flow on the fake store.
        help.onOptionsItemSelected(menu.findItem(R.id.action_update));
        waitFor(store::isImmediateFlowVisible);
    }

    // ---- log window

    @Test
    public void logWindowShowsReloadsAppendsCountsAndClears() throws Exception {
        File log = new File(VpnAppsFormatter.getLogDirectory(app) + "MaaS360_vpn_connection_logs.txt");
        Files.write(log.toPath(), "first line\n".getBytes());
        LogWindowActivity window = start(LogWindowActivity.class, null);
        TextView logs = (TextView) view(window, R.id.logs_view);
        assertEquals("first line\n", logs.getText().toString());

        try (FileWriter out = new FileWriter(log, true)) {
            out.write("second line\n");
        }
        // Lines appended to the file show up with no user action.
        waitFor(() -> logs.getText().toString().equals("first line\nsecond line\n"));

        Bundle counts = new Bundle();
        counts.putString("BYTES_IN", "10");
        counts.putString("BYTES_OUT", "20");
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("UPDATE_BYTES_COUNT_LOG_FILE_ACTION").putExtra("BUNDLE_DATA", counts));
        shadowOf(getMainLooper()).idle();
        // The counts are appended after the log text, as "BYTES IN : 10", a blank line, then
        // "BYTES OUT : 20".
        assertEquals("first line\nsecond line\nBYTES IN : 10\n\nBYTES OUT : 20", logs.getText().toString());

        // Clearing empties both the view and the file.
        window.onOptionsItemSelected(new RoboMenuItem(R.id.action_clearLog));
        assertEquals("", logs.getText().toString());
        assertEquals(0, log.length());
    }

    // ---- helpers

    private long addProfile(String name, String server, String type, String apps, boolean alwaysOn) {
        VpnInfo info = new VpnInfo();
        info.setServerName(server);
        info.setVpnType(type);
        // One list per type: PerApp gets the allowed apps, any other type the disallowed ones. The
        // id is looked up by name after saving, so names must be unique.
        if ("PerApp".equals(type)) {
            info.setAllowedApps(apps);
        } else {
            info.setDisAllowedApps(apps);
        }
        info.setAlwaysOn(alwaysOn);
        Profile profile = new Profile();
        profile.setConnectionName(name);
        profile.setVpnInfoJson(info.toJson());
        new AlwaysOnChecker().saveProfile(profile);
        return ManagerFactory.getInstance().getProfileManager(app).findProfile(name).getId();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Records the controller for stopAll, then idles so work posted during start finishes
        // before the caller reads views.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String summary(VpnHelpFragment fragment, String key) {
        // Idles first so pending summary updates apply; String.valueOf turns a null summary into
        // "null".
        shadowOf(getMainLooper()).idle();
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    private static Menu menu(HelpActivity help) {
        // Runs create, then prepare, on a fresh menu, in the order the framework would.
        Menu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        help.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static VpnProfilesAdapter.ProfileViewHolder row(RecyclerView rv, int position) {
        // View holders exist only after layout, so the list is measured and laid out at 480×1600
        // first. A position that does not fit has no holder and fails the assert.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        VpnProfilesAdapter.ProfileViewHolder holder =
                (VpnProfilesAdapter.ProfileViewHolder) rv.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows 10 s. Unlike ConnectJobsTest's waitFor, this one idles the main looper before
        // each check, so posted results count even on the first pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
