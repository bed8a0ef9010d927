/*
 * Calls OpenVPNService's tun-setting methods directly on one instance built per test, then reads
 * ipv4Routes, ipv6Routes, localIp, peerAddress and getCloseAction. No OpenVPN process is started;
 * nativeLibraryDir is set only so the service can be created.
 */
package com.zalrenex.maas360.android.maas360vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.Profile;

/**
 * The rules the tun settings rest on: route aggregation, the config signature that decides whether
 * the tun is reopened, and setIfconfig's reading of the topologies.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {

    OpenVPNService service;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        service = Robolectric.buildService(OpenVPNService.class).create().get();
    }

    void push(String dns) {
        service.setIfconfig("10.8.0.6", "255.255.255.0", 1500, "subnet");
        // via the VPN's gateway: included; via another gateway: excluded
        service.addIpv4Route("10.0.0.0", "255.0.0.0", "10.8.0.1", null);
        service.addIpv4Route("10.20.0.0", "255.255.0.0", "192.168.1.1", null);
        // host bits are cleared
        service.addIpv4Route("192.168.5.77", "255.255.255.0", "255.255.255.255", null);
        service.addDnsServer(dns);
    }

    @Test
    public void routesAggregateAndSignatureDecidesReopen() {
        push("10.8.0.1");
        // getRoutes(false) lists the excluded routes: only the one via 192.168.1.1.
        assertEquals("[10.20.0.0/16]", service.ipv4Routes.getRoutes(false).toString());
        assertEquals("[10.0.0.0/12, 10.16.0.0/14, 10.21.0.0/16, 10.22.0.0/15, 10.24.0.0/13, 10.32.0.0/11,"
                + " 10.64.0.0/10, 10.128.0.0/9, 192.168.5.0/24]", service.ipv4Routes.getInstallableRoutes().toString());

        service.vpnInfo = new VpnInfo();
        service.profile = new Profile();
        ShadowVpnService.setPrepareResult(null);
        // Opening the tun needs vpnInfo, profile and a consenting prepare; it records the settings
        // that getCloseAction later compares against.
        assertNotNull(service.openTunInterface());
        push("10.8.0.1");
        // Pushing identical settings again yields NOACTION, so the tun is kept.
        assertEquals("NOACTION", service.getCloseAction());
        service.addIpv6Route("fd00::/64", "tun0");
        // Any new route changes the settings, so a new tun is opened before the old one closes.
        assertEquals("OPEN_BEFORE_CLOSE", service.getCloseAction());
        // two runs of zero groups: only the first becomes "::"
        service.addIpv6Route("2001:0:0:1::/64", "tun0");
        assertEquals("[2001::1:0:0:0:0/64, fd00::/64]", service.ipv6Routes.getInstallableRoutes().toString());
    }

    @Test
    public void setIfconfigReadsTheTopology() {
        // In net30 the second value is the peer and gives a /30 around it. In p2p a peer in the
        // same /31 gives /31, and a distant peer gives /32 with no local route. A subnet mask of
        // /32 also adds no route.
        String[][] cases = {
                // ip, netmask or peer, topology, local address, local route
                {"10.8.0.6", "255.255.255.0", "subnet", "10.8.0.6/24", "[10.8.0.0/24]"},
                {"10.8.0.6", "10.8.0.5", "net30", "10.8.0.6/30", "[10.8.0.4/30]"},
                {"10.8.0.7", "10.8.0.6", "p2p", "10.8.0.7/31", "[10.8.0.6/31]"},
                {"10.8.0.6", "10.8.0.1", "p2p", "10.8.0.6/32", "[]"},
                {"10.8.0.6", "255.255.255.255", "subnet", "10.8.0.6/32", "[]"},
        };
        for (String[] c : cases) {
            // Cleared so each case's local route is the only one listed.
            service.ipv4Routes.clear();
            service.setIfconfig(c[0], c[1], 1500, c[2]);
            assertEquals(c[3], service.localIp.toString());
            assertEquals(c[4], service.ipv4Routes.getRoutes(true).toString());
            // peerAddress keeps the second argument as given, whether it is a mask or a peer.
            assertEquals(c[1], service.peerAddress);
        }
    }
}
