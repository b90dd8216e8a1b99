/*
 * Gates entry to the main screen behind a stored password, with an optional biometric prompt and a
 * way to ask for the password by mail. onCreate reads the saved password from shared preferences
 * and wires the OK button, the padlock image and the recover link. onResume starts the biometric
 * check whenever the "password_biometric" preference is set, so it runs again each time the screen
 * comes back into view. A matching entry, a biometric success or the padlock reset each end in
 * startActivityMain, which opens ActivityMain and finishes this activity. The padlock reset works
 * only after "1", "2" and "3" have each been submitted and the padlock has then been tapped three
 * times.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityPassword extends AppCompatActivity {
    private static final String TAG = "ACTIVITY_PASSWORD";

    // Widgets
    private CustomDialog customDialog;
    private ImageView imagePadlock;
    private TextView textTitle;

    // Biometric
    private BiometricPrompt biometricPrompt;

    private Functions functions;
    private SharedPreferences preferences;
    private String password;
    /**
     * Only three has an explicit initializer; one and two start false as field defaults. Together
     * they record which of the entries "1", "2" and "3" have been submitted without matching the
     * password, and none is ever cleared while the activity lives.
     */
    private boolean one, two, three = false;
    /**
     * Padlock tap count, starting at 1: the first tap raises it to 2 and the second to 3, so the
     * third tap is the one that triggers the reset.
     */
    private int counter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);

        preferences = functions.getSharedPreferences();
        // Read once at creation, so later changes to the stored password are not seen by this
        // instance.
        password = preferences.getString("password", "");

        setContentView(R.layout.activity_password);

        new SetAnalytics(this);

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        textTitle = theme.setTextView(R.id.textTitle);

        imagePadlock = findViewById(R.id.imagePadlock);
        EditText editPassword = findViewById(R.id.editPassword);
        Button buttonOk = theme.setButton(R.id.buttonOk);
        TextView textRecover = theme.setTextView(R.id.textRecover);

        // On the triggering tap, the password is disabled and emptied in preferences before the
        // main screen opens, so the next launch no longer asks for it.
        imagePadlock.setOnClickListener(view -> {
            if (counter >= 3) {
                functions.toast(R.string.message_toast_08);
                preferences.edit().putBoolean("password_enabled", false).apply();
                preferences.edit().putString("password", "").apply();
                startActivityMain();
            } else
                counter++;
        });

        // Has to come after setOnClickListener, which makes the view clickable again; until the
        // "1", "2", "3" entries enable it, taps on the padlock are ignored.
        imagePadlock.setClickable(false);

        buttonOk.setOnClickListener(view -> {
            String text = editPassword.getText().toString();
            // Exact, case-sensitive comparison against the value read at creation.
            if (password.equals(text))
                startActivityMain();
            else {
                // These checks run only after a mismatch. Once set, the flags stay set, so the
                // three entries can come in any order with other wrong entries in between: for
                // example "3", "x", "1", "2" enables the padlock on the fourth submission.
                if (text.equals("1"))
                    one = true;
                if (text.equals("2"))
                    two = true;
                if (text.equals("3"))
                    three = true;
                if (one && two && three)
                    imagePadlock.setClickable(true);
                // Shown for every mismatch, including the "1", "2", "3" entries themselves.
                functions.toast(R.string.message_toast_07);
            }
        });

        textRecover.setOnClickListener(view -> showDialogSendMail());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on the first resume right after onCreate, so the prompt appears as soon as the
        // screen opens.
        if (preferences.getBoolean("password_biometric", false))
            authenticateWithBiometric();
    }

    /**
     * CLEAR_TOP together with finish takes this lock screen off the back stack, so going back from
     * the main screen does not return here.
     */
    private void startActivityMain() {
        Intent intent = new Intent(ActivityPassword.this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void showDialogSendMail() {
        // OK sends the mail request and then closes the dialog; Cancel only closes it.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_07);

        buttonOk.setOnClickListener(view -> {
            sendMailByServer();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Passes the request to the ServerApi activity through the "server_action" extra. This screen
     * is not finished, so it is still underneath when that activity closes.
     */
    private void sendMailByServer() {
        Intent intent = new Intent(this, ServerApi.class);
        intent.putExtra("server_action", ServerApi.SEND_EMAIL_PASSWORD);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void authenticateWithBiometric() {
        // Below API 23 the check only logs, which leaves typing the password as the only way in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(this);
            // Only BIOMETRIC_SUCCESS shows the prompt. The three listed error results only log,
            // and any other result matches no case and does nothing.
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    Log.i(TAG, "There is no biometric hardware!");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    Log.i(TAG, "The biometric hardware is unavailable!");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    Log.i(TAG, "The user does not have any biometric enrolled!");
                    break;
                case BiometricManager.BIOMETRIC_SUCCESS:
                    startBiometricScanner();
            }
        } else
            Log.i(TAG, "This feature requires Android 6.0 or higher.");
    }

    private void startBiometricScanner() {
        // The fingerprint icon replaces the padlock while the prompt is up; only the
        // negative-button path below puts the padlock back.
        imagePadlock.setImageResource(R.drawable.fingerprint);
        // Callbacks are delivered through MainThreadExecutor, so the image and view changes inside
        // them happen on the UI thread.
        biometricPrompt = new BiometricPrompt(ActivityPassword.this, new MainThreadExecutor(), new BiometricPrompt.AuthenticationCallback() {

            // Handle biometric error.
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // A tap on the prompt's negative button arrives here as ERROR_NEGATIVE_BUTTON. Any
                // other error is only logged and leaves the fingerprint icon showing.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    if (biometricPrompt != null) {
                        imagePadlock.setImageResource(R.drawable.padlock);
                        biometricPrompt.cancelAuthentication();
                    }
                }

                Log.i(TAG, getString(R.string.biometric_error) + " " + errorCode + ": " + errString);
            }

            // Handle biometric success.
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // updateScreen hides the form and shows the success state; startActivityMain then
                // leaves the screen.
                updateScreen();
                startActivityMain();
            }

            // Handle biometric failure.
            @Override
            public void onAuthenticationFailed() {
                // Called for a biometric that doesn't match. The prompt stays open so the user can
                // retry, so this only logs.
                super.onAuthenticationFailed();
                Log.i(TAG, "App could not authenticate your biometric. ¡Please, try again!");
            }
        });

        // Includes method to create a UI for biometric prompt
        BiometricPrompt.PromptInfo promptInfo = buildBiometricPrompt();

        // Show the biometric prompt right away
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Hides every password-entry view and switches the padlock and title to the success state.
     */
    private void updateScreen() {
        imagePadlock.setImageResource(R.drawable.done);
        textTitle.setText(R.string.biometric_succeed);
        findViewById(R.id.text1).setVisibility(View.GONE);
        findViewById(R.id.editPassword).setVisibility(View.GONE);
        findViewById(R.id.buttonOk).setVisibility(View.GONE);
        findViewById(R.id.textRecover).setVisibility(View.GONE);
    }

    // Create a basic biometric prompt
    private BiometricPrompt.PromptInfo buildBiometricPrompt() {
        // Negative button text is required by the builder when device-credential fallback isn't
        // allowed; a tap on that button is reported as ERROR_NEGATIVE_BUTTON.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.biometric_dialog_subtitle))
                .setDescription(getString(R.string.biometric_dialog_message))
                .setNegativeButtonText(getString(R.string.button_cancel))
                .build();
    }

    /**
     * Runs each command later on the main looper by posting it to a Handler, in the order the
     * commands were posted, never inline on the caller's thread.
     */
    static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
