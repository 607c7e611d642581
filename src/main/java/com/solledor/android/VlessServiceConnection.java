package com.solledor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import hev.htproxy.TProxyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import vless.core.VlessCore;

/**
 * One VLESS + REALITY tunnel run inside NorthstarVpnService, which stays bound while it runs:
 * TUN, then the core with a local SOCKS5 inbound, then tun2socks from the TUN to that inbound.
 * Used once; a new connection gets a new object and so a new tunnel address.
 */
final class VlessServiceConnection {
    static final int NO_NETWORK = 1;
    static final int UNPROTECTED = 2;
    static final int UNVERIFIED = 3;
    private static final int FAILED = 4;
    static final int UNRESOLVED = 5;
    private static final int MTU = 1_400;
    private static final String TUN_IPV4 = "198.18.0.1";

    private final Context context;
    private final InetAddress tunAddress;

    private boolean attempted;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean protectRefused;
    private volatile NorthstarVpnService service;
    private ServiceConnection binding;
    private ParcelFileDescriptor tun;
    private File configuration;
    private boolean engineStarted;
    private boolean nativeStarted;

    VlessServiceConnection(Context appContext) {
        context = appContext;
        // A random address in fd00::/8, so a new tunnel is never mistaken for an earlier one.
        byte[] address = new byte[16];
        new SecureRandom().nextBytes(address);
        address[0] = (byte) 0xfd;
        try {
            tunAddress = InetAddress.getByAddress(address);
        } catch (UnknownHostException impossible) {
            // Only thrown for a wrong length, and 16 bytes is an IPv6 address.
            throw new AssertionError(impossible);
        }
    }

    InetAddress tunAddress() {
        return tunAddress;
    }

    /**
     * Blocks until the tunnel passed the Internet check, so it must not run on the main thread,
     * which delivers the service binding. On any failure everything started is torn down before
     * the failure is thrown; failureReason tells what failed.
     */
    synchronized void start(VlessProfile profile) throws Exception {
        if (attempted || stopped) throw new IllegalStateException("Already used");
        attempted = true;
        try {
            requireUnderlyingNetwork();
            InetAddress server = resolve(profile.host());
            service = bind();
            tun = service.new Builder()
                    .setSession("Northstar VLESS")
                    .setMtu(MTU)
                    .addAddress(TUN_IPV4, 30)
                    .addAddress(tunAddress, 128)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer(VlessLocalTransport.DNS)
                    .establish();
            // establish returns null when the app is not prepared as the VPN or consent was
            // revoked.
            if (tun == null) throw new IOException("The VPN interface was not established");
            VlessLocalTransport transport = new VlessLocalTransport(freePort());
            try {
                VlessCore.start(engineConfiguration(profile, server, transport), this::protect);
            } catch (Exception exception) {
                if (protectRefused) throw new StartFailure(UNPROTECTED, exception);
                throw exception;
            }
            engineStarted = true;
            configuration = File.createTempFile("northstar-vless-", ".yml", context.getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(configuration)) {
                stream.write(transport.tunnelConfiguration(tunAddress, MTU)
                        .getBytes(StandardCharsets.US_ASCII));
            }
            nativeStarted = TProxyService.TProxyStartService(
                    configuration.getAbsolutePath(), tun.getFd());
            if (!nativeStarted) throw new IOException("tun2socks did not start");
            if (!verified()) throw new StartFailure(UNVERIFIED, null);
            started = true;
        } catch (Exception | LinkageError failure) {
            teardown();
            throw failure;
        }
    }

    /** True once tun2socks, the core, the TUN and the service binding have all gone. */
    boolean stop() {
        stopped = true;
        synchronized (this) {
            return teardown();
        }
    }

    boolean active() {
        NorthstarVpnService current = service;
        return started && !stopped && current != null && !current.revoked()
                && TProxyService.TProxyIsRunning() && VlessCore.isRunning();
    }

    static int failureReason(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof StartFailure) return ((StartFailure) cause).reason;
            if (cause instanceof UnknownHostException) return UNRESOLVED;
        }
        return FAILED;
    }

    /** Only a Wi-Fi or mobile network can carry the tunnel; an earlier VPN does not count. */
    private void requireUnderlyingNetwork() throws StartFailure {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                return;
            }
        }
        throw new StartFailure(NO_NETWORK, null);
    }

    /**
     * Resolved before the TUN exists and handed to the core as an address, so the core never
     * looks the server up through its own tunnel.
     */
    private static InetAddress resolve(String host) throws StartFailure {
        try {
            return InetAddress.getAllByName(host)[0];
        } catch (UnknownHostException exception) {
            throw new StartFailure(UNRESOLVED, exception);
        }
    }

    private NorthstarVpnService bind()
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        CompletableFuture<NorthstarVpnService> connected = new CompletableFuture<>();
        // The callbacks come on the main thread, so they only hand the result to the waiting
        // start.
        binding = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof NorthstarVpnService.Local) {
                    connected.complete(((NorthstarVpnService.Local) binder).service());
                } else {
                    connected.completeExceptionally(new IOException("Unexpected binder"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connected.completeExceptionally(new IOException("Service disconnected"));
            }

            @Override
            public void onNullBinding(ComponentName name) {
                connected.completeExceptionally(new IOException("No binder"));
            }
        };
        Intent intent = new Intent(context, NorthstarVpnService.class)
                .setAction(NorthstarVpnService.BIND_LOCAL);
        if (!context.bindService(intent, binding, Context.BIND_AUTO_CREATE)) {
            throw new IOException("The VPN service could not be bound");
        }
        return connected.get(5, TimeUnit.SECONDS);
    }

    /** Remembers a refusal so start can report it apart from other core failures. */
    private boolean protect(Socket socket) {
        if (service.protect(socket)) return true;
        protectRefused = true;
        return false;
    }

    /** A free loopback port for the core's SOCKS5 inbound; closed again before the core binds it. */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Xray-style: a password-protected SOCKS5 inbound on loopback for tun2socks, and the VLESS
     * outbound over REALITY. Fragmentation splits the TLS ClientHello in a freedom outbound that
     * the VLESS connection is dialed through.
     */
    private static String engineConfiguration(
            VlessProfile profile, InetAddress server, VlessLocalTransport transport)
            throws JSONException {
        JSONObject inbound = new JSONObject()
                .put("protocol", "socks")
                .put("listen", "127.0.0.1")
                .put("port", transport.port())
                .put("settings", new JSONObject()
                        .put("auth", "password")
                        .put("accounts", new JSONArray().put(new JSONObject()
                                .put("user", transport.username())
                                .put("pass", transport.password())))
                        .put("udp", true));
        JSONObject stream = new JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put("realitySettings", new JSONObject()
                        .put("serverName", profile.sni())
                        .put("fingerprint", profile.fingerprint())
                        .put("publicKey", profile.publicKey())
                        .put("shortId", profile.shortId()));
        JSONObject vless = new JSONObject()
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", server.getHostAddress())
                        .put("port", profile.port())
                        .put("users", new JSONArray().put(new JSONObject()
                                .put("id", profile.id())
                                .put("flow", profile.flow())
                                .put("encryption", "none"))))))
                .put("streamSettings", stream);
        JSONArray outbounds = new JSONArray().put(vless);
        if (profile.fragmentation()) {
            stream.put("sockopt", new JSONObject().put("dialerProxy", "fragment"));
            outbounds.put(new JSONObject()
                    .put("tag", "fragment")
                    .put("protocol", "freedom")
                    .put("settings", new JSONObject().put("fragment", new JSONObject()
                            .put("packets", "tlshello")
                            .put("length", "100-200")
                            .put("interval", "10-20"))));
        }
        return new JSONObject()
                .put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", outbounds)
                .toString();
    }

    /** Either check endpoint answering through the VPN network is enough. */
    private boolean verified() throws InterruptedException {
        Network network = vpnNetwork(context.getSystemService(ConnectivityManager.class));
        return network != null
                && (check(network, "https://connectivitycheck.gstatic.com/generate_204",
                        HttpURLConnection.HTTP_NO_CONTENT)
                || check(network, "https://www.cloudflare.com/cdn-cgi/trace", HttpURLConnection.HTTP_OK));
    }

    /**
     * The VPN becomes the default network shortly after establish, so it is awaited for up to
     * 3 s, measured with System.nanoTime because SystemClock can stand still under Robolectric.
     */
    private static Network vpnNetwork(ConnectivityManager manager) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        while (true) {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    active == null ? null : manager.getNetworkCapabilities(active);
            if (capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return active;
            }
            if (System.nanoTime() - deadline >= 0) return null;
            Thread.sleep(100);
        }
    }

    private static boolean check(Network network, String url, int expected) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) network.openConnection(new URL(url), Proxy.NO_PROXY);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            connection.setUseCaches(false);
            // A redirect, such as a portal page, returns a different code and so counts as
            // failure.
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode() == expected;
        } catch (IOException | RuntimeException exception) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Stops what is still running in the order that stops traffic first. A part that failed to
     * stop is kept, so a later stop tries it again.
     */
    private boolean teardown() {
        boolean success = true;
        if (nativeStarted) {
            nativeStarted = !TProxyService.TProxyStopService();
            success = !nativeStarted;
        }
        if (engineStarted) {
            VlessCore.stop();
            engineStarted = VlessCore.isRunning();
            success &= !engineStarted;
        }
        if (tun != null) {
            try {
                tun.close();
                tun = null;
            } catch (IOException | RuntimeException exception) {
                // Kept for the next stop; the binding below is still released.
                success = false;
            }
        }
        if (configuration != null) {
            configuration.delete();
            configuration = null;
        }
        if (binding != null) {
            try {
                context.unbindService(binding);
            } catch (IllegalArgumentException alreadyUnbound) {
                // A refused bind or an earlier stop already released it.
            }
            // The last unbind destroys the service; stop waits, bounded, until it has.
            if (NorthstarVpnService.stop(context)) {
                binding = null;
                service = null;
            } else {
                success = false;
            }
        }
        return success;
    }

    /** A start failure with the failureReason code it maps to. */
    static final class StartFailure extends Exception {
        private final int reason;

        StartFailure(int reason, Throwable cause) {
            super("VLESS start failed (" + reason + ")", cause);
            this.reason = reason;
        }
    }
}
