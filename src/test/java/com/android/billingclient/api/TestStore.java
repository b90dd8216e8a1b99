package com.android.billingclient.api;

/** Test code only: fills the billing stand-in's store (BillingClient.PURCHASES), which the app never fills. */
public final class TestStore {

    /** The store holds a purchase of the product not yet acknowledged: its next purchase flow pays. */
    public static void pay(String productId) {
        BillingClient.PURCHASES.add(new Purchase(productId, "GPA.test-" + productId, false));
    }

    public static void clear() {
        BillingClient.PURCHASES.clear();
    }
}
