/*
 * Opens a Telegram proxy link in an installed Telegram client, but only one whose signing
 * certificate matches a pinned SHA-256 digest. The link must first pass NorthstarApi's validation.
 * Each known package is tried in turn with the link itself, then with an equivalent t.me/proxy web
 * link carrying the same query. The first launch that starts wins.
 */
package com.solledor.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Hands a validated Telegram proxy link to a signature-verified Telegram client. */
final class TelegramProxyHandoff {
    /**
     * SHA-256 digests of the expected signing certificates, in the form
     * PackageManager.hasSigningCertificate compares.
     */
    private static final byte[] TELEGRAM = fromHex(
            "49c1522548ebacd46ce322b6fd47f6092bb745d0f88082145caf35e14dcc38e1");
    private static final byte[] TELEGRAM_X = fromHex(
            "eb801a303294ba02a84d030ebb1216c438ac985ad4b89208e32d7a7190dcdd33");
    /**
     * Tried in this order; the last entry is checked against the second digest, the rest against
     * the first.
     */
    private static final String[] PACKAGES = new String[]{
            "org.telegram.messenger", "org.telegram.messenger.web",
            "org.telegram.messenger.beta", "org.thunderdog.challegram"};

    private TelegramProxyHandoff() {
    }

    static boolean open(Activity activity, Uri uri) {
        String url = uri == null ? null : NorthstarApi.validatedTelegramProxyUrl(uri.toString());
        if (url == null) return false;
        Uri proxy = Uri.parse(url);
        // Same proxy parameters in the https form, for clients that do not handle the direct
        // link's scheme.
        Uri fallback = new Uri.Builder().scheme("https").authority("t.me").path("/proxy")
                .encodedQuery(proxy.getEncodedQuery()).build();
        PackageManager packageManager = activity.getPackageManager();
        for (String packageName : PACKAGES) {
            byte[] certificate = "org.thunderdog.challegram".equals(packageName) ? TELEGRAM_X : TELEGRAM;
            // Missing packages and packages with other signers are both skipped, because
            // hasSigningCertificate returns false for either.
            if (!isSignedBy(packageManager, packageName, certificate)) continue;
            // setPackage pins the intent to the verified package, so no other app can receive the
            // link.
            if (launch(activity, new Intent(Intent.ACTION_VIEW, proxy).setPackage(packageName))
                    || launch(activity, new Intent(Intent.ACTION_VIEW, fallback).setPackage(packageName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the download page without a package restriction; false means no handler was available.
     */
    static boolean openInstallPage(Activity activity) {
        return launch(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://telegram.org/android")));
    }

    private static boolean launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            return false;
        }
    }

    private static boolean isSignedBy(PackageManager packageManager, String packageName,
            byte[] certificateSha256) {
        try {
            return packageManager.hasSigningCertificate(packageName, certificateSha256,
                    PackageManager.CERT_INPUT_SHA256);
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * Expects exactly 64 hex characters; shorter input throws StringIndexOutOfBoundsException, and
     * non-hex input throws NumberFormatException.
     */
    private static byte[] fromHex(String hex) {
        byte[] result = new byte[32];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
