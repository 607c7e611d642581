/*
 * Tests how ClientModels builds models from org.json objects: when a subscription counts as
 * connectable, how dates are read, which keys are required, and that absent rate fields stay null.
 * The JSON is built inline and passed straight to the model constructors, and a missing required
 * key surfaces as JSONException.
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.OffsetDateTime;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    @Test
    public void subscriptionConnectsOnlyWhenFlaggedActiveAndUnexpired() throws JSONException {
        // Expiry times are relative to now, so the cases hold whenever the test runs; one minute
        // in the past is already expired.
        String future = OffsetDateTime.now().plusDays(1).toString();
        String past = OffsetDateTime.now().minusMinutes(1).toString();
        // Connectable needs the flag, a status equal to active in any case, and an expiry that is
        // absent or in the future; each false case breaks exactly one of these.
        assertTrue(subscription(true, "ACTIVE", future).isConnectable());
        assertTrue(subscription(true, "active", null).isConnectable());
        assertFalse(subscription(false, "active", future).isConnectable());
        assertFalse(subscription(true, "suspended", future).isConnectable());
        assertFalse(subscription(true, "active", past).isConnectable());
    }

    @Test
    public void datesNeedAnOffset() {
        Instant at = Instant.parse("2030-01-02T03:04:05Z");
        // The Z and +02:00 forms name the same instant; no offset, garbage or the text "null" give
        // null instead of throwing.
        assertEquals(at, ClientModels.date("2030-01-02T03:04:05Z"));
        assertEquals(at, ClientModels.date("2030-01-02T05:04:05+02:00"));
        assertNull(ClientModels.date("2030-01-02T03:04:05"));
        assertNull(ClientModels.date("garbage"));
        assertNull(ClientModels.date("null"));
    }

    @Test
    public void missingRequiredKeysThrowAndAbsentRatesStayNull() throws JSONException {
        JSONObject user = new JSONObject().put("id", 1).put("email", "a@b.cd");
        // Even with a user and an empty subscriptions array the dashboard throws, so it needs more
        // keys than these.
        assertThrows(JSONException.class, () -> new ClientModels.Dashboard(new JSONObject()
                .put("user", user).put("subscriptions", new org.json.JSONArray())));
        assertThrows(JSONException.class, () -> new ClientModels.Subscription(
                new JSONObject().put("id", "s")));
        assertThrows(JSONException.class, () -> new ClientModels.RatePoint(
                new JSONObject().put("at", "yesterday")));
        // With total set, an explicit JSON null and a missing key both leave the optional rates
        // null.
        ClientModels.RatePoint point = new ClientModels.RatePoint(new JSONObject()
                .put("at", "2030-01-02T03:04:05Z").put("total_mbps", 1.5)
                .put("download_mbps", JSONObject.NULL));
        assertEquals(1.5, point.totalMbps, 0);
        assertNull(point.downloadMbps);
        assertNull(point.uploadMbps);
    }

    /**
     * Builds a minimal WireGuard subscription; expires_at is left out when null, so the no-expiry
     * case is tested as an absent key, not a JSON null.
     */
    private static ClientModels.Subscription subscription(boolean connectable, String status,
            String expiresAt) throws JSONException {
        JSONObject json = new JSONObject().put("id", "s").put("protocol", "WireGuard")
                .put("connectable", connectable).put("status", status);
        if (expiresAt != null) json.put("expires_at", expiresAt);
        return new ClientModels.Subscription(json);
    }
}
