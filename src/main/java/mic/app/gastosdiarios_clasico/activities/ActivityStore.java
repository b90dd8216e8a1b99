/*
 * Shows a list of icon packs and sells them through the Google Play Billing library. On creation
 * it builds the pack list, connects a BillingClient and queries one-time product details for every
 * pack id into listProducts. A click on a pack not yet bought shows a progress dialog and launches
 * the billing flow for that id. The result comes back through onPurchasesUpdated, which either
 * acknowledges new purchases or restores already-owned ones. Each granted product is stored as a
 * true boolean under its id in SharedPreferences and marked purchased in listIconPack, then the
 * adapter is refreshed.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterStore;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Acts as its own PurchasesUpdatedListener, so the client built in startGooglePlayConnection
 * delivers billing flow results here, and as the adapter's click listener through OnPurchaseClick.
 */
public class ActivityStore extends Activity implements PurchasesUpdatedListener, AdapterStore.OnPurchaseListener {

    private static final String TAG = "BILLING_LIBRARY";

    private SharedPreferences preferences;
    private AdapterStore adapter;

    private BillingClient billingClient;
    /**
     * Set true only when setup finishes with OK and false on disconnect; executeServiceRequest
     * reads it to decide whether a new connection is needed first.
     */
    private boolean isServiceConnected = false;
    /**
     * Index of the last clicked row, kept until showDialogThanks uses it to update that row and
     * resets it; null means no row is waiting for an update.
     */
    private Integer position = null;
    /**
     * Starts empty and is replaced by the query result, so a purchase tried before the query
     * answers finds no products and stops.
     */
    private List<ProductDetails> listProducts = new ArrayList<>();
    /**
     * Created on each click for a pack not yet bought; dlgProgressDismiss closes it on every
     * ending of the purchase attempt.
     */
    private ProgressDialog dlgProgress;

    /**
     * Passed to the adapter and also read by getQueryParams and savePurchase, so it must be filled
     * before the billing connection starts.
     */
    private List<ModelIconStore> listIconPack;
    private CustomDialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // Functions
        preferences = new Functions(this).getSharedPreferences();
        customDialog = new CustomDialog(this);
        listIconPack = new IconFactory(this).getListIconPack();

        //APPEARANCE THEME
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setLayoutMain(R.id.layoutMain);

        //BUTTONS ACTION
        ImageButton imageButton1 = findViewById(R.id.imageTitle);
        imageButton1.setOnClickListener(v1 -> onBackPressed());

        // RECYCLERVIEW
        adapter = new AdapterStore(this, listIconPack);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // GOOGLE BILLING LIBRARY
        startGooglePlayConnection(this::queryGooglePlayProducts);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new SetAnalytics is built on every resume and the instance is not kept.
        new SetAnalytics(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackPressed to get the fade transition; returning false for every
        // key reports the event as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

    ///////////////////////////////////////////////////////////
    // Click in Selected Icon Pack                           //
    ///////////////////////////////////////////////////////////
    @Override
    public void OnPurchaseClick(int position, ModelIconStore item) {
        Log.i(TAG, "OnPurchaseClick(): " + item.getId());
        // The row index is stored before either branch, so it stays set even when the pack is
        // already bought and only the help dialog opens.
        this.position = position;

        if (item.isPurchased()) {
            showDialogInformation();
        } else {
            // The progress dialog opens before the purchase starts; it is closed either by a
            // failing branch of the purchase methods or at the top of onPurchasesUpdated.
            this.dlgProgress = ProgressDialog.show(this, getString(R.string.message_progress_07), getString(R.string.message_progress_05));
            startGooglePlayPurchase(item.getId());
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }

    ///////////////////////////////////////////////////////////
    // DIALOG                                                //
    ///////////////////////////////////////////////////////////
    private void showDialogInformation() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_icon_store_help, true);

        //DIALOG BUTTONS ACTION
        customDialog.setTextDialog(R.id.textTitle1);
        customDialog.setTextDialog(R.id.textTitle2);
        customDialog.setTextDialog(R.id.textCategory1);
        customDialog.setTextDialog(R.id.textCategory2);
        customDialog.setTextDialog(R.id.textCategory3);
        customDialog.setTextDialog(R.id.textCategory4);
        customDialog.setTextDialog(R.id.textCategory5);
        customDialog.setTextDialog(R.id.textAccount1);
        customDialog.setTextDialog(R.id.textAccount2);
        customDialog.setTextDialog(R.id.textAccount3);
        customDialog.setTextDialog(R.id.textAccount4);
        // Only the OK button gets a listener, and it just dismisses the dialog.
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }

    ///////////////////////////////////////////////////////////
    // CONNECT                                               //
    ///////////////////////////////////////////////////////////
    private void startGooglePlayConnection(Runnable executeOnSuccess) {
        Log.i(TAG, "startGooglePlayConnection()");
        // A new client is built on every call, so a reconnect from executeServiceRequest replaces
        // the previous one; setListener(this) routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only OK counts as ready; on any other setup code isServiceConnected stays false
                // and the queued runnable is never run.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here; the next executeServiceRequest call opens a new
                // connection.
                isServiceConnected = false;
                Log.i(TAG, "Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });
    }

    /**
     * Runs the request at once when connected, otherwise connects and runs it from
     * onBillingSetupFinished once setup returns OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");
        if (isServiceConnected) {
            runnable.run();
        } else {
            startGooglePlayConnection(runnable);
        }
    }

    ///////////////////////////////////////////////////////////
    // QUERY                                                 //
    ///////////////////////////////////////////////////////////
    private void queryGooglePlayProducts() {
        Log.i(TAG, "queryGooglePlayProducts()");
        // The onCreate path reaches here after setup succeeded, so the request runs directly. On
        // OK the result replaces listProducts even when it is empty; on failure the old list is
        // kept.
        executeServiceRequest(() -> billingClient.queryProductDetailsAsync(getQueryParams(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listProducts = skuDetailsList;
                if (!skuDetailsList.isEmpty()) logProducts();
                else Log.e(TAG, "queryGooglePlayProducts: skuDetailsList is empty!");
            } else Log.i(TAG, "Failed to access inventory: " + billingResult);
        }));
    }

    private QueryProductDetailsParams getQueryParams() {
        Log.i(TAG, "getQueryParams()");
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        // One INAPP product entry per icon pack, using the pack id as the Play product id; three
        // packs give a request for three ids.
        for (ModelIconStore item : listIconPack) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item.getId())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(list).build();
    }

    ///////////////////////////////////////////////////////////
    // LOG PRODUCTS                                          //
    ///////////////////////////////////////////////////////////
    private void logProducts() {
        Log.i(TAG, "logProducts()");
        // Only logs; products without one-time offer details are reported but stay in the list.
        for (ProductDetails productDetail : listProducts) {
            String productId = productDetail.getProductId();
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetail.getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {
                String title = offerDetails.getFormattedPrice();
                Log.i(TAG, productId + " => " + title);
            } else Log.i(TAG, "OfferDetails is null.");
        }
    }

    ///////////////////////////////////////////////////////////
    // PURCHASE                                              //
    ///////////////////////////////////////////////////////////
    private void startGooglePlayPurchase(String productId) {
        Log.i(TAG, "startGooglePlayPurchase()");
        // An empty list means the query has not answered, failed or returned nothing; the attempt
        // ends with only a log and the progress dialog closed.
        if (!listProducts.isEmpty()) {
            billingGooglePlayFlow(productId);
        } else {
            Log.i(TAG, "listProducts is empty.");
            dlgProgressDismiss();
        }
    }

    private void billingGooglePlayFlow(String productId) {
        Log.i(TAG, "billingGooglePlayFlow()");

        // Null when Play returned no details for this id, in which case the user sees a toast and
        // no flow starts.
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            BillingFlowParams.ProductDetailsParams productDetailsParam = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(productDetailsParam)).build();
            // The outcome of the flow is not read here; it arrives later in onPurchasesUpdated.
            billingClient.launchBillingFlow(this, billingFlowParams);

        } else {
            Toast.makeText(this, "productDetails is null.", Toast.LENGTH_LONG).show();
            Log.e(TAG, "productDetails is null.");
            dlgProgressDismiss();
        }
    }

    /**
     * Linear search over listProducts returning the first match by product id, or null when none
     * matches.
     */
    private ProductDetails getProductDetails(String productId) {
        for (ProductDetails offer : listProducts) {
            if (offer.getProductId().equals(productId)) {
                return offer;
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////
    // HANDLE PURCHASE                                       //
    ///////////////////////////////////////////////////////////
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "Google Play: onPurchasesUpdated()");
        // Dismissing first closes the progress dialog whatever the response code is.
        dlgProgressDismiss();
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            handleGooglePlayPurchases(purchases);
        } else {
            switch (responseCode) {
                // In the billing library 1 is USER_CANCELED and 7 is ITEM_ALREADY_OWNED; every
                // other non-OK code is shown in the error dialog.
                case 1:
                    Log.i(TAG, "User cancelled the purchase flow.");
                    Toast.makeText(ActivityStore.this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                    break;
                case 7: //ITEM-ALREADY-OWNED
                    // Uses the purchase list sent with this response; when it is null
                    // restoreGooglePurchases does nothing, so no toast appears.
                    restoreGooglePurchases(purchases);
                    break;
                default:
                    Log.w(TAG, "responseCode: " + responseCode);
                    showMessage("responseCode: " + responseCode);
            }
        }
    }

    private void handleGooglePlayPurchases(List<Purchase> purchases) {
        Log.i(TAG, "handleGooglePlayPurchases()");
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Only PURCHASED purchases are handled; pending ones are skipped and nothing is
                // granted for them.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledge the purchase, then grant it to the user
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    // Granting happens only inside this callback after the acknowledgement returns
                    // OK, so a failed acknowledgement saves nothing and shows the response code
                    // instead.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            //DETAILS
                            Log.i(TAG, "getOriginalJson(): " + purchase.getOriginalJson());
                            Log.i(TAG, "getPurchaseTime(): " + purchase.getPurchaseTime());
                            // A purchase can hold several product ids and each is saved with the
                            // same order id.
                            for (String productId : purchase.getProducts()) {
                                Log.i(TAG, "handleGooglePlayPurchase: " + productId);
                                savePurchase(productId, purchase.getOrderId());
                            }
                            // Called once for each acknowledged purchase.
                            showDialogThanks();
                        } else {
                            Log.i(TAG, "handleGooglePlayPurchase: code " + billingResult.getResponseCode());
                            showMessage("responseCode: " + billingResult.getResponseCode());
                        }
                    });
                }
            }
        } else Log.e(TAG, "purchases is null.");
    }

    private void showDialogThanks() {
        Log.i(TAG, "showDialogThanks()");
        // Posted to the main looper with a 500 ms delay, so the dialog and adapter update run on
        // the UI thread after the billing callback.
        new Handler(getMainLooper()).postDelayed(() -> {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_thanks, false);

            //DIALOG BUTTONS ACTION
            YoYo.with(Techniques.FlipInX).duration(1000).playOn(dialog.findViewById(R.id.imageIconPack));
            ImageView imageView = dialog.findViewById(R.id.imageIconPack);
            customDialog.setTextDialog(R.id.text1);
            customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());

            // Position is cleared after the first use, so a second thanks dialog from the same
            // update keeps its default image and updates no row.
            if (position != null) {
                imageView.setImageResource(listIconPack.get(position).getImage());
                adapter.notifyItemChanged(position);
                position = null;
            }
        }, 500);
    }

    ///////////////////////////////////////////////////////////
    // RESTORE PURCHASE                                      //
    ///////////////////////////////////////////////////////////
    private void restoreGooglePurchases(List<Purchase> purchases) {
        Log.i(TAG, "restoreGooglePurchases()");
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getProducts()) {
                    // Restored purchases are saved with an empty order id, which savePurchase only
                    // logs.
                    savePurchase(sku, "");
                }
            }

            new Handler(getMainLooper()).postDelayed(() -> {
                Toast.makeText(ActivityStore.this, R.string.message_purchase_02, Toast.LENGTH_SHORT).show();
                // The whole list is refreshed because the restored ids can match any rows, not
                // just the clicked one.
                adapter.notifyDataSetChanged();
            }, 500);
        }
    }

    //UTILS
    private void savePurchase(String productId, String orderId) {
        Log.i(TAG, "savePurchase() " + productId + " -> " + orderId);
        // The product id itself is the preference key; apply writes in the background, and ids not
        // found in listIconPack still get this flag.
        preferences.edit().putBoolean(productId, true).apply();
        // Only the first pack with a matching id is marked, since the loop returns on the first
        // hit.
        for (ModelIconStore item : listIconPack) {
            if (productId.equals(item.getId())) {
                item.setPurchased(true);
                return;
            }
        }
    }

    private void showMessage(String message) {
        // Also closes the progress dialog, so error paths that call this need no separate dismiss.
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
        dlgProgressDismiss();
    }

    private void dlgProgressDismiss() {
        // Guards against a click path that never created the dialog; dismissing one already closed
        // is harmless.
        if (dlgProgress != null) dlgProgress.dismiss();
    }
}
