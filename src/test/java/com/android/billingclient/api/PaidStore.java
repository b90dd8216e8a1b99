package com.android.billingclient.api;

/** Test-only: the store holds a licence purchase that is not yet acknowledged (BillingClient.PURCHASES). */
public class PaidStore {
    public static void sell(String productId) {
        BillingClient.PURCHASES.add(new Purchase(productId, "GPA.test-1", false));
    }

    public static void clear() {
        BillingClient.PURCHASES.clear();
    }
}
