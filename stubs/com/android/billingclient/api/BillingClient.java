/*
 * Stand-in for Google Play Billing (not served by any registry here): a store that answers
 * unpaid. It connects, reports the purchases in PURCHASES (empty: none), describes every product
 * asked for, and ends a purchase flow with USER_CANCELED. Answers come on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * The purchases the store holds. Package-private and never filled here: only tests in this
     * package add to it. An acknowledged purchase is owned from before (its purchase flow answers
     * ITEM_ALREADY_OWNED); one not yet acknowledged is what its next purchase flow pays with.
     */
    static final List<Purchase> PURCHASES = new ArrayList<>();

    private static final double PRICE = 0.99;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // This stub always answers OK and never calls onBillingServiceDisconnected, unlike Play
        // Billing, whose connection can fail or drop.
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) list.addAll(PURCHASES);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Every product asked for is described at a fixed 0.99 in the default locale's currency,
        // whereas Play Billing describes only products the store knows.
        String price = NumberFormat.getCurrencyInstance().format(PRICE);
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            list.add(new ProductDetails(product.productId, product.productType, price));
        }
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /**
     * No purchase screen is shown here; the result comes from PURCHASES alone.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = null;
        for (Purchase item : PURCHASES) {
            if (item.getProducts().contains(productId)) purchase = item;
        }
        final BillingResult result;
        final List<Purchase> purchases;
        if (purchase == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED);
            purchases = null;
        } else if (purchase.acknowledged) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            purchases = new ArrayList<>(PURCHASES);
        } else {
            result = new BillingResult(BillingResponseCode.OK);
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub builds without a listener, whereas Play Billing throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }
}
