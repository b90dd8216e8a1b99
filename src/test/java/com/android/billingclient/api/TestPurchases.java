package com.android.billingclient.api;

/** Test code only: fills the billing stand-in's purchases, the one way a test pays. */
public final class TestPurchases {

    private TestPurchases() { }

    /** A purchase the store holds, not yet acknowledged: the next purchase flow pays with it. */
    public static void add(String productId) {
        BillingClient.PURCHASES.add(new Purchase(productId, "GPA.test-" + BillingClient.PURCHASES.size(), false));
    }

    public static void clear() {
        BillingClient.PURCHASES.clear();
    }
}
