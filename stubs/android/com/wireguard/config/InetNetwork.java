// Stand-in for the WireGuard library's config classes: the library is not served by the
// package registry here, so this small replacement parses and validates wg-quick text itself.
package com.wireguard.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

/** An IP address with a prefix length, such as 10.66.0.2/32 or ::/0. */
public final class InetNetwork {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HEX_GROUP = Pattern.compile("[0-9A-Fa-f]{1,4}");

    /**
     * Unlike the library class, which exposes the address and prefix length through getAddress and
     * getMask, this stub has no getter for either, so other code can compare networks with equals
     * and hashCode but cannot read them back.
     */
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /** Parses "address/prefix"; a bare address is a single host (/32 or /128). */
    public static InetNetwork parse(String text) throws BadConfigException {
        // A bad network here is reported as BadConfigException, whereas the library's
        // InetNetwork.parse throws ParseException.
        String value = text == null ? "" : text.trim();
        int slash = value.indexOf('/');
        InetAddress address = parseAddress(slash < 0 ? value : value.substring(0, slash));
        if (address == null) {
            throw new BadConfigException("Invalid network address");
        }
        int limit = address.getAddress().length * 8;
        int mask = limit;
        if (slash >= 0) {
            String prefix = value.substring(slash + 1);
            if (!prefix.matches("0|[1-9]\\d{0,2}") || (mask = Integer.parseInt(prefix)) > limit) {
                throw new BadConfigException("Invalid network prefix length");
            }
        }
        return new InetNetwork(address, mask);
    }

    /** Parses an IPv4 or IPv6 literal without any name lookup; null when it is neither. */
    static InetAddress parseAddress(String text) {
        try {
            if (IPV4.matcher(text).matches()) {
                byte[] bytes = new byte[4];
                String[] parts = text.split("\\.");
                for (int i = 0; i < 4; i++) {
                    bytes[i] = (byte) Integer.parseInt(parts[i]);
                }
                return InetAddress.getByAddress(bytes);
            }
            byte[] bytes = parseIpv6(text);
            // Inet6Address keeps IPv4-mapped addresses in the IPv6 family.
            return bytes == null ? null : Inet6Address.getByAddress(null, bytes, null);
        } catch (UnknownHostException exception) {
            return null;
        }
    }

    private static byte[] parseIpv6(String text) {
        if (text.indexOf(':') < 0 || !text.matches("[0-9A-Fa-f:.]+")) {
            return null;
        }
        byte[] bytes = new byte[16];
        String groups = text;
        int groupCount = 8;
        if (text.indexOf('.') >= 0) {
            // An embedded IPv4 address fills the last 32 bits.
            int colon = text.lastIndexOf(':');
            InetAddress ipv4 = IPV4.matcher(text.substring(colon + 1)).matches()
                    ? parseAddress(text.substring(colon + 1)) : null;
            if (ipv4 == null) {
                return null;
            }
            System.arraycopy(ipv4.getAddress(), 0, bytes, 12, 4);
            groups = text.substring(0, colon + 1);
            groupCount = 6;
            if (groups.endsWith(":") && !groups.endsWith("::")) {
                groups = groups.substring(0, groups.length() - 1);
            }
        }
        int gap = groups.indexOf("::");
        if (gap != groups.lastIndexOf("::")) {
            return null;
        }
        String[] head = split(gap < 0 ? groups : groups.substring(0, gap));
        String[] tail = gap < 0 ? new String[0] : split(groups.substring(gap + 2));
        if (head == null || tail == null
                || (gap < 0 ? head.length != groupCount : head.length + tail.length >= groupCount)) {
            return null;
        }
        for (int i = 0; i < head.length; i++) {
            putGroup(bytes, i, head[i]);
        }
        for (int i = 0; i < tail.length; i++) {
            putGroup(bytes, groupCount - tail.length + i, tail[i]);
        }
        return bytes;
    }

    private static String[] split(String groups) {
        if (groups.isEmpty()) {
            return new String[0];
        }
        String[] parts = groups.split(":", -1);
        for (String part : parts) {
            if (!HEX_GROUP.matcher(part).matches()) {
                return null;
            }
        }
        return parts;
    }

    private static void putGroup(byte[] bytes, int index, String group) {
        int value = Integer.parseInt(group, 16);
        bytes[index * 2] = (byte) (value >>> 8);
        bytes[index * 2 + 1] = (byte) value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InetNetwork network && mask == network.mask
                && Arrays.equals(address.getAddress(), network.address.getAddress());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address.getAddress()) * 31 + mask;
    }
}
