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

    private final Context context;
    private OpenVpnService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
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
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class).setAction(OpenVpnService.START_SERVICE),
                connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Ends the binding; onUpdate is not called again.
     */
    public void unbind() {
        context.unbindService(connection);
        if (service != null) {
            service.removeConnector(this);
        }
    }

    public abstract void onUpdate(OpenVpnService service);
}
