/*
 * Shows a screen with one download button that sends the user to this app's Google Play listing,
 * and reports analytics on each resume.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Shown when the app is considered damaged; offers to download it from Google Play.
 */
public class ActivityAppCorrupted extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_corrupted);
        // Classes
        Functions functions = new Functions(this);
        // Initialize
        Button buttonDownload = findViewById(R.id.buttonDownload);
        // Listener
        buttonDownload.setOnClickListener(v -> {
            try {
                // Tries the market: scheme first, which needs a store app to handle it; if no
                // activity handles it, the same listing is opened as a web address instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + functions.getPackageApp())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
            }
        });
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
