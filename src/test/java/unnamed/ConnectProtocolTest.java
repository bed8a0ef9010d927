/*
 * Robolectric tests of three paths through the VPN client: a stored profile's VpnInfo becoming the
 * OpenVPN config in the cache directory, plus the command line that runs it; management-interface
 * lines given to ManagementConnector ending up as OpenVPNService settings, a log-file entry and
 * byte-count broadcasts; and an always-on connect without VPN permission going through a
 * notification and ConnectVpnActivity to a service start. Every profile is made by addProfile
 * through the real ProfileStore, so setUp resets the store's static instances and fetches the
 * store anew before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.ConnectVpnActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The OpenVPN config written from a profile's VpnInfo, and the reading of management lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectProtocolTest {

    Application app;
    ProfileStore profiles;

    @Before
    public void setUp() {
        // Both statics are cleared before getProfileManager is called, so the lookup below cannot
        // hand back instances left over from an earlier test.
        ProfileKeyStore.instance = null;
        ProfileDbManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        // Pointing the native library directory at java.library.path lets the executable path
        // asserted in configLinesFollowVpnInfo be built from the same property.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        profiles = ManagerFactory.getInstance().getProfileManager(app);
    }

    /**
     * Builds a profile around fixed server, CA, cert and key strings. A null tlsAuth leaves the
     * profile without a tls-auth key.
     */
    Profile addProfile(String name, String ports, String transport, String extras, String tlsAuth) {
        VpnInfo info = new VpnInfo();
        info.setServerName("vpn.example.test");
        info.setPort(ports);
        info.setTransportType(transport);
        // Only null matters here: any non-null extras, such as "all", sets all four options at
        // once, and the config turns them into comp-lzo, fragment 1300, inactive 300 and
        // session-timeout 3600.
        if (extras != null) {
            info.setCompLzo("true");
            info.setFragment("1300");
            info.setInActiveInMins("5");
            info.setMaxDurationInMins("60");
        }
        Profile profile = new Profile();
        profile.setConnectionName(name);
        profile.setCaCert("CA");
        profile.setCert("CERT");
        profile.setKey("KEY");
        profile.setTlsAuth(tlsAuth);
        profile.setVpnInfoJson(info.toJson());
        profiles.insertProfile(profile.toContentValues());
        // The profile is read back by name so the returned object carries the id the store
        // assigned, which ConfigWriter and the service-start check both need.
        return profiles.findProfile(name);
    }

    /**
     * Reads back the single file cacheDir/android.conf as UTF-8, so it only shows the config from
     * the most recent write.
     */
    String writeConfig(Profile profile) throws Exception {
        new ConfigWriter(app).write(profile.getId());
        return new String(Files.readAllBytes(new File(app.getCacheDir(), "android.conf").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void configLinesFollowVpnInfo() throws Exception {
        String cache = app.getCacheDir().getPath();
        // Worked example: ports "443, 1194" give one remote line per port, in that order and with
        // the space dropped. "TCP" gives proto tcp-client, and the 5- and 60-minute limits become
        // 300 and 3600 seconds. A tls-auth key adds key-direction 1, verb defaults to 4, and the
        // management socket lives in the cache directory.
        assertEquals("client\ndev tun\nremote vpn.example.test 443\nremote vpn.example.test 1194\n"
                + "proto tcp-client\ncomp-lzo\nfragment 1300\ninactive 300\nsession-timeout 3600\n"
                + "<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n<tls-auth>\nTA\n</tls-auth>\n"
                + "key-direction 1\nverb 4\nmanagement " + cache + "/mgmtsocket unix\n"
                + "management-client\nmanagement-hold\n",
                writeConfig(addProfile("Full", "443, 1194", "TCP", "all", "TA")));

        // Verbosity comes from the key-value store: a stored level of "1" yields verb 10 in the
        // next config instead of the default 4.
        ManagerFactory.getInstance().getKeyValueStore(app).put("keyVerboseLevel", "1");
        String plain = writeConfig(addProfile("Plain", "1194", "UDP", null, null));
        // "UDP" gives plain proto udp, and with null extras nothing sits between it and the <ca>
        // block.
        assertTrue(plain.contains("remote vpn.example.test 1194\nproto udp\n<ca>"));
        assertTrue(plain.contains("</key>\nverb 10\n"));
        // Without a tls-auth key, key-direction is left out as well.
        assertFalse(plain.contains("tls-auth") || plain.contains("key-direction"));

        // The arguments are looked up by profile name rather than id, and point the executable in
        // the native library directory at the config file just written.
        assertArrayEquals(new String[]{System.getProperty("java.library.path") + "/libovpnexec.so", "--config",
                cache + "/android.conf"}, ConfigBuilder.buildArguments(app, "Plain"));
    }

    @Test
    public void managementLinesReachTheService() throws Exception {
        // A real service instance is created so the values the connector parses can be read back
        // from its fields.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        ManagementConnector connector = new ManagementConnector(addProfile("Full", "1194", "UDP", null, null), service);
        final List<Intent> received = new ArrayList<>();
        // Both actions are registered because a single BYTECOUNT line is expected to send one
        // broadcast of each, which is why the count below is 2.
        IntentFilter filter = new IntentFilter("UPDATE_BYTE_COUNT_ACTION");
        filter.addAction("UPDATE_BYTES_COUNT_LOG_FILE_ACTION");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        connector.processLine(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1400 subnet");
        // a route through another gateway is still included when it names the tun device
        connector.processLine(">NEED-OK:Need 'ROUTE' confirmation MSG:192.168.0.0 255.255.0.0 10.99.0.1 dev tun0");
        connector.processLine(">NEED-OK:Need 'ROUTE6' confirmation MSG:fd00:1::/64 tun0");
        connector.processLine(">NEED-OK:Need 'IFCONFIG6' confirmation MSG:fd00::2/64");
        connector.processLine(">NEED-OK:Need 'DNS6SERVER' confirmation MSG:fd00::1");
        // A LOG line carries a timestamp and a level before its text; only the text is checked in
        // the log file.
        connector.processLine(">LOG:1700000000,I,PUSH: route a,b");
        // 1024 bytes in and 2048 bytes out, which each broadcast must report as strings.
        connector.processLine(">BYTECOUNT:1024,2048");
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // received list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10.8.0.6/24", service.localIp.toString());
        assertEquals(1400, service.mtu);
        assertEquals("[10.8.0.0/24, 192.168.0.0/16]", service.ipv4Routes.getRoutes(true).toString());
        assertEquals("[fd00:1::/64]", service.ipv6Routes.getRoutes(true).toString());
        assertEquals("fd00::2/64", service.localIpv6);
        assertEquals("[fd00::1]", service.dnsServers.toString());
        // The log directory is joined to the file name with no separator, so getLogDirectory's
        // result has to end in one.
        String log = new String(Files.readAllBytes(new File(VpnAppsFormatter.getLogDirectory(app)
                + "MaaS360_vpn_connection_logs.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("PUSH: route a,b"));
        assertEquals(2, received.size());
        for (Intent intent : received) {
            assertEquals("1024", intent.getBundleExtra("BUNDLE_DATA").getString("BYTES_IN"));
            assertEquals("2048", intent.getBundleExtra("BUNDLE_DATA").getString("BYTES_OUT"));
        }
    }

    @Test
    public void withoutPermissionAlwaysOnConnectAsksThroughNotification() {
        Profile profile = addProfile("Always", "1194", "UDP", null, null);
        // Connect is expected to post notification 1 under the connection tag, whose content
        // intent carries the always-on action, instead of starting the service directly.
        VpnConnectionManager.getInstance().connect(profile);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent open = shadowOf(shadowOf(notifications).getNotification("MaaS360_VPN_Connection_Notification", 1)
                .contentIntent).getSavedIntent();
        assertEquals("CONNECT_ALWAYS_ON_VPN_ACTION", open.getAction());

        // Opening the activity with that intent makes it ask for VPN permission through
        // startActivityForResult, and that request's intent is taken here.
        ConnectVpnActivity activity = Robolectric.buildActivity(ConnectVpnActivity.class, open).setup().get();
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null prepare result makes VpnService.prepare report the permission as granted when the
        // activity checks again on the result.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        assertNull(shadowOf(notifications).getNotification("MaaS360_VPN_Connection_Notification", 1));
        // Granting clears the notification and starts the service with the profile id; the -1
        // default would reveal a missing extra.
        assertEquals(profile.getId(), shadowOf(app).getNextStartedService().getLongExtra("VPN_PROFILE_ID", -1));
    }
}
