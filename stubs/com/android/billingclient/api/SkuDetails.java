// Stand-in for Play Billing Library 4's SkuDetails: a product id and its price text. The stand-in store has
// no real prices; BillingClient gives each product a fixed local price text.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
