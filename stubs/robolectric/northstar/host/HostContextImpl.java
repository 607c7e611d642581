/* Robolectric host part: routes the app's service calls to HostServices. */
package northstar.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Unlike Android, which throws IllegalArgumentException for an implicit service intent,
 * HostServices.start answers null for one.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        super.startService(service);
        return HostServices.start(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        super.startForegroundService(service);
        return HostServices.start(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        super.stopService(name);
        return HostServices.stop(name);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return HostServices.bind(service, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        HostServices.unbind(connection);
    }
}
