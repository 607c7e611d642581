// Stand-in for the WireGuard library's engine: the library is not served by the package
// registry here. The stand-in carries no traffic, so every counter is zero.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.security.MessageDigest;

/** Per-peer traffic counters of one tunnel. */
public final class Statistics {
    private static final PeerStats IDLE = new PeerStats(0L, 0L, 0L);

    private final Key[] peers;

    Statistics(Key[] peers) {
        this.peers = peers.clone();
    }

    public Key[] peers() {
        return peers.clone();
    }

    /** Returns the peer's counters, or null for a key that is not a peer of the tunnel. */
    public PeerStats peer(Key key) {
        for (Key peer : peers) {
            if (MessageDigest.isEqual(peer.getBytes(), key.getBytes())) {
                return IDLE;
            }
        }
        return null;
    }

    /** Byte counters and the latest handshake time, 0 when none has happened. */
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {}
}
