package com.zalrenex.maas360.android.maas360vpn.core;

import android.text.TextUtils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.Collection;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

import unnamed.IpAddress;

/**
 * Collects CIDR blocks flagged included or excluded and merges them into blocks that do not
 * overlap. Where an included and an excluded block overlap, the wider one is split until the two
 * separate.
 */
public class CidrAggregator {

    /**
     * Ordered by Cidr.compareTo, which compares only the start address and the prefix length. A
     * second block with the same start and prefix is therefore never added, even if its flag
     * differs; the first one added wins.
     */
    public TreeSet<Cidr> entries = new TreeSet<Cidr>();

    /**
     * Add an IPv4 address to the aggregator
     */
    public void addIpv4Address(final IpAddress address, final boolean included) {
        entries.add(new Cidr(address, included));
    }

    /**
     * Add an IPv6 address and prefix length to the aggregator
     */
    public void addIpv6Address(Inet6Address address, int prefixLength,
                               boolean included) {
        entries.add(new Cidr(address, prefixLength, included));
    }

    /**
     * Clear all entries
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Reduce the complexity of the number of CIDR entries by combining subnets
     */
    public TreeSet<Cidr> aggregate() {
        // Polls by ascending start address. At the same start, the longer prefix (narrower block)
        // comes out first, so the current block is never wider than the next one at an equal
        // start.
        final PriorityQueue<Cidr> queue = new PriorityQueue<Cidr>(entries);
        final TreeSet<Cidr> result = new TreeSet<Cidr>();

        Cidr cidr = queue.poll();
        if (cidr == null) {
            return result; // zero entries
        }

        while (cidr != null) {
            final Cidr nextCidr = queue.poll();

            // If there are no more entries or the current CIDR is before a range we're done with it
            if ((nextCidr == null)
                    || (cidr.getHigh().compareTo(nextCidr.getLow()) == -1)) {
                result.add(cidr);
                cidr = nextCidr;
                continue;
            }

            // If the current CIDR and next have same low range and the current CIDR prefix >= the next
            if (cidr.getLow().equals(nextCidr.getLow()) && (cidr.prefixLength >= nextCidr.prefixLength)) {
                if (Cidr.isIncluded(cidr) != Cidr.isIncluded(nextCidr)) {
                    // The flags differ and the current entry lies within the next one:
                    // split the next entry and queue its halves
                    final Cidr[] halves = nextCidr.split();
                    
                    // contains() goes through Cidr.equals, so a half already queued with the same
                    // start and prefix is skipped, whatever its flag.
                    if (!queue.contains(halves[1]))
                        queue.add(halves[1]);

                    // Skip the lower half if it ends where the current entry ends
                    // or if it already exists in the queue

                    if (!(halves[0].getHigh().equals(cidr.getHigh())) && (!queue.contains(halves[0])))
                        queue.add(halves[0]);
                    // Keep the current entry
                } else {
                    // Same flag: the current entry lies within the next one, drop it
                    cidr = nextCidr;
                }

                // The current block stays and is compared again with whatever the queue holds
                // next.
                continue;
            }

            // Same flag: the next entry lies within the current one, drop it
            if (Cidr.isIncluded(cidr) == Cidr.isIncluded(nextCidr)) {
                // The blocks are either nested or disjoint, and the start of nextCidr is past the
                // current start, so nextCidr lies inside the current block.
                continue;
            }

            // At this point there is an overlap between an included and
            // excluded entry so try to split the CIDR

            final Cidr[] slices = cidr.split();
            // If the upper slice has the next entry's prefix length, queue only the next entry
            if (slices[1].prefixLength == nextCidr.prefixLength) {
                // With prefix length + 1 and a later start, nextCidr is exactly the upper half, so
                // it replaces that half and keeps its own flag.
                queue.add(nextCidr);
            } else {
                queue.add(slices[1]);
                queue.add(nextCidr);
            }
            cidr = slices[0];
        }

        return result;
    }

    public static class Cidr implements Comparable<Cidr> {
        /**
         * Cached by getLow/getHigh on first use. Changing address or prefixLength afterwards
         * leaves these values stale.
         */
        public BigInteger low;
        public BigInteger high;
        public BigInteger address;
        public int prefixLength;
        public boolean included;
        public boolean ipv4;

        public static boolean isIncluded(Cidr cidr) {
            return cidr.included;
        }

        public Cidr(final IpAddress address, final boolean included) {
            this.included = included;
            this.address = BigInteger.valueOf(address.toLong());
            this.prefixLength = address.prefix;
            this.ipv4 = true;
        }

        /**
         * The ipv4 flag stays false, so bounds use 128 bits.
         */
        public Cidr(final Inet6Address address, final int prefixLength,
                    final boolean included) {
            this.prefixLength = prefixLength;
            this.included = included;
            this.address = BigInteger.ZERO;

            byte[] b = address.getAddress();
            // The first of the 16 bytes lands at bits 120..127 and the last at bits 0..7. The &
            // 0xFF keeps negative bytes from sign-extending.
            int i = 128;
            for (byte v : b) {
                i -= 8;
                this.address = this.address.add(BigInteger.valueOf((v & 0xFF))
                        .shiftLeft(i));
            }
        }

        @Override
        public int compareTo(final Cidr other) {
            final int result = this.getLow().compareTo(other.getLow());

            if (result != 0) {
                return result;
            }

            // At equal start the narrower block sorts first. The flag and address family are
            // ignored, consistent with equals.
            if (this.prefixLength > other.prefixLength) {
                return -1;
            } else if (other.prefixLength == this.prefixLength) {
                return 0;
            }

            return 1;
        }

        /**
         * Returns true only when this block fully contains other. A partial overlap, or other
         * containing this, returns false.
         */
        public boolean contains(final Cidr other) {
            final BigInteger thisLow = this.getLow();
            final BigInteger thisHigh = this.getHigh();
            final BigInteger otherLow = other.getLow();
            final BigInteger otherHigh = other.getHigh();

            final boolean overlapLow = thisLow.compareTo(otherLow) != 1;
            final boolean overlapHigh = thisHigh.compareTo(otherHigh) != -1;

            return (overlapLow && overlapHigh);
        }

        public BigInteger getLow() {
            if (null == low) {
                low = computeBound(false);
            }
            return low;
        }

        public BigInteger getHigh() {
            if (null == high) {
                high = computeBound(true);
            }
            return high;
        }

        public final BigInteger computeBound(final boolean high) {

            BigInteger computedAddress = this.address;
            final int numBits = ipv4 ? 32 - prefixLength : 128 - prefixLength;

            for (int i = 0; i < numBits; i++) {
                if (high) { // Set bit to 1 for upper end
                    computedAddress = computedAddress.setBit(i);
                } else { // clear bit to 0 for lower end
                    computedAddress = computedAddress.clearBit(i);
                }
            }

            return computedAddress;
        }

        public String getIPv4Address() {
            // Prints the stored address, host bits included. Example: 0xC0A80101 gives
            // 192.168.1.1.
            final long ip = address.longValue();
            final StringBuilder sb = new StringBuilder();
            sb.append((ip >> 24) % 256).append('.');
            sb.append((ip >> 16) % 256).append('.');
            sb.append((ip >> 8) % 256).append('.');
            sb.append(ip % 256);
            return sb.toString();
        }

        public String getIPv6Address() {
            BigInteger a = address;

            final Vector<String> parts = new Vector<String>();

            // Build the string from 16 bit groups, shifting until the
            // address is zero and at least 3 groups were added
            while (a.compareTo(BigInteger.ZERO) == 1 || parts.size() < 3) {
                final long ip = a.mod(BigInteger.valueOf(65536)).longValue();

                if (ip != 0) {
                    parts.add(0, String.format(Locale.US, "%x", ip));
                } else {
                    parts.add(0, "");
                }

                // Shift to the further to the right
                a = a.shiftRight(16);
            }

            // Only one run may become "::", so the empty groups after the first run are written as 0
            int group = parts.indexOf("");
            while (group >= 0 && group < parts.size() && parts.get(group).isEmpty()) {
                group++;
            }
            for (; group >= 0 && group < parts.size(); group++) {
                if (parts.get(group).isEmpty()) {
                    parts.set(group, "0");
                }
            }

            String out = TextUtils.join(":", parts);

            // Collapse the run of empty groups
            while (out.contains(":::")) {
                // Example: 2001:db8:0:0:0:0:0:1 joins to "2001:db8::::::1", which collapses to
                // "2001:db8::1".
                out = out.replace(":::", "::");
            }
            return out;

        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();

            if (this.ipv4) {
                sb.append(getIPv4Address());
            } else {
                sb.append(getIPv6Address());
            }

            sb.append(String.format(Locale.US, "/%d", this.prefixLength));

            return sb.toString();
        }

        public Cidr(final BigInteger address, final int prefixLength,
                    final boolean included, final boolean ipv4) {
            this.address = address;
            this.prefixLength = prefixLength;
            this.included = included;
            this.ipv4 = ipv4;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Cidr) {
                Cidr cidr = (Cidr) object;
                return this.prefixLength == cidr.prefixLength
                        && cidr.getLow().equals(this.getLow());
            }
            return super.equals(object);
        }

        public Cidr[] split() {
            final Cidr cidr1 = new Cidr(getLow(), prefixLength + 1, included,
                    ipv4);
            final Cidr cidr2 = new Cidr(cidr1.getHigh().add(BigInteger.ONE),
                    prefixLength + 1, included, ipv4);

            return new Cidr[]{cidr1, cidr2};
        }
    }

    /**
     * Find ranges by flag
     */
    public Collection<Cidr> getRoutes(boolean included) {
        // Returns the raw entries in TreeSet order, before any aggregation.
        Vector<Cidr> routes = new Vector<Cidr>();
        for (Cidr cidr : entries) {
            if (Cidr.isIncluded(cidr) == included) {
                routes.add(cidr);
            }
        }
        return routes;
    }

    /**
     * Find ranges that have had all include exclude information collapsed.
     */
    public Collection<Cidr> getInstallableRoutes() {
        // Excluded blocks only cut holes during aggregation; they are then left out of the result.
        TreeSet<Cidr> cidrSet = aggregate();
        Vector<Cidr> aggregates = new Vector<Cidr>();
        for (Cidr cidr : cidrSet) {
            if (Cidr.isIncluded(cidr))
                aggregates.add(cidr);
        }

        return aggregates;
    }
}
