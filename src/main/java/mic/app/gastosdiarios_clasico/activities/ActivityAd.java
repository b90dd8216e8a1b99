/*
 * Shows a promotional screen for another store listing. A button opens that listing with a view
 * intent, and the back image and device back key leave with a right slide transition. A check box
 * saves the user's choice in shared preferences, and analytics are reported again on every resume.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * IOS advertising.
 */
public class ActivityAd extends Activity {

    private static final String TAG = "IOS_ADD_ACTIVITY";

    /**
     * Obtained from Functions in onCreate before the check box listener is attached; that listener
     * writes through it.
     */
    private SharedPreferences preferences;

    /**
     * Using Activity life cycle onCreate().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View
        setContentView(R.layout.activity_ad);
        preferences = new Functions(this).getSharedPreferences();
        // Initialize
        ImageView imageBack    = findViewById(R.id.imageBack);
        Button buttonAppStore  = findViewById(R.id.buttonAppStore);
        CheckBox checkCancelAd = findViewById(R.id.checkCancelAd);
        // Listener
        buttonAppStore.setOnClickListener(v -> openLink());
        imageBack.setOnClickListener(v -> onBackPressed());
        // Each toggle saves the checked state under "cancel_ios_ad" at once, so the stored value
        // follows the box's latest state.
        checkCancelAd.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("cancel_ios_ad", isChecked).apply());
    }

    private void openLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/us/app/daily-expenses-finance/id1414523287"));
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // Reached when no installed app can open the web link: the user gets a toast, the
            // error is logged and no page is shown.
            Toast.makeText(this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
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
        // The back key is sent to onBackPressed so the slide animation plays; false is returned
        // for every key.
        return false;
    }

    /**
     * Analytics.
     */
    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }
}
