/*
 * Generates random credentials for a local SOCKS5 listener and renders the YAML configuration that
 * routes a TUN device to that listener. The constructor fixes the port and both credentials;
 * tunnelConfiguration embeds them, with the given IPv6 address and MTU, and maps DNS to a fixed
 * address.
 */
package com.solledor.android;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Builds the tunnel configuration which bridges TUN to a local SOCKS5
 * listener protected by random credentials.
 */
final class VlessLocalTransport {
    /**
     * Used as the mapped DNS address inside the tunnel configuration.
     */
    static final String DNS = "198.18.0.2";

    private final int port;
    private final String username;
    private final String password;

    VlessLocalTransport(int port) {
        // Ports below 1024 are rejected.
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("Invalid local port");
        this.port = port;
        SecureRandom random = new SecureRandom();
        // 24 random bytes become 48 lowercase hex characters for each credential, so neither needs
        // quoting or escaping in the YAML.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        username = hex(bytes);
        random.nextBytes(bytes);
        password = hex(bytes);
        // Clears the random bytes once both strings exist; the strings themselves remain in
        // memory.
        Arrays.fill(bytes, (byte) 0);
    }

    int port() { return port; }
    String username() { return username; }
    String password() { return password; }

    private static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = Character.forDigit((bytes[i] & 0xff) >>> 4, 16);
            chars[i * 2 + 1] = Character.forDigit(bytes[i] & 0xf, 16);
        }
        return new String(chars);
    }

    String tunnelConfiguration(InetAddress ipv6, int mtu) {
        // The IPv6 address must start with byte fd, the unique-local range, and the MTU must lie
        // between 1280, the IPv6 minimum, and 1500.
        if (!(ipv6 instanceof Inet6Address) || ipv6.getAddress()[0] != (byte) 0xfd || mtu < 1280 || mtu > 1500) {
            throw new IllegalArgumentException("Invalid tunnel parameters");
        }
        return String.format(Locale.ROOT, """
                tunnel:
                  mtu: %d
                  ipv4: 198.18.0.1
                  ipv6: '%s'
                  icmp: 'off'
                socks5:
                  address: 127.0.0.1
                  port: %d
                  udp: 'udp'
                  username: '%s'
                  password: '%s'
                mapdns:
                  address: %s
                  port: 53
                  network: 198.19.0.0
                  netmask: 255.255.0.0
                  cache-size: 8192
                misc:
                  connect-timeout: 6000
                  max-session-count: 128
                  log-file: /dev/null
                  log-level: error
                """, mtu, ipv6.getHostAddress(), port, username, password, DNS);
    }

    /**
     * Keeps the credentials out of logs and string concatenation.
     */
    @Override public String toString() { return "VlessLocalTransport[private]"; }
}
