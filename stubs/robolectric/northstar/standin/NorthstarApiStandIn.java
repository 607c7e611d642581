/*
 * Stands in for the Northstar account API (https://vpn-service.example, /api/v1/client), which
 * cannot be had here. It is a small working server over HTTPS: it checks salted password hashes,
 * issues and revokes bearer tokens, computes subscription status and traffic usage relative to
 * the current time from the data file (stubs/northstar-api.json), and creates WireGuard device
 * profiles with freshly generated X25519 keys.
 *
 * Accounts in the data file (the file holds only salted SHA-256 hashes of these passwords):
 *   user@example.com  / correct horse battery      (id 1042, the account the tests use)
 *   other@example.com / another secret passphrase  (id 2077, for "another account's" cases)
 */
package northstar.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NorthstarApiStandIn {
    private static final String PREFIX = "/api/v1/client";
    private static final Pattern SUBSCRIPTION_PATH = Pattern.compile(
            "/me/subscriptions/([A-Za-z0-9_-]{1,80})/(devices|wireguard-profiles|wireguard-profiles/([0-9]{1,18})/config)");
    private static final List<NorthstarApiStandIn> RUNNING = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject data;
    /** The moment the data file's relative times (days, minutes ago) are counted from. */
    private final Instant anchor = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Profile> profiles = new ConcurrentSkipListMap<>();
    private long nextProfileId = 1;
    private int nextHost = 2;

    private record Token(String email, Instant expiresAt) { }

    private static final class Profile {
        final long id;
        final String subscriptionId, label, privateKey, publicKey;
        final boolean primary, blocked, online;
        final int host;

        Profile(long id, String subscriptionId, String label, boolean primary, boolean blocked,
                boolean online, int host) throws GeneralSecurityException {
            this.id = id;
            this.subscriptionId = subscriptionId;
            this.label = label;
            this.primary = primary;
            this.blocked = blocked;
            this.online = online;
            this.host = host;
            KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            privateKey = base64(((XECPrivateKey) pair.getPrivate()).getScalar().orElseThrow());
            BigInteger u = ((XECPublicKey) pair.getPublic()).getU();
            byte[] little = new byte[32];
            byte[] big = u.toByteArray();
            for (int i = 0; i < 32 && i < big.length; i++) little[i] = big[big.length - 1 - i];
            publicKey = base64(little);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("label", label).put("is_primary", primary)
                    .put("blocked", blocked).put("online", online);
        }
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private NorthstarApiStandIn(JSONObject data) throws JSONException, GeneralSecurityException {
        this.data = data;
        for (JSONObject account : each(data.getJSONArray("accounts"))) {
            for (JSONObject subscription : each(account.getJSONArray("subscriptions"))) {
                for (JSONObject p : each(subscription.optJSONArray("wireguard_profiles"))) {
                    long id = p.getLong("id");
                    profiles.put(id, new Profile(id, subscription.getString("id"), p.getString("label"),
                            p.optBoolean("is_primary"), p.optBoolean("blocked"), p.optBoolean("online"),
                            nextHost++));
                    nextProfileId = Math.max(nextProfileId, id + 1);
                }
            }
        }
    }

    public static HttpsServer start(InetSocketAddress address, javax.net.ssl.SSLContext tls, Path data)
            throws IOException {
        NorthstarApiStandIn api;
        try {
            api = new NorthstarApiStandIn(new JSONObject(Files.readString(data, StandardCharsets.UTF_8)));
        } catch (JSONException | GeneralSecurityException error) {
            throw new IOException("Unusable stand-in data " + data, error);
        }
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "northstar-api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", api::handle);
        server.start();
        RUNNING.add(api);
        return server;
    }

    /** Every token of that account, on every running stand-in, answers 401 from now on. */
    public static void revokeSessions(String email) {
        for (NorthstarApiStandIn api : RUNNING) {
            api.tokens.values().removeIf(token -> token.email.equalsIgnoreCase(email));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try (InputStream input = exchange.getRequestBody()) {
            byte[] request = input.readNBytes(65_537);
            try {
                Object[] answer = route(exchange, request);
                status = (Integer) answer[0];
                body = answer[1];
            } catch (Failure failure) {
                status = failure.status;
                body = new JSONObject().put("error", failure.getMessage());
            } catch (JSONException | GeneralSecurityException | RuntimeException error) {
                status = 500;
                body = new JSONObject().put("error", "internal error");
            }
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Object[] route(HttpExchange exchange, byte[] request)
            throws Failure, JSONException, GeneralSecurityException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (path == null || !path.startsWith(PREFIX + "/")) throw new Failure(404, "not found");
        path = path.substring(PREFIX.length());
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (request.length > 65_536) throw new Failure(413, "request body too large");
        Instant now = Instant.now();
        if (post && path.equals("/auth/login")) return new Object[]{200, login(request, now)};
        Matcher sub = SUBSCRIPTION_PATH.matcher(path);
        boolean known = (post && path.equals("/auth/logout")) || (get && path.equals("/auth/me"))
                || (get && path.equals("/dashboard")) || (get && path.equals("/me/subscriptions"))
                || (sub.matches() && (sub.group(2).equals("wireguard-profiles") ? post : get));
        if (!known) throw new Failure(404, "not found");
        String token = bearer(exchange);
        JSONObject account = authenticate(token, now);
        if (path.equals("/auth/logout")) {
            tokens.remove(token);
            return new Object[]{204, null};
        }
        if (path.equals("/auth/me")) return new Object[]{200, user(account)};
        if (path.equals("/dashboard")) return new Object[]{200, dashboard(account, exchange, now)};
        if (path.equals("/me/subscriptions")) {
            JSONArray result = new JSONArray();
            for (JSONObject s : each(account.getJSONArray("subscriptions"))) result.put(subscription(s, true, now));
            return new Object[]{200, result};
        }
        JSONObject subscription = null;
        for (JSONObject s : each(account.getJSONArray("subscriptions"))) {
            if (s.getString("id").equals(sub.group(1))) subscription = s;
        }
        if (subscription == null) throw new Failure(404, "subscription not found");
        String id = subscription.getString("id");
        if (sub.group(2).equals("devices")) {
            JSONArray wireGuard = new JSONArray();
            for (Profile profile : profiles.values()) {
                if (profile.subscriptionId.equals(id)) wireGuard.put(profile.json());
            }
            return new Object[]{200, new JSONObject().put("subscription_id", id)
                    .put("wireguard_profiles", wireGuard)
                    .put("devices", new JSONArray(subscription.optJSONArray("devices") == null
                            ? "[]" : subscription.getJSONArray("devices").toString()))};
        }
        if (sub.group(3) == null) return new Object[]{201, createProfile(subscription, request, now)};
        Profile profile = profiles.get(Long.parseLong(sub.group(3)));
        if (profile == null || !profile.subscriptionId.equals(id)) throw new Failure(404, "profile not found");
        if (profile.blocked) throw new Failure(409, "profile blocked");
        if (!subscription(subscription, false, now).getBoolean("connectable")) {
            throw new Failure(409, "subscription is not active");
        }
        return new Object[]{200, new JSONObject().put("ok", true).put("id", profile.id)
                .put("is_primary", profile.primary).put("blocked", false).put("transport_mode", "plain")
                .put("requires_companion", false).put("text", wireGuardText(profile))};
    }

    private JSONObject login(byte[] request, Instant now) throws Failure, JSONException {
        Object email, password;
        try {
            JSONObject body = new JSONObject(new String(request, StandardCharsets.UTF_8));
            email = body.opt("email");
            password = body.opt("password");
        } catch (JSONException malformed) {
            throw new Failure(422, "malformed request");
        }
        if (!(email instanceof String) || !(password instanceof String)) {
            throw new Failure(422, "email and password are required");
        }
        JSONObject account = account((String) email);
        // An unknown email is still hashed against a throwaway salt, so both failures cost the same.
        byte[] salt = HexFormat.of().parseHex(account == null ? "00" : account.getString("password_salt"));
        byte[] expected = HexFormat.of().parseHex(account == null ? "00" : account.getString("password_sha256"));
        byte[] actual = sha256(salt, ((String) password).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, actual) || account == null) {
            throw new Failure(401, "incorrect email or password");
        }
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);
        Instant expiresAt = now.truncatedTo(ChronoUnit.SECONDS).plusSeconds(data.getLong("session_ttl_seconds"));
        tokens.put(token, new Token(account.getJSONObject("user").getString("email"), expiresAt));
        return new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_at", expiresAt.toString()).put("user", user(account));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    private JSONObject authenticate(String token, Instant now) throws Failure, JSONException {
        Token session = token == null ? null : tokens.get(token);
        if (session != null && !session.expiresAt.isAfter(now)) {
            tokens.remove(token);
            session = null;
        }
        JSONObject account = session == null ? null : account(session.email);
        if (account == null) throw new Failure(401, "session expired");
        return account;
    }

    private JSONObject account(String email) throws JSONException {
        for (JSONObject account : each(data.getJSONArray("accounts"))) {
            if (account.getJSONObject("user").getString("email").equalsIgnoreCase(email.trim())) return account;
        }
        return null;
    }

    private static JSONObject user(JSONObject account) throws JSONException {
        JSONObject user = account.getJSONObject("user");
        return new JSONObject().put("id", user.getLong("id")).put("email", user.getString("email"))
                .put("telegram_username", user.isNull("telegram_username") ? JSONObject.NULL : user.getString("telegram_username"))
                .put("telegram_id", user.isNull("telegram_id") ? JSONObject.NULL : user.getLong("telegram_id"));
    }

    private JSONObject subscription(JSONObject s, boolean withPayload, Instant now) throws JSONException {
        Instant expiresAt = anchor.plus(s.getLong("expires_in_days"), ChronoUnit.DAYS);
        String status = expiresAt.isAfter(now) ? s.optString("status", "active") : "expired";
        boolean connectable = s.optBoolean("connectable") && "active".equals(status);
        JSONObject result = new JSONObject().put("id", s.getString("id")).put("protocol", s.getString("protocol"))
                .put("status", status).put("transport_mode", s.getString("transport_mode"))
                .put("requires_companion", s.optBoolean("requires_companion")).put("connectable", connectable)
                .put("location", s.getString("location"))
                .put("country_code", s.getString("country_code").toUpperCase(Locale.ROOT))
                .put("expires_at", expiresAt.toString())
                .put("route_nodes", new JSONArray(s.getJSONArray("route_nodes").toString()));
        if (!withPayload) return result;
        JSONObject payload = new JSONObject(s.getJSONObject("configuration_payload").toString());
        payload.put("connectable", payload.optBoolean("connectable") && connectable);
        if ("WireGuard".equals(s.getString("protocol")) && !payload.has("text")) {
            // The copyable text is the primary profile's configuration.
            for (Profile profile : profiles.values()) {
                if (profile.primary && profile.subscriptionId.equals(s.getString("id"))) {
                    payload.put("text", wireGuardText(profile));
                    break;
                }
            }
        }
        return result.put("configuration_payload", payload);
    }

    private JSONObject createProfile(JSONObject subscription, byte[] request, Instant now)
            throws Failure, JSONException, GeneralSecurityException {
        Object label;
        try {
            label = new JSONObject(new String(request, StandardCharsets.UTF_8)).opt("label");
        } catch (JSONException malformed) {
            throw new Failure(422, "malformed request");
        }
        if (!(label instanceof String) || ((String) label).isBlank() || ((String) label).length() > 64
                || ((String) label).codePoints().anyMatch(Character::isISOControl)) {
            throw new Failure(422, "label must have 1 to 64 characters");
        }
        if (!"WireGuard".equals(subscription.getString("protocol"))) {
            throw new Failure(409, "device profiles exist only for WireGuard subscriptions");
        }
        if (!subscription(subscription, false, now).getBoolean("connectable")) {
            throw new Failure(409, "subscription is not active");
        }
        Profile profile;
        synchronized (this) {
            if (nextHost > 254) throw new Failure(409, "address pool exhausted");
            profile = new Profile(nextProfileId++, subscription.getString("id"), (String) label,
                    false, false, false, nextHost++);
            profiles.put(profile.id, profile);
        }
        return new JSONObject().put("ok", true).put("profile", profile.json());
    }

    private String wireGuardText(Profile profile) throws JSONException {
        JSONObject wg = data.getJSONObject("wireguard");
        return "[Interface]\n"
                + "PrivateKey = " + profile.privateKey + "\n"
                + "Address = 10.66.0." + profile.host + "/32, fd66::" + profile.host + "/128\n"
                + "DNS = " + wg.optString("dns", "10.66.0.1") + "\n"
                + "\n[Peer]\n"
                + "PublicKey = " + wg.getString("server_public_key") + "\n"
                + "AllowedIPs = 0.0.0.0/0, ::/0\n"
                + "Endpoint = " + wg.optString("endpoint", "wg.vpn-service.example:51820") + "\n"
                + "PersistentKeepalive = 25\n";
    }

    private JSONObject dashboard(JSONObject account, HttpExchange exchange, Instant now)
            throws Failure, JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        int hours = 0;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.matches("hours=(24|168|720)")) hours = Integer.parseInt(pair.substring(6));
            else if (pair.startsWith("hours=")) throw new Failure(422, "hours must be 24, 168 or 720");
        }
        if (hours == 0) throw new Failure(422, "hours must be 24, 168 or 720");
        JSONArray subscriptions = new JSONArray();
        for (JSONObject s : each(account.getJSONArray("subscriptions"))) subscriptions.put(subscription(s, false, now));
        JSONArray orders = new JSONArray();
        for (JSONObject o : each(account.optJSONArray("orders"))) {
            orders.put(new JSONObject().put("id", o.getString("id")).put("protocol", o.getString("protocol"))
                    .put("location", o.getString("location")).put("country_code", o.getString("country_code"))
                    .put("amount", o.getDouble("amount")).put("currency", o.getString("currency"))
                    .put("status", o.getString("status"))
                    .put("created_at", anchor.minus(o.getLong("days_ago"), ChronoUnit.DAYS).toString())
                    .put("paid_at", o.isNull("paid_days_ago") ? JSONObject.NULL
                            : anchor.minus(o.getLong("paid_days_ago"), ChronoUnit.DAYS).toString()));
        }
        return new JSONObject().put("user", user(account)).put("subscriptions", subscriptions)
                .put("usage", usage(account, hours, now)).put("orders", orders);
    }

    /** Sums and rates over the samples that fall in [now - hours, now]. */
    private JSONObject usage(JSONObject account, int hours, Instant now) throws JSONException {
        Instant from = now.minus(hours, ChronoUnit.HOURS);
        long gap = hours * 3600L / 24 * 2; // spacing beyond two of 24 buckets marks a gap
        long down = 0, up = 0, combined = 0;
        JSONArray items = new JSONArray();
        for (JSONObject s : each(account.getJSONArray("subscriptions"))) {
            JSONArray all = s.optJSONArray("usage_samples");
            if (all == null) continue;
            List<JSONObject> window = new ArrayList<>();
            boolean directional = false;
            for (JSONObject sample : each(all)) {
                directional |= sample.has("download_bytes");
                Instant at = anchor.minus(sample.getLong("minutes_ago"), ChronoUnit.MINUTES);
                if (!at.isBefore(from) && !at.isAfter(now)) window.add(sample);
            }
            window.sort((a, b) -> Long.compare(b.optLong("minutes_ago"), a.optLong("minutes_ago")));
            long total = 0;
            JSONArray points = new JSONArray();
            JSONObject last = null;
            Instant previous = null;
            for (JSONObject sample : window) {
                Instant at = anchor.minus(sample.getLong("minutes_ago"), ChronoUnit.MINUTES);
                if (previous != null && at.getEpochSecond() - previous.getEpochSecond() > gap) {
                    points.put(new JSONObject().put("at", previous.plusSeconds((at.getEpochSecond()
                                    - previous.getEpochSecond()) / 2).toString()).put("sampled", false)
                            .put("total_mbps", JSONObject.NULL).put("download_mbps", JSONObject.NULL)
                            .put("upload_mbps", JSONObject.NULL));
                }
                previous = at;
                double seconds = sample.getDouble("seconds");
                long d = sample.optLong("download_bytes"), u = sample.optLong("upload_bytes");
                long c = sample.optLong("combined_bytes");
                boolean split = sample.has("download_bytes");
                down += d;
                up += u;
                combined += c;
                total += d + u + c;
                last = new JSONObject().put("at", at.toString()).put("sampled", true)
                        .put("total_mbps", mbps(d + u + c, seconds))
                        .put("download_mbps", split ? mbps(d, seconds) : JSONObject.NULL)
                        .put("upload_mbps", split ? mbps(u, seconds) : JSONObject.NULL);
                points.put(last);
            }
            items.put(new JSONObject().put("subscription_id", s.getString("id"))
                    .put("protocol", s.getString("protocol")).put("location", s.getString("location"))
                    .put("country_code", s.getString("country_code").toUpperCase(Locale.ROOT))
                    .put("telemetry_available", true).put("directional_available", directional)
                    .put("total_bytes", total)
                    .put("last_sample_at", last == null ? JSONObject.NULL : last.get("at"))
                    .put("download_mbps", last == null ? JSONObject.NULL : last.get("download_mbps"))
                    .put("upload_mbps", last == null ? JSONObject.NULL : last.get("upload_mbps"))
                    .put("rate_points", points));
        }
        return new JSONObject().put("hours", hours).put("total_bytes", down + up + combined)
                .put("download_bytes", down).put("upload_bytes", up).put("combined_bytes", combined)
                .put("subscriptions", items);
    }

    private static double mbps(long bytes, double seconds) {
        return Math.round(bytes * 8.0 / seconds / 1e6 * 1000.0) / 1000.0;
    }

    private static byte[] sha256(byte[] salt, byte[] value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(value);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String base64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }
}
