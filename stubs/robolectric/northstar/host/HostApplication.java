/*
 * Robolectric host part: the application object of every Robolectric run (tests and the start).
 * It installs the Android Keystore stand-in and brings up the stand-ins once per process, on the
 * loopback addresses that the hosts file (jdk.net.hosts.file) gives their names.
 */
package northstar.host;

import android.app.Application;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import northstar.standin.NorthstarApiStandIn;
import northstar.standin.ProbeStandIn;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HostServices.reset();
        // Replaced each run: a new Robolectric sandbox loads the Android classes anew.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
        startStandIns();
    }

    private static synchronized void startStandIns() {
        if (System.getProperty("northstar.standins") != null) return;
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("northstar.standin.keystore")))) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            tls.init(managers.getKeyManagers(), null, null);
            // Each stand-in listens where the hosts file points the name it stands in for.
            NorthstarApiStandIn.start(new InetSocketAddress("vpn-service.example", 443), tls,
                    Path.of(System.getProperty("northstar.standin.data")));
            InetSocketAddress probe = new InetSocketAddress("www.cloudflare.com", 443);
            ProbeStandIn.start(probe, tls);
            String[] exit = System.getProperty("northstar.vpn.exit").split(":");
            ProbeStandIn.exitRelay(new InetSocketAddress(exit[0], Integer.parseInt(exit[1])), probe);
            System.setProperty("northstar.standins", "running");
        } catch (Exception error) {
            throw new IllegalStateException("The stand-ins could not start", error);
        }
    }
}
