/*
 * Links the premium screen's billing connection to a product lookup: once PremiumActivity's
 * BillingClient finishes connecting, it asks for the details of one in-app product. The answer
 * goes to PremiumSkuDetailsListener, which reaches the activity and product id through this
 * object's fields.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;

class BillingSetupListener
        implements BillingClientStateListener {
    final PremiumActivity activity;
    final String productId;

    BillingSetupListener(PremiumActivity premiumActivity, String string) {
        this.activity = premiumActivity;
        this.productId = string;
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Response code 0 is the billing library's OK code. On any other result nothing is
        // queried, so skuDetails stays null and launchBillingFlow does nothing.
        if (billingResult.getResponseCode() == 0) {
            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add(this.productId);

            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(arrayList).setType("inapp");
            PremiumActivity.getBillingClient(this.activity).querySkuDetailsAsync(builder.build(), new PremiumSkuDetailsListener(this));
        }
    }
}
