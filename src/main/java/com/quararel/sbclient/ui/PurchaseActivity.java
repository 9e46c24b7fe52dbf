/*
 * Shows the subscription plans that the billing library returns, lets the user pick and buy one,
 * reports the purchase to the app's server and then signs the user in. onCreate needs a Google
 * account on the device: if it finds one it builds the BillingHandler at once, otherwise it opens
 * the account chooser and builds the handler in onActivityResult. The handler reports progress
 * through onStateChange, where READY starts a subscription check, LOAD_PRODUCTS fills the plan
 * list and PURCHASED starts the acknowledgment. A plan tap stores its SKU, which the purchase
 * button later passes to openPurchase; after the server confirms, logUserIn calls the login API
 * and opens MainActivity.
 */
package com.quararel.sbclient.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quararel.sbclient.adapter.BillingAdapter;
import com.quararel.sbclient.api.model.ApiManager;
import com.quararel.sbclient.api.model.response.LoginResponse;
import com.quararel.sbclient.api.model.response.login.DataClass;
import com.quararel.sbclient.api.model.response.server.Server;
import com.quararel.sbclient.databinding.ActivityPurchaseBinding;
import com.quararel.sbclient.manager.UserManager;
import com.quararel.sbclient.utils.BillingHandler;
import com.quararel.sbclient.utils.Constants;
import com.quararel.sbclient.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity implements BillingAdapter.ItemClickListener,
        BillingHandler.OnBillingStateChange {

    private static final String TAG = "PurchaseActivity";

    /**
     * Request code for the account chooser started in onCreate, not for the purchase flow;
     * onActivityResult matches on it.
     */
    private static final int PURCHASE_REQUEST_CODE = 8888;

    private ActivityPurchaseBinding binding;

    private BillingHandler billingHandler;
    /**
     * SKU of the plan the user last tapped, and the value the purchase button passes to
     * openPurchase; it stays null until onItemClick runs, because loading products does not set
     * it.
     */
    private String toPurchaseSkuId;

    /**
     * Plans shown in the list, in the order given by BillingHandler.getSkuList; each LOAD_PRODUCTS
     * state replaces it with a new list.
     */
    private List<SkuDetails> fetchedSkuInfoList;
    List<String> consumableIds;

    /**
     * Holds this activity so the Runnable in setAdapter can hand it to the adapter, since inside
     * that anonymous class "this" is the Runnable.
     */
    private BillingAdapter.ItemClickListener listener;

    /**
     * Starts the screen from the given activity with no extras.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, PurchaseActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Both lists start empty rather than null, so setAdapter can read fetchedSkuInfoList safely
     * before any products arrive.
     */
    public PurchaseActivity() {
        fetchedSkuInfoList = new ArrayList<>();
        consumableIds = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityPurchaseBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Plans");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listener = this;
        // getEmailAddress returns an empty string when the device has no Google account, and that
        // case sends the user to the chooser.
        String emailAddress = getEmailAddress();
        if (emailAddress.equals("")) {
            // No Google account found on the device; ask the user to pick or add one
            Intent accountIntent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, true, null,
                    null, null, null);
            // The answer comes back in onActivityResult, which creates the BillingHandler only if
            // an account was chosen.
            startActivityForResult(accountIntent, PURCHASE_REQUEST_CODE);
        } else {
            billingHandler = new BillingHandler(this, this);
        }

        // Sends whatever SKU the last plan tap stored; nothing here checks that a plan was tapped
        // first.
        binding.buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHandler.openPurchase(toPurchaseSkuId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed account choice creates the handler. Cancelling the chooser, or any
        // other result, closes the screen and shows a toast, so billing never starts without an
        // account.
        if (requestCode == PURCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            billingHandler = new BillingHandler(this, this);
        } else {
            finish();
            Toast.makeText(
                    getApplicationContext(),
                    "Email is required to initiate purchase",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Collects the names of all Google accounts and returns the first, which for Google accounts
     * is the email address. The order is whatever AccountManager returns, and the result is an
     * empty string when no account exists.
     */
    private String getEmailAddress() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<>();
        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }
        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            return possibleEmails.get(0);
        }
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter and layout manager on every call instead of updating the old one,
     * passing selectedIndex to the adapter. The work is posted to the UI thread because it is
     * called from billing callbacks as well as from clicks. For example, tapping the third plan
     * calls this with 2.
     */
    private void setAdapter(final int selectedIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fetchedSkuInfoList.size() > 0) {
                    for (int i = 0; i < fetchedSkuInfoList.size(); i++) {
                        Log.e(TAG, "onStateChange: fetchedSkuInfoList [" + i + "] : " +
                                fetchedSkuInfoList.get(i).toString());
                    }
                }
                RecyclerView recyclerView = binding.plans;
                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                BillingAdapter billingAdapter = new BillingAdapter(getApplicationContext(),
                        fetchedSkuInfoList, selectedIndex);
                billingAdapter.setClickListener(listener);
                recyclerView.setAdapter(billingAdapter);
            }
        });
    }

    /**
     * Records the tapped SKU for the purchase button, then rebuilds the list with the tapped
     * position as the selected index.
     */
    @Override
    public void onItemClick(View view, String skuId, int position) {
        toPurchaseSkuId = skuId;
        setAdapter(position);
    }

    /**
     * Sends the purchase token, plan duration, email and product ID to the server. The reply must
     * be a JSON array, and only the "user_enable" value of its first object is read. Any exception
     * thrown while making the request, and any JSON parse error in the reply, is only printed, so
     * the user sees nothing in those cases.
     */
    private void sendBillingAcknowledgment(final String emailId, final String purchaseToken,
                                           final String planDuration, final String productId) {
        try {
            ApiManager.getInstance().billingAcknowledgement(
                    getApplicationContext(),
                    purchaseToken,
                    planDuration,
                    emailId,
                    productId,
                    new ApiManager.OnApiResultListener() {
                        @Override
                        public void onSuccess(final String response) {
                            Log.e(TAG, "Billing Acknowledgment onSuccess Response: " + response);
                            try {
                                JSONArray resultArray = new JSONArray(response);
                                JSONObject resultObject = resultArray.getJSONObject(0);
                                int user_enable = resultObject.getInt("user_enable");
                                Log.d(TAG, "Result Status : " + user_enable);
                                // The values 1 and 2 both count as success: the email is saved as
                                // the username and the user is logged in on the UI thread. Any
                                // other value, for example 0, takes the failure branch.
                                if (user_enable == 1 || user_enable == 2) {
                                    UserManager.saveUsername(getApplicationContext(), emailId);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    PurchaseActivity.this,
                                                    planDuration + " subscription purchased",
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                            logUserIn(emailId);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    PurchaseActivity.this,
                                                    "Failed to Acknowledge purchase",
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                    });
                                    // Unlike the toast, this call is not posted to the UI thread:
                                    // the toast is queued first, then the user is sent to the
                                    // sign-in screen.
                                    openLoginActivity();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure() {
                            Log.e(TAG, "Billing Acknowledgment onFailure: Response");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            PurchaseActivity.this,
                                            "Failed to Acknowledge purchase",
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            });
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finishAffinity closes this activity and the ones below it in the same task before
     * SigninActivity starts, so the back button cannot return to the purchase flow.
     */
    private void openLoginActivity() {
        Intent intent = new Intent(this, SigninActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.finishAffinity();
        startActivity(intent);
    }

    /**
     * Needs a stored API URL; if it is an empty string, only an error toast is shown and no
     * request is made. Otherwise it logs in with the given username and, on a "true" status, saves
     * the raw response, maps it with Gson, then on the UI thread saves the username, closes this
     * screen and opens MainActivity with the parsed response.
     */
    private void logUserIn(final String username) {
        Utils.hideKeyboard(this);
        if (UserManager.getApiUrl(getApplicationContext()).equals("")) {
            Toast.makeText(getApplicationContext(),
                    "Some error occurred, try after sometime.",
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                ApiManager.getInstance().login(getApplicationContext(),
                        username,
                        new ApiManager.OnApiResultListener() {
                            @Override
                            public void onSuccess(String response) {
                                Log.i(TAG, "onSuccess: Response: " + response);
                                try {
                                    JSONArray jsonArray = new JSONArray(response);
                                    final JSONObject json = jsonArray.getJSONObject(0);
                                    // The status is compared as the string "true", not as a JSON
                                    // boolean, and only the first element of the array is checked.
                                    if (json.getString("status").equals("true")) {
                                        UserManager.saveResponse(getApplicationContext(), response);
                                        Gson gson = new Gson();
                                        List<LoginResponse> loginResponseArrayList = gson.fromJson(response,
                                                new TypeToken<List<LoginResponse>>() {
                                                }.getType());
                                        // Gson maps the same response text again, so the first
                                        // LoginResponse describes the same object that the status
                                        // check above read.
                                        final LoginResponse loginResponse = loginResponseArrayList.get(0);
                                        int user_enable = loginResponse.getUser_enable();
                                        String message = loginResponse.getMessage();
                                        String status = loginResponse.getStatus();

                                        Log.i(TAG, "onSuccess: UserEnable : " + user_enable);
                                        Log.i(TAG, "onSuccess: Message : " + message);
                                        Log.i(TAG, "onSuccess: Status : " + status);

                                        DataClass dataClass = loginResponse.getData();
                                        if (dataClass != null) {
                                            String startDate = dataClass.getUser_start_date();
                                            String endDate = dataClass.getUser_end_date();
                                            Log.i(TAG, "onSuccess: StartDate : " + startDate);
                                            Log.i(TAG, "onSuccess: EndDate : " + endDate);

                                            // The server list is only logged here; it reaches
                                            // MainActivity inside loginResponse.
                                            List<Server> servers = dataClass.getServerlist().getServer_name();

                                            for (Server server : servers) {
                                                Log.d(TAG, "Server: " + server.toString());
                                            }

                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UserManager.saveUsername(getApplicationContext(), username);
                                                finish();
                                                MainActivity.launch(PurchaseActivity.this, username, loginResponse);
                                            }
                                        });
                                    } else {
                                        // A rejected login empties the stored response and shows
                                        // the server's own message text.
                                        UserManager.saveResponse(getApplicationContext(), "");
                                        final String message = json.getString("message");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(),
                                                        message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "Some error occurred, try after sometime.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure() {
                                Log.e(TAG, "onFailure: Response");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(),
                                                "Some error occured, try after sometime.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single entry point for BillingHandler progress. Each state is handled by its own branch, and
     * any state without a branch is only logged through errorCode; nothing is shown to the user.
     */
    @Override
    public void onStateChange(BillingHandler.State state) {
        Log.i(TAG, "onStateChange: -->" + state.name());

        if (state == BillingHandler.State.READY) {
            // Once the billing connection is ready, existing subscriptions are checked first.
            billingHandler.checkSubscription(BillingHandler.BillingType.SUBSCRIPTION);
        } else if (state == BillingHandler.State.LOAD_PRODUCTS) {
            List<SkuDetails> allSkuInfoList = billingHandler.getProducts();
            if (allSkuInfoList.size() > 0) {
                // Keep only the products in the order defined by the SKU list
                fetchedSkuInfoList = new ArrayList<>();
                List<String> skuList = BillingHandler.getSkuList();
                for (int i = 0; i < skuList.size(); i++) {
                    SkuDetails skuDetail = getDetailBySku(skuList.get(i), allSkuInfoList);
                    if (skuDetail != null)
                        fetchedSkuInfoList.add(skuDetail);
                }
                setAdapter(0);
            } else {
                // An empty product list leaves the old list and adapter as they were.
                Log.e(TAG, "onStateChange: Products not available");
            }
        } else if (state == BillingHandler.State.PURCHASED) {
            Log.i(TAG, "onStateChange: --> PURCHASED");
            // The purchase details are read back from the handler and sent on for acknowledgment.
            dealWithPurchaseSuccess();
        } else if (state == BillingHandler.State.ITEM_ALREADY_OWNED) {
            Log.i(TAG, "onStateChange: --> ITEM_ALREADY_OWNED");
            billingHandler.getAlreadyOwnedPurchase();
        } else Log.i(TAG, "onStateChange: --> " + errorCode(state));
    }

    /**
     * Takes the purchase from getAlreadyOwnedPurchase and reads only its first SKU. That SKU is
     * mapped to a duration label, and any SKU that matches none of the four plans keeps UNKNOWN.
     * The email is looked up again from the device's first Google account, not from the account
     * chosen earlier in the chooser.
     */
    private void dealWithPurchaseSuccess() {
        Purchase purchase = billingHandler.getAlreadyOwnedPurchase();
        String productId = purchase.getSkus().get(0);
        String planDuration = Constants.BillingDuration.UNKNOWN;
        if (productId.equals(Constants.SKUIds.SKU_ONE_MONTH)) {
            planDuration = Constants.BillingDuration.ONE_MONTH;
        } else if (productId.equals(Constants.SKUIds.SKU_THREE_MONTHS)) {
            planDuration = Constants.BillingDuration.THREE_MONTHS;
        } else if (productId.equals(Constants.SKUIds.SKU_SIX_MONTHS)) {
            planDuration = Constants.BillingDuration.SIX_MONTHS;
        } else if (productId.equals(Constants.SKUIds.SKU_TWELVE_MONTHS)) {
            planDuration = Constants.BillingDuration.TWELVE_MONTHS;
        }
        sendBillingAcknowledgment(getEmailAddress(), purchase.getPurchaseToken(), planDuration, productId);
    }

    /**
     * Turns a billing state into a readable label for the log. States not listed here, such as
     * READY or PURCHASED, give an empty string.
     */
    private String errorCode(BillingHandler.State state) {
        if (state == BillingHandler.State.SERVICE_DISCONNECTED) return "Service Disconnected";
        if (state == BillingHandler.State.SERVICE_TIMEOUT) return "Service Timeout";
        if (state == BillingHandler.State.FEATURE_NOT_SUPPORTED) return "Feature not supported";
        if (state == BillingHandler.State.USER_CANCELED) return "Purchase Cancelled";
        if (state == BillingHandler.State.SERVICE_UNAVAILABLE) return "Service Unavailable";
        if (state == BillingHandler.State.BILLING_UNAVAILABLE) return "Billing Unavailable";
        if (state == BillingHandler.State.ITEM_UNAVAILABLE) return "Item Unavailable";
        if (state == BillingHandler.State.DEVELOPER_ERROR) return "Developer Error";
        if (state == BillingHandler.State.ERROR) return "Unknown Error";
        if (state == BillingHandler.State.ITEM_ALREADY_OWNED) return "Item already owned";
        if (state == BillingHandler.State.ITEM_NOT_OWNED) return "Item not owned";

        return "";
    }

    /**
     * Linear search that returns the first product whose SKU equals skuId, or null if none
     * matches; the LOAD_PRODUCTS branch skips nulls, so missing SKUs just drop out of the list.
     */
    private SkuDetails getDetailBySku(String skuId, List<SkuDetails> allSkuInfoList) {
        for (int i = 0; i < allSkuInfoList.size(); i++) {
            if (allSkuInfoList.get(i).getSku().equals(skuId)) {
                return allSkuInfoList.get(i);
            }
        }
        return null;
    }
}
