// Stand-in for the WireGuard library's config classes: the library is not served by the
// package registry here, so this small replacement parses and validates wg-quick text itself.
package com.wireguard.config;

/** Thrown when wg-quick text or one of its values does not parse. */
public final class BadConfigException extends Exception {
    BadConfigException(String message) {
        super(message);
    }
}
