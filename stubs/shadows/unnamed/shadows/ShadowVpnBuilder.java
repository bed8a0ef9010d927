/*
 * Keeps every VpnService.Builder setting as plain strings or numbers that tests read back through
 * the getters, and each setter returns the real builder so chained calls still work.
 */
package unnamed.shadows;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tun device: a Robolectric shadow of android.net.VpnService.Builder, which cannot
 * run on this host (its address parsing is Android-only and establish() needs the system's VPN
 * service). It checks and keeps what the service configures, as the framework does, and
 * establish() returns a ParcelFileDescriptor of a temporary file (null while VpnService.prepare
 * still asks for consent). getLastEstablished() gives tests the last established builder.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static ShadowVpnBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> searchDomains = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();
    private final List<Integer> allowedFamilies = new ArrayList<>();
    private int mtu;
    private String session;
    private PendingIntent configureIntent;

    public static ShadowVpnBuilder getLastEstablished() {
        return lastEstablished;
    }

    /** Robolectric resets no shadow given in robolectric.properties: tests call this first. */
    public static void reset() {
        lastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        this.configureIntent = intent;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        if (address.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return addAddress(parseNumericAddress(address), prefixLength);
    }

    /** As the framework: the address must have no bits set beyond the prefix. */
    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        byte[] bytes = address.getAddress();
        int offset = prefixLength / 8;
        if (offset < bytes.length) {
            for (bytes[offset] <<= prefixLength % 8; offset < bytes.length; ++offset) {
                if (bytes[offset] != 0) {
                    throw new IllegalArgumentException("Bad address");
                }
            }
        }
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        dnsServers.add(address.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return addDnsServer(parseNumericAddress(address));
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return realBuilder;
    }

    /**
     * Any integer is accepted here, and a repeated family is stored again, whereas the framework
     * sets IPv4 or IPv6 as allowed and throws IllegalArgumentException for any value other than
     * AF_INET or AF_INET6.
     */
    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        allowedFamilies.add(family);
        return realBuilder;
    }

    /**
     * The package name is stored without checking that it is installed, whereas the framework
     * looks the package up and throws PackageManager.NameNotFoundException for an unknown one. The
     * same holds for addDisallowedApplication.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!disallowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        if (!allowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile();
            File tun = File.createTempFile("tun", null, dir);
            tun.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            lastEstablished = this;
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As InetAddress.parseNumericAddress on Android: literals only, never a name lookup. */
    private static InetAddress parseNumericAddress(String address) {
        try {
            if (address != null && address.indexOf(':') >= 0) {
                return InetAddress.getByName(address);
            }
            String[] parts = address == null ? new String[0] : address.split("\\.", -1);
            if (parts.length == 4) {
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int part = Integer.parseInt(parts[i]);
                    if (part < 0 || part > 255 || !parts[i].equals(String.valueOf(part))) {
                        throw new NumberFormatException(parts[i]);
                    }
                    bytes[i] = (byte) part;
                }
                return InetAddress.getByAddress(bytes);
            }
        } catch (NumberFormatException | UnknownHostException e) {
            // falls through to the framework's exception
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        int max = address instanceof Inet4Address ? 32 : address instanceof Inet6Address ? 128 : -1;
        if (max < 0) {
            throw new IllegalArgumentException("Unsupported family");
        }
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public List<String> getSearchDomains() {
        return searchDomains;
    }

    public List<String> getAllowedApplications() {
        return allowedApplications;
    }

    public List<String> getDisallowedApplications() {
        return disallowedApplications;
    }

    public List<Integer> getAllowedFamilies() {
        return allowedFamilies;
    }

    public int getMtu() {
        return mtu;
    }

    public String getSession() {
        return session;
    }

    public PendingIntent getConfigureIntent() {
        return configureIntent;
    }
}
