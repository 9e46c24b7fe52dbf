package com.quararel.sbclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quararel.sbclient.core.OpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays and Robolectric only records: one OpenVpnService instance,
 * handed to every bindService for it and given every intent started for it, and a main looper
 * that runs while the app's threads talk to the backend stand-in.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.onBind(new Intent(OpenVpnService.START_SERVICE)));
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock in step with the real one, and starts the services asked
     * for, until done holds; fails after 15 s.
     */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (!OpenVpnService.START_SERVICE.equals(started.getAction())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper for the given time.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end);
    }
}
