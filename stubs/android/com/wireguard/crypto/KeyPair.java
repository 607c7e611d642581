// Stand-in for the WireGuard library's crypto classes: the library is not served by the
// package registry here. No public key is derived because the app never asks for one.
package com.wireguard.crypto;

import java.util.Objects;

/** The interface's private key. */
public final class KeyPair {
    private final Key privateKey;

    public KeyPair(Key privateKey) {
        this.privateKey = Objects.requireNonNull(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }
}
