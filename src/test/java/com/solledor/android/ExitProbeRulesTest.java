/*
 * Checks VpnExitProbe's two parsers, one for a key=value trace body and one for a JSON body. Each
 * gives a Result with the address and a country, or null when the whole input is rejected.
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitProbeRulesTest {
    /**
     * Every accepted case uses this address, so results compare equal to result(...).
     */
    private static final String IP = "93.184.216.34";

    @Test
    public void traceKeepsOnePublicAddressAndOnlyKnownCountries() {
        // CRLF and LF both parse and unrelated keys such as fl are ignored; an unknown code XX or
        // a lowercase code keeps the address but leaves the country null.
        assertEquals(result("NL"), VpnExitProbe.parse("fl=1\r\nip=" + IP + "\r\nloc=NL\r\n"));
        assertEquals(result(null), VpnExitProbe.parse("ip=" + IP + "\nloc=XX\n"));
        assertEquals(result(null), VpnExitProbe.parse("ip=" + IP + "\nloc=nl\n"));
        // Null for a repeated ip, a private, loopback or documentation-range address, a
        // documentation-prefix IPv6 address, or no ip at all.
        for (String bad : new String[] {"ip=" + IP + "\nip=" + IP + "\nloc=NL",
                "ip=10.1.2.3\nloc=NL", "ip=127.0.0.1\nloc=NL", "ip=203.0.113.7\nloc=NL",
                "ip=2001:db8::1\nloc=NL", "loc=NL"}) {
            assertNull(bad, VpnExitProbe.parse(bad));
        }
    }

    @Test
    public void identJsonAllowsEachKeyOnceAndNothingAfter() {
        // Key order does not matter, and a JSON null cc gives no country.
        assertEquals(result("NL"), VpnExitProbe.parseJson("{\"ip\":\"" + IP + "\",\"cc\":\"NL\"}"));
        assertEquals(result(null), VpnExitProbe.parseJson("{\"cc\":null,\"ip\":\"" + IP + "\"}"));
        // Null for a duplicate cc even when the first value is null, a duplicate ip, a second
        // value after the object, or trailing characters.
        for (String bad : new String[] {
                "{\"ip\":\"" + IP + "\",\"cc\":null,\"cc\":\"NL\"}",
                "{\"ip\":\"" + IP + "\",\"ip\":\"" + IP + "\"}",
                "{\"ip\":\"" + IP + "\",\"cc\":\"NL\"} {}",
                "{\"ip\":\"" + IP + "\",\"cc\":\"NL\"}x"}) {
            assertNull(bad, VpnExitProbe.parseJson(bad));
        }
    }

    /**
     * Expected result for IP with the given country and a null third field.
     */
    private static VpnExitProbe.Result result(String country) {
        return new VpnExitProbe.Result(IP, country, null);
    }
}
