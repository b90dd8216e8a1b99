/*
 * Wires the buttonGoogle view of the given activity to a Google-then-Firebase sign-in and reports
 * the outcome through OnSignIn. start() checks the network, shows a progress dialog and either
 * reports an existing Firebase user at once or launches the Google sign-in intent. That flow
 * finishes only when authWithGoogle receives the resulting account, exchanges its ID token for a
 * Firebase credential, closes the dialog and calls the listener. isSigned and user carry the
 * signed-in state between these calls.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.NetworkState;

/**
 * Signs the user in with Google and authenticates with Firebase using the Google ID token.
 */
public class ButtonGoogleLogin {

  /**
   * Email is empty whenever signed is false.
   */
  public interface OnSignIn {
    void onSigned(Boolean signed, String email);
  }

  /**
   * Request code sent with the sign-in intent, so the activity can match the returning result.
   */
  private final static int REQUEST_CODE_SIGN_IN = 1001;
  private final static String TAG = "GOOGLE_LOGIN";

  private final FirebaseAuth auth;
  private final GoogleSignInClient client;
  private final CustomDialog customDialog;
  private final Activity activity;
  private final Context context;
  private final OnSignIn listener;

  private ProgressDialog progressDialog;
  private FirebaseUser user;

  /**
   * Set to true when a Firebase user exists at construction or after a successful credential
   * sign-in, and never reset here, so once true start() skips the sign-in intent.
   */
  private boolean isSigned;

  public ButtonGoogleLogin(Activity activity, Context context, OnSignIn listener) {
    this.activity = activity;
    this.context = context;
    this.listener = listener;
    customDialog = new CustomDialog(context);
    Button buttonGoogle = activity.findViewById(R.id.buttonGoogle);
    buttonGoogle.setOnClickListener(view -> start());
    client = GoogleSignIn.getClient(activity, getGoogleSignInOptions());
    auth = FirebaseAuth.getInstance();

    // With an existing Firebase session the button shows the account email.
    if (auth.getCurrentUser() != null) {
      isSigned = true;
      user = auth.getCurrentUser();
      buttonGoogle.setText(getEmail());
    }
  }

  public void start() {
    Log.i(TAG,"start()");
    // Without a network only an attention dialog appears and the listener is not called.
    if (new NetworkState(context).isOnline()) {

      // On the signed-in branch the dialog is closed right away; after the sign-in intent it stays
      // open until authWithGoogle dismisses it.
      showDialogProgress();

      if (isSigned) {
        // Account is actually signed in.
        listener.onSigned(true, getEmail());
        dismissDialogProgress();
      }
      else {
        Intent signInIntent = client.getSignInIntent();
        activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
      }
    }
    else {
      customDialog.showDialog(R.string.message_not_network, "", R.layout.dialog_attention);
    }
  }

  public void authWithGoogle(GoogleSignInAccount user) {
    Log.i(TAG,"authWithGoogle()");
    if (user != null) {
      AuthCredential credential = GoogleAuthProvider.getCredential(user.getIdToken(), null);

      // The activity-scoped listener runs on the main thread and is dropped if the activity stops
      // first. Each branch below reports to the listener exactly once.
      auth.signInWithCredential(credential).addOnCompleteListener(activity, task -> {
        dismissDialogProgress();

        if (task.isSuccessful()) {
          isSigned = true;
          this.user = auth.getCurrentUser();
          listener.onSigned(true, getEmail());
        }
        else {
          Exception exception = task.getException();

          // A failed task without an exception shows no dialog but still reports failure.
          if (exception != null) {
            String message = "authWithGoogle(): " + exception.getMessage();
            customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
          }
          listener.onSigned(false, "");
        }
      });
    }
    else {
      // The dialog left open by start() must be closed here, since no task callback will do it.
      dismissDialogProgress();
      customDialog.showDialog(R.string.message_error_try_again, "account is null", R.layout.dialog_attention);
      listener.onSigned(false, "");
    }
  }

  /** Configures sign-in to request the ID token and the email address. */
  private GoogleSignInOptions getGoogleSignInOptions() {
    return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestIdToken(context.getString(R.string.default_web_client_id))
      .requestEmail()
      .build();
  }

  private String getEmail() {
    // Returns an empty string rather than null when no user has been stored.
    return user != null ? user.getEmail() : "";
  }

  private void showDialogProgress() {
    progressDialog = ProgressDialog.show(
      context,
      context.getString(R.string.message_progress_07),
      context.getString(R.string.message_progress_05)
    );
  }

  private void dismissDialogProgress() {
    // The check covers authWithGoogle being reached before start() ever showed a dialog.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

}
