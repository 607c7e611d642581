package com.solledor.android;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only views of the Northstar API's JSON objects. Required keys throw JSONException, which
 * NorthstarApi reports as INVALID_RESPONSE; optional keys fall back to null, false or zero.
 */
final class ClientModels {
    private ClientModels() {
    }

    /** An ISO-8601 timestamp with an offset, or null when it is missing or does not parse. */
    static Instant date(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key, null);
    }

    private static Double rate(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getDouble(key);
    }

    private static <T> List<T> list(JSONArray array, Reader<T> reader) throws JSONException {
        List<T> result = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            result.add(reader.read(array.getJSONObject(index)));
        }
        return Collections.unmodifiableList(result);
    }

    private interface Reader<T> {
        T read(JSONObject object) throws JSONException;
    }

    static final class User {
        final long id;
        final String email;
        final String telegramUsername;
        final Long telegramId;

        User(JSONObject object) throws JSONException {
            id = object.getLong("id");
            email = object.getString("email");
            telegramUsername = text(object, "telegram_username");
            telegramId = object.isNull("telegram_id") ? null : object.getLong("telegram_id");
        }
    }

    static final class Dashboard {
        final User user;
        final List<Subscription> subscriptions;
        final Usage usage;
        final List<Order> orders;

        Dashboard(JSONObject object) throws JSONException {
            user = new User(object.getJSONObject("user"));
            subscriptions = list(object.getJSONArray("subscriptions"), Subscription::new);
            usage = new Usage(object.getJSONObject("usage"));
            orders = list(object.optJSONArray("orders"), Order::new);
        }
    }

    static final class Subscription {
        final String id;
        final String protocol;
        final String status;
        final String transportMode;
        final boolean requiresCompanion;
        final boolean connectable;
        final String location;
        final String countryCode;
        final Instant expiresAt;
        final List<String> routeNodes;

        Subscription(JSONObject object) throws JSONException {
            id = object.getString("id");
            protocol = object.getString("protocol");
            status = text(object, "status");
            transportMode = text(object, "transport_mode");
            requiresCompanion = object.optBoolean("requires_companion");
            connectable = object.optBoolean("connectable");
            location = text(object, "location");
            countryCode = text(object, "country_code");
            expiresAt = date(text(object, "expires_at"));
            List<String> nodes = new ArrayList<>();
            JSONArray route = object.optJSONArray("route_nodes");
            for (int index = 0; route != null && index < route.length(); index++) {
                nodes.add(route.getString(index));
            }
            routeNodes = Collections.unmodifiableList(nodes);
        }

        /** Connectable when the server says so, the status is active and it has not expired. */
        boolean isConnectable() {
            return connectable && "active".equalsIgnoreCase(status)
                    && (expiresAt == null || expiresAt.isAfter(Instant.now()));
        }
    }

    static final class Devices {
        final String subscriptionId;
        final List<WireGuardDevice> wireGuardProfiles;
        final List<Device> devices;

        Devices(JSONObject object) throws JSONException {
            subscriptionId = object.getString("subscription_id");
            wireGuardProfiles = list(object.optJSONArray("wireguard_profiles"), WireGuardDevice::new);
            devices = list(object.optJSONArray("devices"), Device::new);
        }
    }

    static final class Device {
        final String label;
        final boolean online;
        final boolean blocked;

        Device(JSONObject object) {
            label = text(object, "label");
            online = object.optBoolean("online");
            blocked = object.optBoolean("blocked");
        }
    }

    static final class WireGuardDevice {
        final long id;
        final String label;
        final boolean isPrimary;
        final boolean blocked;
        final boolean online;

        WireGuardDevice(JSONObject object) throws JSONException {
            id = object.getLong("id");
            label = text(object, "label");
            isPrimary = object.getBoolean("is_primary");
            blocked = object.getBoolean("blocked");
            online = object.optBoolean("online");
        }
    }

    static final class Order {
        final String protocol;
        final String location;
        final String countryCode;
        final double amount;
        final String currency;
        final String status;
        final Instant createdAt;
        final Instant paidAt;

        Order(JSONObject object) throws JSONException {
            protocol = text(object, "protocol");
            location = text(object, "location");
            countryCode = text(object, "country_code");
            amount = object.getDouble("amount");
            currency = text(object, "currency");
            status = text(object, "status");
            createdAt = date(text(object, "created_at"));
            paidAt = date(text(object, "paid_at"));
        }
    }

    static final class Usage {
        final int hours;
        final long totalBytes;
        final long downloadBytes;
        final long uploadBytes;
        final long combinedBytes;
        final List<SubscriptionUsage> subscriptions;

        Usage(JSONObject object) throws JSONException {
            hours = object.getInt("hours");
            totalBytes = object.optLong("total_bytes");
            downloadBytes = object.optLong("download_bytes");
            uploadBytes = object.optLong("upload_bytes");
            combinedBytes = object.optLong("combined_bytes");
            subscriptions = list(object.optJSONArray("subscriptions"), SubscriptionUsage::new);
        }
    }

    static final class SubscriptionUsage {
        final String subscriptionId;
        final String protocol;
        final String location;
        final String countryCode;
        final boolean telemetryAvailable;
        final boolean directionalAvailable;
        final long totalBytes;
        final Instant lastSampleAt;
        final Double downloadMbps;
        final Double uploadMbps;
        final List<RatePoint> ratePoints;

        SubscriptionUsage(JSONObject object) throws JSONException {
            subscriptionId = object.getString("subscription_id");
            protocol = object.getString("protocol");
            location = text(object, "location");
            countryCode = text(object, "country_code");
            telemetryAvailable = object.optBoolean("telemetry_available");
            directionalAvailable = object.optBoolean("directional_available");
            totalBytes = object.optLong("total_bytes");
            lastSampleAt = date(text(object, "last_sample_at"));
            downloadMbps = rate(object, "download_mbps");
            uploadMbps = rate(object, "upload_mbps");
            ratePoints = list(object.optJSONArray("rate_points"), RatePoint::new);
        }
    }

    static final class RatePoint {
        final Instant at;
        final boolean sampled;
        final Double totalMbps;
        final Double downloadMbps;
        final Double uploadMbps;

        RatePoint(JSONObject object) throws JSONException {
            at = date(object.getString("at"));
            if (at == null) throw new JSONException("at");
            sampled = object.optBoolean("sampled");
            totalMbps = rate(object, "total_mbps");
            downloadMbps = rate(object, "download_mbps");
            uploadMbps = rate(object, "upload_mbps");
        }
    }
}
