/*
 * Receives the product details for the premium screen. It stores each returned SkuDetails on the
 * activity and writes the matching product's price into the message view. When the activity was
 * opened with the purchase action, it also starts the billing flow at once.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.text.TextUtils;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rendavo.assistivetouchscreenrecorder.R;

import java.util.List;

class PremiumSkuDetailsListener
        implements SkuDetailsResponseListener {
    final BillingSetupListener listener;

    PremiumSkuDetailsListener(BillingSetupListener billingSetupListener) {
        this.listener = billingSetupListener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (SkuDetails skuDetails : list) {
                String string = skuDetails.getSku();
                String string2 = skuDetails.getPrice();
                // Every returned entry is stored here, so the last one in the list is what
                // launchBillingFlow uses.
                this.listener.activity.skuDetails = skuDetails;
                // Only the requested product's price is displayed, and only that product can
                // trigger the automatic purchase.
                if (!this.listener.productId.equals(string)) continue;
                ((TextView)this.listener.activity.findViewById(R.id.txtMessage)).setText(string2);
                // Opened with the purchase action: start the purchase right away.
                if (!TextUtils.isEmpty(this.listener.activity.getIntent().getAction()) && this.listener.activity.getIntent().getAction().equals("PURCHARSE")) {
                    PremiumActivity.startPurchase(this.listener.activity);
                }
            }
        }
    }
}
