/*
 * Picks the first screen after launch and keeps the system splash screen up until that choice is
 * made. If a bundled drawable cannot be loaded, it opens ActivityAppCorrupted instead. Otherwise,
 * after a one-second delay on the main thread, it opens the welcome screen on first open, the
 * password screen when a password is enabled, or else the main screen. On the main-screen path,
 * ActivityUpdateWeeks is shown first whenever KEY_PREFERENCE is still unset.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Marks that the update-weeks step is already done. The first-open branch and
     * startActivityMain set it, and only startActivityMain reads it.
     */
    private static final String KEY_PREFERENCE = "update_weeks__2";
    private static final int DELAY = 1000;

    /**
     * Read by the splash keep-on-screen condition; it stays true until the delayed task has chosen
     * a destination.
     */
    private boolean keepSplashScreen = true;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen is skipped on this branch, so super.onCreate is called on its own
        // here.
        if (!canAccessToResources()) {
            super.onCreate(savedInstanceState);
            startActivityAppCorrupted();
        } else {
            // The splash screen library requires installSplashScreen to be called before
            // super.onCreate, which is why it comes first.
            SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
            splashScreen.setKeepOnScreenCondition(() -> keepSplashScreen);

            super.onCreate(savedInstanceState);

            Functions functions = new Functions(this);
            preferences = functions.getSharedPreferences();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                boolean firstOpen = preferences.getBoolean("first_open", true);
                boolean passwordEnabled = preferences.getBoolean("password_enabled", false);

                if (firstOpen) {
                    startActivityWelcome();
                    // Setting the flag at first open means later launches through
                    // startActivityMain go straight to ActivityMain and never see the update-weeks
                    // step.
                    preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();
                } else {
                    if (passwordEnabled)
                        startActivityPassword();
                    else
                        startActivityMain();
                }

                keepSplashScreen = false;
            }, DELAY);
        }
    }

    private void startActivityPassword() {
        Intent intent = new Intent(ActivitySplash.this, ActivityPassword.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void startActivityAppCorrupted() {
        Intent intent = new Intent(this, ActivityAppCorrupted.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startActivityMain() {
        Intent intent;

        // Example: on a device where the flag was never set, the first pass writes true and opens
        // ActivityUpdateWeeks with "start_activity_main" true; the next launch reads true and
        // opens ActivityMain directly. The password path does not go through this check.
        if (preferences.getBoolean(KEY_PREFERENCE, false)) {
            intent = new Intent(ActivitySplash.this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();
            intent = new Intent(ActivitySplash.this, ActivityUpdateWeeks.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_activity_main", true);
            startActivity(intent);
        }

        finish();
    }

    private void startActivityWelcome() {
        Intent intent = new Intent(this, ActivityWelcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private boolean canAccessToResources() {
        try {
            // Loading a resource that is missing throws Resources.NotFoundException, and that is
            // taken as a sign the app's resources are incomplete.
            ContextCompat.getDrawable(this, R.drawable.pixel);
            return true;
        } catch (Resources.NotFoundException error) {
            return false;
        }
    }
}
