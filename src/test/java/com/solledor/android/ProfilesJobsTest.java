/*
 * Drives the profile screens end to end under Robolectric. Covered are the connection tab rows,
 * selection and flags, the plans tab grouping, the details dialog with its copy buttons, Telegram
 * link handling and the traffic periods. Helpers find views by text and read their neighbours by
 * fixed child offsets, which ties these tests to layout order. The tunnel is torn down after every
 * test.
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfilesJobsTest {
    @After
    public void stopTunnel() throws Exception {
        // Connecting tests leave a tunnel up; disconnecting here keeps the next test from starting
        // connected.
        Robot.disconnectTunnel();
    }

    @Test
    public void connectionTabRowsSelectionAndFlags() {
        Robot robot = new Robot();
        robot.signIn();
        robot.await("London. WireGuard \u00b7 Expired");
        View frankfurt = robot.await("Frankfurt. SOCKS5 \u00b7 Ready");
        // The row's first child is the flag image, which must have a drawable.
        assertNotNull(((ImageView) ((ViewGroup) frankfurt).getChildAt(0)).getDrawable());
        assertTrue(robot.shows("Amsterdam. WireGuard \u00b7 Ready. Selected"));
        // Tapping a row moves the Selected marker, so Amsterdam loses it.
        robot.tap("Frankfurt");
        robot.await("Frankfurt. SOCKS5 \u00b7 Ready. Selected");
        assertFalse(robot.shows("Amsterdam. WireGuard \u00b7 Ready. Selected"));
        // The status line's next sibling holds the protocol; on the PROFILE card the name sits at
        // offset 1 and the protocol at offset 2.
        assertEquals("SOCKS5", sibling(robot, "Ready to connect", 1));
        assertTrue(exactly(robot, "Connect"));
        assertEquals("Frankfurt", sibling(robot, "PROFILE", 1));
        assertEquals("SOCKS5", sibling(robot, "PROFILE", 2));
        // exactly keeps only a TextView whose whole text equals the string; the card's route uses
        // two spaces around the arrow, unlike the dialog's single spaces.
        assertTrue(exactly(robot, "Frankfurt  \u2192  Warsaw"));
        ImageView exitFlag = exitFlag(robot, "PROFILE");
        assertTrue(exitFlag.isShown());
        assertNotNull(exitFlag.getDrawable());

        // Connected, the exit's country is unknown until probed: no flag.
        Robot.grantVpnConsent();
        robot.tap("Connect");
        robot.await("Checking exit");
        exitFlag = exitFlag(robot, "EXIT IP");
        assertFalse(exitFlag.isShown());
        assertNull(exitFlag.getDrawable());
        robot.tap("Disconnect");
        robot.await("Ready to connect");

        // Choosing Paris updates the card to OpenVPN.
        robot.tap("Paris");
        robot.await("OpenVPN \u00b7 Paris");
        assertEquals("OpenVPN", value(robot, "Protocol"));
    }

    @Test
    public void plansTabGroupsByLocationAndPicksProfile() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Plans");
        // Grouped locations list their protocols joined by " · "; tapping Amsterdam and then
        // Frankfurt changes which details entries are shown, as the asserts check.
        robot.await("WireGuard \u00b7 VLESS");
        assertTrue(robot.shows("Details and devices \u00b7 VLESS"));
        robot.tap("Amsterdam");
        assertFalse(robot.shows("Details and devices \u00b7 VLESS"));
        assertFalse(robot.shows("Details and devices \u00b7 SOCKS5"));
        robot.tap("Frankfurt");
        View details = robot.await("Details and devices \u00b7 SOCKS5");
        ((ViewGroup) details.getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        robot.await("Frankfurt. SOCKS5 \u00b7 Ready. Selected");
        assertTrue(robot.shows("Your servers"));
    }

    @Test
    public void detailsDialogShowsFactsDevicesAndCopies() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Details and devices. WireGuard");
        robot.await("WireGuard \u00b7 Amsterdam");
        assertEquals("plain", value(robot, "Transport"));
        assertEquals("Amsterdam", value(robot, "Route"));
        // Valid until must show a date, not the em-dash placeholder.
        assertNotEquals("\u2014", value(robot, "Valid until"));
        assertEquals("Online", value(robot, "Pixel 8"));
        assertEquals("Blocked", value(robot, "Old tablet"));
        assertTrue(copy(robot, "Copy configuration").startsWith("[Interface]"));
        close();
        robot.tap("Details and devices. SOCKS5");
        assertEquals("Frankfurt \u2192 Warsaw", value(robot, "Route"));
        assertTrue(copy(robot, "Copy for HAPP").startsWith("socks://"));
        close();
        robot.tap("Details and devices. VLESS");
        assertTrue(copy(robot, "Copy for HAPP").startsWith("vless://"));
        close();
        robot.tap("Details and devices. MTProto");
        assertTrue(copy(robot, "Copy Telegram link").startsWith("tg://proxy"));
        close();
        // The second SOCKS5 entry, Stockholm, shows package text and no copy button at all.
        robot.all("Details and devices. SOCKS5").get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        robot.await("SOCKS5 \u00b7 Stockholm");
        robot.await("The SOCKS5 package with its TLS helper is available");
        assertFalse(robot.shows("Copy"));
    }

    @Test
    public void telegramProfileWithoutTelegramOffersInstallPage() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Tallinn");
        robot.await("Tallinn. MTProto \u00b7 Ready. Selected");
        // A package under Telegram's name but with another signature does not get the link.
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = "org.telegram.messenger";
        // The signature bytes are arbitrary; the installed package matches Telegram only by name.
        impostor.signatures = new Signature[] {new Signature("0102030405")};
        shadowOf(robot.activity.getPackageManager()).installPackage(impostor);
        robot.tap("Open in Telegram");
        // The app falls back to an install prompt, whose positive button opens the Telegram
        // download page.
        robot.await("Install Telegram or Telegram X to apply this profile.");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(robot.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://telegram.org/android", intent.getDataString());
    }

    @Test
    public void trafficTabShowsHistoryPerPeriodAndNodeMeasurement() {
        Robot robot = new Robot();
        robot.signIn();
        robot.tap("Traffic");
        robot.await("Traffic history");
        robot.await("Node measurement \u00b7 ");
        // The volume text is read per period; each switch to 7 or 30 days must change it, while
        // the chart and node measurement stay shown.
        String day = sibling(robot, "VOLUME FOR THE PERIOD", 1);
        assertTrue(robot.shows("Traffic speed chart"));
        robot.tap("7 days");
        robot.await("VOLUME FOR THE PERIOD");
        String week = sibling(robot, "VOLUME FOR THE PERIOD", 1);
        assertTrue(robot.shows("Traffic speed chart"));
        robot.tap("30 days");
        robot.await("VOLUME FOR THE PERIOD");
        String month = sibling(robot, "VOLUME FOR THE PERIOD", 1);
        assertNotEquals(day, week);
        assertNotEquals(week, month);
        assertTrue(robot.shows("Node measurement \u00b7 "));
    }

    /**
     * Taps, waits for the confirmation text, then returns the first clip item; a null clip would
     * fail here with an exception.
     */
    private static String copy(Robot robot, String button) {
        robot.tap(button);
        robot.await("Copied to the clipboard.");
        ClipboardManager clipboard = robot.activity.getSystemService(ClipboardManager.class);
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    /**
     * Closes the latest dialog with its positive button and idles so the next tap sees the screen
     * beneath.
     */
    private static void close() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean exactly(Robot robot, String text) {
        return robot.all(text).stream().anyMatch(view -> view instanceof TextView
                && text.contentEquals(((TextView) view).getText()));
    }

    /** The text of the view that follows the given one in its parent, by offset. */
    private static String sibling(Robot robot, String text, int offset) {
        // Throws if offset points past the last child or at a view that is not a TextView.
        View view = robot.await(text);
        ViewGroup parent = (ViewGroup) view.getParent();
        return String.valueOf(((TextView) parent.getChildAt(parent.indexOfChild(view) + offset))
                .getText());
    }

    private static String value(Robot robot, String key) {
        return sibling(robot, key, 1);
    }

    /** The flag in the location row under the given caption. */
    private static ImageView exitFlag(Robot robot, String caption) {
        // The caption sits two levels below the row; the row's first child group holds the flag as
        // its second child.
        ViewGroup row = (ViewGroup) robot.await(caption).getParent().getParent();
        return (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
    }
}
