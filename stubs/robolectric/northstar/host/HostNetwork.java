/*
 * Robolectric host part: a Network's connections go to this machine. The setting
 * northstar.vpn.exit names the tunnel's far end here (an HTTP CONNECT relay of the stand-ins),
 * so no connection ever goes to the address that the code names.
 */
package northstar.host;

import android.net.Network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, Proxy.NO_PROXY);
    }

    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        String[] exit = System.getProperty("northstar.vpn.exit", "").split(":");
        if (exit.length != 2) throw new IOException("northstar.vpn.exit is not set");
        return url.openConnection(new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(exit[0], Integer.parseInt(exit[1]))));
    }
}
