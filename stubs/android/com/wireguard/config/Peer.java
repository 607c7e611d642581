// Stand-in for the WireGuard library's config classes: the library is not served by the
// package registry here, so this small replacement parses and validates wg-quick text itself.
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A [Peer] section. PresharedKey and PersistentKeepalive are validated but not kept. */
public final class Peer {
    private final Key publicKey;
    private final Set<InetNetwork> allowedIps;
    private final InetEndpoint endpoint;

    private Peer(Key publicKey, Set<InetNetwork> allowedIps, InetEndpoint endpoint) {
        this.publicKey = publicKey;
        this.allowedIps = Collections.unmodifiableSet(allowedIps);
        this.endpoint = endpoint;
    }

    /**
     * The library's Peer.parse is public and reads raw lines itself. This stub takes the
     * key-to-value map that Config.parse has already split, with keys lower-cased and repeated
     * AllowedIPs joined by commas.
     */
    static Peer parse(Map<String, String> values) throws BadConfigException {
        Set<InetNetwork> allowedIps = new LinkedHashSet<>();
        Key publicKey = null;
        InetEndpoint endpoint = null;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case "publickey" -> publicKey = Key.fromBase64(value);
                case "presharedkey" -> Key.fromBase64(value);
                case "allowedips" -> {
                    for (String item : Config.items(value)) {
                        allowedIps.add(InetNetwork.parse(item));
                    }
                }
                case "endpoint" -> endpoint = InetEndpoint.parse(value);
                // 0 turns keepalive off.
                case "persistentkeepalive" -> Config.number(value, 0, 65535, "PersistentKeepalive");
                default -> throw new BadConfigException("Unknown [Peer] key " + entry.getKey());
            }
        }
        if (publicKey == null) {
            throw new BadConfigException("Missing PublicKey");
        }
        return new Peer(publicKey, allowedIps, endpoint);
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public Set<InetNetwork> getAllowedIps() {
        return allowedIps;
    }

    public Optional<InetEndpoint> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }
}
