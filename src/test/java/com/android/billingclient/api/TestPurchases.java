package com.android.billingclient.api;

/** Tests only: puts a product in the billing stand-in's store (BillingClient.PURCHASES), which its next purchase flow pays with. */
public class TestPurchases {

    public static void pay(String productId) {
        BillingClient.PURCHASES.add(new Purchase(productId, "GPA.test-" + productId, false));
    }

    public static void clear() {
        BillingClient.PURCHASES.clear();
    }
}
