/*
 * Registers the licence of the separately installed licence app on the licence server. The screen
 * shows the e-mail PurchaseManager holds with register and cancel buttons. register inserts that
 * e-mail and, only if the insert succeeds, searches for it; a found licence turns on the PRO
 * screen and shows a confirmation, and any failure shows a help dialog with the support address.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Registers on the licence server the licence of the installed licence app for the e-mail that
 * FragmentIntro01 stored. The licence itself is only set by the server's search answer.
 */
public class ActivityLicenseRegister extends Activity {

    private CustomDialog customDialog;
    private PurchaseManager purchaseManager;
    /**
     * Read once in onCreate; the requests and the dialogs all use this copy.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_register);

        customDialog = new CustomDialog(this);
        purchaseManager = new PurchaseManager(this);
        // May be empty when no e-mail was saved; it is shown and sent as it is.
        email = purchaseManager.getUserEmail();

        // Theme
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setTextView(R.id.textMessage);
        TextView textEmail = theme.setTextView(R.id.textEmail);
        Button buttonRegister = theme.setButton(R.id.buttonRegister);
        Button buttonCancel = theme.setButton(R.id.buttonCancel);

        textEmail.setText(email);

        ImageButton imageTitle = findViewById(R.id.imageTitle);
        imageTitle.setOnClickListener(v -> onBackPressed());
        buttonCancel.setOnClickListener(v -> onBackPressed());
        buttonRegister.setOnClickListener(v -> register());
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

    /**
     * Inserts the e-mail on the licence server, then searches it: RequestLicense writes the licence
     * from the search answer, so only a licence the server holds is set.
     */
    private void register() {
        String store = purchaseManager.getStore();
        if (store.isEmpty())
            store = "1"; // Default store when none is saved, as PurchaseManager does

        // The order id is empty because this licence was not bought in the app, unlike
        // ActivityLicensePurchase, which sends its Google Play order id.
        new RequestLicense(this, true).insert(email, store, "", isInserted -> {
            if (isInserted) {
                // The search runs only after the insert succeeded, so its answer can see the new
                // record.
                new RequestLicense(this, true).search(email, isFound -> {
                    if (isFound) {
                        // Only a found licence turns on the PRO screen.
                        new Functions(this).setScreenPRO(true);
                        showDialogRegistered();
                    } else {
                        showDialogError();
                    }
                });
            } else {
                // A failed insert shows the same help dialog as a failed search.
                showDialogError();
            }
        });
    }

    private void showDialogRegistered() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        // Not cancelable, so closing goes through the button, which also leaves this screen.
        dialog.setCancelable(false);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.textEmail).setText(email);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
            // Leaving after the dialog returns to the screen that opened this one, with the exit
            // animation.
            onBackPressed();
        });
    }

    private void showDialogError() {
        // The error adds the help text and, on the next line, the support e-mail address.
        String message = getString(R.string.license_text_help) + "\n" + getString(R.string.support_email);
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
    }
}
