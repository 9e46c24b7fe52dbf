/*
 * Drives the main screen under Robolectric with a Host per test. Most tests save a login answer
 * fetched from the backend, open the sign-in screen so that it starts MainActivity, and then tap
 * buttons or server rows. Host.runUntil then runs the main looper until a status text, dialog or
 * service state appears. Tests that must connect without a consent screen first make
 * VpnService.prepare return null. The consent test leaves that out, so a consent intent is started
 * for a result. Assertions read texts, row colours, saved preferences, wake locks and the
 * service's connection state.
 */
package com.quararel.sbclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quararel.sbclient.Host;
import com.quararel.sbclient.R;
import com.quararel.sbclient.api.model.ApiManager;
import com.quararel.sbclient.api.model.response.LoginResponse;
import com.quararel.sbclient.api.model.response.server.Server;
import com.quararel.sbclient.handlers.DataManager;
import com.quararel.sbclient.handlers.PrefManager;
import com.quararel.sbclient.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Jobs 5-11: the main screen and the VPN, against the backend and VPN stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Host with its own
     * service binding.
     */
    private final Host host = new Host();

    /** The backend's login answer for the user, through the app's ApiManager. */
    static String login(String username) {
        Application app = RuntimeEnvironment.getApplication();
        // The API URL is set first because a fresh app has none saved until the sign-in screen
        // stores the configuration.
        UserManager.setApiUrl(app, SigninActivityTest.LOGIN_URL);
        // The answer is passed back to the test thread through a future. onFailure turns into an
        // exception from get.
        CompletableFuture<String> answer = new CompletableFuture<>();
        ApiManager.getInstance().login(app, username, new ApiManager.OnApiResultListener() {
            @Override
            public void onSuccess(String data) {
                answer.complete(data);
            }

            @Override
            public void onFailure() {
                answer.completeExceptionally(new AssertionError("login failed"));
            }
        });
        try {
            // Waits at most 15 seconds. A timeout, an interruption or a failed login all become an
            // AssertionError that wraps the cause.
            return answer.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** alice's saved login opens the main screen, as at a start; the VPN signs in as vpnUser. */
    private ActivityController<MainActivity> signedIn(String vpnUser) {
        // The login answer is stored as a previous session would store it, which makes the sign-in
        // screen forward at once.
        UserManager.saveResponse(host.app, login("alice"));
        // This username can differ from the one used for login, which lets a test use a name the
        // VPN server refuses.
        UserManager.saveUsername(host.app, vpnUser);
        host.open(SigninActivity.class, null);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        // A condition that is already true makes runUntil do one pass: it delivers pending service
        // intents and idles the main looper for 20 ms.
        host.runUntil(() -> true);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void connectWith(Activity activity, Runnable tap) {
        tap.run();
        // The match is exact, so any change to the status wording must also be made here.
        host.runUntil(() -> text(activity, R.id.status).equals("Status : Connected"));
    }

    private View row(Activity activity, int position) {
        RecyclerView servers = activity.findViewById(R.id.servers);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. Scrolling
        // first, then running the looper, gets the row bound.
        servers.scrollToPosition(position);
        host.runUntil(() -> servers.findViewHolderForAdapterPosition(position) != null);
        return servers.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The type of the server that the last connection used. */
    private String typeOfVpnHost() {
        // Reads the host that the last connection stored, then looks up that ip in the server list
        // of the saved answer. The answer is a JSON array, and its first element holds the data.
        String vpnHost = new PrefManager(host.app, "app_data", "read").ReadString("vpnHost");
        LoginResponse response = new Gson().fromJson(UserManager.getResponse(host.app), LoginResponse[].class)[0];
        for (Server server : response.getData().getServerlist().getServer_name()) {
            if (server.getIp().equals(vpnHost)) {
                return server.getType();
            }
        }
        // Reached when the connection used a host that is not in the saved server list.
        throw new AssertionError("no server " + vpnHost);
    }

    @Test
    public void connectReachesConnectedAndDisconnectEndsIt() {
        // With prepare returning null, the VPN counts as already allowed, so Connect goes ahead
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = signedIn("alice").get();
        // The label and the value are one text, joined by a newline.
        assertEquals("Your ID :\nalice", text(activity, R.id.username));
        assertEquals("Expire:\n2099-12-31", text(activity, R.id.expiryTime));
        connectWith(activity, () -> activity.findViewById(R.id.buttonConnect).performClick());
        assertEquals("Disconnect", text(activity, R.id.buttonConnect));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSpeed).getVisibility());
        // The plain Connect button picks a type 1 server, while the row tap below picks type 3.
        assertEquals("1", typeOfVpnHost());
        // The speed text appears only after the traffic timer has run at least once.
        host.runUntil(() -> text(activity, R.id.downloadSpeed).endsWith("/s"));

        activity.findViewById(R.id.buttonConnect).performClick();
        host.runUntil(() -> text(activity, R.id.status).equals("Status : Disconnected"));
        assertEquals("Connect", text(activity, R.id.buttonConnect));
        // After disconnect the service must report state 6, the same value the row-tap test waits
        // for.
        assertEquals(6, host.service.getConnectionState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutSpeed).getVisibility());
    }

    @Test
    public void aRowTapConnectsToATypeThreeServerAndMarksTheRow() {
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = signedIn("alice").get();
        // Row 2 of the saved server list is a type 3 server, and tapping it connects straight
        // away.
        connectWith(activity, () -> row(activity, 2).performClick());
        assertEquals("3", typeOfVpnHost());
        // The row is looked up again after connecting, and its background must be a ColorDrawable
        // in the selected_row colour.
        assertEquals(ContextCompat.getColor(activity, R.color.selected_row),
                ((ColorDrawable) row(activity, 2).getBackground()).getColor());

        // Tapping another row while connected ends the connection, so the test waits for state 6.
        row(activity, 0).performClick();
        host.runUntil(() -> host.service.getConnectionState() == 6);
    }

    @Test
    public void aUserTheVpnServerRefusesEndsDisconnectedWithTheReason() {
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = signedIn("mallory").get();
        // Keeps a reference to the dialog showing before the tap, so the wait below ends only when
        // a different dialog, the refusal, becomes the latest.
        Object loader = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.buttonConnect).performClick();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != loader);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The text comes from the VPN server refusing the saved username; the earlier login itself
        // succeeded.
        assertEquals("User mallory not found", message.getText().toString());
        assertEquals("Status : Disconnected", text(activity, R.id.status));
        assertEquals("Connect", text(activity, R.id.buttonConnect));
    }

    @Test
    public void consentGivenOnTheConsentScreenConnects() {
        // The prepare result is not set here, so tapping starts the consent intent for a result
        // instead of connecting.
        MainActivity activity = signedIn("alice").get();
        activity.findViewById(R.id.buttonConnect).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK for that same intent acts as the user's consent.
        connectWith(activity, () -> shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null));
    }

    @Test
    public void resumeWhileConnectedRestoresTheConnectedLookAndTheExpiry() {
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = signedIn("alice");
        MainActivity activity = controller.get();
        connectWith(activity, () -> activity.findViewById(R.id.buttonConnect).performClick());
        ((TextView) activity.findViewById(R.id.expiryTime)).setText("");
        // Both views are reset by hand, so only onResume can bring back the expiry and the visible
        // speed row.
        activity.findViewById(R.id.layoutSpeed).setVisibility(View.INVISIBLE);
        controller.pause().resume();
        assertEquals("Expire:\n2099-12-31", text(activity, R.id.expiryTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSpeed).getVisibility());
    }

    @Test
    public void refreshLogsInAgainAndShowsTheExpiry() {
        MainActivity activity = signedIn("alice").get();
        activity.findViewById(R.id.buttonRefresh).performClick();
        // The refresh path writes a space before the colon, unlike the start and resume texts, so
        // an exact match shows that refresh set it.
        host.runUntil(() -> text(activity, R.id.expiryTime).equals("Expire :\n2099-12-31"));
    }

    @Test
    public void logOutClearsTheSavedLoginAndOpensSignIn() {
        MainActivity activity = signedIn("alice").get();
        // Log out finishes the screen, clears the saved answer and starts SigninActivity, all
        // without a looper run.
        activity.findViewById(R.id.buttonPower).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("", UserManager.getResponse(host.app));
        assertEquals(SigninActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutBeforeTheServiceHasBoundStillOpensSignIn() {
        UserManager.saveResponse(host.app, login("alice"));
        host.open(SigninActivity.class, null);
        // Only create() runs and the looper is never idled, so the binding to the service has not
        // been delivered when log out is tapped.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(host.app).getNextStartedActivity()).create().get();
        activity.findViewById(R.id.buttonPower).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSpeedsAreEachSecondsBytesFromOneMonitorAfterAResume() {
        ShadowVpnService.setPrepareResult(null);
        // The counter starts at 5000 before connecting, and each second below adds 1000.
        ShadowTrafficStats.setTotalRxBytes(5000);
        ActivityController<MainActivity> controller = signedIn("alice");
        MainActivity activity = controller.get();
        connectWith(activity, () -> activity.findViewById(R.id.buttonConnect).performClick());
        // After this pause and resume, the loop must see exactly one text update per second.
        controller.pause().resume();
        // Runs posted work first, so updates from the resume itself are not counted.
        shadowOf(Looper.getMainLooper()).idle();
        TextView download = activity.findViewById(R.id.downloadSpeed);
        int[] updates = {0};
        download.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updates[0]++;
            }
        });
        for (int second = 1; second <= 2; second++) {
            // Second 1 sets the counter to 6000 and second 2 to 7000. Each step is 1000 bytes, so
            // the text must be formatSize(1000) + "/s". The update count must equal the second; a
            // second timer would show up as extra updates.
            ShadowTrafficStats.setTotalRxBytes(5000 + 1000 * second);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(second, updates[0]);
            assertEquals(DataManager.formatSize(1000) + "/s", download.getText().toString());
        }
    }

    @Test
    public void recreatingTheScreenReleasesTheOldWakeLock() {
        ActivityController<MainActivity> controller = signedIn("alice");
        // The latest wake lock is the one this screen acquired during setup.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // recreate destroys the activity and builds it again. The old lock must be released and
        // the new screen's lock held.
        controller.recreate();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** After a process restart the static login response is gone. */
    @Test
    public void aScreenRecreatedAfterAProcessRestartReadsTheSavedLogin() throws Exception {
        // Clears the private static field by reflection, as a fresh process would have it. This
        // ties the test to the field's name.
        Field response = MainActivity.class.getDeclaredField("response");
        response.setAccessible(true);
        response.set(null, null);
        // First pass, with no login saved: building the screen must not throw.
        Robolectric.buildActivity(MainActivity.class).setup();
        host.runUntil(() -> true);

        UserManager.saveResponse(host.app, login("alice"));
        UserManager.saveUsername(host.app, "alice");
        // Cleared again so the second screen has to read the saved login instead of a value left
        // by the first.
        response.set(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Expire:\n2099-12-31", text(activity, R.id.expiryTime));
        ShadowVpnService.setPrepareResult(null);
        // Row 2 connects to a type 3 server only if the list came from the saved login.
        connectWith(activity, () -> row(activity, 2).performClick());
        assertEquals("3", typeOfVpnHost());
    }

    @Test
    public void backShowsTheExitDialog() {
        MainActivity activity = signedIn("alice").get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("What do you want to do?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Neutral must only close the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.runUntil(() -> !dialog.isShowing());
        assertTrue(!activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] home = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda keeps it in the
        // array.
        host.runUntil(() -> (home[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertTrue(home[0].hasCategory(Intent.CATEGORY_HOME));

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(activity::isFinishing);
    }
}
