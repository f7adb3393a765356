// Stand-in for Play Billing Library 4's PurchaseHistoryRecord: the product ids of one past purchase. The
// stand-in store has none unless a test sets them through BillingClient.testOnlySetPurchaseHistory.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {
    private final ArrayList<String> skus;

    PurchaseHistoryRecord(List<String> skus) {
        this.skus = new ArrayList<>(skus);
    }

    public ArrayList<String> getSkus() {
        return skus;
    }
}
