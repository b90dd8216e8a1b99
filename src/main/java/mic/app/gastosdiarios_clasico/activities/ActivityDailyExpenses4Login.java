/*
 * Signs the user in by email and password or through the Google button, looks the user up on the
 * server and, when a user id comes back, uploads the local database for that user.
 * requestSearchUser first builds the progress dialog, whose progressAction, textMessage and
 * buttonClose views are kept in fields, and the server callbacks later update those fields. So
 * showDialogProgress has to run before any callback reads them. After a search with a positive id,
 * requestSendDatabase sends the data and stores the migration date. Pressing the dialog's close
 * button then launches the other app and returns to ActivityDailyExpenses4.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.ButtonGoogleLogin;
import mic.app.gastosdiarios_clasico.server.ServerDailyExpenses4;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class ActivityDailyExpenses4Login extends Activity {

    /**
     * Package of the other app, used both as the component package and as the prefix of its splash
     * activity class in openDailyExpenses4.
     */
    private static final String DE4 = "com.encodemx.gastosdiarios4";
    private static final String TAG = "DAILY_EXPENSES_4";
    /**
     * Service codes passed to the server with the identifier; the Google route always sends an
     * empty password.
     */
    private static final int SERVICE_EMAIL = 0;
    private static final int SERVICE_GOOGLE = 1;

    private Functions functions;
    private SharedPreferences preferences;
    private ServerDailyExpenses4 serverDailyExpenses4;
    private CustomDialog customDialog;
    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private TextView textMessage;
    private Button buttonClose;
    /**
     * Row count read once in onCreate; both the opening alert and the progress dialog compare it
     * against 3000.
     */
    private int countMovements;
    private ButtonGoogleLogin buttonGoogleLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_expenses_4_login);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        serverDailyExpenses4 = new ServerDailyExpenses4(this);
        preferences = functions.getSharedPreferences();

        // Count movements
        Database database = new Database(this);
        // Number of rows in table_movements, for example 3500, which is enough to trigger the
        // large-data warning in both places.
        countMovements = database.getCount("table_movements", "rows");

        // Buttons and Text
        View imageBack = findViewById(R.id.imageBack);
        View buttonSend = findViewById(R.id.buttonSend);
        EditText editEmail = findViewById(R.id.editEmail);
        EditText editPassword = findViewById(R.id.editPassword);

        // Show email saved
        editEmail.setText(preferences.getString("user_email", ""));

        // Button Google login
        buttonGoogleLogin = new ButtonGoogleLogin(this, this,
                (status, idDeviceOrEmail) -> {
                    // The Google helper hands back a device id or an email, and the search only
                    // starts when its status is true.
                    if (status) requestSearchUser(idDeviceOrEmail, "", SERVICE_GOOGLE);
                });

        // Button back
        imageBack.setOnClickListener(v -> onBackPressed());

        // Button send
        buttonSend.setOnClickListener(v -> {
            // validate only checks that both fields are non-empty before the search request is
            // sent.
            if (validate(editEmail, editPassword))
                requestSearchUser(editEmail.getText().toString(),
                        editPassword.getText().toString(), SERVICE_EMAIL);
        });

        // Show message alert
        showMessageAlert();

    }

    // Show message alert
    private void showMessageAlert() {
        // The warning appears at 3000 rows or more, so a count of 2999 shows nothing.
        if (countMovements >= 3000) {
            String message = getString(R.string.de4_message_attention_01) + " " + countMovements;

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
            TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
            TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

            textLine1.setText(message);
            textLine2.setText(R.string.de4_message_attention_02);

            // The OK button only dismisses the alert and starts no other action.
            buttonOk.setOnClickListener(v -> dialog.dismiss());
        }
    }

    // Validate
    private boolean validate(EditText editEmail, EditText editPassword) {
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();
        // Email is checked first, so when both fields are empty only the email field shows an
        // error.
        if (email.isEmpty()) {
            editEmail.setError(getString(R.string.de4_message_error_email));
            return false;
        } else if (password.isEmpty()) {
            editPassword.setError(getString(R.string.message_attention_08));
            return false;
        } else {
            return true;
        }
    }

    // Request search user
    private void requestSearchUser(String email, String password, int service) {
        Log.i(TAG, "requestSearchUser()");

        // Show dialog
        showDialogProgress(email);

        // Request
        serverDailyExpenses4.requestSearchUser(email, password, service,
                (status, userRegistered, message) -> {
                    // Skips all dialog work if the activity is already finishing when the response
                    // arrives.
                    if (!isFinishing()) {
                        if (status) {
                            if (userRegistered) {
                                // For a registered user, message carries the user id as text,
                                // which is converted to an int here.
                                int idUser = functions.strToInt(message);
                                // The progress dialog stays open here, because requestSendDatabase
                                // will later write the result into it.
                                if (idUser > 0) requestSendDatabase(idUser, email);
                                else {
                                    customDialog.showDialog(R.string.text_empty, message,
                                            R.layout.dialog_attention);
                                    dlgProgress.dismiss();
                                }
                            } else {
                                customDialog.showDialog(R.string.de4_message_not_found, message,
                                        R.layout.dialog_attention);
                                dlgProgress.dismiss();
                            }
                        } else showMessageFinal(message);
                    }
                });

    }

    // Request send database
    private void requestSendDatabase(int idUser, String email) {
        Log.i(TAG, "requestSendDatabase(): start");

        // Request
        serverDailyExpenses4.requestSendDatabase(idUser, email, (status, message) -> {

            Log.i(TAG, "requestSendDatabase(): response");
            Log.i(TAG, "success: " + status);
            Log.i(TAG, "message: " + message);

            // Save last migration, once the server has the data
            if (status) preferences.edit().putString("date_migration_de4", functions.getDate()).apply();

            if (!isFinishing()) {
                // Hide progress
                new Handler(getMainLooper()).postDelayed(() -> {
                    progressAction.setVisibility(View.GONE);
                    buttonClose.setVisibility(View.VISIBLE);
                    if (status) {
                        textMessage.setText(R.string.de4_message_uploaded);
                    } else {
                        // An empty server message falls back to a generic attention text.
                        if (message.isEmpty()) textMessage.setText(R.string.de4_message_attention_03);
                        else textMessage.setText(message);
                    }

                }, 300);
            }
        });
    }

    // Open Daily expenses 4
    private void openDailyExpenses4() {
        Log.i(TAG, "openDailyExpenses4()");
        if (!isFinishing()) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // The target is addressed by an explicit component, so if that package or activity
                // is absent, startActivity throws.
                intent.setComponent(new ComponentName(DE4, DE4 + ".ActivitySplash"));
                intent.putExtra("from_database_exported", true);
                intent.setType("text/plain");
                startActivity(intent);
                // Go back to the Daily Expenses 4 screen and close this one
                startActivityDailyExpenses4();
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "error: " + e.getMessage());
            }
        }
    }

    // Show message
    private void showMessageFinal(String message) {
        // Used when the search fails: it stops the spinner, shows the message and reveals the
        // close button.
        progressAction.setVisibility(View.GONE);
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
    }

    // Show dialog progress
    private void showDialogProgress(String email) {

        // A new dialog is built on every request, and the view fields are reassigned to its views.
        dlgProgress = new Dialog(this);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        // Buttons and Text
        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        View textFileName = dlgProgress.findViewById(R.id.textFileName);

        // Set icon
        imageLogo.setImageResource(R.drawable.icon_daily_expenses_4);

        // Set title DE4
        textTitle.setText(R.string.daily_expenses_4);

        // Set email
        textEmail.setText(email);

        // Hide text file name
        textFileName.setVisibility(View.GONE);

        // Set message
        if (countMovements >= 3000) {
            // With many rows, the dialog shows the warning text plus the count in place of the
            // usual progress message.
            String message = getString(R.string.de4_message_attention_01) + " " + countMovements + "\n\n" +
                    getString(R.string.de4_message_attention_02);
            textMessage.setText(message);
        } else {
            textMessage.setText(R.string.message_progress_05);
        }

        // Button close
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        // The close button stays hidden until a final result arrives.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> {
            dlgProgress.dismiss();
            openDailyExpenses4();
        });

    }

    // Start Activity Daily Expenses 4
    private void startActivityDailyExpenses4() {
        Intent intent = new Intent(this, ActivityDailyExpenses4.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes screens above an existing ActivityDailyExpenses4
        // instance, and finish then closes this login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    // The Google sign-in started by the Google button returns here and goes on to Firebase
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the sign-in result for every request code, and passes null to the helper when the
        // task failed.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        buttonGoogleLogin.authWithGoogle(task.isSuccessful() ? task.getResult() : null);
    }

    // Events
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so the slide animation plays, and the method
        // returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

}
