package com.quararel.sbclient.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to OpenVpnService and calls onUpdate, on the main thread, once bound and on every change
 * of the service's connection state.
 */
public abstract class VPNConnector {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            OpenVpnService service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * @param isActivity whether the context is an activity; this service treats both alike
     */
    public VPNConnector(Context context, boolean isActivity) {
        context.bindService(new Intent(context, OpenVpnService.class).setAction(OpenVpnService.START_SERVICE),
                connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);
}
