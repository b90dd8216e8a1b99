/*
 * Shows the privacy-policy consent screen. Agreeing records acceptance in shared preferences and
 * opens the main screen, disagreeing only finishes this activity, and the two text links open the
 * policy and terms pages in whatever app handles web links.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class ActivityPrivacyPolicy extends Activity {
    private static final String TAG = "ACTIVITY_PRIVACY_POLICY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        Button buttonAgree = findViewById(R.id.buttonAgree);
        Button buttonDisagree = findViewById(R.id.buttonDisagree);
        TextView textPrivacyPolicy = findViewById(R.id.textPrivacyPolicy);
        TextView textTermsOfUse = findViewById(R.id.textTermsOfUse);

        buttonAgree.setOnClickListener(view -> startActivityMain());
        // Finishes without writing the acceptance flag, so it stays unrecorded.
        buttonDisagree.setOnClickListener(view -> finish());

        textPrivacyPolicy.setOnClickListener(view -> {
            final String urlLink = "https://company.example/noticeofprivacy/";
            openLink(urlLink);
        });

        textTermsOfUse.setOnClickListener(view -> {
            final String urlLink = "https://company.example/termsandconditions/";
            openLink(urlLink);
        });
    }

    private void startActivityMain() {
        Functions functions = new Functions(this);
        // This preference flag is the only record of acceptance; apply writes it in the background
        // before the main screen opens.
        functions.getSharedPreferences().edit().putBoolean("privacy_policy_accepted", true).apply();

        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void openLink(String urlLink) {
        try {
            // When no installed app can handle an ACTION_VIEW intent for this URI, startActivity
            // throws ActivityNotFoundException. It is caught here so the user gets a toast and the
            // error is logged, and the app doesn't crash.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink));
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + error.getMessage());
        }
    }
}
