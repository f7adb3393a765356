// Stand-in for Play Billing Library 4's BillingClient. No store is reached and it answers UNPAID: setup
// succeeds, every asked-for product comes back with a fixed local price text, there are no purchases and
// no purchase history, and a purchase flow ends USER_CANCELED. Answers arrive on the main looper.
// Only a test's own call to the testOnly* methods below makes a purchase or a history record.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The price text every product gets here: a stand-in, not a store price. */
    static final String STAND_IN_PRICE = "$1.99 (stand-in price)";

    private static boolean testPurchaseOnNextFlow;
    private static List<String> testHistorySkus = Collections.emptyList();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only (the app never calls it): the next launchBillingFlow, on any client, reports OK with
     * one PURCHASED, not yet acknowledged Purchase to its PurchasesUpdatedListener. Used once, then the
     * flows end USER_CANCELED again.
     */
    public static void testOnlyPurchaseOnNextFlow() {
        testPurchaseOnNextFlow = true;
    }

    /**
     * For tests only (the app never calls it): queryPurchaseHistoryAsync reports one record holding these
     * product ids, until set again; call with no ids to empty the history.
     */
    public static void testOnlySetPurchaseHistory(String... skus) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, skus);
        testHistorySkus = list;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Nothing is bound here, so onBillingServiceDisconnected is never called; the library's client
     * calls it when its Play service connection drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, STAND_IN_PRICE));
        }
        handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (!testHistorySkus.isEmpty()) {
            records.add(new PurchaseHistoryRecord(testHistorySkus));
        }
        handler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testPurchaseOnNextFlow) {
            testPurchaseOnNextFlow = false;
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase(Purchase.PurchaseState.PURCHASED, false, "test-purchase-token"));
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        } else {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    /**
     * Any token is acknowledged OK here, without the store check the library makes.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * A no-op here; in the library, build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here; the library's build throws when no
         * PurchasesUpdatedListener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }
}
