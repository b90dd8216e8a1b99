/*
 * Guides the user through three buttons: open the DE4 package's store listing, launch that app,
 * and start ActivityDailyExpenses4Login. The third step is checked against a date kept in shared
 * preferences. If that date equals today's, the user is told to try again tomorrow instead. Back
 * navigation uses a right slide transition.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Steps for migrating data to Daily Expenses 4.
 */
public class ActivityDailyExpenses4 extends Activity {

    private static final String TAG = "DAILY_EXPENSES_4";
    /**
     * Package name of the target app, used both for the store listing and for the launch intent.
     */
    private static final String DE4 = "com.encodemx.gastosdiarios4";
    private SharedPreferences preferences;
    private Functions functions;
    private CustomDialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_expenses_4);
        // Classes
        customDialog = new CustomDialog(this);
        functions = new Functions(this);
        preferences  = functions.getSharedPreferences();
        // Initialize
        TextView textVersion = findViewById(R.id.textVersion);
        // Set
        String version = getString(R.string.database_version) + " " + functions.getAppVersion();
        textVersion.setText(version);
        // Listener
        findViewById(R.id.imageBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.buttonStep01).setOnClickListener(v -> openGooglePlay());
        findViewById(R.id.buttonStep02).setOnClickListener(v -> openDailyExpenses4());
        findViewById(R.id.buttonStep03).setOnClickListener(v -> tryToSend());
    }

    private void tryToSend() {
        String dateMigration = preferences.getString("date_migration_de4", "");
        String dateToday     = functions.getDate();
        Log.i(TAG, "dateToday: " + dateToday);
        Log.i(TAG, "dateMigration: " + dateMigration);
        // This is a plain string comparison: login opens unless the stored value matches today's
        // date string exactly, so a stored date from any other day lets it through.
        if (!dateToday.equals(dateMigration)) {
            startActivityLogin();
        }
        else {
            String message = getString(R.string.de4_message_try_tomorrow);
            // A repeat attempt on the same date ends here with an information dialog.
            customDialog.showDialog(R.string.de4_message_uploaded, message, R.layout.dialog_information);
        }
    }

    private void openGooglePlay() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + DE4)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + DE4)));
        }
    }

    private void openDailyExpenses4() {
        Log.i(TAG, "openDailyExpenses4()");
        try
        {
            // Open App.
            Intent intent = getPackageManager().getLaunchIntentForPackage(DE4);
            if (null != intent) {
                intent.setType("text/plain");
                startActivity(intent);
            } else {
                customDialog.showDialog(R.string.de4_message_error_01, "", R.layout.dialog_attention);
                Log.i(TAG, "Package not found: " + DE4);
            }
        }
        catch (android.content.ActivityNotFoundException anfe) {
            Log.e(TAG, "error: " + anfe.getMessage());
        }
    }

    private void startActivityLogin() {
        Intent intent = new Intent(this, ActivityDailyExpenses4Login.class);
        // Login opens on top of this screen, so backing out of it returns here.
        startActivity(intent);
        // Transition
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Goes back with the right slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Device back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        // Back is sent to onBackPressed so the slide animation plays; false is returned for every
        // key.
        return false;
    }
}
