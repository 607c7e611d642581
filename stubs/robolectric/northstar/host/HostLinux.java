/*
 * Robolectric host part: Os.inet_pton parses numeric addresses as the platform's native call
 * does; Robolectric leaves that native call answering null, which refuses every address.
 */
package northstar.host;

import android.system.OsConstants;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = Linux.class, minSdk = 26, isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

    @Implementation
    protected InetAddress inet_pton(int family, String address) {
        boolean valid = family == OsConstants.AF_INET
                ? address.matches(OCTET + "(\\." + OCTET + "){3}")
                : family == OsConstants.AF_INET6 && address.indexOf(':') >= 0
                        && address.matches("[0-9A-Fa-f:.]+");
        if (!valid) return null;
        try {
            // Numeric only (checked above), so this never looks a name up.
            InetAddress parsed = InetAddress.getByName(address);
            if (family == OsConstants.AF_INET6 && !(parsed instanceof Inet6Address)) {
                // An IPv4-mapped literal keeps its 16 bytes, as the native call returns them.
                byte[] mapped = new byte[16];
                mapped[10] = (byte) 0xff;
                mapped[11] = (byte) 0xff;
                System.arraycopy(parsed.getAddress(), 0, mapped, 12, 4);
                return Inet6Address.getByAddress(null, mapped, -1);
            }
            return parsed;
        } catch (UnknownHostException malformed) {
            return null;
        }
    }
}
