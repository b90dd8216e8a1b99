/*
 * Looks up the device's approximate city and country from its IP address through a geolocation web
 * API. The constructor queues the request on the shared Volley queue, and the listener is called
 * once, asynchronously. It receives true with an upper-cased city name and three-letter country
 * code, or false with two empty strings when the request fails or the response lacks the expected
 * fields.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios_clasico.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLocationV2 {

    private static final String TAG = "REQUEST_LOCATION";
    private static final String URL_API = "https://api.ipbase.com/v2/info?apikey=YOUR_API_KEY";

    public RequestLocationV2(OnFinished listener) {

        Log.i(TAG, "RequestLocationV2()");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL_API, null,
                response -> {
                    try {

                        // Expects data.location.country.alpha3 and data.location.city.name. Any
                        // missing level throws JSONException and yields the failure result.
                        JSONObject jsonData = response.getJSONObject("data");
                        JSONObject jsonLocation = jsonData.getJSONObject("location");

                        JSONObject jsonCountry = jsonLocation.getJSONObject("country");
                        JSONObject jsonCity = jsonLocation.getJSONObject("city");

                        String country = jsonCountry.getString("alpha3");
                        String city = jsonCity.getString("name");

                        // Both values are upper-cased before delivery, for example "Lima" becomes
                        // "LIMA".
                        listener.onFinish(true, city.toUpperCase(), country.toUpperCase());

                    } catch (JSONException e) {
                        Log.e(TAG, "catch -> RequestLocationV2(): " + e.getMessage());
                        listener.onFinish(false, "", "");
                    }
                },
                error -> {
                    Log.e(TAG, "error -> RequestLocationV2(): " + error.getMessage());
                    listener.onFinish(false, "", "");
                }
        );

        // Add the request to the RequestQueue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public interface OnFinished {
        /**
         * Callers should check isFinished before using city or country, since both are empty on
         * failure.
         */
        void onFinish(boolean isFinished, String city, String country);
    }
}
