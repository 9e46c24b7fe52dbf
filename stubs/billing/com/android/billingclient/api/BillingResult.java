// Billing stand-in (stubs/billing): a plain stand-in for the Play store's billing client, which
// can't be had here; only the members the app calls. See BillingClient.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
