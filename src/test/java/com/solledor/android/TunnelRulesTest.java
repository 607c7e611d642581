/*
 * Checks the parsing rules for WireGuard profiles and VLESS links, and how a VLESS profile settles
 * TLS fragmentation. Each input is built from one valid base string, and each bad case changes a
 * single thing, so every assertThrows pins down one rule. The assertion message is the bad text
 * itself, so a failure shows which variant was wrongly accepted.
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {
    /**
     * key(n) is standard Base64 of 32 bytes that all equal n, so PRIVATE and the peer's key
     * differ.
     */
    private static final String PRIVATE = key(1);
    private static final String PEER = "[Peer]\nPublicKey = " + key(2)
            + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = 203.0.113.5:51820\n";
    private static final String PROFILE = "[Interface]\nPrivateKey = " + PRIVATE
            + "\nAddress = 10.8.0.2/32, fd00::2/128\nDNS = 10.8.0.1\n" + PEER;
    private static final String UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    /**
     * The link's pbk value uses URL-safe Base64 without padding, made from 32 bytes of 7.
     */
    private static final String PBK = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(fill(7));
    private static final String LINK = "vless://" + UUID + "@reality.vpn-service.example:443"
            + "?security=reality&sni=www.example.com&fp=firefox&pbk=" + PBK
            + "&sid=ab12&type=tcp&flow=xtls-rprx-vision#Amsterdam";

    @Test
    public void wireGuardProfileMustBeOneFullTunnelPeerWithKnownKeys() throws Exception {
        // This profile is accepted despite a leading comment, a blank line, CRLF line endings and
        // a trailing comment on the DNS line.
        assertNotNull(NorthstarTunnel.parseProfile(
                "# from Northstar\r\n\r\n" + PROFILE.replace("DNS = 10.8.0.1", "DNS = 10.8.0.1 # dns")));
        // The rejected profiles, in order: an extra PostUp line, a second DNS key in lower case,
        // AllowedIPs limited to IPv4, a replaced private key, no peer, two peers, and no DNS line.
        for (String bad : new String[] {
                PROFILE.replace("DNS = 10.8.0.1\n", "DNS = 10.8.0.1\nPostUp = ip link\n"),
                PROFILE.replace("DNS = 10.8.0.1\n", "DNS = 10.8.0.1\ndns = 10.8.0.9\n"),
                PROFILE.replace("0.0.0.0/0, ::/0", "0.0.0.0/0"),
                PROFILE.replace(PRIVATE, Base64.getEncoder().encodeToString(new byte[32])),
                PROFILE.substring(0, PROFILE.indexOf("[Peer]")),
                PROFILE + PEER,
                PROFILE.replace("DNS = 10.8.0.1\n", "")}) {
            assertThrows(bad, NorthstarTunnel.TunnelException.class,
                    () -> NorthstarTunnel.parseProfile(bad));
        }
    }

    @Test
    public void vlessLinkMustBeRealityWithUuidPortAndKeys() {
        // An upper-case UUID is accepted, and id() gives it back in lower case.
        VlessProfile profile = VlessProfile.parse(LINK.replace(UUID, UUID.toUpperCase()));
        assertEquals(UUID, profile.id());
        assertEquals(443, profile.port());
        // The rejected links, in order: a vmess scheme, a UUID one hex digit short, port 0, port
        // 65536, no port, security other than reality, and a missing pbk, sni or fp parameter.
        for (String bad : new String[] {
                LINK.replace("vless:", "vmess:"),
                LINK.replace(UUID, "0f8fad5b-d9cb-469f-a165-70867728950"),
                LINK.replace(":443", ":0"),
                LINK.replace(":443", ":65536"),
                LINK.replace(":443", ""),
                LINK.replace("security=reality", "security=tls"),
                LINK.replace("&pbk=" + PBK, ""),
                LINK.replace("sni=www.example.com&", ""),
                LINK.replace("fp=firefox&", "")}) {
            assertThrows(bad, IllegalArgumentException.class, () -> VlessProfile.parse(bad));
        }
    }

    @Test
    public void fragmentationFollowsPayloadUnlessClientChooses() throws Exception {
        VlessProfile fragmented = VlessProfile.fromConfiguration(
                new JSONObject().put("happ_link", LINK).put("tls_fragmentation", true));
        VlessProfile plain = VlessProfile.fromConfiguration(new JSONObject().put("happ_link", LINK));
        // A null preference keeps the payload's tls_fragmentation, which counts as false when
        // absent, while a true or false from the client overrides it either way.
        assertTrue(fragmented.withClientPreference(null).fragmentation());
        assertFalse(plain.withClientPreference(null).fragmentation());
        assertFalse(fragmented.withClientPreference(false).fragmentation());
        assertTrue(plain.withClientPreference(true).fragmentation());
    }

    private static String key(int value) {
        return Base64.getEncoder().encodeToString(fill(value));
    }

    private static byte[] fill(int value) {
        byte[] bytes = new byte[32];
        // The (byte) cast keeps the low eight bits of value, and every one of the 32 bytes gets
        // it.
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
