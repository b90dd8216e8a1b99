/*
 * Syncs purchase state from Google Play Billing into shared preferences and mirrors the license to
 * a remote license server. execute builds the billing client and connects. Once setup returns OK,
 * it queries in-app purchases and passes the same list to reviewPackIcons and reviewLicense.
 * reviewLicense follows one of two paths depending on the stored apk_license flag: server-only
 * checking, or a Google Play lookup followed by a server search or insert. All state is kept under
 * preference keys. RequestLicense.updateLicense writes the same keys through a fresh instance, so
 * both classes share this state.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelIconStore;

public class PurchaseManager implements PurchasesUpdatedListener {

    private static final String TAG = "PURCHASE_MANAGER";

    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    /**
     * Loaded once per instance; reviewPackIcons updates each entry's purchased flag in place.
     */
    private final List<ModelIconStore> listIconPack;
    /**
     * Read once in the constructor; a later setUserEmail does not change this field on an existing
     * instance.
     */
    private final String userEmail;
    /**
     * Assigned only by startGooglePlayConnection, so execute must run before any purchase query.
     */
    private BillingClient billingClient;

    /**
     * Serves both as the Google Play product id and as the preference key read by isLicensed and
     * written by setLicense.
     */
    public static final String ID_LICENSE = "daily_expenses_license";
    public static final String VERSION = "2";

    public PurchaseManager(Context context) {

        this.context = context;

        IconFactory iconFactory = new IconFactory(context);
        this.listIconPack = iconFactory.getListIconPack();

        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        userEmail = getUserEmail();
    }

    public void execute() {
        Log.i(TAG, "PurchaseManager().execute()");
        startGooglePlayConnection();
    }

    /**
     * Method for starting connection with Google Play
     */
    private void startGooglePlayConnection() {

        Log.i(TAG, "startGooglePlayConnection()");

        // setListener(this) routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK setup result ends the flow without touching stored flags.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchasesOnGooglePlay();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; calling execute again builds a new client and
                // connection.
                Log.i(TAG, "Try to restart the connection on the next request to" +
                        " Google Play by calling the startGooglePlayConnection() method.");
            }
        });
    }

    /**
     * Method to return the list of products purchased in Google Play
     */
    private void queryPurchasesOnGooglePlay() {

        Log.i(TAG, "queryPurchasesOnGooglePlay()");

        // Only one-time (INAPP) products are queried, not subscriptions.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Both reviews read the same purchase list. The license review gets a no-op
                // listener because nothing here waits for it.
                reviewPackIcons(list);
                reviewLicense(list, () -> {});
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.i(TAG, "onPurchasesUpdated()");
    }

    /**
     * Method to review the user's owned icon packs
     */
    private void reviewPackIcons(List<Purchase> list) {

        Log.i(TAG, "reviewPackIcons()");

        // Becomes true as soon as any pack is found among the purchases.
        boolean hasIcons = false;

        for (ModelIconStore modelIconStore : listIconPack) {

            // A pack absent from the list is written false, so a true value stored earlier does
            // not survive a query that no longer returns it.
            Purchase purchaseIconPack = getPurchase(modelIconStore.getId(), list);
            if (purchaseIconPack == null) {
                preferences.edit().putBoolean(modelIconStore.getId(), false).apply();
                modelIconStore.setPurchased(false);
            } else {
                preferences.edit().putBoolean(modelIconStore.getId(), true).apply();
                modelIconStore.setPurchased(true);
                hasIcons = true;
            }
        }

        // Save variable to know if some icon has been purchased
        preferences.edit().putBoolean("has_icons", hasIcons).apply();

        if (!hasIcons)
            Log.i(TAG, "User has not icons!");
    }

    /**
     * Method to review the user's owned license
     */
    private void reviewLicense(List<Purchase> list, OnFinishedListener onFinishedListener) {

        Log.i(TAG, "reviewLicense()");

        // Users without email are skipped
        if (userEmail.isEmpty()) {
            Log.i(TAG, "userEmail is empty, nothing to do...");
            return;
        }

        // Verify if the user has an APK license
        if (isApkLicense()) { // User has Apk license, check on server

            // Users with an APK license skip the Google Play lookup; only the server record is
            // checked.
            Log.i(TAG, "isApkLicense()");
            checkIsSavedOnServer(onFinishedListener);
        } else { // User has InApp license, check on Google and server

            Purchase purchase = getPurchase(ID_LICENSE, list);
            if (purchase != null) {

                String orderId = purchase.getOrderId();

                // Local flags are saved before the server call, so the license is active even if
                // the server step later fails.
                saveLicenseInApp(orderId, true);
                // Marks that a license was bought at least once; checkIsRefundIsNecessary reads
                // this flag.
                setBuyLicenseOnce(true);
                searchAndInsertLicenseOnServer(orderId, onFinishedListener);
            } else {
                Log.i(TAG, "purchase is null, nothing to do...");
                // No license purchase clears the order id and turns off the in-app, APK and
                // general license flags.
                saveLicenseInApp("", false);
                onFinishedListener.finish();
            }
        }
    }

    /**
     * Save the InApp license from Google
     * @param orderId the order id of the purchase
     * @param license true if the user has a license
     */
    private void saveLicenseInApp(String orderId, boolean license) {

        Log.i(TAG, "saveLicenseInApp(): " + orderId);

        setOrderId(orderId);
        // This path always comes from Google Play, so the APK flag is cleared.
        setApkLicense(false);
        setInAppLicense(license);
        setLicense(license);
    }

    /**
     * Method to make sure the user's data is on the server
     */
    private void searchAndInsertLicenseOnServer(String orderId, OnFinishedListener onFinishedListener) {

        Log.i(TAG, "searchAndInsertLicenseOnServer()");

        // A cached true flag skips the network entirely; the server is not contacted again until
        // saved_on_server is cleared.
        if (isSavedOnServer()) {
            Log.i(TAG, "saved on server, nothing to do...");
            onFinishedListener.finish();
            return;
        }

        RequestLicense requestLicense = new RequestLicense(context, false);

        // On a successful response RequestLicense.search also overwrites the local order id and
        // license flags from the server record before calling back.
        requestLicense.search(userEmail, userFound -> {

            Log.i(TAG, "new RequestLicense().search()");

            if (userFound) {
                Log.i(TAG, "User is found!");
                preferences.edit().putBoolean("saved_on_server", true).apply();
                onFinishedListener.finish();

            } else { // Insert the user if not exists
                String store = getStore();
                if (store.isEmpty())
                    store = "1"; // Default store when none is saved

                Log.i(TAG, "orderId: " + orderId);
                // A failed insert stores false, so the next run searches and inserts again.
                new RequestLicense(context, false).insert(userEmail, store, orderId, isInserted -> {
                    Log.i(TAG, "new RequestLicense().insert(): " + isInserted);
                    preferences.edit().putBoolean("saved_on_server", isInserted).apply();
                    onFinishedListener.finish();
                });
            }
        });
    }

    /**
     * Method to check if a license is saved on server.
     */
    private void checkIsSavedOnServer(OnFinishedListener onFinishedListener) {

        Log.i(TAG, "checkIsSavedOnServer()");

        if (isSavedOnServer()) {
            Log.i(TAG, "saved on server, nothing to do...");
            onFinishedListener.finish();
        }
        else {

            RequestLicense requestLicense = new RequestLicense(context, false);
            // APK-license users are only searched for, never inserted; the result is stored as
            // saved_on_server.
            requestLicense.search(userEmail, userFound -> {

                Log.i(TAG, "new RequestLicense().search(): " + userFound);

                preferences.edit().putBoolean("saved_on_server", userFound).apply();
                onFinishedListener.finish();
            });
        }
    }

    /**
     * Method to find the purchase that contains the given product
     */
    private Purchase getPurchase(String productId, List<Purchase> list) {

        // Returns the first purchase whose product list contains productId, or null when none
        // does, including for an empty list.
        for (Purchase purchase : list) {

            List<String> productList = purchase.getProducts();
            for (String productPurchased : productList) {

                if (productPurchased.equals(productId))
                    return purchase;
            }
        }

        return null;
    }

    // Method to check if is necessary refund the license on server
    private void checkIsRefundIsNecessary() {

        Log.i(TAG, "checkIsRefundIsNecessary()");

        // A refund sync runs only when no license is currently active but one was bought before.
        // bought_once is cleared only on server success, so a failure leaves it set for another
        // attempt.
        if (!isLicensed() && boughtLicenseOnce()) {

            Log.i(TAG, "User purchased a license once, refunds are updated on the server.");

            if (!userEmail.isEmpty()) {

                RequestLicense requestLicense = new RequestLicense(context, false);
                requestLicense.refund(userEmail, isFinished -> {

                    Log.i(TAG, "new RequestLicense().refund()");

                    if (isFinished) {
                        Log.i(TAG, "Refunds are updated on the server.");
                        setBuyLicenseOnce(false);
                    } else {
                        Log.i(TAG, "License cannot be refunded on the server.");
                    }
                });
            }

        } else {
            Log.i(TAG, "refund is not required.");
        }
    }

    /**
     * ########################################################
     * Methods to get and set data
     * ########################################################
     */
    public boolean isLicensed() {

        boolean isLicensedByDate = preferences.getBoolean("is_pro", false);
        boolean isLicensedByInApp = preferences.getBoolean(ID_LICENSE, false);

        // Either key grants the license; for example is_pro false and daily_expenses_license true
        // still returns true.
        return isLicensedByDate || isLicensedByInApp;
    }

    public void setLicense(boolean isLicensed) {

        // is_pro is written only when isValidDate returns false; otherwise it keeps its previous
        // value, while the license key is always written.
        if (!functions.isValidDate())
            preferences.edit().putBoolean("is_pro", isLicensed).apply();

        preferences.edit().putBoolean(ID_LICENSE, isLicensed).apply();
    }

    public String getUserEmail() {
        return preferences.getString("user_email", "");
    }

    public void setUserEmail(String userEmail) {
        preferences.edit().putString("user_email", userEmail).apply();
    }

    public boolean boughtLicenseOnce() {
        return preferences.getBoolean("bought_once", false);
    }

    public void setBuyLicenseOnce(boolean boughtLicenseOnce) {
        preferences.edit().putBoolean("bought_once", boughtLicenseOnce).apply();
    }

    public boolean isInAppLicense() {
        return preferences.getBoolean("in_app_license", false);
    }

    public void setInAppLicense(boolean isInAppLicense) {
        preferences.edit().putBoolean("in_app_license", isInAppLicense).apply();
    }

    public boolean isApkLicense() {
        return preferences.getBoolean("apk_license", false);
    }

    public void setApkLicense(boolean isApkLicense) {
        preferences.edit().putBoolean("apk_license", isApkLicense).apply();
    }

    public String getOrderId() {
        return preferences.getString("order_id", "");
    }

    public void setOrderId(String orderId) {
        preferences.edit().putString("order_id", orderId).apply();
    }

    public String getStore() {
        // Empty when no store was saved; searchAndInsertLicenseOnServer then falls back to "1".
        return preferences.getString("store", "");
    }

    public void setStore(String store) {
        preferences.edit().putString("store", store).apply();
    }

    public boolean isSavedOnServer() {
        return preferences.getBoolean("saved_on_server", false);
    }

    public void setSavedOnServer(boolean isSavedOnServer) {
        preferences.edit().putBoolean("saved_on_server", isSavedOnServer).apply();
    }

    /**
     * Signals that a license review finished its server step.
     */
    public interface OnFinishedListener {
        void finish();
    }
}
