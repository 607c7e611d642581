package com.solledor.android;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The app's VPN service for WireGuard and VLESS. WireGuard starts it before bringing its tunnel
 * up; VLESS binds to it and builds its tunnel through the instance the local binder hands out.
 */
public final class NorthstarVpnService extends VpnService {
    /** The app's own bind action; the system binds with VpnService.SERVICE_INTERFACE instead. */
    static final String BIND_LOCAL = "com.solledor.android.VPN_BIND_LOCAL";
    private static final Object LIFECYCLE = new Object();
    private static Lifetime current;

    private Lifetime lifetime;
    private volatile boolean revoked;

    static void start(Context context)
            throws InterruptedException, ExecutionException, TimeoutException {
        Lifetime target;
        synchronized (LIFECYCLE) {
            // A lifetime that is being stopped belongs to the old instance; the start gets a new
            // one, which the next onCreate picks up.
            if (current == null || current.stopping) current = new Lifetime();
            target = current;
        }
        try {
            context.startService(new Intent(context, NorthstarVpnService.class));
            target.created.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException |
                RuntimeException exception) {
            stop(context);
            throw exception;
        }
    }

    /** True once the service no longer runs, waiting at most 5 s for its onDestroy. */
    static boolean stop(Context context) {
        Lifetime target;
        synchronized (LIFECYCLE) {
            target = current;
            if (target == null) return true;
            target.stopping = true;
        }
        try {
            // A stop also ends the started state of a bound instance; it is destroyed once
            // its last binding goes, as Android does.
            if (!context.stopService(new Intent(context, NorthstarVpnService.class))) {
                synchronized (LIFECYCLE) {
                    // Neither running nor on its way, so no onDestroy will come.
                    if (!target.created.isDone()) finish(target);
                }
            }
            target.destroyed.get(5, TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LIFECYCLE) {
            // A bind creates the service without start(), so it may need a lifetime of its own.
            if (current == null || current.created.isDone()) current = new Lifetime();
            lifetime = current;
            lifetime.created.complete(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after the process dies: the tunnel it served is gone by then.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && BIND_LOCAL.equals(intent.getAction())) return new Local(this);
        return super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        // Another VPN took over or consent was withdrawn; a bound tunnel then reports inactive.
        revoked = true;
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (LIFECYCLE) {
            finish(lifetime);
        }
    }

    boolean revoked() {
        return revoked;
    }

    private static void finish(Lifetime target) {
        if (current == target) current = null;
        target.destroyed.complete(null);
    }

    /** Hands the running instance to a caller in this process. */
    static final class Local extends Binder {
        private final NorthstarVpnService service;

        private Local(NorthstarVpnService service) {
            this.service = service;
        }

        NorthstarVpnService service() {
            return service;
        }
    }

    /** One instance's life, from the start or bind that creates it to its onDestroy. */
    private static final class Lifetime {
        private final CompletableFuture<Void> created = new CompletableFuture<>();
        private final CompletableFuture<Void> destroyed = new CompletableFuture<>();
        /** Written under LIFECYCLE only. */
        private boolean stopping;
    }
}
