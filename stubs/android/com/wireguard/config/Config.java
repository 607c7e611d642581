// Stand-in for the WireGuard library's config classes: the library is not served by the
// package registry here, so this small replacement parses and validates wg-quick text itself.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A parsed wg-quick profile: one [Interface] and any number of [Peer] sections. */
public final class Config {
    /** Keys that may repeat; their values are joined as one comma-separated list. */
    private static final Set<String> LIST_KEYS = Set.of("address", "dns", "allowedips");

    private final Interface anInterface;
    private final List<Peer> peers;

    private Config(Interface anInterface, List<Peer> peers) {
        this.anInterface = anInterface;
        this.peers = List.copyOf(peers);
    }

    /**
     * Parses wg-quick text. Section and key names are case-insensitive; "#" starts a comment.
     * Messages name the section or key, never a value, so keys do not reach logs.
     */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        List<String> names = new ArrayList<>();
        List<Map<String, String>> sections = new ArrayList<>();
        String raw;
        while ((raw = reader.readLine()) != null) {
            int comment = raw.indexOf('#');
            String line = (comment >= 0 ? raw.substring(0, comment) : raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                if (!line.endsWith("]")) {
                    throw new BadConfigException("Malformed section header");
                }
                String name = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                if (!name.equals("interface") && !name.equals("peer")) {
                    throw new BadConfigException("Unknown section");
                }
                names.add(name);
                sections.add(new LinkedHashMap<>());
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0 || sections.isEmpty()) {
                throw new BadConfigException("Line outside a section or without a key");
            }
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(equals + 1).trim();
            Map<String, String> section = sections.get(sections.size() - 1);
            String earlier = section.putIfAbsent(key, value);
            if (earlier != null) {
                if (!LIST_KEYS.contains(key)) {
                    throw new BadConfigException("Duplicate key " + key);
                }
                section.put(key, earlier + "," + value);
            }
        }
        Interface anInterface = null;
        List<Peer> peers = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            try {
                if (names.get(i).equals("peer")) {
                    peers.add(Peer.parse(sections.get(i)));
                } else if (anInterface == null) {
                    anInterface = Interface.parse(sections.get(i));
                } else {
                    throw new BadConfigException("More than one [Interface] section");
                }
            } catch (IllegalArgumentException exception) {
                // Raised by Key.fromBase64.
                throw new BadConfigException("Invalid key in [" + names.get(i) + "]");
            }
        }
        if (anInterface == null) {
            throw new BadConfigException("Missing [Interface] section");
        }
        return new Config(anInterface, peers);
    }

    public Interface getInterface() {
        return anInterface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** Splits a comma-separated list; empty items are refused. */
    static List<String> items(String value) throws BadConfigException {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",", -1)) {
            if (item.isBlank()) {
                throw new BadConfigException("Empty list item");
            }
            items.add(item.trim());
        }
        return items;
    }

    /** Parses a plain decimal number within [min, max]. */
    static int number(String value, int min, int max, String key) throws BadConfigException {
        if (value.matches("\\d{1,5}")) {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max) {
                return number;
            }
        }
        throw new BadConfigException("Invalid " + key);
    }
}
