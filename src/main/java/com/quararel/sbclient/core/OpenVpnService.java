package com.quararel.sbclient.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tunnel.Tunnel;

/**
 * Runs the VPN connection of the profile it is started with, off the main thread, through the
 * tunnel stand-in (stubs/tunnel). Its connection state moves 1 (authenticating), 3 (authenticated),
 * 4 (connecting), 5 (connected), or to 6 (disconnected) on refusal, failure or stopVPN; every
 * change is made on the main thread and reaches each VPNConnector.
 */
public class OpenVpnService extends VpnService {
    private static final String TAG = "OpenVpnService";
    public static final String START_SERVICE = "app.openconnect.START_SERVICE";
    public static final String EXTRA_UUID = "app.openconnect.UUID";

    public static final int AUTHENTICATING = 1;
    public static final int AUTHENTICATED = 3;
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> connectors = new ArrayList<>();
    private int connectionState = DISCONNECTED;
    /** Why the last connection ended, until startActiveDialog has shown it. */
    private String message;
    private Tunnel tunnel;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile == null) {
            Log.e(TAG, "onStartCommand: no profile for this intent");
            return START_NOT_STICKY;
        }
        // A tunnel that is still up is replaced; its end is not reported.
        final Tunnel newTunnel = new Tunnel();
        Tunnel old;
        synchronized (this) {
            old = tunnel;
            tunnel = newTunnel;
        }
        closeQuietly(old);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(newTunnel, profile);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void connect(Tunnel current, VpnProfile profile) {
        try {
            report(current, AUTHENTICATING);
            current.connect(profile.getHost(), profile.getUsername(), profile.getPassword());
            report(current, AUTHENTICATED);
            report(current, CONNECTING);
            report(current, CONNECTED);
            current.awaitEnd();
            endedBy(current, "The VPN server closed the connection");
        } catch (IOException | RuntimeException e) {
            endedBy(current, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Reports a step of a tunnel that is still the service's, so that a tunnel stopped or
     * replaced meanwhile cannot report itself connected after the stop.
     */
    private synchronized void report(Tunnel current, int state) {
        if (tunnel == current) {
            setState(state, null);
        }
    }

    /**
     * Reports the end of a tunnel that stopVPN has not already ended.
     */
    private void endedBy(Tunnel current, String reason) {
        synchronized (this) {
            if (tunnel != current) {
                return;
            }
            tunnel = null;
        }
        Log.i(TAG, "connection ended: " + reason);
        closeQuietly(current);
        setState(DISCONNECTED, reason);
    }

    private void setState(final int state, final String reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = state;
                if (reason != null) {
                    message = reason;
                }
                for (VPNConnector connector : new ArrayList<>(connectors)) {
                    connector.onUpdate(OpenVpnService.this);
                }
            }
        });
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Shows on the activity why the last connection ended, once.
     */
    public void startActiveDialog(Activity activity) {
        if (message == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        message = null;
    }

    public void stopVPN() {
        Tunnel current;
        synchronized (this) {
            current = tunnel;
            tunnel = null;
        }
        closeQuietly(current);
        setState(DISCONNECTED, null);
    }

    private static void closeQuietly(Tunnel current) {
        try {
            if (current != null) {
                current.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }

    /**
     * Bytes as B, KiB, MiB...; with mbit, the same count as bits per second in kbit/s, Mbit/s...
     */
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        if (mbit) {
            bytes = bytes * 8;
        }
        int unit = mbit ? 1000 : 1024;
        String suffix = mbit ? "bit/s" : "B";
        if (bytes < unit) {
            return bytes + " " + suffix;
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (mbit ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (mbit ? "" : "i");
        return String.format(Locale.US, "%.1f %s%s", bytes / Math.pow(unit, exp), prefix, suffix);
    }
}
