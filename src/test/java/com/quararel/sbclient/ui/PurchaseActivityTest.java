/*
 * Tests the plans screen with and without a Google account on the device. withAccount adds an
 * account, opens PurchaseActivity, and runs the looper until the plans list has an adapter. buy
 * waits for the row to be laid out, taps it, then taps Purchase. BillingClient.makeNextFlowPaid
 * marks only the next flow as paid. Without it the flow buys nothing, and the backend still
 * refuses that email.
 */
package com.quararel.sbclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.quararel.sbclient.Host;
import com.quararel.sbclient.R;
import com.quararel.sbclient.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 12: the plans screen, with the billing stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private final Host host = new Host();

    private PurchaseActivity withAccount(String email) {
        // The screen reads the buyer's email from an account of the com.google type.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(email, "com.google"));
        PurchaseActivity activity = host.open(PurchaseActivity.class, null);
        // Waits until an adapter is set, since the list has none when the screen opens.
        host.runUntil(() -> plans(activity).getAdapter() != null);
        return activity;
    }

    private static RecyclerView plans(Activity activity) {
        return activity.findViewById(R.id.plans);
    }

    /** Taps the plan's row, then Purchase. */
    private void buy(PurchaseActivity activity, int row) {
        // A row's holder is null until the row has been laid out.
        host.runUntil(() -> plans(activity).findViewHolderForAdapterPosition(row) != null);
        plans(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        activity.findViewById(R.id.buttonPurchase).performClick();
    }

    @Test
    public void withoutAnAccountTheChooserOpensAndCancellingFinishes() {
        PurchaseActivity activity = host.open(PurchaseActivity.class, null);
        // With no account, the screen starts a chooser for a result as soon as it opens.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the chooser must finish the screen with a toast explaining why.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals("Email is required to initiate purchase", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlansAreListedInSkuOrder() {
        PurchaseActivity activity = withAccount("buyer@example.com");
        // The child count reaches four only once every plan row has been laid out.
        host.runUntil(() -> plans(activity).getChildCount() == 4);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(((TextView) plans(activity).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        // The rows must follow the SKU order, from the shortest plan to the longest.
        assertEquals(List.of("1 month", "3 months", "6 months", "12 months"), titles);
    }

    @Test
    public void anUnpaidFlowBuysNothing() {
        PurchaseActivity activity = withAccount("window-shopper@example.com");
        buy(activity, 1);
        host.run(1000);
        // No toast and no new screen appear, and a login with that email is still refused, so the
        // unpaid flow recorded nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(MainActivityTest.login("window-shopper@example.com").contains("\"status\":\"false\""));
    }

    @Test
    public void aPaidFlowIsAcknowledgedAndSignsTheBuyerIn() {
        // Sets the login endpoint so the sign-in that follows the purchase has a URL.
        UserManager.setApiUrl(host.app, SigninActivityTest.LOGIN_URL);
        PurchaseActivity activity = withAccount("buyer@example.com");
        BillingClient.makeNextFlowPaid();
        // Row 2 is the 6-month plan, which matches the toast checked below.
        buy(activity, 2);
        Intent[] next = new Intent[1];
        host.runUntil(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("6 months subscription purchased"));
        // After the purchase, the email becomes the saved username and a successful login answer
        // is stored.
        assertEquals("buyer@example.com", UserManager.getUsername(host.app));
        assertTrue(UserManager.getResponse(host.app).contains("\"status\":\"true\""));
    }
}
