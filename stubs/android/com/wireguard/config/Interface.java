// Stand-in for the WireGuard library's config classes: the library is not served by the
// package registry here, so this small replacement parses and validates wg-quick text itself.
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The [Interface] section. ListenPort and MTU are validated but not kept. */
public final class Interface {
    private final Set<InetNetwork> addresses;
    private final Set<InetAddress> dnsServers;
    private final KeyPair keyPair;

    private Interface(Set<InetNetwork> addresses, Set<InetAddress> dnsServers, KeyPair keyPair) {
        this.addresses = Collections.unmodifiableSet(addresses);
        this.dnsServers = Collections.unmodifiableSet(dnsServers);
        this.keyPair = keyPair;
    }

    static Interface parse(Map<String, String> values) throws BadConfigException {
        Set<InetNetwork> addresses = new LinkedHashSet<>();
        Set<InetAddress> dnsServers = new LinkedHashSet<>();
        Key privateKey = null;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case "privatekey" -> privateKey = Key.fromBase64(value);
                case "address" -> {
                    for (String item : Config.items(value)) {
                        addresses.add(InetNetwork.parse(item));
                    }
                }
                case "dns" -> {
                    for (String item : Config.items(value)) {
                        InetAddress server = InetNetwork.parseAddress(item);
                        if (server == null) {
                            throw new BadConfigException("Invalid DNS server");
                        }
                        dnsServers.add(server);
                    }
                }
                case "listenport" -> Config.number(value, 1, 65535, "ListenPort");
                // 576 is the smallest datagram every IPv4 host must accept.
                case "mtu" -> Config.number(value, 576, 65535, "MTU");
                // This stub rejects ExcludedApplications and IncludedApplications as unknown keys,
                // whereas the library's Interface accepts both and keeps them as application
                // lists.
                default -> throw new BadConfigException("Unknown [Interface] key " + entry.getKey());
            }
        }
        if (privateKey == null) {
            throw new BadConfigException("Missing PrivateKey");
        }
        return new Interface(addresses, dnsServers, new KeyPair(privateKey));
    }

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
