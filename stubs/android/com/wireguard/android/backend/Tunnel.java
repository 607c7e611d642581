// Stand-in for the WireGuard library's engine: the library is not served by the package
// registry here, so this interface only carries what the app calls.
package com.wireguard.android.backend;

/** A tunnel the backend reports state changes to. */
public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP
    }
}
