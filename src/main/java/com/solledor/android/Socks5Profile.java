/*
 * Holds one validated SOCKS5 endpoint and its username and password as UTF-8 bytes, checking
 * everything in the constructor so that a built instance always has a plausible host, a port in
 * 1–65535 and credentials of 1–255 bytes. Callers in the package resolve the host to an IPv4
 * socket address and get fresh copies of the credential bytes.
 */
package com.solledor.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/** Bounded SOCKS5 endpoint and credentials for an internal SOCKS5 bridge. */
public final class Socks5Profile {
    private final String host;
    private final int port;
    private final byte[] username;
    private final byte[] password;

    public Socks5Profile(String host, int port, String username, String password) {
        // The pattern admits only letters, digits, dots and hyphens, not starting or ending with a
        // dot or hyphen, so IPv6 literals and bracketed hosts are rejected.
        if (host == null || host.length() > 253
                || !host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?") || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid SOCKS5 profile");
        }
        this.host = host;
        this.port = port;
        this.username = credential(username);
        this.password = credential(password);
    }

    /**
     * Returns the first IPv4 address among all resolved addresses; a host with only IPv6 addresses
     * fails like an unknown one.
     */
    InetSocketAddress resolve() throws UnknownHostException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address instanceof Inet4Address) {
                return new InetSocketAddress(address, port);
            }
        }
        throw new UnknownHostException();
    }

    /**
     * Each call returns a copy, so a caller overwriting its array leaves the stored credential
     * intact.
     */
    byte[] username() { return username.clone(); }
    byte[] password() { return password.clone(); }

    @Override public String toString() { return "Socks5Profile[redacted]"; }

    private static byte[] credential(String value) {
        if (value == null || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid SOCKS5 credential");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // 255 is the most a SOCKS5 length byte can express; the check counts encoded bytes, not
        // characters.
        if (bytes.length < 1 || bytes.length > 255) throw new IllegalArgumentException("Invalid SOCKS5 credential");
        return bytes;
    }
}
