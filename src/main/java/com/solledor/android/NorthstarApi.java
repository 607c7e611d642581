/*
 * Wraps the client HTTP API of one fixed HTTPS service: signing in, restoring and ending a bearer
 * session, reading the dashboard and device lists, and fetching per-protocol connection settings
 * for a subscription. Every request goes through send, which builds a JSON request on apiOrigin,
 * maps HTTP status codes to Reason values and caps the response size. authenticated wraps send and
 * checks that the stored session is unchanged before and after the call. The session lives in
 * ClientSessionStore, which all methods share: login saves it, while logout and a 401 clear it.
 * Connection methods re-read the subscription from the server and recheck protocol and transport
 * before reading any payload, and every failure surfaces as an ApiException whose Reason carries a
 * Russian and an English message.
 */
package com.solledor.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.solledor.android.ClientSessionStore.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NorthstarApi {
    /**
     * Prepended to every relative path in send before it is resolved against apiOrigin, so
     * "/auth/me" becomes PREFIX + "/auth/me" on the origin.
     */
    private static final String PREFIX = "/api/v1/client";
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. send enforces this limit twice: against the declared
     * Content-Length and again while streaming the body.
     */
    private static final int MAX_BODY_BYTES = 8 * 1024 * 1024;
    /**
     * Static, so one profile lookup-or-create runs at a time across all instances in the process.
     * Without it, two concurrent calls could both miss the device label and each create a profile.
     */
    private static final Object PROFILE_LOCK = new Object();
    /**
     * httpsOrigin returns null for an unacceptable value. That null leaves storage null too, and
     * requireConfiguration then rejects every call.
     */
    private final URI apiOrigin = httpsOrigin("https://vpn-service.example");
    private final URI websiteOrigin = httpsOrigin("https://vpn-service.example");
    private final ClientSessionStore storage;
    private final ConnectivityManager lanConnectivity;
    /**
     * Volatile because setLanguage and the request methods may run on different threads. It only
     * ever holds "en" or "ru" and is sent as Accept-Language.
     */
    private volatile String language = "ru";

    NorthstarApi(Context context) {
        // The store receives the normalized origin string. With no origin there is no store.
        storage = apiOrigin == null ? null : new ClientSessionStore(context, apiOrigin.toString());
        // The connectivity manager is only needed when the API host is a private IPv4 literal,
        // where openApiConnection must pick a Wi-Fi network itself.
        lanConnectivity = apiOrigin != null && isPrivateIpv4(apiOrigin.getHost())
                ? context.getSystemService(ConnectivityManager.class) : null;
    }

    void setLanguage(String value) {
        // Any value other than exactly "en", null included, falls back to "ru".
        language = "en".equals(value) ? "en" : "ru";
    }

    /**
     * Only the listed destinations are resolved, and anything else yields null. For example,
     * "/register" resolves to the origin followed by "/register", and "/admin" returns null.
     */
    String websiteUrl(String destination) {
        if (websiteOrigin == null || destination == null) return null;
        switch (destination) {
            case "/":
            case "/#offers":
            case "/#locations":
            case "/register":
            case "/account":
            case "/legal#privacy":
                return websiteOrigin.resolve(destination).toString();
            default:
                return null;
        }
    }

    ClientModels.User login(String email, String password) throws ApiException {
        requireConfiguration();
        String normalizedEmail = email == null ? "" : email.trim();
        if (normalizedEmail.length() < 5 || normalizedEmail.length() > 320 || password == null || password.isEmpty() || password.length() > 128) {
            throw error(Reason.INVALID_INPUT);
        }
        try {
            // Uses send directly because no session is stored yet. Because the path is exactly
            // "/auth/login", a 401 here becomes INVALID_CREDENTIALS rather than SESSION_EXPIRED.
            JSONObject root = parseObject(send("/auth/login",
                    new JSONObject().put("email", normalizedEmail).put("password", password), null));
            ClientModels.User user = new ClientModels.User(root.getJSONObject("user"));
            Session session = new Session(root.getString("access_token"), ClientModels.date(root.getString("expires_at")));
            // Nothing is stored unless the session is usable and token_type equals "bearer",
            // ignoring case.
            if (!session.usable() || !"bearer".equalsIgnoreCase(root.getString("token_type"))) {
                throw error(Reason.INVALID_RESPONSE);
            }
            try {
                // The rollback below calls send with the unsaved session rather than
                // authenticated. authenticated would compare the session against storage, which
                // does not hold this one.
                storage.saveSession(session);
            } catch (IOException | GeneralSecurityException ignored) {
                try {
                    // Revoke the server session when it cannot be stored locally.
                    send("/auth/logout", new JSONObject(), session);
                } catch (ApiException ignored2) {
                    // Login must fail even if server-side rollback is unavailable.
                }
                throw error(Reason.SECURE_STORAGE);
            }
            return user;
        } catch (JSONException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    /**
     * Returns null in three cases: when no session is stored, when the stored one is unusable (it
     * is cleared first), or when the server answers 401.
     */
    ClientModels.User restore() throws ApiException {
        requireConfiguration();
        Session session = readSession();
        if (session == null) return null;
        if (!session.usable()) {
            clearSession(session);
            return null;
        }
        try {
            return new ClientModels.User(parseObject(authenticated("/auth/me", null, session)));
        } catch (ApiException error) {
            // authenticated has already cleared the session on SESSION_EXPIRED, so null means
            // signed out. Every other reason propagates.
            if (isSessionExpired(error)) return null;
            throw error;
        } catch (JSONException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    ClientModels.Dashboard dashboard(int hours) throws ApiException {
        // Only 24, 168 and 720 are accepted, and any other value fails before a request is made.
        if (hours != 24 && hours != 168 && hours != 720) throw error(Reason.INVALID_INPUT);
        try {
            return new ClientModels.Dashboard(parseObject(authenticated(
                    "/dashboard?hours=" + hours, null, currentSession())));
        } catch (JSONException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    ClientModels.Devices devices(ClientModels.Subscription subscription) throws ApiException {
        // subscriptionPath runs before subscription.id is read, so a null subscription fails with
        // INVALID_INPUT, not a NullPointerException.
        return devices(subscriptionPath(subscription), subscription.id, currentSession());
    }

    String wireGuardConfiguration(ClientModels.Subscription subscription) throws ApiException {
        if (subscription == null || !"WireGuard".equals(subscription.protocol)
                || !subscription.isConnectable()) throw error(Reason.CONNECTION_UNAVAILABLE);
        // Rejects early using the caller's copy of the subscription. The same check is repeated on
        // the server's copy below, because the caller's copy may be stale.
        requirePlain(subscription);
        Session session = currentSession();
        String path = subscriptionPath(subscription);
        // The lock covers listing, creating and reading the profile, so a profile created by one
        // thread is visible to the next one waiting here.
        synchronized (PROFILE_LOCK) {
            try {
                JSONObject selectedSubscription = findSubscription(subscription.id, session);
                ClientModels.Subscription current = new ClientModels.Subscription(selectedSubscription);
                if (!"WireGuard".equals(current.protocol) || !current.isConnectable()) {
                    throw error(Reason.CONNECTION_UNAVAILABLE);
                }
                requirePlain(current);
                // Reuse an existing non-primary profile carrying this installation's device label.
                String deviceLabel = deviceLabel();
                // devices also checks that the response names the same subscription id, so a list
                // for another subscription is never searched.
                ClientModels.Devices devices = devices(path, subscription.id, session);
                ClientModels.WireGuardDevice profile = null;
                // The first matching profile wins. Primary profiles are skipped even if their
                // label matches, because the check further down rejects primary profiles.
                for (ClientModels.WireGuardDevice item : devices.wireGuardProfiles) {
                    if (!item.isPrimary && deviceLabel.equals(item.label)) {
                        profile = item;
                        break;
                    }
                }
                // The creation request has a body, so send gives it the 60-second read timeout
                // instead of 15 seconds.
                if (profile == null) {
                    JSONObject requestBody = new JSONObject().put("label", deviceLabel);
                    JSONObject root = parseObject(authenticated(path + "/wireguard-profiles", requestBody, session));
                    if (!root.getBoolean("ok")) throw error(Reason.CONNECTION_UNAVAILABLE);
                    profile = new ClientModels.WireGuardDevice(root.getJSONObject("profile"));
                }
                // Applied to reused and newly created profiles alike. An id of 0 or below counts
                // as unusable.
                if (profile.id <= 0 || profile.isPrimary || profile.blocked) {
                    throw error(Reason.CONNECTION_UNAVAILABLE);
                }
                JSONObject root = parseObject(authenticated(
                        path + "/wireguard-profiles/" + profile.id + "/config", null, session));
                // The config response must echo the same id and still report a non-primary,
                // unblocked profile. Otherwise the text is not returned.
                if (!root.getBoolean("ok") || root.getLong("id") != profile.id
                        || root.getBoolean("is_primary") || root.getBoolean("blocked")) {
                    throw error(Reason.CONNECTION_UNAVAILABLE);
                }
                // A missing transport_mode counts as "plain". Any other mode, or
                // requires_companion being true, means this app cannot use the configuration.
                String transportMode = root.optString("transport_mode", "plain");
                if (!"plain".equals(transportMode) || root.optBoolean("requires_companion")) {
                    throw error(Reason.UNSUPPORTED_TRANSPORT);
                }
                String text = root.getString("text");
                // Blank text is rejected, and so is text over 128 KiB, which is 131,072 UTF-8
                // bytes.
                if (text.trim().isEmpty()
                        || text.getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
                    throw error(Reason.CONNECTION_UNAVAILABLE);
                }
                return text;
            } catch (JSONException ignored) {
                throw error(Reason.INVALID_RESPONSE);
            }
        }
    }

    Uri telegramProxyUri(ClientModels.Subscription subscription) throws ApiException {
        if (subscription == null || !"MTProto".equals(subscription.protocol)
                || !subscription.isConnectable()) {
            throw error(Reason.CONNECTION_UNAVAILABLE);
        }
        try {
            JSONObject fullSubscription = findSubscription(subscription.id, currentSession());
            ClientModels.Subscription current = new ClientModels.Subscription(fullSubscription);
            JSONObject payload = fullSubscription.optJSONObject("configuration_payload");
            // Unlike the other protocols, MTProto accepts transport mode "faketls" as well as
            // "plain". A payload without a protocol field counts as MTProto.
            if (!"MTProto".equals(current.protocol) || !current.isConnectable()
                    || current.requiresCompanion
                    || (!"plain".equals(current.transportMode)
                    && !"faketls".equals(current.transportMode))
                    || payload == null || !"LIVE".equals(payload.optString("mode"))
                    || !payload.optBoolean("connectable")
                    || !"MTProto".equals(payload.optString("protocol", "MTProto"))) {
                throw error(Reason.CONNECTION_UNAVAILABLE);
            }
            String url = validatedTelegramProxyUrl(payload.optString("link", null));
            if (url == null) {
                url = validatedTelegramProxyUrl(payload.optString("web_link", null));
            }
            if (url == null) throw error(Reason.CONNECTION_UNAVAILABLE);
            return Uri.parse(url);
        } catch (JSONException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    Socks5Profile socks5Configuration(ClientModels.Subscription subscription) throws ApiException {
        if (subscription == null || !"SOCKS5".equals(subscription.protocol)
                || !subscription.isConnectable()) {
            throw error(Reason.CONNECTION_UNAVAILABLE);
        }
        // Checked on the caller's copy first, then again on the server's copy once it is fetched.
        requirePlain(subscription);
        try {
            JSONObject fullSubscription = findSubscription(subscription.id, currentSession());
            ClientModels.Subscription selected = new ClientModels.Subscription(fullSubscription);
            if (!"SOCKS5".equals(selected.protocol) || !selected.isConnectable()) {
                throw error(Reason.CONNECTION_UNAVAILABLE);
            }
            requirePlain(selected);
            JSONObject payload = fullSubscription.optJSONObject("configuration_payload");
            if (payload == null || !"LIVE".equals(payload.optString("mode"))
                    || !payload.optBoolean("connectable")
                    || !"SOCKS5".equals(payload.optString("protocol", "SOCKS5"))) {
                throw error(Reason.CONNECTION_UNAVAILABLE);
            }
            // An unsupported transport gets its own reason, so the user sees "not supported"
            // rather than "unavailable".
            if (payload.optBoolean("requires_companion")
                    || !"plain".equals(payload.optString("transport_mode", "plain"))) {
                throw error(Reason.UNSUPPORTED_TRANSPORT);
            }
            // JSONObject.get throws JSONException when a key is missing. The instanceof checks
            // below also reject wrong types, so a port sent as the string "1080" fails.
            Object server = payload.get("server");
            Object port = payload.get("port");
            Object username = payload.get("username");
            Object password = payload.get("password");
            if (!(server instanceof String) || !(port instanceof Integer)
                    || !(username instanceof String) || !(password instanceof String)) {
                throw error(Reason.INVALID_RESPONSE);
            }
            return new Socks5Profile((String) server, (Integer) port,
                    (String) username, (String) password);
        } catch (JSONException | IllegalArgumentException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    VlessProfile vlessConfiguration(ClientModels.Subscription subscription) throws ApiException {
        // Checked on the caller's copy before any request, then repeated on the server's copy of
        // the subscription.
        requireVlessReality(subscription);
        try {
            JSONObject fullSubscription = findSubscription(subscription.id, currentSession());
            requireVlessReality(new ClientModels.Subscription(fullSubscription));
            JSONObject payload = fullSubscription.optJSONObject("configuration_payload");
            // Unlike SOCKS5 and MTProto, a missing protocol field here does not default to a
            // match. The payload must say "VLESS" explicitly.
            if (payload == null || !"LIVE".equals(payload.optString("mode"))
                    || !payload.optBoolean("connectable")
                    || !"VLESS".equals(payload.optString("protocol"))) {
                throw error(Reason.CONNECTION_UNAVAILABLE);
            }
            if (!"reality".equals(payload.optString("transport_mode"))) {
                throw error(Reason.UNSUPPORTED_TRANSPORT);
            }
            // Any JSONException or IllegalArgumentException from building the profile is mapped to
            // INVALID_RESPONSE by the catch below.
            return VlessProfile.fromConfiguration(payload);
        } catch (JSONException | IllegalArgumentException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    /**
     * Throws CONNECTION_UNAVAILABLE for a null, non-VLESS or non-connectable subscription. Any
     * transport other than "reality" throws UNSUPPORTED_TRANSPORT.
     */
    private static void requireVlessReality(ClientModels.Subscription subscription)
            throws ApiException {
        if (subscription == null || !"VLESS".equals(subscription.protocol)
                || !subscription.isConnectable()) {
            throw error(Reason.CONNECTION_UNAVAILABLE);
        }
        if (!"reality".equals(subscription.transportMode)) {
            throw error(Reason.UNSUPPORTED_TRANSPORT);
        }
    }

    /**
     * Returns shareable configuration text for the subscription's protocol. Each protocol's text
     * passes its own check, and all of it passes the size and NUL check at the end.
     */
    String copyConfiguration(ClientModels.Subscription subscription) throws ApiException {
        if (subscription == null || !subscription.isConnectable()) {
            throw error(Reason.CONNECTION_UNAVAILABLE);
        }
        if ("MTProto".equals(subscription.protocol)) {
            return telegramProxyUri(subscription).toString();
        }
        try {
            JSONObject fullSubscription = findSubscription(subscription.id, currentSession());
            ClientModels.Subscription current = new ClientModels.Subscription(fullSubscription);
            JSONObject payload = fullSubscription.optJSONObject("configuration_payload");
            // The server copy must keep the caller's protocol. If the subscription switched
            // protocol meanwhile, the call fails instead of copying text for another protocol.
            if (!current.isConnectable() || !subscription.protocol.equals(current.protocol)
                    || payload == null || !"LIVE".equals(payload.optString("mode"))
                    || !payload.optBoolean("connectable")
                    || !current.protocol.equals(payload.optString("protocol"))) {
                throw error(Reason.CONNECTION_UNAVAILABLE);
            }
            // Only "tls" is refused here, whether on the subscription or in the payload. Other
            // transport modes pass through to the switch.
            if ("tls".equals(current.transportMode)
                    || "tls".equals(payload.optString("transport_mode"))) {
                throw error(Reason.UNSUPPORTED_TRANSPORT);
            }
            String result;
            switch (current.protocol) {
                case "VLESS":
                    result = payload.getString("happ_link");
                    // The parsed result is discarded. The call acts only as a check, and a
                    // JSONException or IllegalArgumentException from it becomes INVALID_RESPONSE.
                    VlessProfile.parse(result);
                    break;
                case "WireGuard":
                case "OpenVPN":
                    // optString yields "" when the key is missing, which the isBlank check below
                    // rejects.
                    result = payload.optString("text");
                    break;
                case "SOCKS5":
                    result = payload.getString("happ_link");
                    if (!result.matches("socks://[^\\s\\p{Cntrl}]{1,2048}")) {
                        throw error(Reason.INVALID_RESPONSE);
                    }
                    break;
                case "MTProto":
                default:
                    throw error(Reason.UNSUPPORTED_TRANSPORT);
            }
            // The same 128 KiB cap as the WireGuard config. Embedded NUL characters are also
            // rejected.
            if (result.isBlank() || result.getBytes(StandardCharsets.UTF_8).length > 128 * 1024
                    || result.indexOf('\0') >= 0) throw error(Reason.INVALID_RESPONSE);
            return result;
        } catch (JSONException | IllegalArgumentException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    /**
     * Gets its own configuration check because readSession would otherwise dereference a null
     * storage.
     */
    void logout() throws ApiException {
        requireConfiguration();
        Session session = readSession();
        if (session == null) return;
        // The local session is cleared before contacting the server, so the phone is signed out
        // even if revocation fails. LOGOUT_UNCONFIRMED, which isLocallyLoggedOut detects, reports
        // that case.
        clearSession(session);
        // An expired or unusable token is not sent to the server at all.
        if (!session.usable()) return;
        try {
            send("/auth/logout", new JSONObject(), session);
        } catch (ApiException ignored) {
            throw error(Reason.LOGOUT_UNCONFIRMED);
        }
    }

    String message(Throwable error) {
        // Any other throwable, such as a runtime exception, is shown with the NETWORK message.
        Reason reason = error instanceof ApiException ? ((ApiException) error).reason : Reason.NETWORK;
        return "en".equals(language) ? reason.en : reason.ru;
    }

    static boolean isSessionExpired(Throwable error) {
        return error instanceof ApiException && ((ApiException) error).reason == Reason.SESSION_EXPIRED;
    }

    static boolean isLocallyLoggedOut(Throwable error) {
        return error instanceof ApiException && ((ApiException) error).reason == Reason.LOGOUT_UNCONFIRMED;
    }

    /**
     * Shared by the public devices method and the WireGuard flow. The path must already come from
     * subscriptionPath.
     */
    private ClientModels.Devices devices(
            String path,
            String expectedSubscriptionId,
            Session session) throws ApiException {
        try {
            ClientModels.Devices result = new ClientModels.Devices(parseObject(
                    authenticated(path + "/devices", null, session)));
            if (!expectedSubscriptionId.equals(result.subscriptionId)) {
                throw error(Reason.INVALID_RESPONSE);
            }
            return result;
        } catch (JSONException ignored) {
            throw error(Reason.INVALID_RESPONSE);
        }
    }

    private JSONObject findSubscription(
            String subscriptionId,
            Session session) throws ApiException, JSONException {
        validateSubscriptionId(subscriptionId);
        // The response must be a JSON array. It is scanned in order, the first entry whose id
        // matches is returned, and no match throws NOT_FOUND.
        JSONArray subscriptions = new JSONArray(authenticated(
                "/me/subscriptions", null, session));
        for (int index = 0; index < subscriptions.length(); index += 1) {
            JSONObject subscription = subscriptions.getJSONObject(index);
            if (subscriptionId.equals(subscription.optString("id"))) return subscription;
        }
        throw error(Reason.NOT_FOUND);
    }

    /**
     * Fails with SESSION_CHANGED if the stored session is not this one before the request or after
     * it. So a logout or re-login during a request discards that request's response.
     */
    private String authenticated(String path, JSONObject body, Session session) throws ApiException {
        requireCurrent(session);
        try {
            String response = send(path, body, session);
            requireCurrent(session);
            return response;
        } catch (ApiException error) {
            // Only a 401 clears the session. Other failures leave it stored.
            if (error.reason == Reason.SESSION_EXPIRED) clearSession(session);
            throw error;
        }
    }

    private String send(String path, JSONObject body, Session session) throws ApiException {
        requireConfiguration();
        HttpURLConnection connection = null;
        try {
            connection = openApiConnection(apiOrigin.resolve(PREFIX + path).toURL());
            // Redirects are never followed. Any 3xx becomes UNSAFE_REDIRECT in validateStatus, so
            // the bearer token is not sent to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(
                    body == null || path.startsWith("/auth/") ? 15_000 : 60_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Language", language);
            connection.setRequestProperty("X-Northstar-Reality-Fingerprint", "firefox");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session.token);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // buffering it in the connection.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            // The status is checked before any body is read, so error bodies are never parsed.
            validateStatus(status, path.equals("/auth/login"));
            // 204 gives an empty string. parseObject would throw on it, and callers such as logout
            // ignore the result anyway.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return "";
            // getContentLengthLong returns -1 when the length is unknown, which passes here. The
            // streaming check below then enforces the limit.
            if (connection.getContentLengthLong() > MAX_BODY_BYTES) {
                throw error(Reason.RESPONSE_TOO_LARGE);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before writing, so the buffer never passes the limit. For
                    // example, with 8,388,000 bytes buffered, a read of 8192 exceeds the 608 bytes
                    // left and aborts.
                    if (read > MAX_BODY_BYTES - output.size()) {
                        throw error(Reason.RESPONSE_TOO_LARGE);
                    }
                    output.write(buffer, 0, read);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException timeout) {
            // On a private LAN host, a timeout most likely means the phone and server are on
            // different networks, so it gets the LAN-specific message.
            throw error(isPrivateIpv4(apiOrigin.getHost())
                    ? Reason.LAN_UNREACHABLE
                    : Reason.TIMEOUT);
        } catch (IOException ignored) {
            // Connection, TLS and stream failures all become NETWORK. An ApiException is not an
            // IOException, so it passes through unchanged.
            throw error(Reason.NETWORK);
        } finally {
            // Runs on every exit path, including the early 204 return and each thrown error.
            if (connection != null) connection.disconnect();
        }
    }

    private HttpURLConnection openApiConnection(URL url) throws IOException, ApiException {
        // The proxy is bypassed for public hosts too, so the request goes directly to the origin.
        if (!isPrivateIpv4(apiOrigin.getHost())) {
            // Public HTTPS connections bypass any configured proxy.
            return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }
        if (lanConnectivity != null) {
            // Takes the first network that is Wi-Fi and not a VPN, and opens the connection on it.
            // Traffic to the LAN host therefore avoids an active VPN tunnel.
            for (Network network : lanConnectivity.getAllNetworks()) {
                NetworkCapabilities capabilities =
                        lanConnectivity.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return (HttpURLConnection) network.openConnection(url, Proxy.NO_PROXY);
                }
            }
        }
        // Reached when no such network exists or no ConnectivityManager was obtained.
        throw error(Reason.LAN_WIFI_REQUIRED);
    }

    private static boolean isPrivateIpv4(String host) {
        if (!host.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) return false;
        String[] parts = host.split("\\.");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10 || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168);
    }

    /**
     * The 2xx, 3xx and 5xx ranges are checked before the specific codes. Any 4xx not listed, such
     * as 418, becomes INVALID_RESPONSE, and so does any code outside 200 to 599.
     */
    private static void validateStatus(int status, boolean loginRequest) throws ApiException {
        if (status >= 200 && status < 300) return;
        if (status >= 300 && status < 400) throw error(Reason.UNSAFE_REDIRECT);
        if (status >= 500 && status < 600) throw error(Reason.SERVICE_UNAVAILABLE);
        switch (status) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw error(loginRequest ? Reason.INVALID_CREDENTIALS : Reason.SESSION_EXPIRED);
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw error(Reason.ACCESS_DENIED);
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw error(Reason.NOT_FOUND);
            case HttpURLConnection.HTTP_CONFLICT:
                throw error(Reason.CONFLICT);
            case 422:
                throw error(Reason.INVALID_INPUT);
            case 429:
                throw error(Reason.RATE_LIMITED);
            default:
                throw error(Reason.INVALID_RESPONSE);
        }
    }

    private void requireConfiguration() throws ApiException {
        // Both fields are null together when the origin failed validation in httpsOrigin.
        if (apiOrigin == null || storage == null) throw error(Reason.CONFIGURATION_MISSING);
    }

    /**
     * Reads storage on every call rather than caching, so a logout in another thread is noticed at
     * once.
     */
    private Session currentSession() throws ApiException {
        requireConfiguration();
        Session session = readSession();
        // A missing session is reported as SESSION_EXPIRED, so callers handle "never signed in"
        // and "expired" the same way.
        if (session == null) throw error(Reason.SESSION_EXPIRED);
        if (!session.usable()) {
            clearSession(session);
            throw error(Reason.SESSION_EXPIRED);
        }
        return session;
    }

    private void requireCurrent(Session session) throws ApiException {
        // currentSession can itself throw SESSION_EXPIRED, which happens when the session was
        // removed or went stale mid-request.
        if (!currentSession().equals(session)) throw error(Reason.SESSION_CHANGED);
    }

    private Session readSession() throws ApiException {
        try {
            return storage.readSession();
        } catch (IOException | GeneralSecurityException ignored) {
            throw error(Reason.SECURE_STORAGE);
        }
    }

    private void clearSession(Session session) throws ApiException {
        try {
            storage.clearSession(session);
        } catch (IOException | GeneralSecurityException ignored) {
            throw error(Reason.SECURE_STORAGE);
        }
    }

    /**
     * The label comes from secure storage. Storage failure maps to SECURE_STORAGE, the same as
     * session reads.
     */
    private String deviceLabel() throws ApiException {
        try {
            return storage.deviceLabel();
        } catch (IOException | GeneralSecurityException ignored) {
            throw error(Reason.SECURE_STORAGE);
        }
    }

    /**
     * Throws JSONException for an empty string or a non-object, and callers map that to
     * INVALID_RESPONSE.
     */
    private static JSONObject parseObject(String value) throws JSONException {
        return new JSONObject(value);
    }

    private static String subscriptionPath(ClientModels.Subscription subscription) throws ApiException {
        if (subscription == null) throw error(Reason.INVALID_INPUT);
        validateSubscriptionId(subscription.id);
        return "/me/subscriptions/" + subscription.id;
    }

    private static void validateSubscriptionId(String value) throws ApiException {
        // Allows 1 to 80 letters, digits, "_" or "-". The id can therefore go into a URL path
        // without escaping, and no "/" or ".." can change the path.
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,80}")) {
            throw error(Reason.INVALID_INPUT);
        }
    }

    private static void requirePlain(ClientModels.Subscription subscription) throws ApiException {
        // Requires "plain" and no companion. It is applied to both the caller's and the server's
        // copy of a subscription.
        if (!"plain".equals(subscription.transportMode) || subscription.requiresCompanion) {
            throw error(Reason.UNSUPPORTED_TRANSPORT);
        }
    }

    static URI httpsOrigin(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            URI parsed = new URI(value);
            String host = parsed.getHost();
            String path = parsed.getRawPath();
            int port = parsed.getPort();
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || host == null
                    || parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null
                    || (!"".equals(path) && !"/".equals(path))
                    || port == 0 || port > 65535) return null;
            return new URI("https", null, host.toLowerCase(Locale.ROOT),
                    port == 443 ? -1 : port, null, null, null);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    static String validatedTelegramProxyUrl(String value) {
        if (value == null || value.length() >= 1024) return null;
        try {
            URI parsed = new URI(value);
            boolean tg = "tg".equalsIgnoreCase(parsed.getScheme())
                    && "proxy".equals(parsed.getRawAuthority()) && "".equals(parsed.getRawPath());
            boolean httpsLink = "https".equalsIgnoreCase(parsed.getScheme())
                    && "t.me".equalsIgnoreCase(parsed.getHost())
                    && "/proxy".equals(parsed.getRawPath()) && (parsed.getPort() == -1
                    || parsed.getPort() == 443) && parsed.getRawUserInfo() == null;
            if ((!tg && !httpsLink) || parsed.getRawFragment() != null
                    || parsed.getRawQuery() == null) return null;
            Map<String, String> parameters = new HashMap<>();
            // The limit of -1 keeps empty pieces, so "a=1&&b=2" or a trailing "&" gives a part
            // without "=" and fails. A repeated key fails putIfAbsent. Values are percent-decoded,
            // but keys are not.
            for (String pair : parsed.getRawQuery().split("&", -1)) {
                String[] parts = pair.split("=", 2);
                if (parts.length != 2 || parameters.putIfAbsent(parts[0],
                        URLDecoder.decode(parts[1], "UTF-8")) != null) return null;
            }
            String server = parameters.get("server");
            String port = parameters.get("port");
            String secret = parameters.get("secret");
            // Exactly the three keys server, port and secret must be present. The secret must be
            // 32 hex digits, optionally prefixed "dd", or "ee" plus 32 hex digits plus 1 to 253
            // hex byte pairs.
            if (parameters.size() != 3 || server == null
                    || !server.matches("[A-Za-z0-9.:-]{1,253}")
                    || port == null || !port.matches("[0-9]{1,5}")
                    || secret == null || !secret.matches(
                    "(?:[A-Fa-f0-9]{32}|dd[A-Fa-f0-9]{32}|ee[A-Fa-f0-9]{32}(?:[A-Fa-f0-9]{2}){1,253})")) {
                return null;
            }
            int portValue = Integer.parseInt(port);
            if (portValue < 1 || portValue > 65535) return null;
            // Rebuilt from the decoded and validated values, so an https link comes out in tg form
            // and a port such as "0443" becomes 443.
            return "tg://proxy?server=" + server + "&port=" + portValue + "&secret=" + secret;
        } catch (URISyntaxException | IOException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ApiException error(Reason reason) {
        return new ApiException(reason);
    }

    /**
     * Each constant holds a Russian and an English message, which message picks between. The
     * constant's name becomes the ApiException message.
     */
    private enum Reason {
        CONFIGURATION_MISSING("Адрес сервиса не настроен в этой сборке.", "The service address is missing from this build."),
        INVALID_INPUT("Проверьте введённые данные.", "Check your details and try again."),
        INVALID_CREDENTIALS("Неверная почта или пароль.", "Incorrect email or password."),
        SESSION_EXPIRED("Сессия истекла. Войдите снова.", "Your session expired. Sign in again."),
        SESSION_CHANGED("Аккаунт изменился. Повторите действие.", "The account changed. Try again."),
        ACCESS_DENIED("Недостаточно прав для этого действия.", "You do not have access to this action."),
        NOT_FOUND("Подписка или устройство не найдены.", "The subscription or device was not found."),
        CONFLICT("Действие недоступно для текущей подписки.", "This action is unavailable for the current subscription."),
        RATE_LIMITED("Слишком много запросов. Попробуйте позже.", "Too many requests. Try again later."),
        SERVICE_UNAVAILABLE("Northstar временно недоступен.", "Northstar is temporarily unavailable."),
        UNSAFE_REDIRECT("Сервис перенаправляет запрос. Проверьте настройки сборки.", "The service redirected the request. Check the build configuration."),
        TIMEOUT("Сервис не ответил вовремя. Повторите запрос.", "The service did not respond in time. Try again."),
        NETWORK("Не удалось связаться с Northstar. Проверьте сеть.", "Unable to reach Northstar. Check your network."),
        LAN_WIFI_REQUIRED("Подключитесь к Wi\u2011Fi, в котором работает сервер Northstar.", "Connect to the Wi-Fi network hosting Northstar."),
        LAN_UNREACHABLE("Локальный сервер Northstar не ответил. Проверьте, что телефон и сервер в одной сети Wi-Fi, и установите последнюю версию приложения.", "The local Northstar server did not respond. Check that your phone and server use the same Wi-Fi network, and install the latest app version."),
        INVALID_RESPONSE("Не удалось прочитать ответ Northstar.", "Northstar returned an unreadable response."),
        RESPONSE_TOO_LARGE("Ответ Northstar превышает допустимый размер.", "Northstar's response is too large."),
        CONNECTION_UNAVAILABLE("Для подключения нужна действующая подписка с готовой конфигурацией.", "An active subscription with a ready configuration is required."),
        UNSUPPORTED_TRANSPORT("Этот транспорт пока недоступен в приложении Android.", "This transport is not supported in the Android app."),
        SECURE_STORAGE("Не удалось открыть защищённое хранилище. Разблокируйте телефон и повторите.", "Unable to access secure storage. Unlock your phone and try again."),
        LOGOUT_UNCONFIRMED("Вы вышли на телефоне. Сервер не подтвердил отзыв сессии.", "You signed out on this phone. The server did not confirm session revocation.");

        final String ru;
        final String en;

        Reason(String ru, String en) {
            this.ru = ru;
            this.en = en;
        }
    }

    /**
     * The constructor is private, so only error in this class creates instances. Outside code
     * tests the reason through isSessionExpired and isLocallyLoggedOut.
     */
    static final class ApiException extends Exception {
        private final Reason reason;

        private ApiException(Reason reason) {
            super(reason.name());
            this.reason = reason;
        }
    }

}
