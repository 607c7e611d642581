/*
 * Drives the account flows end to end under Robolectric through Robot helpers that tap visible
 * text and wait for text to appear. The flows covered are sign-in and session restore, validation
 * messages, language and theme switching, header refresh, the Account tab, and sign-out with and
 * without server confirmation. Every test starts from a new Robot, so assertions rest on the exact
 * English and Russian strings the UI shows. Intents the app starts are read from the activity's
 * shadow, and dialogs are taken as the latest shown one, their buttons pressed and the main looper
 * idled. The "northstar-session" preferences persist across Robot instances within a test, which
 * is how a later Robot picks up or loses a session.
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import northstar.standin.NorthstarApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Test
    public void restoresStoredSessionInNewActivity() {
        // The first Robot signs in and is dropped; the second opens a new activity and must land
        // on the server list from the stored session, never on the sign-in screen.
        new Robot().signIn();
        Robot again = new Robot();
        again.await("Your servers");
        assertFalse(again.shows("Sign in to Northstar"));
    }

    @Test
    public void signInRejectsEmptyAndWrongThenOpensProfiles() {
        Robot robot = new Robot();
        // The register link leaves the app as an ACTION_VIEW intent, which opened() takes from the
        // shadow.
        robot.tap("Create an account on the website");
        assertEquals("https://vpn-service.example/register", opened(robot));
        // Only field 0, the email, is filled, so the first Sign in hits the empty-field message.
        robot.type(0, Robot.EMAIL);
        robot.tap("Sign in");
        robot.await("Enter your email and password.");
        robot.type(1, "wrong horse battery");
        robot.tap("Sign in");
        robot.await("Incorrect email or password.");
        // After a wrong password the password field is cleared while the email stays, so only the
        // password must be retyped.
        assertEquals("", robot.field(1).getText().toString());
        assertEquals(Robot.EMAIL, robot.field(0).getText().toString());
        robot.type(1, Robot.PASSWORD);
        robot.tap("Sign in");
        robot.await("Your servers");
        // Rows read as "location. protocol · state", with ". Selected" appended to the chosen
        // profile; Amsterdam starts selected here.
        robot.await("Frankfurt. SOCKS5 \u00b7 Ready");
        assertTrue(robot.shows("Amsterdam. WireGuard \u00b7 Ready. Selected"));
    }

    @Test
    public void languageKeepsDraftsAndSettingsSwitchLanguageAndTheme() {
        Robot robot = new Robot();
        robot.await("Sign in to Northstar");
        robot.type(0, Robot.EMAIL);
        robot.type(1, Robot.PASSWORD);
        // Switching language with both fields typed must keep the drafts: the heading changes
        // while the email and password are unchanged.
        robot.tap("RU");
        robot.await("\u0412\u043e\u0439\u0442\u0438 \u0432 Northstar");
        assertEquals(Robot.EMAIL, robot.field(0).getText().toString());
        assertEquals(Robot.PASSWORD, robot.field(1).getText().toString());
        robot.tap("\u0412\u043e\u0439\u0442\u0438");
        robot.await("\u0412\u0430\u0448\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u044b");
        robot.tap("\u041f\u0440\u043e\u0444\u0438\u043b\u044c");
        // The language row, labelled in Russian, switches back to English, after which the
        // settings page shows its English labels.
        robot.tap("\u042f\u0437\u044b\u043a: \u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        robot.await("Language: English");
        robot.await("Payment history");
        // Each tap flips the theme, and the row label names the theme now in force: Dark becomes
        // Light, then Dark again.
        robot.tap("Appearance: Dark");
        robot.await("Appearance: Light");
        robot.tap("Appearance: Light");
        robot.await("Appearance: Dark");
    }

    @Test
    public void headerRefreshReloadsDashboard() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Traffic");
        robot.await("VOLUME FOR THE PERIOD");
        // Clicked without idling, so the loading state is seen before the reply lands.
        robot.all("Refresh account data").get(0).performClick();
        // While the reply is pending, the traffic tab shows the refreshing text and the header
        // button is disabled.
        assertTrue(robot.shows("Refreshing traffic data\u2026"));
        assertFalse(robot.all("Refresh account data").get(0).isEnabled());
        // waitFor polls until the loading text disappears, after which the tab content and the
        // enabled button must both be back.
        Robot.waitFor("the refresh to end", () -> !robot.shows("Refreshing traffic data\u2026"));
        robot.await("VOLUME FOR THE PERIOD");
        assertTrue(robot.all("Refresh account data").get(0).isEnabled());
    }

    @Test
    public void accountTabShowsAccountSettingsLinksAndPayments() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Account");
        robot.await(Robot.EMAIL);
        // value() reads the view directly after the "Telegram" label in its line.
        assertEquals("northstar_user", value(robot, "Telegram"));
        assertTrue(robot.shows("Language: English"));
        assertTrue(robot.shows("Appearance: Dark"));
        // The fragmentation row opens a single-choice dialog; choosing item 1 and confirming with
        // the positive button turns the setting On.
        robot.tap("VLESS TLS fragmentation: From profile");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1);
        press(choice, AlertDialog.BUTTON_POSITIVE);
        robot.await("VLESS TLS fragmentation: On");
        robot.tap("Open the account on the website");
        assertEquals("https://vpn-service.example/account", opened(robot));
        robot.await("Payment history");
        // Payments keep their own currency per entry and show statuses such as Pending and
        // Refunded.
        assertTrue(robot.shows("4.99 EUR"));
        assertTrue(robot.shows("199 RUB"));
        assertTrue(robot.shows("Pending"));
        assertTrue(robot.shows("Refunded"));
    }

    @Test
    public void signOutConfirmsAndRevokesTheSessionOnServer() {
        Robot robot = new Robot();
        robot.signIn();
        // The token lives in private preferences "northstar-session" under key "session"; it is
        // read before sign-out so it can be written back afterwards.
        SharedPreferences store = robot.activity.getSharedPreferences("northstar-session",
                Context.MODE_PRIVATE);
        String oldSession = store.getString("session", null);
        robot.tap("Account");
        robot.tap("Sign out");
        robot.await("Sign out?");
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        robot.await("Sign in to Northstar");
        // A sign-out the server confirmed shows no warning.
        assertFalse(robot.shows("The server did not confirm"));
        // The phone keeps the old token (as a copy would): the server must refuse it now.
        store.edit().putString("session", oldSession).commit();
        // This fresh Robot ends on sign-in only if the replayed token is refused when the session
        // is restored.
        new Robot().await("Sign in to Northstar");
    }

    @Test
    public void signOutWithoutServerConfirmationStillSignsOut() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Account");
        // Sessions are revoked on the server while this phone is still signed in, so the later
        // sign-out request cannot be confirmed.
        NorthstarApiStandIn.revokeSessions(Robot.EMAIL);
        robot.tap("Sign out");
        robot.await("Sign out?");
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Local sign-out still happens, with a message saying revocation was not confirmed; the
        // new Robot below proves the local session was cleared.
        robot.await("You signed out on this phone. The server did not confirm session revocation.");
        assertTrue(robot.shows("Sign in to Northstar"));
        new Robot().await("Sign in to Northstar");
    }

    @Test
    public void revokedSessionReturnsToSignInOnRefresh() {
        Robot robot = new Robot();
        robot.signIn();
        // After server-side revocation, a refresh must drop to sign-in with the expiry message and
        // hide the server list.
        NorthstarApiStandIn.revokeSessions(Robot.EMAIL);
        robot.tap("Refresh account data");
        robot.await("Your session expired. Sign in again.");
        assertTrue(robot.shows("Sign in to Northstar"));
        assertFalse(robot.shows("Your servers"));
    }

    /**
     * Takes the next started activity from the shadow, checks it is a VIEW intent and returns its
     * URI; each call consumes one intent, so calls see intents in start order.
     */
    private static String opened(Robot robot) {
        Intent intent = shadowOf(robot.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Clicks a dialog button, then idles the main looper so work posted by the click runs before
     * the next assertion.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value shown beside a key in a key/value line. */
    private static String value(Robot robot, String key) {
        // The value is the child right after the label in the same parent; anything placed between
        // them in the layout breaks this, as does a non-TextView there.
        View label = robot.await(key);
        ViewGroup line = (ViewGroup) label.getParent();
        return String.valueOf(((TextView) line.getChildAt(line.indexOfChild(label) + 1)).getText());
    }
}
