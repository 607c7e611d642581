// Stand-in for the VLESS + REALITY core, an Xray-class engine: it is a native library that no
// package registry serves here. It takes the same Xray-style JSON configuration, refuses an
// incomplete one and asks for one outbound socket to be protected from the VPN, as the real core
// does before it dials the server; then it only records that it runs. It opens no listener and
// carries no traffic.
package vless.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Socket;

/** Static entry points of the core; at most one instance runs at a time. */
public final class VlessCore {
    /** Keeps a socket's traffic out of the VPN (VpnService.protect); false means refused. */
    public interface Protector {
        boolean protect(Socket socket);
    }

    private static Socket outbound;
    private static String running;

    private VlessCore() {}

    /**
     * Runs the core until stop(). Throws IllegalArgumentException for an incomplete
     * configuration, IOException when the protector refuses, and IllegalStateException when
     * the core already runs.
     */
    public static void start(String configurationJson, Protector protector) throws Exception {
        check(configurationJson);
        // Unconnected, as the real core protects each socket before connecting it.
        Socket socket = new Socket();
        try {
            if (!protector.protect(socket)) throw new IOException("Socket protection refused");
            synchronized (VlessCore.class) {
                if (outbound != null) throw new IllegalStateException("The core already runs");
                outbound = socket;
                running = configurationJson;
            }
        } catch (Exception | Error failure) {
            socket.close();
            throw failure;
        }
    }

    public static synchronized void stop() {
        if (outbound == null) return;
        try {
            outbound.close();
        } catch (IOException ignored) {
            // An unconnected socket has nothing left to release.
        }
        outbound = null;
        running = null;
    }

    public static synchronized boolean isRunning() {
        return outbound != null;
    }

    /** The configuration the core runs with, or null when it is stopped. */
    public static synchronized String configuration() {
        return running;
    }

    /**
     * Needs one password-protected socks inbound on 127.0.0.1 and exactly one vless outbound
     * over tcp with REALITY; a dialerProxy (TLS fragmentation) must name a freedom outbound
     * that fragments.
     */
    private static void check(String configurationJson) {
        require(configurationJson != null);
        try {
            JSONObject configuration = new JSONObject(configurationJson);
            JSONArray inbounds = configuration.getJSONArray("inbounds");
            JSONObject inbound = inbounds.getJSONObject(0);
            JSONObject socks = inbound.getJSONObject("settings");
            JSONObject account = socks.getJSONArray("accounts").getJSONObject(0);
            require(inbounds.length() == 1
                    && "socks".equals(inbound.getString("protocol"))
                    && "127.0.0.1".equals(inbound.getString("listen"))
                    && port(inbound.getInt("port"))
                    && "password".equals(socks.getString("auth"))
                    && !account.getString("user").isEmpty()
                    && !account.getString("pass").isEmpty());

            JSONArray outbounds = configuration.getJSONArray("outbounds");
            JSONObject vless = null;
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.getJSONObject(i);
                if (!"vless".equals(outbound.getString("protocol"))) continue;
                require(vless == null);
                vless = outbound;
            }
            require(vless != null);
            JSONArray servers = vless.getJSONObject("settings").getJSONArray("vnext");
            JSONObject server = servers.getJSONObject(0);
            JSONArray users = server.getJSONArray("users");
            JSONObject user = users.getJSONObject(0);
            JSONObject stream = vless.getJSONObject("streamSettings");
            JSONObject reality = stream.getJSONObject("realitySettings");
            require(servers.length() == 1 && users.length() == 1
                    && !server.getString("address").isEmpty()
                    && port(server.getInt("port"))
                    && !user.getString("id").isEmpty()
                    && "none".equals(user.getString("encryption"))
                    && user.has("flow")
                    && "tcp".equals(stream.getString("network"))
                    && "reality".equals(stream.getString("security"))
                    && !reality.getString("serverName").isEmpty()
                    && !reality.getString("fingerprint").isEmpty()
                    && !reality.getString("publicKey").isEmpty()
                    && reality.has("shortId"));

            JSONObject sockopt = stream.optJSONObject("sockopt");
            if (sockopt != null && sockopt.has("dialerProxy")) {
                String tag = sockopt.getString("dialerProxy");
                boolean found = false;
                for (int i = 0; i < outbounds.length(); i++) {
                    JSONObject outbound = outbounds.getJSONObject(i);
                    found |= tag.equals(outbound.optString("tag"))
                            && "freedom".equals(outbound.getString("protocol"))
                            && outbound.getJSONObject("settings").has("fragment");
                }
                require(found);
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Incomplete core configuration", exception);
        }
    }

    private static boolean port(int port) {
        return port >= 1 && port <= 65535;
    }

    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Incomplete core configuration");
    }
}
