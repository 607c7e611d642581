package com.solledor.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One VLESS + REALITY server from a vless:// link, with its TLS fragmentation choice. */
final class VlessProfile {
    private static final String UUID =
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String HOST_NAME = "[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?";
    private static final String VISION = "xtls-rprx-vision";

    private final String id;
    private final String host;
    private final int port;
    private final String flow;
    private final String sni;
    private final String fingerprint;
    private final String publicKey;
    private final String shortId;
    private final boolean fragmentation;

    private VlessProfile(String id, String host, int port, String flow, String sni,
            String fingerprint, String publicKey, String shortId, boolean fragmentation) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.flow = flow;
        this.sni = sni;
        this.fingerprint = fingerprint;
        this.publicKey = publicKey;
        this.shortId = shortId;
        this.fragmentation = fragmentation;
    }

    /**
     * vless://uuid@host:port?security=reality&sni=...&fp=...&pbk=...&sid=...#name. type,
     * encryption and flow may be left out, but when present they must be tcp, none and
     * xtls-rprx-vision, the only transport the tunnel builds. The name is not kept.
     */
    static VlessProfile parse(String link) {
        if (link == null) throw invalid();
        URI uri;
        try {
            uri = new URI(link);
        } catch (URISyntaxException exception) {
            throw invalid();
        }
        // getHost is null when the authority is not host:port, for example with a bad port.
        String host = uri.getHost();
        String user = uri.getRawUserInfo();
        String path = uri.getRawPath();
        if (!"vless".equalsIgnoreCase(uri.getScheme()) || host == null || user == null
                || uri.getPort() < 1 || uri.getPort() > 65535
                || path == null || !(path.isEmpty() || path.equals("/"))) {
            throw invalid();
        }
        String id = user.toLowerCase(Locale.ROOT);
        if (!id.matches(UUID)) throw invalid();
        // An IPv6 literal comes bracketed; the engine wants the bare address.
        if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
        if (host.length() > 253) throw invalid();

        Map<String, String> query = query(uri.getRawQuery());
        String type = query.getOrDefault("type", "tcp");
        String encryption = query.getOrDefault("encryption", "none");
        String flow = query.getOrDefault("flow", "");
        if (!"reality".equals(query.get("security")) || !type.equals("tcp")
                || !encryption.equals("none") || !(flow.isEmpty() || flow.equals(VISION))) {
            throw invalid();
        }
        String sni = query.get("sni");
        String fingerprint = query.get("fp");
        String publicKey = query.get("pbk");
        String shortId = query.getOrDefault("sid", "").toLowerCase(Locale.ROOT);
        if (sni == null || sni.length() > 253 || !sni.matches(HOST_NAME)
                || fingerprint == null || !fingerprint.matches("[A-Za-z0-9_-]{1,32}")
                || !x25519Key(publicKey)
                || !shortId.matches("(?:[0-9a-f]{2}){0,8}")) {
            throw invalid();
        }
        return new VlessProfile(id, host, uri.getPort(), flow, sni, fingerprint, publicKey,
                shortId, false);
    }

    /** The payload's happ_link, with the profile's own fragmentation setting. */
    static VlessProfile fromConfiguration(JSONObject payload) throws JSONException {
        VlessProfile parsed = parse(payload.getString("happ_link"));
        return parsed.withFragmentation(payload.optBoolean("tls_fragmentation", false));
    }

    /** null keeps the profile's setting; true or false overrides it from the app's settings. */
    VlessProfile withClientPreference(Boolean preference) {
        return preference == null ? this : withFragmentation(preference);
    }

    private VlessProfile withFragmentation(boolean value) {
        return new VlessProfile(id, host, port, flow, sni, fingerprint, publicKey, shortId, value);
    }

    String id() { return id; }
    String host() { return host; }
    int port() { return port; }
    String flow() { return flow; }
    String sni() { return sni; }
    String fingerprint() { return fingerprint; }
    String publicKey() { return publicKey; }
    String shortId() { return shortId; }
    boolean fragmentation() { return fragmentation; }

    /** The user id is the account's credential, so it stays out of logs and string output. */
    @Override public String toString() { return "VlessProfile[redacted]"; }

    /** Every key at most once, so a link cannot carry two different readings of one setting. */
    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int equals = part.indexOf('=');
            String key = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            // URLDecoder throws IllegalArgumentException on a malformed escape.
            if (values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)) != null) {
                throw invalid();
            }
        }
        return values;
    }

    /** REALITY's public key: 32 bytes in unpadded base64url, which is 43 characters. */
    private static boolean x25519Key(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}")
                && Base64.getUrlDecoder().decode(value).length == 32;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid VLESS profile");
    }
}
