/*
 * Runs the first intro page: choosing a currency, and an optional Google sign-in that looks up a
 * purchased license by the account's email. When the view is created, the currencies table is
 * seeded if empty and USD is applied; picking another currency in the list dialog applies it again
 * through setCurrency. Sign-in shows a progress dialog, launches the Google intent through
 * requestSignInGoogle, and on success passes the email to searchOnServer. A found license switches
 * the page to a success state and sets the PRO flag; otherwise doSomething either opens
 * ActivityLicenseRegister for listed license versions or shows a not-found dialog.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;

public class FragmentIntro01 extends Fragment {

    private static final String TAG = "FRAGMENT_INTRO";

    private Context context;

    private CustomDialog customDialog;
    private Database database;
    private Functions functions;
    private TextView spinnerCurrency;
    private Button buttonGoogle;
    private Button buttonHuawei;
    private TextView textEmail;
    private TextView textMessage01;
    private TextView textMessage02;
    /**
     * Created by showDialogProgress and closed by dismissProgress; it stays null until the first
     * sign-in attempt, which is why dismissProgress checks for null.
     */
    private ProgressDialog progressDialog;

    public FragmentIntro01() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro_01, container, false);

        customDialog = new CustomDialog(context);
        database = new Database(context);
        functions = new Functions(context);

        // Seeds the currency table on first use, so the currency dialog and setCurrency have rows
        // to work with.
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
        }

        spinnerCurrency = view.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());
        buttonGoogle = view.findViewById(R.id.buttonGoogle);
        buttonHuawei = view.findViewById(R.id.buttonHuawei);
        textMessage01 = view.findViewById(R.id.textMessage01);
        textMessage02 = view.findViewById(R.id.textMessage02);
        textEmail = view.findViewById(R.id.textEmail);
        // Send success message hidden
        textEmail.setVisibility(View.GONE);

        // Disable Huawei button
        buttonHuawei.setVisibility(View.GONE);

        buttonGoogle.setOnClickListener(v -> signInGoogle());

        // Runs each time the view is created, so USD is written to the database again and replaces
        // any earlier pick whenever this page is rebuilt.
        setCurrency("USD");

        return view;

    }

    private void showDialogCurrencies() {

        // Uses a separate CustomDialog instance, so this list dialog does not take over the state
        // of the field used by the other dialogs.
        CustomDialog dialog = new CustomDialog(context);
        // Loads the currency rows for the list, passing "USD" to the database query; the adapter
        // and the click handler share this list, so a position maps directly to a row.
        List<ModelCurrency> listCurrency = database.getListRowCurrencies("USD");
        // Build dialog
        final Dialog dialogCurrency = dialog.buildDialog(R.layout.dialog_listview, true);
        final ListView listView = dialog.setListViewDialog(R.id.listView);
        AdapterCurrencies adapter = new AdapterCurrencies(context, listCurrency);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {

            // Get model
            ModelCurrency model = listCurrency.get(position);
            // Set currency
            setCurrency(model.getIsoCode());
            // Dismiss dialog
            dialogCurrency.dismiss();

        });

    }

    /**
     * Clears every selected currency first so that only the new one stays marked, then writes the
     * ISO code to the accounts and the settings, and updates the label last so it matches the
     * stored state.
     */
    private void setCurrency(String currency) {
        // Clear previous selected currencies
        database.unSelectAllCurrencies();
        // Set user account currencies
        database.updateCurrencyAccounts(currency);
        // Set settings currency
        database.setISOCode(currency);
        // Set value in TextView
        spinnerCurrency.setText(currency);
    }

    private void searchOnServer(String email) {

        // The email is stored before the request, so it is kept whether or not the search finds a
        // license.
        new PurchaseManager(context).setUserEmail(email);

        Log.i(TAG, "searchOnServer(): " + email);

        new RequestLicense(context, true)
                .search(email, result -> {
                    // The callback gets a boolean: true swaps the page to its success texts, hides
                    // both sign-in buttons and sets the PRO flag before showing the found dialog.
                    if (result) {
                        textMessage01.setText(R.string.promo_bought_02);
                        textMessage02.setText(R.string.message_success_02);
                        textEmail.setText(email);
                        textEmail.setVisibility(View.VISIBLE);
                        buttonGoogle.setVisibility(View.GONE);
                        buttonHuawei.setVisibility(View.GONE);
                        // Set license status to true
                        functions.setScreenPRO(true);
                        // Show message result from server request
                        showDialogFound(email);
                    } else {
                        // Do something
                        doSomething(email);
                    }
                });

    }

    /**
     * Handles the not-found case: if the license package is installed, only the listed version
     * checks lead anywhere; if it is not installed, the not-found dialog is shown.
     */
    private void doSomething(String email) {

        Functions functions = new Functions(context);

        if (functions.existPackageLicence()) {
            // Matches any of six listed version strings; if the package is installed but none of
            // them match, nothing further happens.
            if (functions.licenseVersion("1.6.23") ||
                    functions.licenseVersion("1.6.24") ||
                    functions.licenseVersion("1.6.25") ||
                    functions.licenseVersion("1.6.26") ||
                    functions.licenseVersion("1.6.27") ||
                    functions.licenseVersion("1.6.28")) {
                Activity activity = (Activity) context;
                startActivity(new Intent(activity, ActivityLicenseRegister.class));
                // The new activity slides in from the bottom while this screen fades out.
                activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            }
        } else {
            showDialogNotFound(email);
        }

    }

    private void showDialogFound(String email) {

        // The dialog cannot be cancelled, so the Close button is the only way to dismiss it.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        dialog.setCancelable(false);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.textEmail).setText(email);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        buttonClose.setOnClickListener(v -> dialog.dismiss());

    }

    private void showDialogNotFound(String email) {

        // Line one is the not-found message, the email, then the version message followed by "2";
        // line two adds the license help text and the support address.
        String line1 = getString(R.string.message_not_found_email) + "\n" + email + "\n" +
                getString(R.string.message_for_version) + "2";
        String line2 = getString(R.string.license_text_help) + "\n" + getString(R.string.support_email);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        dialog.setCancelable(false);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        textLine1.setText(line1);
        textLine2.setText(line2);
        buttonOk.setText(R.string.button_ok);

        buttonOk.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Shown before the sign-in intent launches and closed by dismissProgress when the result
     * arrives or when an error dialog is shown.
     */
    private void showDialogProgress() {

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.message_progress_07);
        progressDialog.setMessage(getString(R.string.message_progress_05));
        progressDialog.show();

    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the error with the given detail and also closes any open progress dialog, so the two
     * never remain on screen together.
     */
    private void showDialogMessageError(String message) {
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
        dismissProgress();
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. The progress dialog closes for every result, but only RESULT_OK
     * goes on, so a cancelled sign-in simply ends without a message.
     */
    private final ActivityResultLauncher<Intent> requestSignInGoogle =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Dismiss dialog
                        dismissProgress();
                        // Result returned
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Get account
                            Task<GoogleSignInAccount> task = GoogleSignIn
                                    .getSignedInAccountFromIntent(result.getData());
                            // Handle result
                            try {
                                // getResult throws ApiException when sign-in failed; the catch
                                // logs it and shows a long toast.
                                GoogleSignInAccount googleSignInAccount = task
                                        .getResult(ApiException.class);
                                // Check condition
                                if (googleSignInAccount != null) {
                                    // Start search
                                    searchOnServer(googleSignInAccount.getEmail());
                                } else {
                                    // Show error message
                                    showDialogMessageError(getString(R.string.message_empty_email));
                                }

                            } catch (ApiException e) {
                                // Display Toast
                                Log.e(TAG, "onActivityResult(): " + e.getMessage());
                                Toast.makeText(context, "onActivityResult(): " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

    /**
     * Starts Google sign-in with email requested, so the returned account carries the address that
     * searchOnServer uses for the license lookup.
     */
    private void signInGoogle() {

        Log.i(TAG, "signInWithGoogle()");

        // Show Dialog
        showDialogProgress();
        // Initialize sign in options
        GoogleSignInOptions googleSignInOptions =
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        // Initialize sign in client
        GoogleSignInClient googleSignInClient = GoogleSignIn
                .getClient(context, googleSignInOptions);
        // Initialize sign in intent
        Intent intent = googleSignInClient.getSignInIntent();
        // Start activity for result
        requestSignInGoogle.launch(intent);

    }

}
