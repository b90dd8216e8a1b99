/*
 * Reports connectivity through the ConnectivityManager that the constructor looks up once from the
 * given context.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkState {

    private final ConnectivityManager connectivityManager;

    public NetworkState(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; otherwise that network must also
        // be connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
