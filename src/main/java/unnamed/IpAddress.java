/*
 * Holds an IPv4 address as a dotted string with a prefix length. It converts dotted quads to
 * 32-bit longs, both to derive the prefix from a netmask and to zero the host bits.
 */
package unnamed;

import java.util.Locale;

/**
 * An IPv4 address with a prefix length. A netmask that is not a run of leading ones gives /32.
 */
public class IpAddress {

    public String address;
    public int prefix;

    public IpAddress(String ip, String mask) {
        this.address = ip;
        long netmask = netmaskToLong(mask);
        int ones = Long.bitCount(netmask);
        // Contiguous only when the mask equals the one built from its own number of ones.
        if (netmask == ((0xffffffffL << (32 - ones)) & 0xffffffffL)) {
            this.prefix = ones;
        } else {
            this.prefix = 32;
        }
    }

    public IpAddress(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    /**
     * Clears the host bits. Returns true when the address changed.
     */
    public boolean normalize() {
        long ip = toLong();
        long network = ip & ((0xffffffffL << (32 - prefix)) & 0xffffffffL);
        if (network != ip) {
            this.address = String.format(Locale.US, "%d.%d.%d.%d", (network >> 24) & 0xff,
                    (network >> 16) & 0xff, (network >> 8) & 0xff, network & 0xff);
            return true;
        }
        return false;
    }

    public long toLong() {
        return netmaskToLong(address);
    }

    /**
     * Dotted quad to its 32-bit value.
     */
    public static long netmaskToLong(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        for (String part : parts) {
            // Each part shifts the total left by one byte. Parts are not range-checked, and a
            // non-numeric part throws NumberFormatException.
            value = (value << 8) + Long.parseLong(part.trim());
        }
        return value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s/%d", address, prefix);
    }
}
