// Stand-in for the WireGuard library's engine (GoBackend): the library is not served by the
// package registry here. It carries no traffic; it only records which tunnel is up and with
// which configuration, so the app's state handling can run.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.List;
import java.util.Objects;

/** Records one tunnel's state; like the real engine, at most one tunnel is up at a time. */
public final class GoBackend {
    private Tunnel current;
    private Config config;

    public GoBackend(Context context) {
        Objects.requireNonNull(context);
    }

    /**
     * Moves the tunnel to the state (TOGGLE flips it), reports the new state through
     * {@link Tunnel#onStateChange} and returns it. UP needs a configuration.
     */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws Exception {
        Objects.requireNonNull(tunnel);
        Tunnel.State target = state == Tunnel.State.TOGGLE
                ? (getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP)
                : Objects.requireNonNull(state);
        if (target == Tunnel.State.UP) {
            if (config == null) {
                throw new IllegalArgumentException("A configuration is required to bring a tunnel up");
            }
            if (current != null && current != tunnel) {
                current.onStateChange(Tunnel.State.DOWN);
            }
            current = tunnel;
            this.config = config;
        } else if (current == tunnel) {
            current = null;
            this.config = null;
        }
        tunnel.onStateChange(target);
        return target;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel != null && tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** Lists the recorded configuration's peers with zero counters and no handshake. */
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        if (tunnel == null || tunnel != current) {
            return new Statistics(new Key[0]);
        }
        List<Peer> peers = config.getPeers();
        Key[] keys = new Key[peers.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = peers.get(i).getPublicKey();
        }
        return new Statistics(keys);
    }
}
