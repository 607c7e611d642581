// Stand-in for the WireGuard library's crypto classes: the library is not served by the
// package registry here, so only the key decoding that config parsing needs is kept.
package com.wireguard.crypto;

import java.util.Base64;

/** A 32-byte Curve25519 key. */
public final class Key {
    private static final int LENGTH = 32;

    private final byte[] bytes;

    private Key(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Decodes canonical base64 of exactly 32 bytes (44 characters, one padding character).
     *
     * @throws IllegalArgumentException when the text is not such a key
     */
    public static Key fromBase64(String text) {
        if (text == null || text.length() != 44 || text.charAt(43) != '='
                || text.charAt(42) == '=') {
            throw new IllegalArgumentException("Key must be 44 base64 characters");
        }
        byte[] decoded = Base64.getDecoder().decode(text);
        // Re-encoding rejects non-zero unused bits, so each key has one spelling.
        if (decoded.length != LENGTH
                || !Base64.getEncoder().encodeToString(decoded).equals(text)) {
            throw new IllegalArgumentException("Key must be canonical base64 of 32 bytes");
        }
        return new Key(decoded);
    }

    /** Returns a copy of the key bytes. */
    public byte[] getBytes() {
        return bytes.clone();
    }
}
