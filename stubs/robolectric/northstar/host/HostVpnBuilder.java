/*
 * Robolectric host part: VpnService.Builder.establish() returns a real file descriptor, and while
 * it is open ConnectivityManager reports an active VPN network of this app with the builder's
 * addresses and routes (closing the descriptor removes it). Robolectric has no shadow for the
 * builder, and the platform's own code parses addresses with methods a plain JVM lacks.
 */
package northstar.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    private static Handler closer;

    @RealObject
    private VpnService.Builder builder;
    private final List<LinkAddress> addresses = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return addAddress(literal(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        // Android's builder throws IllegalArgumentException for a prefix length out of range or
        // for a loopback or any-local address. None of that is checked here.
        addresses.add(new LinkAddress(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return addRoute(literal(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        routes.add(new RouteInfo(new IpPrefix(address, prefixLength), null, "tun0",
                RouteInfo.RTN_UNICAST));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        literal(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        // Android's builder keeps DNS servers for the VPN. Here they are dropped, so the
        // LinkProperties that establish sets list none.
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android returns null from establish when the app has not been prepared with
        // VpnService.prepare. Here a descriptor is always made, and it is a plain temporary file,
        // not a tunnel, so reading it yields no packets.
        File tun = File.createTempFile("northstar-tun", null);
        tun.deleteOnExit();
        ConnectivityManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        capabilities.setOwnerUid(Process.myUid());
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("tun0");
        addresses.forEach(link::addLinkAddress);
        routes.forEach(link::addRoute);
        NetworkInfo previous = manager.getActiveNetworkInfo();
        synchronized (HostVpnBuilder.class) {
            connectivity.addNetwork(network, info);
            connectivity.setNetworkCapabilities(network, capabilities);
            connectivity.setLinkProperties(network, link);
            connectivity.setActiveNetworkInfo(info);
        }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE, closer(),
                error -> {
                    synchronized (HostVpnBuilder.class) {
                        connectivity.removeNetwork(network);
                        connectivity.setActiveNetworkInfo(previous);
                    }
                    tun.delete();
                });
    }

    /** Only numeric addresses, as the platform accepts; getByName never looks these up. */
    private static InetAddress literal(String address) throws UnknownHostException {
        if (!address.matches("[0-9A-Fa-f.:]+")) throw new IllegalArgumentException(address);
        return InetAddress.getByName(address);
    }

    /** Closing runs on its own thread, so the network goes when the descriptor closes. */
    private static synchronized Handler closer() {
        if (closer == null) {
            HandlerThread thread = new HandlerThread("northstar-tun-close");
            thread.start();
            closer = new Handler(thread.getLooper());
        }
        return closer;
    }
}
