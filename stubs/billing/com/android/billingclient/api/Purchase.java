// Billing stand-in (stubs/billing): a plain stand-in for the Play store's billing client, which
// can't be had here; only the members the app calls. See BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A new purchase of one product: purchased (state 1), not acknowledged, not auto-renewing.
 */
public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return 1;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public boolean isAutoRenewing() {
        return false;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", purchaseToken=" + purchaseToken + "}";
    }
}
