/*
 * Finds the public exit address and country seen through this app's tunnel by fetching small echo
 * pages. It uses the session's SOCKS5 bridge when there is one, and otherwise the app's own VPN
 * network. lookup tries an ordered list of sources under a 12-second overall deadline and a
 * 4-second deadline per attempt, rechecking after each request that the probe is still current.
 * Replies are parsed into a Result whose address must be public. A result with a country ends the
 * search; otherwise the first address-only result is kept as a fallback. isCurrentResult later
 * checks whether a stored Result still matches the session.
 */
package com.solledor.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

final class VpnExitProbe {
    private static final Source CLOUDFLARE = new Source("https://www.cloudflare.com/cdn-cgi/trace", false);
    private static final Source INDEPENDENT = new Source("https://ident.me/json", true);
    private static final Source DNS_FREE = new Source("https://1.1.1.1/cdn-cgi/trace", false);
    private static final List<Source> SOCKS_SOURCES = List.of(CLOUDFLARE, INDEPENDENT, DNS_FREE);
    private static final List<Source> VPN_SOURCES = List.of(DNS_FREE, CLOUDFLARE, INDEPENDENT);
    private static final List<Source> NAMED_SOURCES = List.of(CLOUDFLARE, INDEPENDENT);
    private static final int ATTEMPT_DEADLINE_MS = 4_000;
    private static final int PROBE_DEADLINE_MS = 12_000;
    private static final int IO_TIMEOUT_MS = 3_000;
    private static final int MAX_BYTES = 4_096;
    /**
     * Uppercase two-letter country codes from the platform locale data; any other country value is
     * turned into null instead of rejecting the address.
     */
    private static final Set<String> ISO_COUNTRIES = Set.of(Locale.getISOCountries());

    /**
     * network is the VPN network the answer came through, or null for bridge answers and raw
     * parser output; isCurrentResult depends on that null.
     */
    record Result(String address, String countryCode, Network network) {}

    private VpnExitProbe() {}

    static Result lookup(Context context, NorthstarTunnel.ExitSession session, BooleanSupplier current) {
        return lookup(context, session, current, false);
    }

    /**
     * Restricts the search to the two hostname-based sources, skipping the one addressed by a bare
     * IP.
     */
    static Result lookupNamed(Context context, NorthstarTunnel.ExitSession session, BooleanSupplier current) {
        return lookup(context, session, current, true);
    }

    private static Result lookup(Context context, NorthstarTunnel.ExitSession session, BooleanSupplier current, boolean named) {
        try {
            var bridge = session.bridge();
            // Leaving the manager null for bridge sessions makes currentNetwork return null, so
            // network stays null on that path.
            var connectivity = bridge == null ? context.getSystemService(ConnectivityManager.class) : null;
            var network = currentNetwork(connectivity, session);
            // Fails when the thread is interrupted or the caller's predicate turns false. Without
            // a bridge it also fails if the active VPN network is no longer the one captured here.
            // If no network was found at start and there is no bridge, the first check already
            // returns null.
            BooleanSupplier stillCurrent = () -> !Thread.currentThread().isInterrupted()
                    && current.getAsBoolean() && (bridge != null || (network != null && network.equals(currentNetwork(connectivity, session))));
            var deadline = SystemClock.elapsedRealtime() + PROBE_DEADLINE_MS;
            // The VPN path tries the bare-IP source first, while the bridge path tries it last.
            var sources = named ? NAMED_SOURCES : bridge == null ? VPN_SOURCES : SOCKS_SOURCES;
            Result fallback = null;
            for (var source : sources) {
                var start = SystemClock.elapsedRealtime();
                if (start >= deadline) break;
                if (!stillCurrent.getAsBoolean()) return null;
                // For example, if an attempt starts 10 s into the probe, its deadline is the 12 s
                // overall limit, not 14 s.
                var attemptDeadline = Math.min(deadline, start + ATTEMPT_DEADLINE_MS);
                var response = bridge != null ? request(bridge, source, attemptDeadline) : request(network, source, attemptDeadline);
                if (!stillCurrent.getAsBoolean()) return null;
                if (response == null) continue;
                var result = source.json() ? parseJson(response) : parse(response);
                if (result == null) continue;
                // Parsers leave network null; it is replaced with the probe's network, which is
                // null for a bridge, so later comparisons work.
                var validated = new Result(result.address(), result.countryCode(), network);
                if (validated.countryCode() != null) return validated;
                if (fallback == null) fallback = validated;
            }
            // Null when no source produced a usable address, or when the probe stopped being
            // current during the last attempt.
            return stillCurrent.getAsBoolean() ? fallback : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String request(Socks5Bridge bridge, Source source, long deadline) {
        try {
            var timeout = deadline - SystemClock.elapsedRealtime();
            if (timeout <= 0) return null;
            // The socket timeout is capped at IO_TIMEOUT_MS; with 1.2 s left it becomes 1200 ms.
            return SocksExitHttps.request(bridge, new URL(source.url()), (int) Math.min(IO_TIMEOUT_MS, timeout), deadline, MAX_BYTES, source.json());
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static String request(Network network, Source source, long deadline) {
        HttpsURLConnection connection = null;
        try {
            var timeout = deadline - SystemClock.elapsedRealtime();
            if (timeout <= 0) return null;
            timeout = Math.min(IO_TIMEOUT_MS, timeout);
            // Binds the connection to the VPN network and bypasses any configured proxy.
            connection = (HttpsURLConnection) network.openConnection(new URL(source.url()), Proxy.NO_PROXY);
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);
            // A redirect is not followed, so it shows up as a non-200 code and the source yields
            // null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", source.json() ? "application/json" : "text/plain");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "close");
            // An unknown length (-1) passes here; readBody still enforces the byte cap while
            // reading.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_BYTES
                    || SystemClock.elapsedRealtime() >= deadline) return null;
            try (var input = connection.getInputStream()) {
                return readBody(input, deadline);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * True for any session with a bridge; otherwise only when the active network passes every
     * check in currentNetwork.
     */
    static boolean isCurrentNetwork(Context context, NorthstarTunnel.ExitSession session) {
        return session != null && (session.bridge() != null
                || currentNetwork(context.getSystemService(ConnectivityManager.class), session) != null);
    }

    static boolean isCurrentResult(Context context, NorthstarTunnel.ExitSession session, Result result) {
        if (session == null || result == null) return false;
        // Bridge results must carry no network, matching how lookup builds them.
        if (session.bridge() != null) return result.network() == null;
        return result.network() != null && result.network()
                .equals(currentNetwork(context.getSystemService(ConnectivityManager.class), session));
    }

    // Returns the active network only if it is this app's own VPN carrying the session's tunnel address.
    private static Network currentNetwork(ConnectivityManager connectivity, NorthstarTunnel.ExitSession session) {
        if (connectivity == null) return null;
        var active = connectivity.getActiveNetwork();
        if (active == null) return null;
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(active);
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null;
        // The owner UID is only queried from Android R on; on older versions -1 skips the
        // ownership check.
        var ownerUid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? capabilities.getOwnerUid() : -1;
        if (ownerUid >= 0 && ownerUid != android.os.Process.myUid()) return null;
        // When a tunnel address is known, the link must hold it as a /128 address.
        if (session.tunAddress() != null) {
            var link = connectivity.getLinkProperties(active);
            if (link == null || link.getLinkAddresses().stream()
                    .noneMatch(address -> address.getPrefixLength() == 128
                            && session.tunAddress().equals(address.getAddress()))) {
                return null;
            }
            boolean v4 = false;
            boolean v6 = false;
            // Requires default unicast routes for both IPv4 and IPv6; a link routing only one
            // family is rejected.
            for (var route : link.getRoutes()) {
                if (!route.isDefaultRoute() || route.getType() != RouteInfo.RTN_UNICAST) continue;
                v4 |= route.getDestination().getAddress() instanceof Inet4Address;
                v6 |= route.getDestination().getAddress() instanceof Inet6Address;
            }
            if (!v4 || !v6) return null;
        }
        // Reads the active network again so a switch during these checks returns null.
        return active.equals(connectivity.getActiveNetwork()) ? active : null;
    }

    private static String readBody(InputStream input, long deadline) throws IOException {
        var body = new ByteArrayOutputStream();
        var chunk = new byte[512];
        // Each blocking read is bounded by the connection's read timeout, and the loop stops once
        // the deadline passes.
        while (SystemClock.elapsedRealtime() < deadline) {
            int count = input.read(chunk);
            if (count < 0) {
                // A stream that ends only after the deadline still counts as a failure.
                if (SystemClock.elapsedRealtime() >= deadline) return null;
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
            // For example, with 4000 bytes held, a 512-byte read exceeds the remaining 96 and the
            // body is rejected; a body of exactly 4096 bytes is accepted.
            if (count > MAX_BYTES - body.size()) return null;
            body.write(chunk, 0, count);
        }
        return null;
    }

    static Result parse(String body) {
        String ip = null;
        String country = null;
        // Splits on LF or CRLF. A repeated ip= or loc= line rejects the whole body, and a missing
        // loc= leaves country null.
        for (String line : body.split("\\r?\\n")) {
            if (line.startsWith("ip=")) {
                if (ip != null) return null;
                ip = line.substring(3);
            } else if (line.startsWith("loc=")) {
                if (country != null) return null;
                country = line.substring(4);
            }
        }
        return observation(ip, country);
    }

    static Result parseJson(String body) {
        String ip = null;
        String country = null;
        boolean hasCountry = false;
        try (var reader = new JsonReader(new StringReader(body))) {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "ip" -> {
                        // ip must appear once and be a JSON string.
                        if (ip != null || reader.peek() != JsonToken.STRING) return null;
                        ip = reader.nextString();
                    }
                    // cc may be a string or JSON null, but only once; hasCountry records that it
                    // appeared even when null.
                    case "cc" -> {
                        if (hasCountry) return null;
                        if (reader.peek() == JsonToken.NULL) reader.nextNull();
                        else if (reader.peek() == JsonToken.STRING) country = reader.nextString();
                        else return null;
                        hasCountry = true;
                    }
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            // Any content after the closing brace rejects the body.
            if (reader.peek() != JsonToken.END_DOCUMENT) return null;
        } catch (IOException | IllegalStateException ignored) {
            return null;
        }
        return observation(ip, country);
    }

    private static Result observation(String ip, String country) {
        if (ip == null || !isPublicAddress(ip)) return null;
        // An unknown or lowercase country keeps the address but drops the country.
        if (country != null && !ISO_COUNTRIES.contains(country)) country = null;
        return new Result(ip, country, null);
    }

    // Rejects private, loopback, multicast, reserved and documentation ranges.
    private static boolean isPublicAddress(String value) {
        // Any colon selects IPv6 parsing; without one the text must be dotted IPv4.
        var ipv6 = value.indexOf(':') >= 0;
        // Only address characters are allowed through to inet_pton.
        if (value.length() > 45 || !value.matches(ipv6 ? "[0-9A-Fa-f:.]+" : "[0-9.]+")) return false;
        var address = Os.inet_pton(ipv6 ? OsConstants.AF_INET6 : OsConstants.AF_INET, value);
        // Text that inet_pton cannot parse yields null here.
        if (address == null) return false;
        var bytes = address.getAddress();
        int p0 = bytes[0] & 0xff;
        int p1 = bytes[1] & 0xff;
        int p2 = bytes[2] & 0xff;
        if (ipv6) {
            // Accepts only a first byte from 0x20 to 0x3f. It then excludes 2001:0000 through
            // 2001:01ff, 2001:0db8, 2002 and 3fff:0000 through 3fff:0fff prefixes.
            return bytes.length == 16
                    && (bytes[0] & 0xe0) == 0x20
                    && !(p0 == 0x20 && p1 == 0x01 && (p2 <= 0x01
                    || p2 == 0x0d && (bytes[3] & 0xff) == 0xb8))
                    && !(p0 == 0x20 && p1 == 0x02)
                    && !(p0 == 0x3f && p1 == 0xff && p2 < 0x10);
        }
        return !(p0 == 0 || p0 == 10 || p0 == 127 || p0 >= 224
                || p0 == 100 && p1 >= 64 && p1 < 128
                || p0 == 169 && p1 == 254
                || p0 == 172 && p1 >= 16 && p1 < 32
                || p0 == 192 && (p1 == 168 || p1 == 0 && (p2 == 0 || p2 == 2) || p1 == 88 && p2 == 99)
                || p0 == 198 && (p1 == 18 || p1 == 19 || p1 == 51 && p2 == 100)
                || p0 == 203 && p1 == 0 && p2 == 113);
    }

    /**
     * json selects both the JSON parser and the Accept header sent.
     */
    private record Source(String url, boolean json) {}
}
