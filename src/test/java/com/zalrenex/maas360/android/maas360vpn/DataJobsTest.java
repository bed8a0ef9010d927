/*
 * Robolectric tests that drive the VPN app's data paths end to end: the remote service commands
 * for the agent, the profile and key-value content providers, the logs provider, the policy XML
 * parser, the key store cache and the always-on lookup. setUp waits for the application to report
 * ready, maps two uids to packages and makes the agent uid the Binder caller, so every test starts
 * as the agent and switches to the other uid only where it checks refusal. Policies are built as
 * XML strings, then either sent through the service or parsed and saved directly. Results are read
 * back through the content resolver, the profile manager and the key-value store.
 */
package com.zalrenex.maas360.android.maas360vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.zalrenex.maas360.android.maas360vpn.aidl.service.VpnRemoteServiceImpl;
import com.zalrenex.maas360.android.maas360vpn.contentproviders.LogsProvider;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AlwaysOnChecker;
import unnamed.CallerVerifier;
import unnamed.IVpnRemoteService;
import unnamed.KeyValueStore;
import unnamed.ManagerFactory;
import unnamed.Profile;
import unnamed.ProfileContract;
import unnamed.ProfileKeyStore;
import unnamed.ProfileUris;
import unnamed.VpnAppsFormatter;
import unnamed.VpnPolicyParser;

/** Remote profile commands, the profile provider, the logs provider and their rules. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * Two app uids: setUp registers the first as the agent package and the second as an unrelated
     * package, so caller checks can be exercised by switching the Binder calling uid.
     */
    private static final int AGENT_UID = 10077;
    private static final int OTHER_UID = 10078;

    /**
     * These handles are filled in setUp after the app is ready; store is the same key-value store
     * the app code writes to, so tests read side effects through it.
     */
    private MaaS360SecureVpnApplication app;
    private ContentResolver resolver;
    private KeyValueStore store;

    @Before
    public void setUp() throws Exception {
        app = (MaaS360SecureVpnApplication) RuntimeEnvironment.getApplication();
        // Polls up to 200 times at 25 ms, about 5 seconds in all, for startup to finish; the
        // assert after the loop fails the test rather than let it run against an app that is not
        // ready.
        for (int i = 0; i < 200 && !app.isAppReady(); i++) {
            Thread.sleep(25);
        }
        assertTrue(app.isAppReady());
        resolver = app.getContentResolver();
        store = ManagerFactory.getInstance().getKeyValueStore(app);
        // The shadow package manager resolves each uid to a package name, so checks that map the
        // Binder caller to a package see the agent for AGENT_UID and a foreign app for OTHER_UID.
        shadowOf(app.getPackageManager()).setPackagesForUid(AGENT_UID, CallerVerifier.AGENT_PACKAGE);
        shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_UID, "com.example.other");
        // Every test starts with the agent as caller; refusal checks switch to OTHER_UID later.
        ShadowBinder.setCallingUid(AGENT_UID);
    }

    /**
     * Builds a Policy document with the Param entries the parser reads, each derived from name:
     * Office gives host vpn.Office.example and cert CERT-Office. vendor is wrapped in CDATA so its
     * XML passes through as text.
     */
    private static String policy(String name, String type, boolean alwaysOn, String vendor) {
        return "<Policy><Param name=\"PolicySetName\">Corp VPN</Param><Param name=\"PolicyVersion\">7</Param>"
                + "<Param name=\"vpnConnectionName\">" + name + "</Param>"
                + "<Param name=\"vpnConnectionType\">" + type + "</Param>"
                + "<Param name=\"hostnameVPNServer\">vpn." + name + ".example</Param>"
                + "<Param name=\"alwaysOnVPN\">" + alwaysOn + "</Param>"
                + "<Param name=\"allowedApps\">com.example.mail</Param>"
                + "<Param name=\"VendorConfig\"><![CDATA[" + vendor + "]]></Param>"
                + "<Param name=\"cert\">CERT-" + name + "</Param>"
                + "<Param name=\"BILLING_ID\">4711</Param><Param name=\"DeviceName\">Pixel</Param></Policy>";
    }

    /**
     * Shorthand for a MaaS360VPN policy whose vendor config sets type PerApp, port 1194, CA cert
     * CA and 15 inactivity minutes, the values policyParsingBranches checks.
     */
    private static String policy(String name, boolean alwaysOn) {
        return policy(name, "MaaS360VPN", alwaysOn, "<configdata><vpnType>PerApp</vpnType><ports>1194</ports>"
                + "<caCert>CA</caCert><inactivityMins>15</inactivityMins></configdata>");
    }

    /**
     * Puts policy XML or a profile name under vpn_profiles_data, the key that update_profile and
     * remove_profile read.
     */
    private static Bundle extras(String data) {
        Bundle bundle = new Bundle();
        bundle.putString("vpn_profiles_data", data);
        return bundle;
    }

    /**
     * A null cursor would throw here, so this helper is used only on URIs expected to answer;
     * try-with-resources closes the cursor.
     */
    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Returns the URIs notified since the last call and then clears the shadow's list, so each
     * assertion sees only the notifications of its own steps.
     */
    private List<String> notified() {
        List<String> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            uris.add(n.uri.toString());
        }
        shadowOf(resolver).getNotifiedUris().clear();
        return uris;
    }

    /**
     * Parses and stores a profile without going through the service, then reads it back by name so
     * the returned object carries its database id.
     */
    private Profile save(String name, boolean alwaysOn) {
        Profile profile = new VpnPolicyParser().parse(policy(name, alwaysOn));
        new AlwaysOnChecker().saveProfile(profile);
        return ManagerFactory.getInstance().getProfileManager(app).findProfile(name);
    }

    /** The agent's commands through the bound service. */
    @Test
    public void remoteCommandsFromTheAgent() throws Exception {
        // Wraps the bound binder in the AIDL proxy, so each call goes through the Stub and is
        // checked against the Binder calling uid set in setUp.
        IVpnRemoteService service = IVpnRemoteService.Stub.asInterface(
                Robolectric.buildService(VpnRemoteServiceImpl.class).create().get().onBind(new Intent()));

        Map<?, ?> result = service.sendCommand("update_profile", extras(policy("Office", false)));
        assertEquals("success", result.get("result_code"));
        assertEquals("success", service.sendCommand("update_profile", extras(policy("Always", true))).get("result_code"));

        // Two distinct connection names give two profile rows.
        assertEquals(2, count(ProfileUris.CONTENT_URI));
        Profile office = ManagerFactory.getInstance().getProfileManager(app).findProfile("Office");
        Profile always = ManagerFactory.getInstance().getProfileManager(app).findProfile("Always");
        assertEquals("vpn.Office.example", VpnInfo.fromJson(office.getVpnInfoJson()).getServerName());
        assertTrue(VpnInfo.fromJson(always.getVpnInfoJson()).isAlwaysOn());
        // The policy's BILLING_ID, DeviceName and PolicySetName params land in the key-value store
        // under these keys.
        assertEquals("4711", store.get("accountNumber"));
        assertEquals("Pixel", store.get("deviceName"));
        assertEquals("Corp VPN", store.get("policyName"));
        // the always-on profile was not connected: its connect is asked for (permission notification)
        assertEquals(String.valueOf(always.getId()), store.get("profileConnecting"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // removing the connected profile stops it first
        store.put("profileConnected", String.valueOf(office.getId()));
        // Clears earlier starts so that the next started service read below is the stop intent
        // sent by remove_profile.
        shadowOf(app).clearStartedServices();
        assertEquals("success", service.sendCommand("remove_profile", extras("Office")).get("result_code"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_VPN", stop.getAction());
        assertEquals(office.getId(), stop.getLongExtra("VPN_PROFILE_ID", -1));
        // Only Always remains, and a second removal of Office fails because no row matches.
        assertEquals(1, count(ProfileUris.CONTENT_URI));
        assertEquals("failure", service.sendCommand("remove_profile", extras("Office")).get("result_code"));

        // remove_all_profiles takes no extras and empties both the profile table and the
        // UserProfile key rows.
        assertEquals("success", service.sendCommand("remove_all_profiles", null).get("result_code"));
        assertEquals(0, count(ProfileUris.CONTENT_URI));
        assertEquals(0, count(ProfileContract.CONTENT_URI));

        // An unknown command, a missing bundle and a malformed Policy document each report failure
        // rather than throwing.
        assertEquals("failure", service.sendCommand("rename_profile", new Bundle()).get("result_code"));
        assertEquals("failure", service.sendCommand("update_profile", null).get("result_code"));
        assertEquals("failure", service.sendCommand("update_profile", extras("<Policy>")).get("result_code"));
        // From a uid mapped to another package, the same valid update is refused with error_code
        // unspecified_exception and writes nothing, so the count stays 0.
        ShadowBinder.setCallingUid(OTHER_UID);
        result = service.sendCommand("update_profile", extras(policy("Office", false)));
        assertEquals("failure", result.get("result_code"));
        assertEquals("unspecified_exception", result.get("error_code"));
        assertEquals(0, count(ProfileUris.CONTENT_URI));
    }

    /** Insert/query/update/delete by URI, with the notifications the provider sends. */
    @Test
    public void profileProviderByUri() {
        // Inserts through the provider with only NAME and DATA; the returned row URI ends in the
        // new id.
        ContentValues values = new ContentValues();
        values.put("NAME", "Office");
        values.put("DATA", "{}");
        Uri row = resolver.insert(ProfileUris.CONTENT_URI, values);
        long id = Long.parseLong(row.getLastPathSegment());
        assertEquals(List.of(ProfileUris.CONTENT_URI.toString()), notified());
        assertNull(resolver.insert(ProfileUris.CONTENT_URI, values)); // NAME is unique

        try (Cursor c = resolver.query(ProfileUris.forId(id), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Office", Profile.fromCursor(c).getName());
        }
        // Name and id URIs each select one row; an unknown name gives an empty cursor, not null.
        assertEquals(1, count(ProfileUris.forName("Office")));
        assertEquals(0, count(ProfileUris.forName("Home")));

        values.put("CERT", "C1");
        assertEquals(1, resolver.update(ProfileUris.forName("Office"), values, null, null));
        values.put("CERT", "C2");
        assertEquals(1, resolver.update(ProfileUris.forId(id), values, null, null));
        // An update that matches no row returns 0; together with the rejected insert and the two
        // real updates, this step leaves three notifications.
        assertEquals(0, resolver.update(ProfileUris.CONTENT_URI, values, "NAME = ?", new String[]{"Home"}));
        assertEquals(3, notified().size());
        assertEquals("C2", ManagerFactory.getInstance().getProfileManager(app).getProfile(id).getCert());

        // UserProfile rows: only the "profileConnected" key notifies
        ContentValues key = new ContentValues();
        key.put("KEY", "deviceName");
        key.put("VALUE", "Pixel");
        assertNotNull(resolver.insert(ProfileContract.CONTENT_URI, key));
        assertEquals(List.of(), notified());
        key.put("KEY", "profileConnected");
        key.put("VALUE", String.valueOf(id));
        assertNotNull(resolver.insert(ProfileContract.CONTENT_URI, key));
        assertEquals(1, resolver.update(ProfileContract.CONTENT_URI, key, "KEY = ?", new String[]{"profileConnected"}));
        assertEquals(1, resolver.delete(ProfileContract.CONTENT_URI, "KEY = ?", new String[]{"profileConnected"}));
        // Insert, update and delete of profileConnected each notify the UserProfile base URI once.
        assertEquals(List.of(ProfileContract.CONTENT_URI.toString(), ProfileContract.CONTENT_URI.toString(),
                ProfileContract.CONTENT_URI.toString()), notified());
        // Only the deviceName row is left after profileConnected is deleted.
        assertEquals(1, count(ProfileContract.CONTENT_URI));

        // Deletes by name, by base URI and by id, with two inserts in between, give five
        // notifications, all on the base profile URI even for name and id URIs.
        assertEquals(1, resolver.delete(ProfileUris.forName("Office"), null, null));
        resolver.insert(ProfileUris.CONTENT_URI, values);
        assertEquals(1, resolver.delete(ProfileUris.CONTENT_URI, null, null));
        id = Long.parseLong(resolver.insert(ProfileUris.CONTENT_URI, values).getLastPathSegment());
        assertEquals(1, resolver.delete(ProfileUris.forId(id), null, null));
        assertEquals(List.of(ProfileUris.CONTENT_URI.toString(), ProfileUris.CONTENT_URI.toString(),
                ProfileUris.CONTENT_URI.toString(), ProfileUris.CONTENT_URI.toString(),
                ProfileUris.CONTENT_URI.toString()), notified());
        assertEquals(0, count(ProfileUris.CONTENT_URI));
    }

    /** The agent lists and reads log files; others and paths outside the folder are refused. */
    @Test
    public void logsForTheAgent() throws Exception {
        // One file goes in the log folder and one in the app's files folder outside it, the second
        // as the target for the check that paths leaving the log folder are refused.
        String dir = VpnAppsFormatter.getLogDirectory(app);
        // The directory string is concatenated directly with the file name, so it is expected to
        // end in a separator.
        try (FileWriter out = new FileWriter(dir + "agent_test.txt")) {
            out.write("line 1\n");
        }
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "secret.txt"))) {
            out.write("secret");
        }
        String authority = "com.zalrenex.maas360.android.maas360vpn.logs";
        // Creates the provider with the logs authority and calls it directly instead of through
        // the resolver, so null results and exceptions come straight from its methods.
        LogsProvider provider = Robolectric.buildContentProvider(LogsProvider.class).create(authority).get();
        Uri base = Uri.parse("content://" + authority);

        try (Cursor c = provider.query(Uri.withAppendedPath(base, "logfilenamelist"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The name list comes back in column 1 of the first row as one comma-joined string
            // that starts with a comma, so split yields an empty first element before the names.
            assertTrue(c.getString(1).startsWith(","));
            assertTrue(List.of(c.getString(1).split(",")).contains("agent_test.txt"));
        }
        // The test asks for rw, but the descriptor must be read-only: the read works, and the
        // write must raise IOException; if the write succeeds, the AssertionError escapes the
        // catch and fails the test.
        ParcelFileDescriptor pfd = provider.openFile(Uri.withAppendedPath(base, "agent_test.txt"), "rw");
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertEquals("line 1\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            new FileOutputStream(pfd.getFileDescriptor()).write('x');
            throw new AssertionError("the log file was opened writable");
        } catch (IOException expected) {
            // read-only
        }
        // The main log file already exists and holds a header line with the app version name.
        try (FileInputStream in = new FileInputStream(
                provider.openFile(Uri.withAppendedPath(base, "MaaS360_vpn_logs.txt"), "r").getFileDescriptor())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("App Ver Name : "));
        }
        try {
            // Uri.encode escapes the slashes, so ../secret.txt reaches the provider as a single
            // path segment; the provider must still refuse it with FileNotFoundException.
            provider.openFile(Uri.withAppendedPath(base, Uri.encode("../secret.txt")), "r");
            throw new AssertionError("a path outside the log folder was opened");
        } catch (FileNotFoundException expected) {
            // refused
        }

        // For the other uid, both the list query and openFile return null instead of throwing.
        ShadowBinder.setCallingUid(OTHER_UID);
        assertNull(provider.query(Uri.withAppendedPath(base, "logfilenamelist"), null, null, null, null));
        assertNull(provider.openFile(Uri.withAppendedPath(base, "agent_test.txt"), "r"));
    }

    /** Policy parsing: not a Policy or a foreign VPN type gives nothing, the vendor config's defaults. */
    @Test
    public void policyParsingBranches() {
        VpnPolicyParser parser = new VpnPolicyParser();
        // An empty string and a document whose root is not Policy both parse to null.
        assertNull(parser.parse(""));
        assertNull(parser.parse("<Settings><Param name=\"vpnConnectionName\">X</Param></Settings>"));

        // A connection type other than MaaS360VPN, here IPSec, is rejected even when the other
        // params are valid.
        assertNull(parser.parse(policy("Other", "IPSec", false, "<configdata/>")));

        Profile full = parser.parse(policy("Office", true));
        VpnInfo info = VpnInfo.fromJson(full.getVpnInfoJson());
        assertEquals("PerApp", info.getVpnType());
        assertEquals("1194", info.getPort());
        assertEquals("15", info.getInActiveInMins());
        assertEquals("com.example.mail", info.getAllowedApps());
        assertEquals("CA", full.getCaCert());
        assertEquals("CERT-Office", full.getCert());
        // Round-trips VpnInfo through a Parcel; the position must be reset to 0 because writing
        // leaves it at the end.
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("15", VpnInfo.CREATOR.createFromParcel(parcel).getInActiveInMins());

        // A configdata without vpnType gets the type Device, while a vendor root other than
        // configdata leaves the type null.
        String noType = "<configdata><ports>443</ports></configdata>";
        assertEquals("Device", VpnInfo.fromJson(parser.parse(policy("D", "MaaS360VPN", false, noType)).getVpnInfoJson()).getVpnType());
        String notConfig = "<vendor><vpnType>PerApp</vpnType></vendor>";
        assertNull(VpnInfo.fromJson(parser.parse(policy("N", "MaaS360VPN", false, notConfig)).getVpnInfoJson()).getVpnType());
    }

    /** The caller's selection and arguments come first, the URI's name or id clause is appended. */
    @Test
    public void selectionAppendedToTheUriClause() {
        // Two saved profiles give the filters something to exclude.
        Profile office = save("Office", false);
        save("Home", false);
        // The caller's CERT filter and the URI's name clause must both hold, so exactly one row
        // matches.
        try (Cursor c = resolver.query(ProfileUris.forName("Office"), null, "CERT = ?", new String[]{"CERT-Office"}, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues values = new ContentValues();
        values.put("CERT", "changed");
        // The id clause for Office and the caller's NAME = Home cannot both hold, so neither the
        // update nor the delete touches a row, and both rows remain.
        assertEquals(0, resolver.update(ProfileUris.forId(office.getId()), values, "NAME = ?", new String[]{"Home"}));
        assertEquals(0, resolver.delete(ProfileUris.forName("Office"), "CERT = ?", new String[]{"CERT-Home"}));
        assertEquals(2, count(ProfileUris.CONTENT_URI));
    }

    /** Key store: insert, then update in place; a cached key is answered without the database. */
    @Test
    public void keyStoreCacheAndInsertOrUpdate() {
        // Three puts on one key keep a single row, and the empty string leaves B in place rather
        // than overwriting it.
        store.put("policyName", "A");
        store.put("policyName", "B");
        store.put("policyName", "");
        assertEquals(1, count(ProfileContract.CONTENT_URI));
        assertEquals("B", store.get("policyName"));

        // Writing into the static cache changes what get returns, so get reads the cache before
        // the database; remove then clears both, because get gives null and the table is empty.
        ProfileKeyStore.cache.put("policyName", "cached");
        assertEquals("cached", store.get("policyName"));
        store.remove("policyName");
        assertNull(store.get("policyName"));
        assertEquals(0, count(ProfileContract.CONTENT_URI));
    }

    /** Always-on lookup: none, then the always-on one among others; saving a known name updates it. */
    @Test
    public void alwaysOnLookup() {
        save("Office", false);
        // No profile is always-on yet, so the lookup returns null.
        assertNull(AlwaysOnChecker.getAlwaysOnProfile());
        Profile always = save("Always", true);
        assertEquals(always.getId(), AlwaysOnChecker.getAlwaysOnProfile().getId());
        // Saving a known name updates its row: the id is kept, the always-on flag is dropped, the
        // lookup is null again and the count stays 2.
        Profile again = save("Always", false);
        assertEquals(always.getId(), again.getId());
        assertNull(AlwaysOnChecker.getAlwaysOnProfile());
        assertEquals(2, AlwaysOnChecker.getProfileCount());
        assertFalse(VpnInfo.fromJson(again.getVpnInfoJson()).isAlwaysOn());
    }
}
