/*
 * Exercises NorthstarApi directly, without UI. It checks the static validators for Telegram proxy
 * links and HTTPS origins against accepted and rejected inputs, and checks login errors and
 * WireGuard profile reuse against the test server. API calls run off the test thread through
 * onWorker, which waits up to 30 seconds. Failures come back as ExecutionException, and
 * api.message turns the cause into user text. api() sets English so these messages compare to
 * English strings.
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    /**
     * SECRET is 32 hex characters; the "dd" and "ee" prefixes added below select other secret
     * forms.
     */
    private static final String SECRET = "0123456789abcdef0123456789ABCDEF";
    private static final String TG = "tg://proxy?server=mtproto.example&port=443&secret=";

    @Test
    public void telegramLinkNeedsExactlyServerPortAndSecret() {
        assertEquals(TG + SECRET, NorthstarApi.validatedTelegramProxyUrl(TG + SECRET));
        assertEquals(TG + "dd" + SECRET, NorthstarApi.validatedTelegramProxyUrl(
                "https://t.me/proxy?server=mtproto.example&port=443&secret=dd" + SECRET));
        // An ee-prefixed secret passes only with a hex tail after the 32 characters; the same
        // prefix with no tail is in the bad list.
        String faketls = "ee" + SECRET + "653a965b293faec0221cd8";
        assertEquals(TG + faketls, NorthstarApi.validatedTelegramProxyUrl(TG + faketls));
        // Each bad link breaks one rule: missing secret, secret twice, unknown key, ee without
        // tail, unknown prefix, port 0 or 65536, a fragment, or a t.me path other than proxy.
        for (String bad : new String[] {
                "tg://proxy?server=mtproto.example&port=443",
                TG + SECRET + "&secret=" + SECRET,
                TG + SECRET + "&extra=1",
                TG + "ee" + SECRET,
                TG + "ff" + SECRET,
                TG.replace("443", "0") + SECRET,
                TG.replace("443", "65536") + SECRET,
                TG + SECRET + "#x",
                "https://t.me/other?server=mtproto.example&port=443&secret=" + SECRET}) {
            assertNull(bad, NorthstarApi.validatedTelegramProxyUrl(bad));
        }
    }

    @Test
    public void apiOriginMustBeBareHttps() {
        // The host is lowercased, default port 443 and the trailing slash are dropped, while a
        // non-default port such as 8443 is kept.
        assertEquals("https://vpn-service.example",
                NorthstarApi.httpsOrigin("https://VPN-Service.example:443/").toString());
        assertEquals("https://vpn-service.example:8443",
                NorthstarApi.httpsOrigin("https://vpn-service.example:8443").toString());
        // Plain http, user info, a path and a query each make the origin null.
        for (String bad : new String[] {"http://vpn-service.example",
                "https://user@vpn-service.example", "https://vpn-service.example/api",
                "https://vpn-service.example/?a=1"}) {
            assertNull(bad, NorthstarApi.httpsOrigin(bad));
        }
    }

    @Test
    public void loginRefusesBadInputBeforeAskingAndReportsWrongPassword() throws Exception {
        NorthstarApi api = api();
        // A malformed email, an empty password and a 129-character password all get the same
        // generic message; the assertion label shows the email and the password length.
        String[][] cases = {{"a@b.", Robot.PASSWORD}, {Robot.EMAIL, ""},
                {Robot.EMAIL, "p".repeat(129)}};
        for (String[] input : cases) {
            assertEquals(input[0] + "/" + input[1].length(), "Check your details and try again.",
                    failure(api, () -> api.login(input[0], input[1])));
        }
        // A well-formed but wrong password gets its own, distinct message.
        assertEquals("Incorrect email or password.",
                failure(api, () -> api.login(Robot.EMAIL, "wrong horse battery")));
    }

    @Test
    public void wireGuardProfileIsReusedOnSecondCall() throws Exception {
        NorthstarApi api = api();
        ClientModels.Subscription wg = onWorker(() -> {
            api.login(Robot.EMAIL, Robot.PASSWORD);
            for (ClientModels.Subscription s : api.dashboard(24).subscriptions) {
                if (s.id.equals("wg-ams-1")) return s;
            }
            throw new AssertionError("no wg-ams-1");
        });
        // Labels are taken before and after two configuration calls and diffed; exactly one new
        // label means the second call reused what the first created, and both must return the same
        // text.
        List<String> before = labels(api, wg);
        String first = onWorker(() -> api.wireGuardConfiguration(wg));
        String second = onWorker(() -> api.wireGuardConfiguration(wg));
        List<String> added = labels(api, wg);
        // List.remove(Object) drops one occurrence per old label, so duplicate labels are matched
        // one for one.
        for (String label : before) added.remove(label);
        assertEquals(added.toString(), 1, added.size());
        assertEquals(first, second);
    }

    private static NorthstarApi api() {
        NorthstarApi api = new NorthstarApi(RuntimeEnvironment.getApplication());
        api.setLanguage("en");
        return api;
    }

    private static List<String> labels(NorthstarApi api, ClientModels.Subscription s)
            throws Exception {
        List<String> labels = new ArrayList<>();
        for (ClientModels.WireGuardDevice d : onWorker(() -> api.devices(s)).wireGuardProfiles) {
            labels.add(d.label);
        }
        return labels;
    }

    /**
     * Expects the call to throw; the ExecutionException cause is mapped to its message text. If
     * the call returns, fail() throws, and the null return only satisfies the compiler.
     */
    private static String failure(NorthstarApi api, Callable<?> call) throws Exception {
        try {
            onWorker(call);
        } catch (java.util.concurrent.ExecutionException error) {
            return api.message(error.getCause());
        }
        fail("no failure");
        return null;
    }

    /**
     * A new single-thread executor per call; get throws TimeoutException after 30 seconds, and
     * shutdown in finally lets the thread end in every case.
     */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(call).get(30, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }
}
