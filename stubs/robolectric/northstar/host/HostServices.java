/*
 * Robolectric host part: runs the services that the app starts, starts in the foreground or
 * binds, as Android would. Robolectric only records those calls; here each service is created
 * and driven on the main looper (onCreate, onStartCommand or onBind and the connection callback,
 * stopService/stopSelf or the last unbind, then onDestroy) while the caller waits on its own
 * thread.
 */
package northstar.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class HostServices {
    private static final Map<String, Running> RUNNING = new HashMap<>();
    /** Starts and binds posted but not yet run, so stopService can tell a service is coming. */
    private static final Map<String, Integer> PENDING = new HashMap<>();

    private HostServices() {
    }

    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Set<ServiceConnection> connections = new LinkedHashSet<>();
        boolean started;
        int lastStartId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    /** The live instance of a service class, or null when it does not run. */
    public static synchronized <T extends Service> T running(Class<T> type) {
        Running running = RUNNING.get(type.getName());
        return running == null ? null : type.cast(running.controller.get());
    }

    static ComponentName start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) return null;
        String name = component.getClassName();
        pending(name, 1);
        post(() -> {
            Running running = create(name, intent);
            pending(name, -1);
            running.started = true;
            running.controller.get().onStartCommand(intent, 0, ++running.lastStartId);
        });
        return component;
    }

    static boolean stop(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) return false;
        String name = component.getClassName();
        synchronized (HostServices.class) {
            if (!RUNNING.containsKey(name) && PENDING.getOrDefault(name, 0) == 0) return false;
        }
        post(() -> stopped(name, -1));
        return true;
    }

    /** stopSelf(startId) stops only when startId is the latest start, or -1. */
    static boolean stopSelf(Service service, int startId) {
        String name = service.getClass().getName();
        Running running;
        synchronized (HostServices.class) {
            running = RUNNING.get(name);
        }
        if (running == null || running.controller.get() != service
                || (startId >= 0 && startId != running.lastStartId)) return false;
        post(() -> stopped(name, startId));
        return true;
    }

    static boolean bind(Intent intent, ServiceConnection connection) {
        ComponentName component = intent.getComponent();
        if (component == null) return false;
        String name = component.getClassName();
        pending(name, 1);
        post(() -> {
            Running running = create(name, intent);
            pending(name, -1);
            IBinder binder = running.controller.get().onBind(intent);
            running.connections.add(connection);
            if (binder != null) connection.onServiceConnected(component, binder);
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        post(() -> {
            for (Map.Entry<String, Running> entry : snapshot().entrySet()) {
                Running running = entry.getValue();
                if (!running.connections.remove(connection)) continue;
                if (running.connections.isEmpty()) {
                    running.controller.get().onUnbind(running.controller.getIntent());
                    if (!running.started) destroy(entry.getKey());
                }
            }
        });
    }

    private static void stopped(String name, int startId) {
        Running running = snapshot().get(name);
        if (running == null || (startId >= 0 && startId != running.lastStartId)) return;
        running.started = false;
        if (running.connections.isEmpty()) destroy(name);
    }

    @SuppressWarnings("unchecked")
    private static Running create(String name, Intent intent) {
        synchronized (HostServices.class) {
            Running running = RUNNING.get(name);
            if (running != null) return running;
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            Running running = new Running(Robolectric.buildService(type, intent));
            synchronized (HostServices.class) {
                RUNNING.put(name, running);
            }
            running.controller.create();
            return running;
        } catch (ClassNotFoundException missing) {
            throw new IllegalArgumentException(name, missing);
        }
    }

    private static void destroy(String name) {
        Running running;
        synchronized (HostServices.class) {
            running = RUNNING.remove(name);
        }
        if (running != null) running.controller.destroy();
    }

    private static synchronized Map<String, Running> snapshot() {
        return new HashMap<>(RUNNING);
    }

    private static synchronized void pending(String name, int change) {
        PENDING.merge(name, change, Integer::sum);
    }

    /** Everything runs on the main looper, as Android's own service callbacks do. */
    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** Forgets services of an earlier test; Robolectric resets the rest of the host. */
    static synchronized void reset() {
        RUNNING.clear();
        PENDING.clear();
    }
}
