/*
 * Drives OpenVPNService end to end under Robolectric. Each test seeds two profiles, "Apps"
 * (PerApp) and "Office" (Device), and starts the service in one of two ways: by clicking through
 * VpnActivity and ConnectVpnActivity, or by building it directly with an intent. It then polls the
 * key-value store, the last ShadowVpnBuilder and the connection log until the expected state
 * appears. The controller field holds the one service instance, so later intents such as stop or
 * verbose level reach the same object. useServer must run before the service starts, because the
 * service launches its executable from nativeLibraryDir. tearDown stops the OpenVPN process and
 * joins its threads so nothing carries into the next test.
 */
package com.zalrenex.maas360.android.maas360vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrenex.maas360.android.maas360vpn.ui.activities.ConnectVpnActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.VpnActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import unnamed.AlwaysOnChecker;
import unnamed.AppResources;
import unnamed.IdResources;
import unnamed.KeyValueStore;
import unnamed.ManagerFactory;
import unnamed.Profile;
import unnamed.ProfileDbManager;
import unnamed.ProfileKeyStore;
import unnamed.ProfileStore;
import unnamed.VpnAppsFormatter;
import unnamed.shadows.ShadowVpnBuilder;

/**
 * Connect and disconnect jobs through the OpenVPN stand-in (stubs/openvpn) and the tun/socket
 * shadows, each from its start: the main screen, the service's intents, its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Directory holding libovpnexec.so and ovpnexec-server.conf, read from java.library.path so
     * the service's nativeLibraryDir points at the executable.
     */
    static final File NATIVE = new File(System.getProperty("java.library.path"));
    Application app;
    ProfileStore profiles;
    KeyValueStore prefs;
    long appsId;
    long officeId;
    /**
     * Null until a service is built; deliverStartedService uses that null to choose between
     * creating the service and reusing it.
     */
    ServiceController<OpenVPNService> controller;
    /**
     * Set only by launchMain, so tearDown destroys an activity only in tests that opened the main
     * screen.
     */
    ActivityController<VpnActivity> main;

    @Before
    public void setUp() throws Exception {
        // one LocalBroadcastManager per process: drop the receivers of earlier tests' screens
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // These singletons keep state across tests in the same JVM; clearing them makes the stores
        // bind to this test's application and database.
        ProfileKeyStore.instance = null;
        ProfileDbManager.instance = null;
        // Cleared so an always-on id left by an earlier test cannot decide which profile is shown
        // or connected.
        AlwaysOnChecker.alwaysOnProfileId = null;
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = NATIVE.getPath();
        profiles = ManagerFactory.getInstance().getProfileManager(app);
        prefs = ManagerFactory.getInstance().getKeyValueStore(app);
        // Both profiles carry the server's own CA, so TLS succeeds unless a test overwrites
        // CA_CERT.
        appsId = addProfile("Apps", "PerApp", serverCa());
        officeId = addProfile("Office", "Device", serverCa());
    }

    @After
    public void tearDown() throws Exception {
        // Asks OpenVPN to quit through its management interface; when a connect never got that
        // far, the interface is null and nothing is sent.
        if (controller != null && controller.get().getManagementInterface() != null) {
            controller.get().getManagementInterface().disconnect(false);
        }
        // Each thread whose name starts with "OpenVPN" gets up to 10 s to end, so it cannot write
        // into the next test's store or log.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OpenVPN")) {
                thread.join(10000);
            }
        }
        // Runs main-looper work posted by the disconnect before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    VpnActivity launchMain() {
        // setup() goes through create, start and resume and makes the window visible, so views can
        // be found and clicked.
        main = Robolectric.buildActivity(VpnActivity.class).setup();
        return main.get();
    }

    static String serverCa() throws Exception {
        // Returns the text after the first "ca=" line; for example, "ca=ABC" yields "ABC".
        for (String line : Files.readAllLines(new File(NATIVE, "ovpnexec-server.conf").toPath())) {
            if (line.startsWith("ca=")) {
                return line.substring(3);
            }
        }
        throw new AssertionError("no ca in the stand-in's settings");
    }

    long addProfile(String name, String type, String ca) {
        VpnInfo info = new VpnInfo();
        info.setServerName("vpn.example.test");
        info.setPort("1194");
        info.setTransportType("UDP");
        info.setVpnType(type);
        // Only one list is set per type: PerApp gets the browser as an allowed app, Device gets
        // the mail app as disallowed, and the other list stays null.
        info.setAllowedApps("PerApp".equals(type) ? "com.example.browser" : null);
        info.setDisAllowedApps("Device".equals(type) ? "com.example.mail" : null);
        Profile profile = new Profile();
        profile.setConnectionName(name);
        profile.setCaCert(ca);
        profile.setCert("client-cert");
        profile.setKey("client-key");
        profile.setVpnInfoJson(info.toJson());
        // The insert's result is not used; the id is looked up by name, so names must be unique
        // within a test.
        profiles.insertProfile(profile.toContentValues());
        return profiles.findProfile(name).getId();
    }

    void update(long id, String column, String value) {
        ContentValues values = new ContentValues();
        // Tests pass "DATA" for the VpnInfo JSON or "CA_CERT" for the certificate.
        values.put(column, value);
        profiles.updateProfile(id, values);
    }

    /** A copy of the stand-in whose server settings get the extra lines. */
    void useServer(String... extra) throws Exception {
        File dir = tmp.newFolder();
        File exec = new File(dir, "libovpnexec.so");
        Files.copy(new File(NATIVE, "libovpnexec.so").toPath(), exec.toPath());
        // Marked executable so the service can launch the copy.
        exec.setExecutable(true);
        String settings = new String(Files.readAllBytes(new File(NATIVE, "ovpnexec-server.conf").toPath()),
                StandardCharsets.UTF_8);
        // Extra lines go after the original settings, so useServer("inactive=1") writes the
        // original text, a newline, then "inactive=1\n".
        Files.write(new File(dir, "ovpnexec-server.conf").toPath(),
                (settings + "\n" + String.join("\n", extra) + "\n").getBytes(StandardCharsets.UTF_8));
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives a 20 s deadline. Each round checks the condition, then idles the main looper so
        // callbacks posted from OpenVPN threads run, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    OpenVPNService deliverStartedService() {
        // Pops the next service intent the app queued with startService.
        Intent intent = shadowOf(app).getNextStartedService();
        // The first delivery builds and creates the service with start id 1. Later ones reuse the
        // same instance with start id 2, so its process and management interface stay reachable.
        if (controller == null) {
            controller = Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1);
        } else {
            controller.withIntent(intent).startCommand(0, 2);
        }
        return controller.get();
    }

    OpenVPNService connect(long id) throws InterruptedException {
        // A null prepare result makes VpnService.prepare report consent as already given, so the
        // service may establish the tun with no permission screen.
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildService(OpenVPNService.class, new Intent(app, OpenVPNService.class)
                .putExtra("VPN_PROFILE_ID", id).putExtra("VPN_PROFILE_NAME", "n")).create().startCommand(0, 1);
        // Connected once "profileConnected" holds the id as a decimal string.
        waitFor(() -> String.valueOf(id).equals(prefs.get("profileConnected")));
        return controller.get();
    }

    Button connectFromMainScreen(VpnActivity main) throws InterruptedException {
        Button button = main.findViewById(IdResources.button_connect_disconnect);
        TextView shown = main.findViewById(IdResources.configure_profile_name);
        // Waits for the main screen's profile load to show "Apps", which comes first by name
        // before "Office".
        waitFor(() -> button.isShown() && "Apps".equals(shown.getText().toString()));
        // Drops earlier service intents so deliverStartedService picks up the one the connect
        // screen starts.
        shadowOf(app).clearStartedServices();
        button.performClick();
        // The click starts ConnectVpnActivity; it is built from that very intent.
        ConnectVpnActivity connect = Robolectric.buildActivity(ConnectVpnActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // ConnectVpnActivity asks for VPN consent with startActivityForResult; answering RESULT_OK
        // makes it start the service.
        Intent permission = shadowOf(connect).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(connect).receiveResult(permission, Activity.RESULT_OK, null);
        deliverStartedService();
        return button;
    }

    String text(int id) {
        return app.getString(id);
    }

    @Test
    public void connectBuildsTunFromPushedSettings() throws Exception {
        VpnActivity main = launchMain();
        Button button = connectFromMainScreen(main);
        // Read straight after the click, before any looper idle, so the button still says
        // connecting.
        assertEquals(text(AppResources.button_connecting_title), button.getText().toString());

        waitFor(() -> text(AppResources.button_disconnect_title).equals(button.getText().toString()));
        assertEquals(String.valueOf(appsId), prefs.get("profileConnected"));
        assertEquals("10.8.0.6", prefs.get("keyAssignedIp"));
        assertTrue(profiles.getProfile(appsId).getConnectedTime() > 0);
        assertTrue(new File(app.getCacheDir(), "android.conf").exists());
        ShadowVpnBuilder tun = ShadowVpnBuilder.getLastEstablished();
        assertEquals(Collections.singletonList("10.8.0.6/24"), tun.getAddresses());
        // the local /24 is added and the multicast 224.1.0.0/16 skipped
        assertEquals(Arrays.asList("10.8.0.0/24", "10.10.0.0/24", "10.10.1.0/24", "172.16.0.0/12"), tun.getRoutes());
        assertEquals(Collections.singletonList("10.8.0.1"), tun.getDnsServers());
        assertEquals(Collections.singletonList("corp.example.test"), tun.getSearchDomains());
        assertEquals(1500, tun.getMtu());
        assertEquals(Collections.singletonList("com.example.browser"), tun.getAllowedApplications());
        assertTrue(tun.getDisallowedApplications().isEmpty());
    }

    @Test
    public void noConnectionWithinAMinuteShowsTimeoutToast() throws Exception {
        useServer("remote=elsewhere.test");
        VpnActivity main = launchMain();
        connectFromMainScreen(main);
        // Waits until the service has started OpenVPN, so the timeout is armed before the looper
        // clock is advanced by 60 s.
        waitFor(() -> controller.get().processThread != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(text(AppResources.connection_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.get("profileConnecting"));
        // On timeout the service queues STOP_VPN for the profile it was connecting.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_VPN", stop.getAction());
        assertEquals(appsId, stop.getLongExtra("VPN_PROFILE_ID", -1));
    }

    @Test
    public void disconnectStopsOpenVpn() throws Exception {
        VpnActivity main = launchMain();
        Button button = connectFromMainScreen(main);
        waitFor(() -> text(AppResources.button_disconnect_title).equals(button.getText().toString()));
        // Captured while connected so its exit can be checked after the stop.
        Process openvpn = ((unnamed.OpenVpnProcess) controller.get().openvpnProcessRunnable).process;

        button.performClick();
        // The Disconnect click queued STOP_VPN; it is delivered to the same service instance.
        OpenVPNService service = deliverStartedService();
        waitFor(() -> !openvpn.isAlive() && text(AppResources.button_connect_title).equals(button.getText().toString()));
        // The process has ended with exit value 0 after the stop.
        assertEquals(0, openvpn.exitValue());
        assertNull(prefs.get("profileConnected"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void inactiveExitShowsToast() throws Exception {
        // With "inactive=1" OpenVPN exits for inactivity. The service then shows the inactivity
        // toast and clears "profileConnected".
        useServer("inactive=1");
        connect(officeId);
        waitFor(() -> text(AppResources.toast_for_inactivity_disconnect).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> prefs.get("profileConnected") == null);
    }

    @Test
    public void systemRestartConnectsAlwaysOnAndRevokeReconnects() throws Exception {
        VpnInfo info = VpnInfo.fromJson(profiles.getProfile(officeId).getVpnInfoJson());
        info.setAlwaysOn(true);
        // The always-on flag lives in the VpnInfo JSON stored in the DATA column.
        update(officeId, "DATA", info.toJson());
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildService(OpenVPNService.class).create();
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        OpenVPNService service = deliverStartedService();
        waitFor(() -> String.valueOf(officeId).equals(prefs.get("profileConnected")));
        // Office is a Device profile, so its mail app lands in the disallowed list.
        assertEquals(Collections.singletonList("com.example.mail"),
                ShadowVpnBuilder.getLastEstablished().getDisallowedApplications());

        ShadowVpnBuilder revoked = ShadowVpnBuilder.getLastEstablished();
        // On revoke, the service clears the connected state and queues a start for the same
        // profile without stopping itself.
        service.onRevoke();
        waitFor(() -> prefs.get("profileConnected") == null);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(officeId, again.getLongExtra("VPN_PROFILE_ID", -1));
        assertTrue(!shadowOf(service).isStoppedBySelf());
        controller.withIntent(again).startCommand(0, 2);
        waitFor(() -> String.valueOf(officeId).equals(prefs.get("profileConnected")));
        ShadowVpnBuilder tun = ShadowVpnBuilder.getLastEstablished();
        // Identity comparison: reconnecting established a new builder rather than keeping the
        // revoked one.
        assertTrue(tun != revoked);
        assertEquals(Collections.singletonList("10.8.0.6/24"), tun.getAddresses());
        assertEquals(Arrays.asList("10.8.0.0/24", "10.10.0.0/24", "10.10.1.0/24", "172.16.0.0/12"), tun.getRoutes());
    }

    File connectionLog() {
        return new File(VpnAppsFormatter.getLogDirectory(app) + "MaaS360_vpn_connection_logs.txt");
    }

    /**
     * Returns "" while the log cannot be read, for example before it exists, so polling with
     * waitFor keeps going instead of throwing.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void verboseLevelReachesOpenVpn() throws Exception {
        connect(officeId);
        // Sends the verbose-level action with level 10 to the running service; OpenVPN's reply
        // ends up in the connection log.
        controller.withIntent(new Intent(app, OpenVPNService.class)
                .setAction("CHANGE_VPN_VERBOSE_LOG_LEVEL_ACTION").putExtra("LOG_LEVEL", "10")).startCommand(0, 2);
        waitFor(() -> read(connectionLog()).contains("SUCCESS: verb level changed"));
    }

    @Test
    public void networkChangeReachesOpenVpn() throws Exception {
        connect(officeId);
        ShadowVpnBuilder tun = ShadowVpnBuilder.getLastEstablished();
        // A connectivity broadcast makes the service send OpenVPN a network-change command.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> read(connectionLog()).contains("SUCCESS: network-change command succeeded"));
        // same settings: OpenVPN keeps its tun and connects again without a new one
        waitFor(() -> read(connectionLog()).split("State: CONNECTED").length == 3);
        assertTrue(read(connectionLog()).contains("PERSIST_TUN_ACTION answered NOACTION"));
        // Same builder object, so no new tun was established.
        assertTrue(tun == ShadowVpnBuilder.getLastEstablished());
    }

    @Test
    public void tlsErrorShowsAuthDialogAndStops() throws Exception {
        // A CA that does not match the server makes TLS fail; the service then shows the auth
        // dialog and queues STOP_VPN.
        update(appsId, "CA_CERT", "-----BEGIN CERTIFICATE-----other-----END CERTIFICATE-----");
        VpnActivity main = launchMain();
        connectFromMainScreen(main);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(AppResources.auth_error), shadowOf(dialog).getMessage().toString());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_VPN", stop.getAction());
        // Delivering the stop lets the service clear "profileConnecting".
        deliverStartedService();
        assertNull(prefs.get("profileConnecting"));
    }
}
