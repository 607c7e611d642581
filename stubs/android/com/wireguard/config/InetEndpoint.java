// Stand-in for the WireGuard library's config classes: the library is not served by the
// package registry here, so this small replacement parses and validates wg-quick text itself.
package com.wireguard.config;

import java.util.regex.Pattern;

/** A peer endpoint, host:port or [IPv6]:port. Host names are kept as text, never resolved. */
public final class InetEndpoint {
    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*"
                    + "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    static InetEndpoint parse(String value) throws BadConfigException {
        int colon = value.lastIndexOf(':');
        if (colon <= 0) {
            throw new BadConfigException("Endpoint needs host:port");
        }
        String host = value.substring(0, colon);
        int port = Config.number(value.substring(colon + 1), 1, 65535, "Endpoint port");
        boolean valid = host.startsWith("[") && host.endsWith("]")
                ? InetNetwork.parseAddress(host.substring(1, host.length() - 1)) != null
                        && host.indexOf(':') > 0
                // A dotted number is an IPv4 literal, never a host name.
                : host.matches("[0-9.]+") ? InetNetwork.parseAddress(host) != null
                : HOST_NAME.matcher(host).matches();
        if (!valid) {
            throw new BadConfigException("Invalid Endpoint host");
        }
        return new InetEndpoint(host, port);
    }
}
