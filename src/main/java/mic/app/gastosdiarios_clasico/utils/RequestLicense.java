package mic.app.gastosdiarios_clasico.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLicense {

    private static final String TAG = "REQUEST_LICENSE";
    private static final String URL = "https://license-server.example/licenses/dbFunctions.php?" + "apicall=";

    private final Context context;
    private final boolean show;
    private Dialog dlgProgress;

    public RequestLicense(Context context, boolean show) {
        this.context = context;
        this.show = show;
    }

    public void search(String license_name, OnFinishedListener listener) {

        Log.i(TAG, "search()");

        // Initialise the dialog for user feedback
        showDialogProgress(license_name);

        JSONObject jsonObject = getSearchParams(license_name);
        String url = URL + "search_license";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> {

                    Log.i(TAG, response.toString());

                    if (isSuccess(response)) {
                        updateLicense(response);
                        listener.finish(found(response));
                    } else {
                        listener.finish(false);
                        Log.e(TAG, getString("message", response));
                    }

                    dismissDialogProgress();
                },
                error -> {
                    VolleyLog.d(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + error.getMessage());

                    dismissDialogProgress();
                });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "search_license");

    }

    private void updateLicense(JSONObject response) {
        String orderId = ""; String apkLicense = "0";
        if (found(response)) {
            JSONObject jsonObject = getRecord(response);
            orderId = getString("order_id", jsonObject);
            apkLicense = getString("apk_license", jsonObject);
        }

        PurchaseManager purchaseManager = new PurchaseManager(context);
        purchaseManager.setOrderId(orderId);
        purchaseManager.setLicense(found(response));

        if (apkLicense.equals("1")) {
            purchaseManager.setApkLicense(true);
            purchaseManager.setInAppLicense(false);
        } else {
            purchaseManager.setApkLicense(false);
            purchaseManager.setInAppLicense(true);
        }
    }

    public void insert(String email, String store, String orderId, OnFinishedListener listener) {

        Log.i(TAG, "insert()");

        // Initialise the dialog for user feedback
        showDialogProgress(email);

        JSONObject jsonObject = getInsertParams(email, store, orderId);
        String url = URL + "insert_license";

        // Create the request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> {
                    Log.i(TAG, response.toString());

                    listener.finish(isSuccess(response));
                    dismissDialogProgress();
                },
                error -> {
                    VolleyLog.d(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + error.getMessage());

                    dismissDialogProgress();
                });

        // Add the request to the RequestQueue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "insert_license");
    }

    public void refund(String license_name, OnFinishedListener listener) {

        Log.i(TAG, "refund()");

        JSONObject jsonObject = getSearchParams(license_name);
        String url = URL + "refund_license";

        // Create the request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> {
                    Log.i(TAG, response.toString());

                    listener.finish(isSuccess(response));
                },
                error -> {
                    VolleyLog.d(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + error.getMessage());
                });

        // Add the request to the RequestQueue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "refund_license");
    }

    /**
     * Method to show the Dialog with the server variables
     */
    private void showDialogProgress(String license_name) {

        if (show) {

            // Create the instance, remove title and show it
            dlgProgress = new Dialog(context);
            dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgProgress.setContentView(R.layout.dialog_connection);
            dlgProgress.setCancelable(true);
            dlgProgress.show();

            // Get the widgets reference from XML layout
            ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
            TextView textTitle = dlgProgress.findViewById(R.id.textTitle);

            // Set the server logo and title
            imageLogo.setImageResource(R.drawable.server);
            textTitle.setText(R.string.server);

            // Get the widgets reference from XML layout
            TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
            TextView textMessage = dlgProgress.findViewById(R.id.textMessage);
            TextView textFileName = dlgProgress.findViewById(R.id.textFileName);

            // Set the email, hide filename and write the message text
            textEmail.setText(license_name);
            textFileName.setVisibility(View.GONE);
            textMessage.setText(R.string.message_progress_07);

            // Get the widgets reference from XML layout
            Button buttonClose = dlgProgress.findViewById(R.id.buttonClose);
            buttonClose.setVisibility(View.GONE);
            buttonClose.setOnClickListener(view -> dlgProgress.dismiss());
        }
    }

    /**
     * Method to close the dialog
     */
    private void dismissDialogProgress() {
        if (show && dlgProgress != null)
            dlgProgress.dismiss();
    }

    /**
     * Method to get the parameters to search of the license
     * @param license_name email string to get the owner license
     * @return JSON object with params
     */
    private JSONObject getSearchParams(String license_name) {

        JSONObject params = new JSONObject();
        Log.i(TAG, "getParams()");

        try {
            params.put("email", license_name);
            params.put("version", "2");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get params: " + e.getMessage());
        }

        Log.i(TAG, "json: " + params);

        return params;
    }

    /**
     * Method to get the parameters to insert the license
     * @param email string to get the owner license
     * @param store indicates the store the user comes from
     * @param orderId indicates the order of purchase on google play
     * @return JSON object with params
     */
    private JSONObject getInsertParams(String email, String store, String orderId) {

        JSONObject params = new JSONObject();
        Log.i(TAG, "getParams()");

        try {
            params.put("email", email);
            params.put("version", "2");
            params.put("store", store);
            params.put("order_id", orderId);
            params.put("apk_license", "0");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get params: " + e.getMessage());
        }

        Log.i(TAG, "json: " + params);

        return params;
    }

    /**
     * Method to get the response value regarding whether a connection was successful
     * @param response The response from the server
     * @return True if the result was successfully, false otherwise
     */
    private boolean isSuccess(JSONObject response) {

        boolean isSuccess = false;
        try {
            isSuccess = response.getBoolean("success");
        } catch (JSONException e) {
            Log.e(TAG, "isSuccess(): ", e);
        }

        return isSuccess;
    }

    /**
     * Method to get the response value regarding whether the user is found in the database.
     * @param response The response from the server
     * @return True if the result was found, false otherwise
     */
    private boolean found(JSONObject response) {

        boolean found = false;
        try {
            found = response.getBoolean("found");
        } catch (JSONException e) {
            Log.e(TAG, "found(): ", e);
        }

        return found;
    }

    /**
     * Method to get a string from the response JSON object
     * @param key String with the desired key to get information
     * @param response Server response to get the key
     * @return String with the value of the key
     */
    private String getString(String key, JSONObject response) {

        String json = "";
        try {
            json = response.getString(key);
        } catch (JSONException e) {
            Log.e(TAG, "getString(): ", e);
        }

        return json;
    }

    /**
     * Method to get a JSON object from the response JSON object
     * @param response Server response to get the key
     * @return JSON object with record
     */
    private JSONObject getRecord(JSONObject response) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = response.getJSONObject("record");
        } catch (JSONException e) {
            Log.e(TAG, "getRecord(): ", e);
        }

        return jsonObject;
    }

    public interface OnFinishedListener {
        void finish(boolean isSuccess);
    }
}
