/*
 * Wraps a Play Billing client for one Activity and reports outcomes as State values through a
 * single OnBillingStateChange listener. The constructor starts the connection and reports READY or
 * an error. Callers then use checkSubscription to look for existing purchases; it falls back to
 * onLoadProducts, which fetches details for four fixed product ids into skuDetailsList.
 * openPurchase needs those loaded details to launch a flow. Results arrive in onPurchasesUpdated,
 * which acknowledges new purchases. consume acts on mPurchase, the last purchase seen by any of
 * these paths.
 */
package com.quararel.sbclient.utils;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the client's purchases listener in the constructor, so results of every launched
 * flow arrive in onPurchasesUpdated.
 */
public class BillingHandler implements PurchasesUpdatedListener {
    private final static String TAG = "BillingHandler";
    private final BillingClient billingClient;
    private final OnBillingStateChange mListener;
    private final Activity activity;
    /**
     * Null until onLoadProducts succeeds; while it is null, openPurchase reports ITEM_UNAVAILABLE.
     */
    private List<SkuDetails> skuDetailsList;

    /**
     * Overwritten by each path that sees a purchase, so with several purchases in one list the
     * last one wins; consume uses this value.
     */
    private Purchase mPurchase;

    public BillingHandler(Activity activity, OnBillingStateChange listener) {
        this.activity = activity;
        this.mListener = listener;
        // The billing library requires enablePendingPurchases before build, and setListener routes
        // purchase results to this object.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The connection is asynchronous. checkSubscription does nothing before READY arrives, so
        // callers should wait for that state.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only reported; this class does not reconnect.
                mListener.onStateChange(State.SERVICE_DISCONNECTED);
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mListener.onStateChange(State.READY);
                } else {
                    mListener.onStateChange(errorCode(responseCode));
                }
            }
        });
    }

    public List<SkuDetails> getProducts() {
        return skuDetailsList;
    }

    public Purchase getAlreadyOwnedPurchase() {
        return mPurchase;
    }

    /**
     * The same fixed id list is queried for both in-app and subscription types; getBillingType
     * picks the type.
     */
    public static List<String> getSkuList(){
        List<String> skuList = new ArrayList<>();
        skuList.add("sbloccare_1_month_s1");
        skuList.add("sbloccare_1_month_s2");
        skuList.add("sbloccare_6_month_s3");
        skuList.add("sbloccare_1_year_s4");
        return skuList;
    }

    /**
     * Only unacknowledged purchases are acknowledged; an already acknowledged one produces no
     * state here. mPurchase is set in the callback whatever the result code.
     */
    private void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    mPurchase = purchase;
                    int responseCode = billingResult.getResponseCode();
                    Log.i(TAG, "onAcknowledgePurchaseResponse: "+responseCode);
                    if(responseCode== BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG, "onAcknowledgePurchaseResponse: Acknowledge Done");
                        mListener.onStateChange(State.ACKNOWLEDGE);
                    } else {
                        mListener.onStateChange(errorCode(responseCode));
                    }
                }
            });

        }
    }

    /**
     * When the client is missing or not ready, nothing is queried and no state is reported. Each
     * returned purchase reports its own state, so a list of two purchases gives two callbacks.
     */
    public void checkSubscription(BillingType purchaseType){
        try {
            if(billingClient != null && billingClient.isReady()) {
                billingClient.queryPurchasesAsync(getBillingType(purchaseType), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        Log.i(TAG, "onPurchasesUpdated: onQueryPurchasesResponse : " + list.size());
                        if(list != null && list.size() > 0) {
                            for (Purchase purchase : list) {
                                Log.i(TAG, "onPurchasesUpdated: Purchase" + purchase.toString());
                                mPurchase = purchase;
                                if (purchaseType == BillingType.PURCHASE &&
                                        purchase.getPurchaseState() == 1) {
                                    mListener.onStateChange(State.ITEM_ALREADY_OWNED);
                                } else if (purchaseType == BillingType.SUBSCRIPTION &&
                                        purchase.isAutoRenewing()) {
                                    mListener.onStateChange(State.ALREADY_SUBSCRIBED);
                                } else {
                                    // Reached by an in-app purchase that is not in the purchased
                                    // state, or by a subscription that is not auto-renewing.
                                    // Products are loaded once for each such purchase.
                                    mListener.onStateChange(State.UNSUBSCRIBED_OR_CANCELED_SUBSCRIPTION);
                                    onLoadProducts(purchaseType);
                                }
                            }
                        } else {
                            // No purchases for this type, so the products are loaded so the caller
                            // can offer them.
                            onLoadProducts(purchaseType);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while querying also falls back to loading the products.
            onLoadProducts(purchaseType);
        }

    }


    /**
     * Reports UNKNOWN without a client and NOT_READY when it is not connected. On OK the returned
     * list replaces skuDetailsList, even if it is empty, and LOAD_PRODUCTS is reported.
     */
    public void onLoadProducts(final BillingType purchaseType) {
        if (billingClient != null) {
            if(billingClient.isReady()) {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(getSkuList())
                        .setType(getBillingType(purchaseType))
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            BillingHandler.this.skuDetailsList = skuDetailsList;
                            mListener.onStateChange(State.LOAD_PRODUCTS);
                        } else {
                            mListener.onStateChange(errorCode(responseCode));
                        }
                    }
                });
            } else {
                mListener.onStateChange(State.NOT_READY);
            }
        } else {
            mListener.onStateChange(State.UNKNOWN);
        }
    }

    /**
     * Matches productId exactly against the loaded sku ids. For example, "sbloccare_6_month_s3"
     * only launches if it came back from onLoadProducts; an id with no match reports nothing.
     */
    public void openPurchase(String productId) {
        if (skuDetailsList == null) {
            mListener.onStateChange(State.ITEM_UNAVAILABLE);
            return;
        }

        for (int i = 0; i < skuDetailsList.size(); i++) {
            SkuDetails skuDetails = skuDetailsList.get(i);
            if(skuDetails.getSku().equals(productId)) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // OK here only means the flow was launched; the purchase result itself comes later
                // through onPurchasesUpdated.
                int responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mListener.onStateChange(State.LOAD_PURCHASE);
                } else {
                    mListener.onStateChange(errorCode(responseCode));
                }
                // Stops at the first matching sku, so at most one flow is launched.
                break;
            }

        }

    }

    /**
     * SUBSCRIPTION maps to the library's SUBS type and PURCHASE maps to INAPP.
     */
    private String getBillingType(final BillingType billingType) {
        return billingType == BillingType.SUBSCRIPTION ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * Returns the first available locale whose currency symbol ends the given string, or null when
     * none matches. Locales whose currency lookup throws are skipped.
     */
    private Locale findLocale(String string) {
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                if (string.endsWith(Currency.getInstance(locale).getSymbol())) {
                    return locale;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return null;
    }

    /**
     * After endConnection the client is no longer ready, so checkSubscription does nothing and
     * onLoadProducts reports NOT_READY.
     */
    public void release() {
        if(billingClient!=null) {
            billingClient.endConnection();
        }
    }

    /**
     * Consumes mPurchase, which lets that in-app product be bought again. With no purchase seen
     * yet, nothing happens and no state is reported.
     */
    public void consume(){
        if(mPurchase!=null) {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(mPurchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    int responseCode = billingResult.getResponseCode();
                    Log.i(TAG, "onConsumeResponse: Code: "+responseCode+" "+purchaseToken);
                    if(responseCode == BillingClient.BillingResponseCode.OK) {
                        mListener.onStateChange(State.CONSUME);
                    } else {
                        mListener.onStateChange(errorCode(responseCode));
                    }
                }
            });
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                Log.i(TAG, "onPurchasesUpdated: Purchase" + purchase.toString());
                mPurchase = purchase;
                handlePurchase(purchase);
            }
            mListener.onStateChange(State.PURCHASED);
        } else {
            mListener.onStateChange(errorCode(responseCode));
        }
    }

    /**
     * Maps a library response code to the State of the same name. OK and any code not listed map
     * to UNKNOWN.
     */
    private State errorCode(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return State.SERVICE_TIMEOUT;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return State.FEATURE_NOT_SUPPORTED;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return State.SERVICE_DISCONNECTED;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return State.USER_CANCELED;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return State.SERVICE_UNAVAILABLE;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return State.BILLING_UNAVAILABLE;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return State.ITEM_UNAVAILABLE;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return State.DEVELOPER_ERROR;
            case BillingClient.BillingResponseCode.ERROR:
                return State.ERROR;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return State.ITEM_ALREADY_OWNED;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return State.ITEM_NOT_OWNED;
            default:
                return State.UNKNOWN;
        }
    }

    /**
     * Both progress steps and error outcomes share this enum, so listeners distinguish them by
     * value.
     */
    public enum State {
        READY,
        LOAD_PRODUCTS,
        LOAD_PURCHASE,
        PURCHASED,
        ACKNOWLEDGE,
        CONSUME,
        ALREADY_SUBSCRIBED,
        NOT_READY,
        SERVICE_DISCONNECTED,
        SERVICE_TIMEOUT,
        FEATURE_NOT_SUPPORTED,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED,
        UNKNOWN,
        UNSUBSCRIBED_OR_CANCELED_SUBSCRIPTION
    }

    public interface OnBillingStateChange {
        void onStateChange(State state);
    }

    /**
     * Selects the library product type through getBillingType for queries and product loading.
     */
    public enum BillingType {
        PURCHASE,
        SUBSCRIPTION
    }
}
