/*
 * Runs a foreground VPN service that captures all IPv4 and IPv6 traffic in a TUN interface and
 * passes it to a native tunnel engine, which forwards it through a local SOCKS5 bridge to the
 * upstream endpoint. Callers use the static start and stop methods. start publishes a Session
 * under a shared lock, launches the service, and waits for the service's worker thread to finish
 * establish and complete the session's ready future. The service attaches itself to the current
 * session in onCreate, and a scheduled probe records when HTTPS checks through the VPN last
 * succeeded. Service-side teardown goes through shutdown, which runs close once on the worker
 * thread and reports the result through the session's closed future.
 */
package com.solledor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class NorthstarSocksVpnService extends VpnService {
    private static final String START_ID = "com.solledor.android.SOCKS_VPN_START";
    private static final String CHANNEL_ID = "northstar_vpn";
    private static final int NOTIFICATION_ID = 18_322;
    private static final String TUN_IPV4 = "198.18.0.1";
    private static final String TUN_IPV6 = "fd85:b3c2:957e:5::1";

    private static final String TUN_DNS = "198.18.0.2";
    private static final int TCP_KEEPIDLE = 4;
    private static final int TCP_KEEPINTVL = 5;
    private static final int TCP_KEEPCNT = 6;
    /**
     * Guards current and each session's service link; it is static because start and stop run from
     * callers before any service instance exists.
     */
    private static final Object LIFECYCLE = new Object();
    /**
     * The session most recently started and not yet completed; complete clears it only if it still
     * matches, so a newer session is never dropped by an older one finishing.
     */
    private static Session current;

    /**
     * establish and close share this single thread, so close is queued behind an in-flight
     * establish and sees every field it set.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Kept apart from worker so a slow HTTPS check never delays close; shutdown cancels it with
     * shutdownNow.
     */
    private final ScheduledExecutorService probeWorker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Lets shutdown schedule close at most once, although onRevoke, onDestroy, probe and failure
     * paths may all call it.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * Completed by close with its success flag; onDestroy forwards that value to the session's
     * closed future.
     */
    private final CompletableFuture<Boolean> cleaned = new CompletableFuture<>();

    private Session session;
    private Socks5Bridge bridge;
    private ParcelFileDescriptor tun;
    private File configuration;
    private boolean nativeStarted;

    /**
     * Any earlier session must stop within stop's wait first, otherwise this throws
     * TimeoutException. On any failure after the service is launched, including the 10 second wait
     * expiring, the new session is stopped before rethrowing, so a caller never gets an exception
     * while a tunnel stays up.
     */
    static Session start(Context context, Socks5Profile profile)
            throws IOException,
            InterruptedException,
            ExecutionException,
            TimeoutException {
        if (!stop(context)) throw new TimeoutException();
        // resolve runs on the caller's thread before anything is published, so its IOException
        // propagates without needing a stop.
        Session session = new Session(profile.resolve(), profile);
        synchronized (LIFECYCLE) {
            current = session;
        }
        try {
            context.startForegroundService(
                    new Intent(context, NorthstarSocksVpnService.class)
                            .putExtra(START_ID, session.id));
            // Completed by establish, or exceptionally by onStartCommand, establish or complete;
            // exceptional completion arrives here as ExecutionException.
            session.ready.get(10, TimeUnit.SECONDS);
            return session;
        } catch (InterruptedException | ExecutionException | TimeoutException |
                RuntimeException exception) {
            stop(context);
            throw exception;
        }
    }

    /**
     * Returns true at once when no session exists. Otherwise it marks the session stopping so
     * establish and probe bail out, then waits up to 5 seconds for closed. Interruption, timeout
     * or failure yield false, and the interrupt flag is restored.
     */
    static boolean stop(Context context) {
        Session target;
        NorthstarSocksVpnService service;
        synchronized (LIFECYCLE) {
            target = current;
            if (target == null) return true;
            target.stopping = true;
            service = target.service;
        }
        try {
            // An attached service is shut down directly. Otherwise the system is asked to stop the
            // service, and if there was none running, no onDestroy will ever complete the session,
            // so it is completed here.
            if (service != null) service.shutdown();
            else if (!context.stopService(
                            new Intent(context, NorthstarSocksVpnService.class))) {
                synchronized (LIFECYCLE) {
                    // Re-checked under the lock because a service may have attached meanwhile, in
                    // which case its own teardown completes the session.
                    if (target.service == null) complete(target, true);
                }
            }
            return target.closed.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A service created while no session is current keeps session null, and onStartCommand then
     * stops it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LIFECYCLE) {
            session = current;
            if (session != null) session.service = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Turns away null intents, intents carrying another session's id, such as one sent for an
        // earlier session, and starts arriving after stopping began.
        if (session == null
                || intent == null
                || session.stopping
                || !session.id.equals(intent.getStringExtra(START_ID))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A repeated start command for the same session must not set up a second tunnel.
        if (session.launching) return START_NOT_STICKY;
        session.launching = true;
        try {
            Notification notification = notification();
            // From Android 14 on, the three-argument form passes an explicit foreground service
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // establish writes a file and starts native code, so it runs off the main thread.
            worker.execute(this::establish);
        } catch (RuntimeException exception) {
            session.ready.completeExceptionally(new IOException());
            shutdown();
        }
        return START_NOT_STICKY;
    }

    /**
     * stopping is checked between the costly steps so a concurrent stop aborts early. On any
     * failure, ready fails and shutdown queues close behind this task, which releases whatever
     * bridge, tunnel, file or native engine was created so far.
     */
    private void establish() {
        try {
            if (session.stopping) throw new IOException();
            // protectUpstream keeps the bridge's upstream sockets outside the VPN being built, so
            // they do not loop back into the tunnel.
            bridge = new Socks5Bridge(session.endpoint, session.profile, this::protectUpstream);
            // The bridge now holds the profile; the finally block clears it again on failure
            // paths.
            session.profile = null;
            // Written to the cache directory and deleted by close.
            configuration = File.createTempFile("northstar-socks-", ".yml", getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(configuration)) {
                stream.write(nativeConfig(bridge).getBytes(StandardCharsets.US_ASCII));
            }
            if (session.stopping) throw new IOException();
            // A /30 address plus default routes for both families send all traffic into the TUN.
            // TUN_DNS lies inside that /30 and matches the mapdns address in the native
            // configuration.
            tun = new Builder()
                    .setSession("Northstar SOCKS5")
                            .setMtu(1_400)
                            .addAddress(TUN_IPV4, 30)
                            .addRoute("0.0.0.0", 0)
                            .addAddress(TUN_IPV6, 128)
                            .addRoute("::", 0)
                            .addDnsServer(TUN_DNS)
                            .establish();
            // Builder.establish returns null when the app is not prepared for VPN use.
            if (tun == null || session.stopping) throw new IOException();
            nativeStarted = TProxyService.TProxyStartService(
                    configuration.getAbsolutePath(),
                    tun.getFd());
            if (!nativeStarted || session.stopping) throw new IOException();
            session.started = true;
            // The first probe runs immediately, then each one starts 12 seconds after the previous
            // one ends.
            probeWorker.scheduleWithFixedDelay(this::probe, 0, 12, TimeUnit.SECONDS);
            session.ready.complete(null);
        } catch (IOException | RuntimeException | LinkageError exception) {
            session.ready.completeExceptionally(new IOException());
            shutdown();
        } finally {
            session.profile = null;
        }
    }

    private static String nativeConfig(Socks5Bridge bridge) {
        return String.format(
                Locale.ROOT,
                """
                tunnel:
                  mtu: %d
                  ipv4: %s
                  ipv6: '%s'
                socks5:
                  address: 127.0.0.1
                  port: %d
                  udp: 'tcp'
                  username: '%s'
                  password: '%s'
                mapdns:
                  address: %s
                  port: 53
                  network: %s
                  netmask: %s
                  cache-size: %d
                misc:
                  connect-timeout: 6000
                  max-session-count: %d
                  log-file: /dev/null
                  log-level: error
                """,
                1_400,
                TUN_IPV4,
                TUN_IPV6,
                bridge.port(),
                bridge.username(),
                bridge.password(),
                TUN_DNS,
                "198.19.0.0",
                "255.255.0.0",
                8_192,
                64);
    }

    /**
     * Returns false only when protect fails. Keepalive starts after 30 idle seconds and sends 3
     * probes 10 seconds apart, so a silent peer is dropped about 30 + 3×10 = 60 seconds after its
     * last traffic; TCP_USER_TIMEOUT limits unacknowledged data to 45 seconds.
     */
    private boolean protectUpstream(Socket socket) {
        if (!protect(socket)) return false;
        // fromSocket holds a duplicate of the socket's descriptor, so closing it here leaves the
        // socket open.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket)) {
            FileDescriptor fd = descriptor.getFileDescriptor();
            Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, 30);
            Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, 10);
            Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, 3);
            Os.setsockoptInt(
                    fd,
                    OsConstants.IPPROTO_TCP,
                    OsConstants.TCP_USER_TIMEOUT,
                    45_000);
            socket.setKeepAlive(true);
        } catch (IOException | ErrnoException | RuntimeException ignored) {
            // Keepalive tuning is best-effort; the socket stays usable without it.
        }
        return true;
    }

    /**
     * Does nothing before start or during stop, and shuts the service down once the native engine
     * stops running. Checks run only when the active network is a VPN, and a success from either
     * endpoint refreshes lastSuccess, which confirmed reads.
     */
    private void probe() {
        if (session.stopping || !session.started) return;
        if (!session.active()) {
            shutdown();
            return;
        }
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            Network network = manager.getActiveNetwork();
            if (network == null) return;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return;
            }
            // The second endpoint is tried only if the first fails; stopping is read afterwards so
            // a probe that finishes during teardown does not refresh the timestamp.
            if ((check(network, "https://www.cloudflare.com/cdn-cgi/trace",
                    HttpURLConnection.HTTP_OK)
                    || check(
                    network,
                    "https://connectivitycheck.gstatic.com/generate_204",
                    HttpURLConnection.HTTP_NO_CONTENT))
                    && !session.stopping) {
                session.lastSuccess = SystemClock.elapsedRealtime();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Binds the request to the given network without any proxy. Redirects are not followed, so a
     * 3xx response never matches the expected code; connect and read each time out after 4
     * seconds.
     */
    private boolean check(Network network, String url, int expected) {
        if (session.stopping) return false;
        HttpsURLConnection connection = null;
        try {
            // Both URLs passed here are https, so the connection is an HttpsURLConnection.
            connection = (HttpsURLConnection) network.openConnection(new URL(url), Proxy.NO_PROXY);
            if (session.stopping) return false;
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode() == expected;
        } catch (IOException | RuntimeException exception) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onRevoke() {
        shutdown();
    }

    @Override
    public void onDestroy() {
        shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
        // The session is completed only after close finishes, on whichever thread completes
        // cleaned.
        if (session != null) cleaned.thenAccept(success -> complete(session, success));
    }

    private void shutdown() {
        // stopping is set before the once-only guard, so every caller marks the session even when
        // close is already queued.
        if (session != null) session.stopping = true;
        if (!closing.compareAndSet(false, true)) return;
        probeWorker.shutdownNow();
        // worker.shutdown still runs this queued close, after any establish that is running.
        worker.execute(this::close);
        worker.shutdown();
    }

    /**
     * The finally block closes the tunnel, deletes the file, completes cleaned and calls stopSelf
     * even if bridge.close throws. success turns false when the native engine's stop returns false
     * or closing the tunnel throws.
     */
    private void close() {
        boolean success = false;
        try {
            if (bridge != null) bridge.close();
            // If the native engine never started, there is nothing to stop and this step counts as
            // success.
            success = !nativeStarted || TProxyService.TProxyStopService();
        } finally {
            if (tun != null) {
                try {
                    tun.close();
                } catch (IOException ignored) {
                    success = false;
                }
            }
            if (configuration != null) configuration.delete();
            cleaned.complete(success);
            stopSelf();
        }
    }

    private Notification notification() {
        // Labels are in Russian when the first configured locale's language is ru, and in English
        // otherwise.
        boolean russian = "ru".equals(
                getResources().getConfiguration().getLocales().get(0).getLanguage());
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID,
                        russian ? "Подключение VPN" : "VPN connection",
                        NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification reopens MainActivity, reusing an instance already on top.
        PendingIntent content = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Northstar")
                .setContentText(russian ? "Служба SOCKS5 запущена" : "SOCKS5 service is running")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Failing ready wakes a start still waiting on it; if ready already succeeded, this has no
     * effect. closed takes only its first value, so later calls change nothing.
     */
    private static void complete(Session target, boolean success) {
        synchronized (LIFECYCLE) {
            if (current == target) current = null;
            target.profile = null;
            target.ready.completeExceptionally(new IOException());
            target.closed.complete(success);
        }
    }

    /**
     * Shared handle between a caller and the service; id ties a start intent to this session.
     */
    static final class Session {
        private final String id = UUID.randomUUID().toString();
        private final InetSocketAddress endpoint;
        private final CompletableFuture<Void> ready = new CompletableFuture<>();
        private final CompletableFuture<Boolean> closed = new CompletableFuture<>();
        private Socks5Profile profile;
        private NorthstarSocksVpnService service;
        private boolean launching;
        /**
         * These fields are read by caller and probe threads while other threads write them.
         */
        private volatile boolean started;
        private volatile boolean stopping;
        private volatile long lastSuccess;

        private Session(InetSocketAddress endpoint, Socks5Profile profile) {
            this.endpoint = endpoint;
            this.profile = profile;
        }

        boolean active() {
            return started && !stopping && TProxyService.TProxyIsRunning();
        }

        /**
         * For example, with lastSuccess at 100000 ms elapsed, a read at 150000 gives 50000 ≤ 60000
         * and true, while a read at 170000 gives false. A lastSuccess of 0 means no check has
         * succeeded yet.
         */
        boolean confirmed() {
            long success = lastSuccess;
            return active()
                    && success > 0
                    && SystemClock.elapsedRealtime() - success <= 60_000L;
        }

        /**
         * Reads the attached service's bridge, which stays null until establish creates it.
         */
        Socks5Bridge exitBridge() {
            return service.bridge;
        }

        /**
         * Returns the native engine's statistics array unchanged.
         */
        long[] traffic() {
            return TProxyService.TProxyGetStats();
        }
    }
}
