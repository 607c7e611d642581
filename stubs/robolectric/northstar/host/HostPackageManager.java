/*
 * Robolectric host part: PackageManager.hasSigningCertificate answers from the installed
 * packages' signatures, as Android does; Robolectric throws for it.
 */
package northstar.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type)
            throws NoSuchAlgorithmException {
        PackageInfo info;
        try {
            info = getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
        // Only the current signers are checked here. Android also accepts certificates from the
        // package's signing rotation history.
        Signature[] signers = info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        for (Signature signer : signers == null ? new Signature[0] : signers) {
            byte[] value = type == PackageManager.CERT_INPUT_SHA256
                    ? MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                    : signer.toByteArray();
            if (MessageDigest.isEqual(value, certificate)) return true;
        }
        return false;
    }
}
