/*
 * Runs Dropbox's OAuth2 sign-in. onCreate builds the themed screen and starts Dropbox
 * authorization. When the activity resumes after that flow, the token Dropbox returns is written
 * to shared preferences under the key DropboxV2 reads, along with the "dropbox" and
 * "dropbox_continue" flags and a status message. A static reference to the live instance lets
 * DropboxV2.close() finish this screen.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.dropbox.core.android.Auth;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityDropboxLogin extends Activity {

    /**
     * Same preference key as DropboxV2.ACCESS_TOKEN. The two must match, or DropboxV2.isLogged
     * never sees the token stored here.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    private static final String TAG = "DROPBOX_V2";
    private SharedPreferences preferences;
    /**
     * Set false by the first onResume, so the token is read only on later resumes, when returning
     * from the authorization screen.
     */
    private boolean isFirstOpen = true;
    private TextView textMessage;

    /**
     * Holds the last created instance, until it is destroyed, so that DropboxV2.close() can finish
     * this screen.
     */
    private static Activity activityLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);
        Log.i(TAG, "Request Dropbox permission.");

        activityLogin = this;
        preferences = new Functions(this).getSharedPreferences();

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.textTitle);
        textMessage = theme.setTextView(R.id.textMessage);
        theme.setButton(R.id.buttonClose).setOnClickListener(view -> finish());

        Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume happens before the OAuth flow returns
        if (isFirstOpen) {
            isFirstOpen = false;
        } else {
            getAccessToken();
        }
    }

    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();
        // Written even when null. SharedPreferences treats putString with null as a removal, so a
        // cancelled sign-in leaves DropboxV2.isLogged false.
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
        // The token itself is a secret, so only whether one came back is logged
        Log.i(TAG, "getAccessToken(): " + (accessToken != null ? "received" : "none"));

        if (accessToken != null) {
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putBoolean("dropbox_continue", true).apply();
            textMessage.setText(R.string.message_drive_01);

            // On success the screen closes at once unless "dropbox_show_message" is true.
            // DropboxV2.startActivityLogin writes it false, so that path closes straight away.
            if (!preferences.getBoolean("dropbox_show_message", false))
                finish();
        } else {
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().putBoolean("dropbox_continue", false).apply();
            textMessage.setText(R.string.message_dropbox_03);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if the stored reference is still this instance, so destroying an older
        // screen does not drop a newer one.
        if (activityLogin == this) activityLogin = null;
    }

    public static Activity getInstance() {
        return activityLogin;
    }
}
