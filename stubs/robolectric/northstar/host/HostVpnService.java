/* Robolectric host part: a VpnService's stopSelf leads to onDestroy through HostServices. */
package northstar.host;

import android.app.Service;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class HostVpnService extends ShadowVpnService {
    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        HostServices.stopSelf(service, -1);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        HostServices.stopSelf(service, startId);
    }

    @Implementation
    @Override
    protected boolean stopSelfResult(int startId) {
        super.stopSelfResult(startId);
        return HostServices.stopSelf(service, startId);
    }
}
