/*
 * Drives the signed-in app through whole tunnel sessions on WireGuard, SOCKS5 and VLESS rows:
 * selecting, connecting, watching status text, switching, signing out and ending the tunnel. Each
 * test builds a fresh Robot and waits on the main looper for on-screen text, while the tunnel is
 * stopped after every test because it is shared across them. HostServices lookups check that the
 * SOCKS5 VPN service runs in the foreground and is gone afterwards. VPN consent is either granted
 * up front or answered through the consent intent that the activity starts for a result.
 */
package com.solledor.android;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import northstar.host.HostServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import vless.core.VlessCore;

/** Connecting, watching and ending tunnels from the connection tab. */
@RunWith(RobolectricTestRunner.class)
public class TunnelJobsTest {
    /**
     * These are row labels as Robot's text search finds them, with a middle dot between protocol
     * and state, so they must match the list's text exactly.
     */
    private static final String FRANKFURT = "Frankfurt. SOCKS5 \u00b7 Ready";
    private static final String AMSTERDAM_WG = "Amsterdam. WireGuard \u00b7 Ready";

    @After
    public void stopTunnel() throws Exception {
        // This runs even after a failed test, so the next test never starts with a tunnel up.
        Robot.disconnectTunnel();
    }

    /** Signs in with VPN consent given, selects the row and connects it. */
    private static Robot connect(String row) {
        // Consent is granted before the activity exists, so Connect goes ahead without a consent
        // screen.
        Robot.grantVpnConsent();
        Robot robot = new Robot();
        robot.signIn();
        robot.tap(row);
        robot.tap("Connect");
        robot.await("Disconnect");
        return robot;
    }

    /** Waits for a TextView whose text is exactly the given text. */
    private static void text(Robot robot, String text) {
        try {
            // Unlike Robot.await, a substring or a content description is not enough here: some
            // TextView's whole text must equal the given text.
            Robot.waitFor("\"" + text + "\"", () -> robot.all(text).stream().anyMatch(view ->
                    view instanceof TextView && text.contentEquals(((TextView) view).getText())));
        } catch (AssertionError missing) {
            // On timeout, the message lists each partial match by its text or description.
            throw new AssertionError(missing.getMessage() + "; near: " + robot.all(text).stream()
                    .map(view -> view instanceof TextView ? robot.text(view)
                            : String.valueOf(view.getContentDescription())).toList());
        }
    }

    private static Intent consentScreen(Robot robot) {
        ShadowActivity.IntentForResult started =
                shadowOf(robot.activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started.intent;
    }

    private static NorthstarSocksVpnService socksService() {
        // The tests read null as meaning that no SOCKS5 VPN service is running.
        return HostServices.running(NorthstarSocksVpnService.class);
    }

    @Test
    public void wireGuardStartsUnverifiedRegistersThisDeviceAndDisconnects() {
        Robot robot = connect(AMSTERDAM_WG);
        robot.await("Tunnel started \u00b7 checking connection");
        // GoBackend reports peers with zero counters and no handshake, so after 21 seconds of app
        // time the check ends as unverified.
        Robot.pass(Duration.ofSeconds(21));
        robot.await("Connection unverified");

        // The row's neighbour is its "Details and devices" button.
        View row = robot.await("Amsterdam. WireGuard");
        ((ViewGroup) row.getParent()).getChildAt(1).performClick();
        // The device list must show this installation as a text beginning with "Android ".
        Robot.waitFor("this installation's device", () -> robot.all("Android ").stream()
                .anyMatch(view -> view instanceof TextView
                        && robot.text(view).startsWith("Android ")));
        robot.tap("Close");

        robot.tap("Disconnect");
        robot.await("Ready to connect");
    }

    @Test
    public void socks5RunsInForegroundConfirmsShowsLiveSpeedAndStops() {
        Robot robot = connect(FRANKFURT);
        NorthstarSocksVpnService service = socksService();
        assertNotNull(service);
        // A recorded foreground notification shows that the service was put in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        text(robot, "Connected");

        robot.tap("Traffic");
        robot.await("Live speed \u00b7 Frankfurt");
        // This returns to the connection tab, where the Disconnect button lives.
        robot.tap("VPN");

        robot.tap("Disconnect");
        robot.await("Ready to connect");
        assertNull(socksService());
    }

    @Test
    public void exitCheckRefusesLoopbackAndRunsAgainOnCheck() {
        Robot robot = connect(FRANKFURT);
        Robot.pass(Duration.ofSeconds(21));
        robot.await("Exit IP unavailable");
        text(robot, "Check");
        // Robot.all puts exact matches first, so index 0 is the Check label itself, and the loop
        // climbs to the view that takes clicks.
        View check = robot.all("Check").get(0);
        while (!check.hasOnClickListeners()) check = (View) check.getParent();
        // The click is made directly rather than through Robot.tap, which idles the looper and
        // could let the result land before "Checking exit" is asserted.
        check.performClick();
        assertTrue(robot.shows("Checking exit"));
        // The user leaves while the check runs; its result arrives in the background.
        robot.controller.pause().stop();
        Robot.waitFor("the background check", () -> robot.shows("Exit IP unavailable"));
        robot.controller.start().resume();
        // The tunnel read that onStart posts runs on a worker; its update restarts the clock.
        Robot.waitFor("the clock", () -> !"00:00:00".equals(clock(robot)));
        String shown = clock(robot);
        Robot.pass(Duration.ofSeconds(3));
        // After three more seconds of app time the shown time must differ, proving that the clock
        // ticks again after the return.
        assertNotEquals(shown, clock(robot));
    }

    private static String clock(Robot robot) {
        // Searching for "00:" finds the clock while its hours read 00. Only a full hh:mm:ss text
        // counts, and orElseThrow fails the test if none shows.
        return robot.all("00:").stream().map(robot::text)
                .filter(text -> text.matches("\\d\\d:\\d\\d:\\d\\d")).findFirst().orElseThrow();
    }

    @Test
    public void vlessConnectsWithFragmentationOn() {
        Robot.grantVpnConsent();
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Account");
        robot.tap("VLESS TLS fragmentation");
        // Item 1 of the list dialog is the choice that must read "On" after saving.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        robot.tap("Save");
        robot.await("VLESS TLS fragmentation: On");

        robot.tap("VPN");
        robot.tap("Amsterdam. VLESS \u00b7 Ready");
        robot.tap("Connect");
        robot.await("Disconnect");
        // The engine starts only after its HTTPS check, so a running VLESS tunnel is connected.
        text(robot, "Connected");
        // The profile leaves fragmentation off; the account's "On" reaches the engine.
        assertTrue(VlessCore.configuration().contains("\"tlshello\""));
        robot.tap("Disconnect");
        robot.await("Ready to connect");
    }

    @Test
    public void vlessServerNameThatDoesNotResolveFailsWithNsv05() {
        Robot.grantVpnConsent();
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Helsinki. VLESS \u00b7 Ready");
        robot.tap("Connect");
        // This row's server name does not resolve, so the error carries the code NSV05 and a retry
        // button shows.
        robot.await("(NSV05)");
        text(robot, "Retry connection");
    }

    @Test
    public void vpnConsentRefusedThenGiven() {
        // No consent is granted here, so Connect must open Android's consent screen.
        Robot robot = new Robot();
        robot.signIn();
        robot.tap(FRANKFURT);
        robot.tap("Connect");
        Intent consent = consentScreen(robot);
        shadowOf(robot.activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        robot.await("VPN permission was not granted.");

        robot.tap("Connect");
        consent = consentScreen(robot);
        // Consent is in place before RESULT_OK arrives, so the app's next prepare check finds it.
        Robot.grantVpnConsent();
        shadowOf(robot.activity).receiveResult(consent, Activity.RESULT_OK, null);
        robot.await("Disconnect");
    }

    @Test
    public void switchingServerWhileConnectedReconnectsToTheNewProfile() {
        Robot robot = connect(FRANKFURT);
        // Tapping another row while connected asks before switching, and Reconnect replaces the
        // SOCKS5 tunnel with WireGuard.
        robot.tap(AMSTERDAM_WG);
        robot.await("Switch server?");
        robot.tap("Reconnect");
        robot.await("Tunnel started \u00b7 checking connection");
        robot.await("Waiting for a fresh WireGuard peer response.");
        robot.await("Disconnect");
        robot.await(AMSTERDAM_WG + ". Selected");
        assertNull(socksService());
    }

    @Test
    public void signingOutStopsTheTunnel() {
        Robot robot = connect(FRANKFURT);
        robot.tap("Account");
        robot.tap("Sign out");
        robot.await("Sign out?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        robot.await("Sign in to Northstar");
        assertNull(socksService());
        // Signing out also clears the tunnel's current subscription.
        assertNull(NorthstarTunnel.get(robot.activity).currentSubscriptionId());
    }

    @Test
    public void tunnelRevokedByAndroidIsReported() {
        Robot robot = connect(FRANKFURT);
        // onRevoke is called as Android would call it when it takes the VPN away.
        socksService().onRevoke();
        robot.await("Android ended the VPN session.");
        text(robot, "Connect");
    }
}
