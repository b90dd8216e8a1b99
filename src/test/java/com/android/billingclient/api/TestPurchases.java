package com.android.billingclient.api;

/**
 * Test code only: sets the billing stand-in to paid. pay() leaves a purchase that the next purchase
 * flow of that product pays with; own() a purchase already owned and acknowledged; clear() empties
 * the store again (unpaid).
 */
public final class TestPurchases {

    public static void pay(String productId, String orderId) {
        BillingClient.PURCHASES.add(new Purchase(productId, orderId, false));
    }

    public static void own(String productId, String orderId) {
        BillingClient.PURCHASES.add(new Purchase(productId, orderId, true));
    }

    public static void clear() {
        BillingClient.PURCHASES.clear();
    }
}
