/*
 * Tests the sign-in screen. At start it fetches a remote configuration and stores its version, API
 * URL, tunnel apps address and server ips, unless the saved version already matches. It shows a
 * loader while doing this. A saved login answer is either forwarded to MainActivity or, when
 * refused, shown and cleared. Tests wait with Host.runUntil for the loader to close, the activity
 * to finish or a toast to appear. Signing in means typing a name and tapping Connect. The failure
 * paths covered are a refused user, a missing API URL and a request the backend does not serve.
 */
package com.quararel.sbclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quararel.sbclient.Host;
import com.quararel.sbclient.R;
import com.quararel.sbclient.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-4, against the backend stand-in (run through stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    /**
     * Package-visible so the other screen tests send logins to the same endpoint.
     */
    static final String LOGIN_URL = "https://billing.example/api/login.php";
    /**
     * The one text shown both for a missing API URL and for a failed request; it is matched
     * exactly, spelling included.
     */
    private static final String ERROR = "Some error occured, try after sometime.";
    private final Host host = new Host();

    private SigninActivity start() {
        return host.open(SigninActivity.class, null);
    }

    private void waitForLoader() {
        // Start must have shown a dialog; if none exists, getLatestDialog gives null and this
        // throws NullPointerException.
        host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types the username and presses Connect. */
    private static void signIn(SigninActivity activity, String username) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        activity.findViewById(R.id.buttonConnect).performClick();
    }

    private Intent nextActivity() {
        // Takes the intent off Robolectric's queue, so a second call returns the next intent or
        // null.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void firstStartStoresTheRemoteConfiguration() {
        start();
        waitForLoader();
        // The stored values must equal what the fetched configuration carried.
        assertEquals("3", UserManager.getDatabaseVersion(host.app));
        assertEquals(LOGIN_URL, UserManager.getApiUrl(host.app));
        assertEquals("https://billing.example/api/tunnel_apps.txt", UserManager.getTunnelApps(host.app));
        assertEquals("127.0.0.1", UserManager.getServerIps(host.app));
    }

    @Test
    public void theSameConfigVersionChangesNothing() {
        // A stored version equal to the fetched one means the configuration is skipped, so the API
        // URL stays empty.
        UserManager.setDatabaseVersion(host.app, "3");
        start();
        waitForLoader();
        assertEquals("", UserManager.getApiUrl(host.app));
    }

    @Test
    public void signInOfAKnownUserOpensTheMainScreen() {
        SigninActivity activity = start();
        waitForLoader();
        signIn(activity, "alice");
        // The sign-in screen finishes once it has started the next screen.
        host.runUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("alice", UserManager.getUsername(host.app));
        assertTrue(UserManager.getResponse(host.app).contains("\"status\":\"true\""));
    }

    @Test
    public void anUnknownUserSeesTheServersMessage() {
        // The version is preset so the configuration is skipped. The URL is then set by hand after
        // the loader closes, so this login goes to LOGIN_URL.
        UserManager.setDatabaseVersion(host.app, "3");
        SigninActivity activity = start();
        waitForLoader();
        UserManager.setApiUrl(host.app, LOGIN_URL);
        signIn(activity, "nobody");
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User nobody not found", ShadowToast.getTextOfLatestToast());
        // A refused sign-in must leave no saved answer.
        assertEquals("", UserManager.getResponse(host.app));
    }

    @Test
    public void aRefusedSavedLoginAndAMissingApiAddressToast() {
        // A saved answer with status false: at start the screen must toast its message and clear
        // it.
        UserManager.saveResponse(host.app, "[{\"status\":\"false\",\"message\":\"Account disabled\"}]");
        SigninActivity activity = start();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Account disabled", ShadowToast.getTextOfLatestToast());
        assertEquals("", UserManager.getResponse(host.app));

        signIn(activity, "alice");
        // Checked right after the tap with no looper run, so this toast must come at once when no
        // API URL is stored.
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRequestToasts() {
        UserManager.setDatabaseVersion(host.app, "3");
        SigninActivity activity = start();
        waitForLoader();
        // A URL the backend does not serve makes the request fail, which must give the generic
        // toast.
        UserManager.setApiUrl(host.app, "https://billing.example/api/missing.php");
        signIn(activity, "alice");
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedLoginOpensTheMainScreenAtStart() {
        // A real accepted answer saved before start sends the screen on without any typing.
        UserManager.saveResponse(host.app, MainActivityTest.login("alice"));
        SigninActivity activity = start();
        host.runUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void theRememberBoxSavesItsState() {
        SigninActivity activity = start();
        // The click must save the box's state at once, with no looper run.
        activity.findViewById(R.id.remember).performClick();
        assertTrue(UserManager.isUserSaved(host.app));
    }
}
