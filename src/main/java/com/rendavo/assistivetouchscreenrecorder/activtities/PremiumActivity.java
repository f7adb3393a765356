/*
 * Sells the one-time premium upgrade. onCreate builds a BillingClient with this activity as the
 * purchase listener and connects it. BillingSetupListener then queries the product, and
 * PremiumSkuDetailsListener stores its SkuDetails, shows the price and, for the purchase action,
 * starts buying at once. Purchase results come back to onPurchasesUpdated, which saves the
 * purchased flag in SettingsData, shows a thank-you dialog and acknowledges new purchases.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialogOneButton;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;

import java.util.List;

public class PremiumActivity
        extends AppCompatActivity
        implements PurchasesUpdatedListener {
    /**
     * Set by PremiumSkuDetailsListener. Until then launchBillingFlow does nothing, so a tap before
     * the query answers is ignored.
     */
    SkuDetails skuDetails;
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener(){

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };
    private BillingClient billingClient;

    /**
     * These package-level accessors let the listener classes reach the private client and the
     * private launchBillingFlow.
     */
    static BillingClient getBillingClient(PremiumActivity activity) {
        return activity.billingClient;
    }

    static void startPurchase(PremiumActivity activity) {
        activity.launchBillingFlow();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, PremiumActivity.class);
    }

    public static Intent newPurchaseIntent(Context context) {
        Intent intent = new Intent(context, PremiumActivity.class);
        // This action string must match the one PremiumSkuDetailsListener compares against before
        // starting the purchase automatically.
        intent.setAction("PURCHARSE");
        return intent;
    }

    private void showThankYouDialog() {
        SettingsData settingsData = SettingsData.loadSettings(this);
        // The purchased flag is saved before the dialog and even when the activity is finishing
        // and the dialog is skipped.
        settingsData.setPurchased(true);
        settingsData.save();
        AlertDialogOneButton dialog = new AlertDialogOneButton(this, this.getString(R.string.thankyou_msg), "Have good experience with our application");
        dialog.setListener(() -> dismissDialog(dialog));
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    private void dismissDialog(AlertDialogOneButton alertDialogOneButton) {
        alertDialogOneButton.dismiss();
        // Closing the dialog also closes the premium screen.
        this.finish();
    }

    private void launchBillingFlow() {
        if (this.skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(this.skuDetails).build();
            this.billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Code 0 is the library's OK, and each reported purchase is checked. Code 1, user
        // cancelled, does nothing. Of the other codes, only 7, item already owned, marks premium
        // through the thank-you dialog; the rest are ignored.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (Purchase purchase : list) {
                this.handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
        } else {
            if (billingResult.getResponseCode() == 7) {
                this.showThankYouDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_premium);
        this.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.findViewById(R.id.txtUpdatePremium).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                launchBillingFlow();
            }
        });
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        // This product id is the one queried by BillingSetupListener and matched by
        // PremiumSkuDetailsListener.
        this.billingClient.startConnection(new BillingSetupListener(this, "assistive_touch_upgrade_to_premium"));
    }

    void handlePurchase(Purchase purchase) {
        // State 1 is the library's PURCHASED state; purchases in any other state, such as pending,
        // are left alone here.
        if (purchase.getPurchaseState() == 1) {
            this.showThankYouDialog();
            // Only purchases not yet acknowledged are sent for acknowledgement; the outcome goes
            // to acknowledgeListener.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, this.acknowledgeListener);
            }
        }
    }
}
