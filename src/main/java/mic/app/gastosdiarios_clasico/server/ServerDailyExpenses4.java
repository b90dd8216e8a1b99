/*
 * Sends two kinds of JSON POST requests through the app's shared Volley queue: a login lookup and
 * an upload of the local database built by CreateJsonDatabase. After a successful login,
 * requestSearchUser stores the session token in shared preferences under "token". When
 * requestSendDatabase builds its request, it reads that token into the x-token header, so a login
 * must succeed before an upload for the header to carry a token. Small helpers read the responses
 * and turn missing or null keys into empty strings, empty JSON values or false instead of
 * throwing. Results go back to the caller through the two listener interfaces.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDailyExpenses4 {

    private final Context context;
    private final SharedPreferences preferences;

    private static final String TAG = "SERVER_DE4";
    public static final String ROOT = "https://backend.budget-tracker.example/api_2.0/request.php";

    /**
     * success is true whenever the server answered, even if it refused the login. found is true
     * only for status 1 with found 1. message is the subscription key, the server's message, or
     * Volley's error text.
     */
    public interface OnResponseUser {
        void onResponse(boolean success, boolean found, String message);
    }

    public interface OnResponseServer {
        void onResponse(boolean success, String message);
    }

    // ################ CONSTRUCTOR ################ //

    public ServerDailyExpenses4(Context context) {
        this.context = context;
        this.preferences = new Functions(context).getSharedPreferences();
    }

    // ################ REQUESTS ################ //

    public void requestSearchUser(String email, String password, int idService,
                                  OnResponseUser listener) {
        Log.i(TAG, "requestSearchUser()");
        // The whole request body is built before the request is queued; see getParamsLogin for its
        // shape.
        JSONObject params = getParamsLogin(email, password, idService);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ROOT,
                params,
                response -> {
                    // The response carries the session token, so it is not logged
                    Log.i(TAG, "response received");
                    // Status 1: the token is saved first, then the listener gets the found flag
                    // and the pk_subscription of the first subscription. If data or the
                    // subscription list is missing, the message is an empty string.
                    if (success(response)) {
                        String token = getToken(response);
                        JSONObject data = getData(response);
                        JSONArray subscriptions = getSubscription(data);
                        String subscription = getPkSubscription(subscriptions);
                        preferences.edit().putString("token", token).apply();
                        listener.onResponse(true, found(response), subscription);
                    } else {
                        // The server answered with another status, so the call counts as delivered
                        // (success true) but not found. The message is the server's message, or ""
                        // if it has none.
                        listener.onResponse(true, false, getMessage(response));
                    }
                },
                error -> {
                    Log.e(TAG, "requestSearchUser(): " + error.getMessage());
                    // Transport failure: success and found are both false, and the message is
                    // Volley's error text, which may be null.
                    listener.onResponse(false, false, error.getMessage());
                }
        );
        sendRequest(request);
    }

    public void requestSendDatabase(int fkSubscription, String email,
                                    OnResponseServer listener) {
        Log.i(TAG, "requestSendDatabase()");
        // The database snapshot is built on the calling thread before queueing; the arguments 1
        // and email are passed through to CreateJsonDatabase unchanged.
        JSONObject paramsDatabase = new CreateJsonDatabase(context)
                .getParamsDatabase(fkSubscription, 1, email);
        // Headers are captured now, so a token saved after this point is not sent with this
        // request.
        Map<String, String> header = getHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ROOT,
                paramsDatabase,
                response -> {
                    Log.i(TAG, "response: " + response);
                    if (success(response)) {
                        // On success the listener receives the fkSubscription passed in, as a
                        // string, rather than anything from the response.
                        listener.onResponse(true, fkSubscription + "");
                    } else {
                        listener.onResponse(false, getMessage(response));
                    }
                },
                error -> {
                    // If the error has no message, Log.e throws NullPointerException, and the
                    // catch then reports an empty message instead.
                    try {
                        Log.e(TAG, error.getMessage());
                        listener.onResponse(false, error.getMessage());
                    } catch (NullPointerException e) {
                        listener.onResponse(false, "");
                    }
                }
        ) {
            // Overrides Volley's header hook so this request sends the JSON content type and the
            // token captured above.
            @Override
            public Map<String, String> getHeaders() {
                return header;
            }
        };
        sendRequest(request);
    }

    // ################ FUNCTIONS ################ //

    private void sendRequest(JsonObjectRequest request) {
        // Each request gets an initial timeout of 0 ms, together with Volley's default retry count
        // and backoff multiplier, before joining the app-wide queue held by AppController.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds {"type_request":"json_login","server":"MAIN","get":"login","user":{...},"device":{}}.
     * A JSONException is only logged, so the returned body may be partly filled.
     */
    private JSONObject getParamsLogin(String email, String password, int idService) {
        JSONObject params = new JSONObject();
        try {
            params.put("type_request", "json_login");
            params.put("server", "MAIN");
            params.put("get", "login");
            params.put("user", getJsonUser(email, password, idService));
            params.put("device", new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "getParamsLogin() " + e.getMessage());
        }
        return params;
    }

    private JSONObject getJsonUser(String email, String password, int idService) {
        JSONObject json = new JSONObject();
        try {
            json.put("table","user_accounts");
            json.put("email",email);
            json.put("password",password);
            json.put("service",idService);
        } catch (JSONException e) {
            Log.e(TAG,"getJsonUSer(): " + e.getMessage());
        }
        return json;
    }

    /**
     * With no saved login the x-token header is an empty string.
     */
    private Map<String, String> getHeaders() {
        String token = preferences.getString("token", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-token", token);
        return headers;
    }

    /**
     * Only an integer status equal to 1 counts as success; a missing or non-numeric status yields
     * false.
     */
    private boolean success(JSONObject response) {
        try {
            int status = response.getInt("status");
            return status == 1;
        } catch (JSONException e) {
            Log.e(TAG, "success(): " + e.getMessage());
            return false;
        }
    }

    /**
     * Same rule as success(): found must be the integer 1, and anything else or a missing key
     * gives false.
     */
    public boolean found(JSONObject response) {
        try {
            int found = response.getInt("found");
            return found == 1;
        } catch (JSONException e) {
            Log.e(TAG, "found(): " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing key and a JSON null both give "", so listeners never receive a null message from
     * the server path.
     */
    private String getMessage(JSONObject response) {
        try {
            return response.has("message") && !response.isNull("message")
                    ? response.getString("message") : "";
        } catch (JSONException e) {
            Log.e(TAG, "getMessage(): " + e.getMessage());
            return "";
        }
    }

    /**
     * A missing, null or non-object data gives an empty object, which makes the later subscription
     * lookup fall back to an empty array.
     */
    public JSONObject getData(JSONObject response) {
        try {
            return response.has("data") && !response.isNull("data")
                    ? response.getJSONObject("data") : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private String getString(JSONObject response, String key) {
        try {
            return response.has(key) && !response.isNull(key)
                    ? response.getString(key) : "";
        } catch (JSONException e) {
            Log.e(TAG, "getString(): " + e.getMessage());
            return "";
        }
    }

    /**
     * A missing or non-array subscription yields an empty array, which getPkSubscription then
     * turns into "".
     */
    public JSONArray getSubscription(JSONObject data) {
        try {
            return data.getJSONArray("subscription");
        } catch (JSONException e) {
            Log.e(TAG, "getSubscription(): " + e.getMessage());
            return new JSONArray();
        }
    }

    /**
     * Only the first entry is read. For [] getJSONObject(0) throws and the result is "". For
     * [{"pk_subscription":7}] getString converts the number and returns "7".
     */
    public String getPkSubscription(JSONArray subscriptions) {
        try {
            JSONObject subscription = subscriptions.getJSONObject(0);
            return getString(subscription, "pk_subscription");
        } catch (JSONException e) {
            Log.e(TAG, "getFkSubscription(): " + e.getMessage());
            return "";
        }
    }

    /**
     * A missing token or a JSON null gives "", and that empty value is then what gets saved to
     * preferences.
     */
    public String getToken(JSONObject response){
        try {
            return response.has("token") && !response.isNull("token")
                    ? response.getString("token") : "";
        } catch (JSONException e) {
            Log.e(TAG,"getToken(): " + e.getMessage());
            return "";
        }
    }

    // ################ DEVELOPER ################ //

    private void writeToFile(String data, byte[] params) {
        // Writes the bytes of params to a file named by data inside FileManager's temporary
        // folder; IO errors are logged only.
        Log.i(TAG, "writeToFile()");
        try {
            File root = new FileManager(context).getFolderTemporary();
            File textFile = new File(root, data);
            FileOutputStream outputStream = new FileOutputStream(textFile);
            outputStream.write(params);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "writeToFile(): " + e.getMessage());
        }
    }
}
