/*
 * Sells the PRO licence through the Google Play Billing library and also offers a rewarded video.
 * onCreate builds the themed screen and opens the billing connection. Once setup succeeds,
 * queryProduct fetches the product details and price, and startPurchase needs those details before
 * it can launch the billing flow. Google Play answers in onPurchasesUpdated: a paid licence is
 * acknowledged and then saved, while an already owned one is saved at once. saveLicense writes the
 * licence flags through PurchaseManager, registers the order on the licence server when an e-mail
 * is known, and shows the confirmation dialog.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.ads.RewardedManager;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The PRO licence: its benefits, the Google Play purchase of PurchaseManager.ID_LICENSE and the
 * "watch a video" offer. The licence is only saved for a purchase that Google Play reports.
 */
public class ActivityLicensePurchase extends Activity implements PurchasesUpdatedListener {

    /**
     * Log tag shared by every billing step, so the connection, query, purchase and acknowledge
     * messages can be filtered together.
     */
    private static final String TAG = "BILLING_LIBRARY";

    /**
     * Built in startGooglePlayConnection with this activity as its purchases listener;
     * queryProduct, startPurchase and acknowledge all go through it.
     */
    private BillingClient billingClient;
    /**
     * Null until queryProduct's answer arrives; startPurchase refuses to start while it is null,
     * which also covers a connection that failed or is still pending.
     */
    private ProductDetails productDetails;
    /**
     * Only set once a purchase flow starts, so onPurchasesUpdated checks it for null before
     * dismissing it.
     */
    private ProgressDialog dlgProgress;

    private CustomDialog customDialog;
    private PurchaseManager purchaseManager;
    private RewardedManager rewardedManager;
    private TextView textPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_purchase);

        customDialog = new CustomDialog(this);
        purchaseManager = new PurchaseManager(this);

        // Theme
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setTextView(R.id.textBenefits);
        theme.setTextView(R.id.textBenefit1);
        theme.setTextView(R.id.textBenefit2);
        theme.setTextView(R.id.textBenefit3);
        theme.setTextView(R.id.textBenefit4);
        // The price label is later replaced by the store's formatted price, or by the professional
        // label when a licence is already held.
        textPrice = theme.setTextView(R.id.textPrice);
        Button buttonBuy = theme.setButton(R.id.buttonBuy);
        TextView textWatchVideo = findViewById(R.id.textWatchVideo);

        ImageButton imageTitle = findViewById(R.id.imageTitle);
        imageTitle.setOnClickListener(v -> onBackPressed());

        // An existing licence disables buying again; queryProduct also leaves the label alone in
        // that case, so the price never overwrites it.
        if (purchaseManager.isLicensed()) {
            textPrice.setText(R.string.professional);
            buttonBuy.setEnabled(false);
        }
        buttonBuy.setOnClickListener(v -> startPurchase());

        // The offer is enabled by RewardedManager once a video has loaded. A reward gives no
        // licence: only a purchase does.
        textWatchVideo.setEnabled(false);
        // The callback only thanks the user when the video was watched to the end; nothing about
        // the licence changes here.
        rewardedManager = new RewardedManager(this, isFinished -> {
            if (isFinished) {
                Toast.makeText(this, R.string.license_video_thanks, Toast.LENGTH_SHORT).show();
            }
        });
        rewardedManager.requestRewardedAd(R.string.id_admob_rewarded, textWatchVideo, theme.getTitleTextColor());
        textWatchVideo.setOnClickListener(v -> rewardedManager.showRewardedAd());

        // Started last, after textPrice is assigned, because queryProduct's answer writes the
        // price into it.
        startGooglePlayConnection();
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackPressed so the same exit animation plays as with the title
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

    ///////////////////////////////////////////////////////////
    // CONNECT AND QUERY                                     //
    ///////////////////////////////////////////////////////////
    private void startGooglePlayConnection() {
        Log.i(TAG, "startGooglePlayConnection()");
        // enablePendingPurchases lets Google Play report purchases that are not yet paid;
        // onPurchasesUpdated only acknowledges those in the PURCHASED state.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup queries the product; any other result leaves
                // productDetails null, so the buy button only shows the message_purchase_01 toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; a new connection is made when this screen is created again.
                Log.i(TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    private void queryProduct() {
        // Asks for the details of the one in-app product PurchaseManager.ID_LICENSE.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PurchaseManager.ID_LICENSE)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        // The price is set through runOnUiThread, so the text view is only touched on the main
        // thread whatever thread delivers the answer; only the first product of the list is kept.
        billingClient.queryProductDetailsAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                productDetails = list.get(0);
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                // Without a one-time offer, or with a licence already held, the label keeps its
                // current text.
                if (offerDetails != null && !purchaseManager.isLicensed()) {
                    runOnUiThread(() -> textPrice.setText(offerDetails.getFormattedPrice()));
                }
            } else Log.i(TAG, "Failed to access the product: " + billingResult);
        });
    }

    ///////////////////////////////////////////////////////////
    // PURCHASE                                              //
    ///////////////////////////////////////////////////////////
    private void startPurchase() {
        // No details yet means the connection or the query failed or has not answered.
        if (productDetails == null) {
            Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog stays up until onPurchasesUpdated dismisses it.
        dlgProgress = ProgressDialog.show(this, getString(R.string.message_progress_07), getString(R.string.message_progress_05));
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(productDetailsParams)).build();
        // The result arrives in onPurchasesUpdated through the listener registered in
        // startGooglePlayConnection.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated()");
        if (dlgProgress != null) dlgProgress.dismiss();
        int responseCode = billingResult.getResponseCode();
        // A successful flow: each fully paid purchase that contains the licence product is
        // acknowledged, and only then saved; pending purchases are skipped.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(PurchaseManager.ID_LICENSE)) {
                    acknowledge(purchase);
                }
            }
        } else if (responseCode == 7 && purchases != null) { // ITEM-ALREADY-OWNED
            // The owned licence is restored at once, with no acknowledge step, for each purchase
            // that lists the licence product.
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(PurchaseManager.ID_LICENSE)) {
                    saveLicense(purchase.getOrderId());
                }
            }
        } else if (responseCode == 1) {
            // Code 1 gives the same toast as pressing buy before the product loaded.
            Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
        } else {
            // Any other code is shown to the user with its number for support.
            customDialog.showDialog(R.string.message_error_try_again, "responseCode: " + responseCode, R.layout.dialog_attention);
        }
    }

    private void acknowledge(Purchase purchase) {
        // Google Play refunds purchases that stay unacknowledged, so the licence is only saved
        // after this call reports OK.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Back on the UI thread, as saveLicense shows a dialog and updates the screen
                // state.
                runOnUiThread(() -> saveLicense(purchase.getOrderId()));
            } else {
                // A failed acknowledge saves nothing and only logs the code.
                Log.i(TAG, "acknowledgePurchase: code " + billingResult.getResponseCode());
            }
        });
    }

    /**
     * Saves the in-app licence as PurchaseManager does, and registers it on the licence server
     * when the user's e-mail is known.
     */
    private void saveLicense(String orderId) {
        // Apk licence off and in-app licence on record that this licence came from the store
        // purchase, with the Google Play order id beside it.
        purchaseManager.setOrderId(orderId);
        purchaseManager.setApkLicense(false);
        purchaseManager.setInAppLicense(true);
        purchaseManager.setLicense(true);
        purchaseManager.setBuyLicenseOnce(true);
        new Functions(this).setScreenPRO(true);

        String email = purchaseManager.getUserEmail();
        // With no e-mail saved, the licence is kept only on this device and no server request is
        // sent.
        if (!email.isEmpty()) {
            String store = purchaseManager.getStore();
            // A missing store falls back to "1", as ActivityLicenseRegister does; the server's
            // answer is recorded through setSavedOnServer.
            new RequestLicense(this, false).insert(email, store.isEmpty() ? "1" : store, orderId,
                    isInserted -> purchaseManager.setSavedOnServer(isInserted));
        }
        // Shown whether or not the server request was made; with no e-mail the e-mail line is
        // blank.
        showDialogPurchased(email);
    }

    private void showDialogPurchased(String email) {
        // Uses the same dialog_license_purchased layout as ActivityLicenseRegister; the close
        // button dismisses it.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.textEmail).setText(email);
        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }
}
