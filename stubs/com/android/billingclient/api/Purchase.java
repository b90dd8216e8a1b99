/*
 * Stand-in for Google Play Billing (not served by any registry here): one purchase the store
 * holds. Only tests in this package make one (see BillingClient.PURCHASES).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    private final String productId;
    private final String orderId;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String productId, String orderId, boolean acknowledged) {
        this.productId = productId;
        this.orderId = orderId;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * This stub always reports PURCHASED; Play Billing can also report a pending purchase.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /**
     * This stub derives the token from the order id instead of having a store issue it.
     */
    public String getPurchaseToken() {
        return "token-" + orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":"
                + purchaseTime + ",\"purchaseToken\":\"" + getPurchaseToken() + "\",\"acknowledged\":" + acknowledged + "}";
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
