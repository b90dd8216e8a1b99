/*
 * Fetches a live exchange rate between two currency codes from a web API through the shared Volley
 * queue. The request is queued as soon as the constructor runs, and the result arrives
 * asynchronously at the listener. On success the listener receives true and the rate as text. On a
 * network error or an unexpected response shape it receives false and "1.0", a rate that leaves
 * amounts unchanged if applied.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios_clasico.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestExchangeRate {

    private static final String TAG = "REQUEST_EXCHANGE_RATE";

    public RequestExchangeRate(String originCurrency, String destinationCurrency, OnFinished listener) {

        Log.i(TAG, "RequestExchangeRate()");

        // Currency codes are inserted as given, without URL encoding.
        String URL = "https://www.alphavantage.co/query?function=CURRENCY_EXCHANGE_RATE&from_currency=" +
                originCurrency + "&to_currency=" + destinationCurrency + "&apikey=YOUR_API_KEY";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                response -> {

                    Log.i(TAG, "response: " + response.toString());

                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());

                        // Reads the rate from a nested object. A missing key raises JSONException
                        // and falls through to the "1.0" result; the value stays a string for the
                        // caller to parse.
                        String exchangeRate = jsonObject.getJSONObject("Realtime Currency Exchange Rate").getString("5. Exchange Rate");

                        Log.i(TAG, "rate: " + exchangeRate);

                        listener.onFinish(true, exchangeRate);

                    } catch (JSONException e) {
                        Log.e(TAG, "error: " + e.getMessage());
                        listener.onFinish(false, "1.0");
                    }

                }, error -> {
                    VolleyLog.d(TAG, "error: " + error.getMessage());
                    listener.onFinish(false, "1.0");
                }
        );

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, TAG);
    }

    /**
     * isFinished is true only when the rate was found and read.
     */
    public interface OnFinished {
        void onFinish(Boolean isFinished, String exchangeRate);
    }
}
