// Billing stand-in (stubs/billing): a plain stand-in for the Play store's billing client, which
// can't be had here; only the members the app calls. See BillingClient.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
