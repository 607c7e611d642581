package com.solledor.android;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Application-wide controller for the WireGuard, SOCKS5 and VLESS tunnels. */
public final class NorthstarTunnel {
    private static final long HANDSHAKE_FRESH_MILLIS = 180000L;
    private static NorthstarTunnel instance;
    private static final Set<String> INTERFACE_KEYS =
            Set.of("privatekey", "address", "dns", "listenport", "mtu");
    private static final Set<String> PEER_KEYS =
            Set.of("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive");

    private final Context context;
    private GoBackend backend;
    private volatile Connection connection;
    private volatile ProxyConnection proxyConnection;
    private volatile boolean transitioning;
    private volatile VlessConnection vlessConnection;
    private Sample previous;

    private NorthstarTunnel(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NorthstarTunnel get(Context context) {
        if (instance == null) {
            instance = new NorthstarTunnel(context);
        }
        return instance;
    }

    /** Returns the system VPN consent intent, or null when consent is already granted. */
    public Intent permissionIntent() {
        return VpnService.prepare(context);
    }

    /** Returns the subscription whose local exit transport is connected. */
    public String currentSubscriptionId() {
        ExitSession session = currentExitSession();
        return session == null ? null : session.subscriptionId();
    }

    ExitSession currentExitSession() {
        if (transitioning) {
            return null;
        }
        ExitSession active = null;
        VlessConnection vless = vlessConnection;
        if (vless != null && vless.service.active()) {
            active = vless.exit;
        }
        ProxyConnection proxy = proxyConnection;
        if (active == null && proxy != null && proxy.session.active()) {
            active = proxy.exit;
        }
        Connection tunnel = connection;
        if (active == null && tunnel != null && tunnel.up) {
            active = tunnel.exit;
        }
        // A connect or disconnect may have started while the state was read.
        if (transitioning) {
            return null;
        }
        return active;
    }

    /**
     * Starts or reuses a tunnel for the requested subscription. Switching to a
     * different subscription is allowed only after the current tunnel has stopped.
     */
    public synchronized void connect(String subscriptionId, String canonicalWireGuard)
            throws TunnelException {
        transitioning = true;
        try {
            connectWireGuard(subscriptionId, canonicalWireGuard);
        } finally {
            transitioning = false;
        }
    }

    private void connectWireGuard(String subscriptionId, String canonicalWireGuard)
            throws TunnelException {
        if (!validId(subscriptionId)) {
            throw new TunnelException(Failure.PROFILE);
        }
        if (vlessConnection != null && vlessConnection.service.active()) {
            throw new TunnelException(Failure.DISCONNECT_FIRST);
        }
        if (!stopVless()) {
            throw new TunnelException(Failure.STOP);
        }
        if (proxyConnection != null && proxyConnection.session.active()) {
            throw new TunnelException(Failure.DISCONNECT_FIRST);
        }
        if (!NorthstarSocksVpnService.stop(context)) {
            throw new TunnelException(Failure.STOP);
        }
        proxyConnection = null;
        if (connection == null || !connection.up) {
            if (permissionIntent() != null) {
                throw new TunnelException(Failure.PERMISSION);
            }

            Config config = parseProfile(canonicalWireGuard);
            Connection tunnel = new Connection(subscriptionId);
            previous = null;
            connection = tunnel;
            try {
                // The backend is created only after VPN consent has been granted.
                if (backend == null) {
                    backend = new GoBackend(context);
                }
                NorthstarVpnService.start(context);
                if (backend.setState(tunnel, Tunnel.State.UP, config) != Tunnel.State.UP
                        || !tunnel.up) {
                    throw new TunnelException(Failure.START);
                }
                return;
            } catch (Exception | LinkageError exception) {
                try {
                    if (!stopWireGuard(tunnel)) {
                        throw new TunnelException(Failure.STOP);
                    }
                    connection = null;
                    throw new TunnelException(Failure.START);
                } finally {
                    if (exception instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        if (!subscriptionId.equals(connection.exit.subscriptionId())) {
            throw new TunnelException(Failure.DISCONNECT_FIRST);
        }
    }

    /**
     * Starts or reuses the local SOCKS5 route for the requested
     * subscription. Switching subscriptions still requires an ordered stop.
     */
    public synchronized void connectSocks5(String subscriptionId, Socks5Profile profile)
            throws TunnelException {
        transitioning = true;
        try {
            startSocks5(subscriptionId, profile);
        } finally {
            transitioning = false;
        }
    }

    private void startSocks5(String subscriptionId, Socks5Profile profile)
            throws TunnelException {
        if (!validId(subscriptionId) || profile == null) {
            throw new TunnelException(Failure.SOCKS_PROFILE);
        }
        if (vlessConnection != null && vlessConnection.service.active()) {
            throw new TunnelException(Failure.DISCONNECT_FIRST);
        }
        if (!stopVless()) {
            throw new TunnelException(Failure.STOP);
        }
        if (connection != null && connection.up) {
            throw new TunnelException(Failure.DISCONNECT_FIRST);
        }
        if (proxyConnection != null && proxyConnection.session.active()) {
            if (!subscriptionId.equals(proxyConnection.exit.subscriptionId())) {
                throw new TunnelException(Failure.DISCONNECT_FIRST);
            }
            return;
        }
        if (permissionIntent() != null) {
            throw new TunnelException(Failure.PERMISSION);
        }
        if (!NorthstarVpnService.stop(context)) {
            throw new TunnelException(Failure.STOP);
        }
        connection = null;
        proxyConnection = null;
        previous = null;
        try {
            NorthstarSocksVpnService.Session session =
                    NorthstarSocksVpnService.start(context, profile);
            proxyConnection = new ProxyConnection(
                    new ExitSession(subscriptionId, session.exitBridge()), session);
        } catch (Exception | LinkageError exception) {
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new TunnelException(Failure.SOCKS_START);
        }
    }

    /** Starts or reuses a local VLESS + REALITY route. */
    public synchronized void connectVless(String subscriptionId, VlessProfile profile)
            throws TunnelException {
        transitioning = true;
        try {
            startVless(subscriptionId, profile);
        } finally {
            transitioning = false;
        }
    }

    private void startVless(String subscriptionId, VlessProfile profile)
            throws TunnelException {
        if (!validId(subscriptionId) || profile == null) {
            throw new TunnelException(Failure.VLESS_PROFILE);
        }
        if (vlessConnection != null && vlessConnection.service.active()) {
            if (!subscriptionId.equals(vlessConnection.exit.subscriptionId())) {
                throw new TunnelException(Failure.DISCONNECT_FIRST);
            }
            return;
        }
        if (connection != null && connection.up
                || proxyConnection != null && proxyConnection.session.active()) {
            throw new TunnelException(Failure.DISCONNECT_FIRST);
        }
        if (permissionIntent() != null) {
            throw new TunnelException(Failure.PERMISSION);
        }
        if (!stopVless() || !NorthstarSocksVpnService.stop(context)
                || !stopWireGuard(connection)) {
            throw new TunnelException(Failure.STOP);
        }
        connection = null;
        proxyConnection = null;
        previous = null;
        VlessServiceConnection service = new VlessServiceConnection(context);
        vlessConnection = new VlessConnection(
                new ExitSession(subscriptionId, null, service.tunAddress()), service);
        try {
            service.start(profile);
        } catch (Exception | LinkageError exception) {
            try {
                if (!stopVless()) {
                    throw new TunnelException(Failure.STOP);
                }
                throw new TunnelException(switch (
                        VlessServiceConnection.failureReason(exception)) {
                    case VlessServiceConnection.NO_NETWORK -> Failure.VLESS_NETWORK;
                    case VlessServiceConnection.UNPROTECTED -> Failure.VLESS_PROTECTION;
                    case VlessServiceConnection.UNVERIFIED -> Failure.VLESS_UNVERIFIED;
                    case VlessServiceConnection.UNRESOLVED -> Failure.VLESS_DNS;
                    default -> Failure.VLESS_START;
                });
            } finally {
                if (exception instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private boolean stopVless() {
        VlessConnection stopped = vlessConnection;
        if (stopped == null) {
            return true;
        }
        if (!stopped.service.stop()) {
            return false;
        }
        vlessConnection = null;
        return true;
    }

    public synchronized void disconnect() throws TunnelException {
        transitioning = true;
        try {
            disconnectAll();
        } finally {
            transitioning = false;
        }
    }

    private void disconnectAll() throws TunnelException {
        if (!stopVless()) {
            throw new TunnelException(Failure.STOP);
        }
        if (!NorthstarSocksVpnService.stop(context)) {
            throw new TunnelException(Failure.STOP);
        }
        if (proxyConnection != null) {
            proxyConnection = null;
            previous = null;
        }
        if (!stopWireGuard(connection)) {
            throw new TunnelException(Failure.STOP);
        }
        connection = null;
        previous = null;
    }

    private boolean stopWireGuard(Connection old) {
        boolean interrupted = false;
        try {
            GoBackend current = backend;
            if (old != null && current != null) {
                current.setState(old, Tunnel.State.DOWN, null);
            }
        } catch (Exception | LinkageError exception) {
            // The owned VPN service stop below decides the result.
            interrupted = exception instanceof InterruptedException;
        }
        try {
            return NorthstarVpnService.stop(context);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized Snapshot snapshot() {
        VlessConnection vless = vlessConnection;
        if (vless != null && vless.service.active()) {
            return new Snapshot(true, vless.exit.subscriptionId(), 0L, 0L, 0L,
                    null, null, false, false, false, true);
        }
        ProxyConnection proxy = proxyConnection;
        if (proxy != null && proxy.session.active()) {
            String subscriptionId = proxy.exit.subscriptionId();
            long[] traffic = proxy.session.traffic();
            boolean proxyConfirmed = proxy.session.confirmed();
            if (traffic == null || traffic.length != 4
                    || traffic[1] < 0L || traffic[3] < 0L) {
                previous = null;
                return new Snapshot(true, subscriptionId, 0L, 0L, 0L,
                        null, null, false, true, proxyConfirmed);
            }
            return trafficSnapshot(subscriptionId, traffic[3], traffic[1], 0L,
                    true, proxyConfirmed);
        }
        final Connection active = connection;
        final GoBackend current = backend;
        if (active == null || !active.up || current == null
                || current.getState(active) != Tunnel.State.UP) {
            previous = null;
            return Snapshot.INACTIVE;
        }
        String subscriptionId = active.exit.subscriptionId();
        try {
            Statistics statistics = backend.getStatistics(active);
            // Traffic is read only when exactly one peer is reported.
            Key[] trackedPeers = statistics.peers();
            Statistics.PeerStats peer = trackedPeers.length == 1
                    ? statistics.peer(trackedPeers[0]) : null;
            if (peer == null || peer.rxBytes() < 0L || peer.txBytes() < 0L
                    || !active.up) {
                previous = null;
                return active.up
                        ? new Snapshot(true, subscriptionId, 0L, 0L, 0L, null, null, false)
                        : Snapshot.INACTIVE;
            }
            return trafficSnapshot(subscriptionId, peer.rxBytes(), peer.txBytes(),
                    Math.max(0L, peer.latestHandshakeEpochMillis()), false, false);
        } catch (RuntimeException | LinkageError exception) {
            previous = null;
            return active.up
                    ? new Snapshot(true, subscriptionId, 0L, 0L, 0L, null, null, false)
                    : Snapshot.INACTIVE;
        }
    }

    private Snapshot trafficSnapshot(String subscriptionId, long received, long sent,
            long latestHandshakeEpochMillis, boolean socks5, boolean proxyConfirmed) {
        Sample current = new Sample(SystemClock.elapsedRealtime(), received, sent);
        Double download = previous == null
                ? null : rate(previous.received(), current.received(),
                current.at() - previous.at());
        Double upload = previous == null
                ? null : rate(previous.sent(), current.sent(),
                current.at() - previous.at());
        if (previous == null || current.at() - previous.at() >= 500L) {
            previous = current;
        }
        return new Snapshot(true, subscriptionId, current.received(),
                current.sent(), latestHandshakeEpochMillis, download, upload, true,
                socks5, proxyConfirmed);
    }

    private static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
    }

    static Config parseProfile(String text) throws TunnelException {
        if (text == null || text.isEmpty() || text.length() > 32768
                || text.indexOf('\u0000') >= 0) {
            throw new TunnelException(Failure.PROFILE);
        }
        Set<String> keys = new HashSet<>();
        String section = "";
        for (String raw : text.split("\\r?\\n|\\r")) {
            int comment = raw.indexOf('#');
            String line = (comment >= 0 ? raw.substring(0, comment) : raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (section.isEmpty() && line.equalsIgnoreCase("[Interface]")) {
                section = "interface";
                continue;
            }
            if (section.equals("interface") && line.equalsIgnoreCase("[Peer]")) {
                section = "peer";
                keys.clear();
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0 || section.isEmpty()) {
                throw new TunnelException(Failure.PROFILE);
            }
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            Set<String> allowed = section.equals("interface")
                    ? INTERFACE_KEYS : PEER_KEYS;
            if (!allowed.contains(key) || !keys.add(key)) {
                throw new TunnelException(Failure.PROFILE);
            }
        }
        try {
            // The library parser validates the values, while exact key membership
            // above rejects keys such as PostUp/PreDown.
            Config config = Config.parse(new BufferedReader(new StringReader(text)));
            if (!section.equals("peer") || config.getPeers().size() != 1
                    || config.getInterface().getAddresses().isEmpty()
                    || config.getInterface().getDnsServers().isEmpty()
                    || !config.getPeers().get(0).getEndpoint().isPresent()) {
                throw new TunnelException(Failure.PROFILE);
            }
            // Only full-tunnel profiles are accepted.
            Peer peer = config.getPeers().get(0);
            Set<InetNetwork> allowedIps = peer.getAllowedIps();
            if (!allowedIps.contains(InetNetwork.parse("0.0.0.0/0"))
                    || !allowedIps.contains(InetNetwork.parse("::/0"))) {
                throw new TunnelException(Failure.PROFILE);
            }
            // An all-zero local key or peer identity is well formed yet unusable.
            if (isZero(config.getInterface().getKeyPair().getPrivateKey().getBytes())
                    || isZero(peer.getPublicKey().getBytes())) {
                throw new TunnelException(Failure.PROFILE);
            }
            return config;
        } catch (Exception exception) {
            throw new TunnelException(Failure.PROFILE);
        }
    }

    private static boolean isZero(byte[] value) {
        int difference = 0;
        for (byte item : value) {
            difference |= item;
        }
        return difference == 0;
    }

    static Double rate(long previousBytes, long currentBytes, long elapsedMillis) {
        if (elapsedMillis < 500L || elapsedMillis > 15_000L
                || currentBytes < previousBytes) {
            return null;
        }
        return (currentBytes - previousBytes) * 8.0d / elapsedMillis / 1000.0d;
    }

    private static final class Connection implements Tunnel {
        final ExitSession exit;
        volatile boolean up;

        Connection(String subscriptionId) {
            exit = new ExitSession(subscriptionId, null);
        }

        @Override
        public String getName() {
            return "Northstar";
        }

        @Override
        public void onStateChange(State newState) {
            up = newState == State.UP;
        }
    }

    private record ProxyConnection(
            ExitSession exit,
            NorthstarSocksVpnService.Session session) {}

    private record VlessConnection(
            ExitSession exit,
            VlessServiceConnection service) {}

    private record Sample(long at, long received, long sent) {}

    record ExitSession(
            String subscriptionId,
            Socks5Bridge bridge,
            InetAddress tunAddress,
            long startedAtElapsed) {

        ExitSession(String subscriptionId, Socks5Bridge bridge) {
            this(subscriptionId, bridge, null);
        }

        ExitSession(String subscriptionId, Socks5Bridge bridge, InetAddress tunAddress) {
            this(subscriptionId, bridge, tunAddress, SystemClock.elapsedRealtime());
        }
    }

    private enum Failure {
        PROFILE,
        SOCKS_PROFILE,
        VLESS_PROFILE,
        PERMISSION,
        DISCONNECT_FIRST,
        START,
        SOCKS_START,
        VLESS_START,
        VLESS_NETWORK,
        VLESS_PROTECTION,
        VLESS_UNVERIFIED,
        VLESS_DNS,
        STOP
    }

    public static final class TunnelException extends Exception {
        private final Failure failure;

        private TunnelException(Failure failure) {
            this.failure = failure;
        }

        @Override
        public String getMessage() {
            return message(false);
        }

        public String message(boolean english) {
            return switch (failure) {
                case PROFILE -> english
                        ? "This WireGuard configuration is unavailable or unsupported."
                        : "Эта конфигурация WireGuard недоступна или не поддерживается.";
                case SOCKS_PROFILE -> english
                        ? "This SOCKS5 configuration is unavailable or unsupported."
                        : "Эта конфигурация SOCKS5 недоступна или не поддерживается.";
                case VLESS_PROFILE -> english
                        ? "This VLESS + REALITY profile is unavailable or unsupported."
                        : "Этот профиль VLESS + REALITY недоступен или не поддерживается.";
                case PERMISSION -> english
                        ? "Allow Northstar to set up a VPN connection."
                        : "Разрешите Northstar создать VPN-подключение.";
                case DISCONNECT_FIRST -> english
                        ? "Disconnect the current tunnel before changing the subscription."
                        : "Отключите текущий туннель перед сменой подписки.";
                case START -> english
                        ? "Android could not start the WireGuard tunnel."
                        : "Android не смог запустить туннель WireGuard.";
                case SOCKS_START -> english
                        ? "Android could not start the SOCKS5 connection."
                        : "Android не смог запустить подключение SOCKS5.";
                case VLESS_START -> english
                        ? "Android could not start the VLESS + REALITY tunnel. (NSV04)"
                        : "Android не смог запустить туннель VLESS + REALITY. (NSV04)";
                case VLESS_NETWORK -> english
                        ? "No Wi-Fi or mobile Internet connection is available. (NSV01)"
                        : "Нет доступного подключения Wi-Fi или мобильного Интернета. (NSV01)";
                case VLESS_PROTECTION -> english
                        ? "Android could not route VPN traffic through the current network. Reconnect or change networks. (NSV02)"
                        : "Android не смог передать VPN-трафик через текущую сеть. Переподключитесь или смените сеть. (NSV02)";
                case VLESS_UNVERIFIED -> english
                        ? "The VPN did not pass the Internet check. Try another network or server. (NSV03)"
                        : "VPN не прошёл проверку доступа в Интернет. Попробуйте другую сеть или сервер. (NSV03)";
                case VLESS_DNS -> english
                        ? "The current network could not resolve the VPN server. Try another network. (NSV05)"
                        : "Текущая сеть не смогла определить адрес VPN-сервера. Попробуйте другую сеть. (NSV05)";
                case STOP -> english
                        ? "Android could not confirm that the tunnel stopped. Try again."
                        : "Android не подтвердил остановку туннеля. Повторите попытку.";
            };
        }
    }

    public static final class Snapshot {
        public final boolean active;
        public final String subscriptionId;
        public final long receivedBytes;
        public final long sentBytes;
        public final long lastHandshakeMillis;
        public final Double downloadMbps;
        public final Double uploadMbps;
        public final boolean trafficAvailable;
        public final boolean socks5;
        public final boolean vless;
        private final boolean proxyConfirmed;

        private static final Snapshot INACTIVE =
                new Snapshot(false, null, 0, 0, 0, null, null, false);

        private Snapshot(boolean active, String subscriptionId, long receivedBytes,
                long sentBytes, long lastHandshakeMillis, Double downloadMbps,
                Double uploadMbps, boolean trafficAvailable) {
            this(active, subscriptionId, receivedBytes, sentBytes,
                    lastHandshakeMillis, downloadMbps, uploadMbps,
                    trafficAvailable, false, false);
        }

        private Snapshot(boolean active, String subscriptionId, long receivedBytes,
                long sentBytes, long lastHandshakeMillis, Double downloadMbps,
                Double uploadMbps, boolean trafficAvailable, boolean socks5,
                boolean proxyConfirmed) {
            this(active, subscriptionId, receivedBytes, sentBytes,
                    lastHandshakeMillis, downloadMbps, uploadMbps, trafficAvailable,
                    socks5, proxyConfirmed, false);
        }

        private Snapshot(boolean active, String subscriptionId, long receivedBytes,
                long sentBytes, long lastHandshakeMillis, Double downloadMbps,
                Double uploadMbps, boolean trafficAvailable, boolean socks5,
                boolean proxyConfirmed, boolean vless) {
            this.active = active;
            this.subscriptionId = subscriptionId;
            this.receivedBytes = receivedBytes;
            this.sentBytes = sentBytes;
            this.lastHandshakeMillis = lastHandshakeMillis;
            this.downloadMbps = downloadMbps;
            this.uploadMbps = uploadMbps;
            this.trafficAvailable = trafficAvailable;
            this.socks5 = socks5;
            this.vless = vless;
            this.proxyConfirmed = proxyConfirmed;
        }

        /** True only when the latest WireGuard handshake is recent. */
        public boolean handshakeConfirmed() {
            long now = System.currentTimeMillis();
            long age = now - lastHandshakeMillis;
            return active && lastHandshakeMillis > 0L && age >= 0L
                    && age <= HANDSHAKE_FRESH_MILLIS;
        }

        /** True when the active SOCKS5 session reports a confirmed connection. */
        public boolean proxyConfirmed() {
            return active && socks5 && proxyConfirmed;
        }

        /**
         * The connected state for the selected transport; a VLESS tunnel is active only after
         * its HTTPS check succeeded.
         */
        public boolean connectionConfirmed() {
            return vless ? active : socks5 ? proxyConfirmed() : handshakeConfirmed();
        }
    }
}
