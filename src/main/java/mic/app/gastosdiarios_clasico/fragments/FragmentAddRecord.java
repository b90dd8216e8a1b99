/*
 * Builds a form for entering one income or expense movement (amount, detail, account, category,
 * date, time and photos) and writes it to the database. onAttach keeps the host activity, which
 * must implement OnChangeBalanceListener. onCreateView wires the views, picks the account and
 * record type from the database and preferences, and attaches click handlers that open the
 * dialogs. The user's choices are held in fields (currentDate, account, sign) and in the spinner
 * button texts; saveMovement reads them back, validates, writes the record and resets the form.
 * SharedPreferences carry state to and from other screens: account_name, edit_fragment,
 * new_category and icon_category, plus the rate-app counters.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalculator;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.CapturePhotos;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentAddRecord extends Fragment {

    /**
     * Used only to log a drawable lookup failure in setCategory.
     */
    private static final String TAG = "ADD_RECORDS";
    /**
     * Compared with the "edit_fragment" preference in setTypeAdd, and passed on as
     * "fragment_categories_list" when the categories editor is opened.
     */
    private static final int FRAGMENT_INCOME = 0;
    private static final int FRAGMENT_EXPENSE = 1;
    private Context context;
    private Activity activity;
    private EditText editAmount;
    private EditText editDetail;
    private Button spinnerAccount;
    private Button spinnerCategory;
    private Button spinnerDate;
    private Button spinnerTime;
    /**
     * Holds the date in the internal format from functions.getDate, not the text shown on
     * spinnerDate; saveMovement writes this value.
     */
    private String currentDate;
    /**
     * Name of the account new records go to; an empty name blocks saving in saveMovement.
     */
    private String account;
    private CapturePhotos capture;
    private Functions functions;
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    private SetAnalytics analytics;
    private Database database;
    /**
     * Set to "+" or "-" by setTypeAdd; it selects the category list, the missing-category message,
     * the analytics label and the stored sign.
     */
    private String sign;
    /**
     * Holds FRAGMENT_INCOME or FRAGMENT_EXPENSE as read from preferences in setTypeAdd.
     */
    private int typeFragment;
    /**
     * Makes showKeyboard force the keyboard open only on the first onResume, not on every return
     * to this screen.
     */
    private boolean isFirstOpen = true;
    public OnChangeBalanceListener balance;

    /**
     * Implemented by the host activity so a saved record can refresh a balance shown beside this
     * form.
     */
    public interface OnChangeBalanceListener {
        void updateBalance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException during attach if the host is not an Activity
        // implementing OnChangeBalanceListener.
        this.activity = (Activity) context;
        this.context = context;
        this.balance = (OnChangeBalanceListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_records, container, false);

        // Order matters here: functions must exist before preferences is read, and database before
        // getSelectedAccount queries it.
        capture = new CapturePhotos(context, this);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        account = getSelectedAccount();

        Theme theme = new Theme(context, view);
        theme.setScrollMain(R.id.scrollMain);
        TextView textType = theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);
        theme.setTextView(R.id.text03);
        theme.setTextView(R.id.text04);
        ImageView imageCalculator = view.findViewById(R.id.imageCalculator);
        ImageView imageAmount = view.findViewById(R.id.imageAmount);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        spinnerDate = theme.setSpinner(R.id.spinnerDate);
        spinnerTime = theme.setSpinner(R.id.spinnerTime);
        Button buttonSave = theme.setButton(R.id.buttonSave);
        Button buttonCategories = theme.setButton(R.id.buttonCategories);
        ImageButton buttonCamera = theme.setImageButton2(R.id.buttonCamera);
        ImageButton buttonGallery = theme.setImageButton2(R.id.buttonGallery);

        // Outside the PRO screen the account row is hidden, but an account is still chosen by
        // getSelectedAccount and saved with each record.
        if (!functions.isScreenPRO()) {
            view.findViewById(R.id.layoutAccount).setVisibility(View.GONE);
        }

        capture.setPhotoViews(view);
        // setAccount also stores the name in the "account_name" preference and resets the category
        // spinner.
        setAccount(account, database.getAccountIcon(account));

        // The category spinner starts on the placeholder text, which saveMovement treats as "no
        // category chosen".
        resetSpinnerCategory();
        currentDate = functions.getDate();
        spinnerDate.setText(functions.getDateToDisplay(currentDate));
        // Must run before any save or category dialog, because it sets sign and typeFragment.
        setTypeAdd(textType, imageAmount, buttonCategories);

        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        spinnerDate.setOnClickListener(v -> showDialogCalendar());
        spinnerTime.setOnClickListener(v -> customDialog.showDialogTime(spinnerTime));
        buttonSave.setOnClickListener(v -> saveMovement());
        buttonCategories.setOnClickListener(v -> editCategories());
        buttonCamera.setOnClickListener(v -> capture.takePhotoFromCamera());
        buttonGallery.setOnClickListener(v -> capture.takePhotoFromGallery());

        return view;
    }

    /**
     * Runs on every return to the screen, for example after ActivityEditCategories closes, so a
     * category chosen there is applied and the time is reset to now. analytics is created here, so
     * saveMovement depends on onResume having run first.
     */
    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
        updateCategoryNew();
        spinnerTime.setText(functions.getTimeToDisplay(functions.getTime()));
        analytics = new SetAnalytics(context);
    }

    private void showDialogCalculator() {

        String value = editAmount.getText().toString();
        // An empty result from the calculator leaves the current amount untouched.
        DialogCalculator dialogCalculator = DialogCalculator.newInstance(context, value, result -> {
            if (!result.isEmpty()) {
                editAmount.setText(result);
            }
        });
        dialogCalculator.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    private void showDialogCalendar() {

        // The calendar opens on currentDate; an empty returned date keeps the previous one.
        DialogCalendar dialogCalendar = DialogCalendar.newInstance(context, currentDate, date -> {
            if (!date.isEmpty()) {
                currentDate = date;
                spinnerDate.setText(functions.getDateToDisplay(date));
            }
        });
        dialogCalendar.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Checks run in order and only the first failure is shown. For example "" or "0" or "-5" gives
     * message 01; "12" with the placeholder category gives message 02 for an expense or 11 for an
     * income; "abc" with a category and account passes the first three checks and fails
     * isNotValidDouble, showing message 01 with detail 46.
     */
    private void saveMovement() {

        String amount = editAmount.getText().toString();
        String selectedCategory = spinnerCategory.getText().toString();
        String defaultText = context.getString(R.string.spinner_category);
        boolean isValid = true;

        if (amount.equals("") || amount.equals("0") || amount.contains("-")) {

            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            isValid = false;
        } else if (selectedCategory.equals(defaultText)) {

            int message = sign.equals("+") ? R.string.message_attention_11 :
                    R.string.message_attention_02;

            customDialog.showDialog(message, "", R.layout.dialog_attention);
            isValid = false;
        } else if (account.equals("")) {

            customDialog.showDialog(R.string.message_attention_24, "", R.layout.dialog_attention);
            isValid = false;
        } else if (functions.isNotValidDouble(amount)) {

            String details = context.getString(R.string.message_attention_46);
            customDialog.showDialog(R.string.message_attention_01, details,
                    R.layout.dialog_attention);
            isValid = false;
        }

        if (isValid) {

            // The displayed time is converted back to the app's stored format, and the index is
            // derived from that time together with currentDate.
            String time = functions.getTimeApp(spinnerTime.getText().toString());
            String uniqueDateIdx = database.getUniqueDateIdx(currentDate, time);
            String item = sign.equals("+") ? "income" : "expense";

            analytics.setTracker("new_record", item);
            // Temporary photos are saved before writeMovement so that getPhotoNames returns the
            // names to store with the record; resetViews clears them only afterwards.
            capture.saveTempPhotos();
            // The account written is the spinner text, which setAccount keeps equal to the account
            // field, and the amount is normalised by getFormattedValue.
            database.writeMovement(0, spinnerAccount
                    .getText().toString(), spinnerCategory.getText().toString(),
                    functions.getFormattedValue(amount), sign, editDetail.getText()
                            .toString(), currentDate, time, uniqueDateIdx,
                    capture.getPhotoNames(), "", true, false);

            functions.toast(R.string.message_toast_01);
            // Only the tablet landscape layout asks the host to refresh its balance after a save.
            updateBalanceView();
            showDialogSuggestionRateApp();
            resetViews();
        }
    }

    private void updateBalanceView() {
        if (functions.isTabletLandscape()) {
            balance.updateBalance();
        }
    }

    /**
     * Hides the keyboard, then lists the categories for the current sign and account; choosing one
     * sets the spinner text, which saveMovement later checks against the placeholder.
     */
    private void showDialogCategories() {

        hideKeyboard();
        String category = spinnerCategory.getText().toString();
        List<ModelCategories> list;
        list = database.getListRowCategories(category, sign, account, false);

        if (!list.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterListCategories adapter = new AdapterListCategories(context,
                    functions.isTablet(), list);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ModelCategories row = list.get(position);

                setCategory(row.getCategory(), row.getResource(), R.color.black);
                dialog.dismiss();
            });
        } else {
            // When no category exists for this sign and account, the user is offered to create one
            // instead of seeing an empty list.
            customDialog.showDialogCreateCategories(account);
        }
    }

    /**
     * Switching accounts is available only with a license; otherwise a license-required dialog is
     * shown.
     */
    private void showDialogAccounts() {

        hideKeyboard();
        List<ModelAccounts> list = database.getListRowAccounts(account);
        PurchaseManager purchaseManager = new PurchaseManager(context);

        if (purchaseManager.isLicensed()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterListAccounts adapter = new AdapterListAccounts(context, functions.isTablet(),
                    list);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ModelAccounts row = list.get(position);
                // The field is updated before setAccount, which also resets the category, since
                // categories are listed per account.
                account = row.getAccount();
                setAccount(row.getAccount(), row.getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    // Ask the user to rate the app once enough records have been saved.
    private void showDialogSuggestionRateApp() {

        // Defaults for a fresh install are count 1 and goal 20. The count is checked before it is
        // increased, so the nth save sees n, and the dialog first appears on the 20th save.
        boolean showAlert = preferences.getBoolean("ask_rate", true);
        int cont = preferences.getInt("saved_expenses", 1);
        int limit = preferences.getInt("goal_to_ask", 20);

        if (cont >= limit && showAlert) {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);

            customDialog.setTextDialog(R.id.text1);
            customDialog.setTextDialog(R.id.text2);

            ImageView imageStar01 = dialog.findViewById(R.id.imageStar01);
            ImageView imageStar02 = dialog.findViewById(R.id.imageStar02);
            ImageView imageStar03 = dialog.findViewById(R.id.imageStar03);
            ImageView imageStar04 = dialog.findViewById(R.id.imageStar04);
            ImageView imageStar05 = dialog.findViewById(R.id.imageStar05);

            startAnimation(imageStar01, imageStar02, imageStar03, imageStar04, imageStar05);

            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            CheckBox checkDontShow = customDialog.setCheckBoxDialog(R.id.checkDontShow);
            checkDontShow.setVisibility(View.VISIBLE);

            // Accepting turns the prompt off for good before opening the store page.
            buttonOk.setOnClickListener(v -> {
                // Don't ask again.
                preferences.edit().putBoolean("ask_rate", false).apply();
                openGooglePlay();
                dialog.dismiss();
            });

            // Cancelling raises the goal by 20, e.g. from 20 to 40, so the next prompt comes on
            // the 40th save.
            buttonCancel.setOnClickListener(v -> {
                // Ask again after 20 more records.
                preferences.edit().putInt("goal_to_ask", (limit + 20)).apply();
                dialog.dismiss();
            });

            // Independent of the buttons: checking stores ask_rate false and unchecking restores
            // true, so cancelling with the box checked both raises the goal and stops future
            // prompts.
            checkDontShow.setOnCheckedChangeListener((buttonView, isChecked) ->
                    preferences.edit().putBoolean("ask_rate", (!isChecked)).apply());
        }

        // Runs after every valid save, income or expense, whether or not the dialog was shown.
        cont++;
        preferences.edit().putInt("saved_expenses", cont).apply();
    }

    // Open Google Play.
    private void openGooglePlay() {

        // The market scheme opens the store app; without an app to handle it, the web store
        // address is opened instead.
        try {
            // Send the app to google play.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://" + functions.getPackageApp())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
        }
    }

    // Appearance of the rate app dialog.
    private void startAnimation(ImageView imageView1, ImageView imageView2, ImageView imageView3,
                                ImageView imageView4, ImageView imageView5) {

        // Each star gets its own animation resource, so the five can animate differently.
        imageView1.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_01));
        imageView2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_02));
        imageView3.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_03));
        imageView4.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_04));
        imageView5.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_05));
    }

    // Show keyboard on add record.
    private void showKeyboard() {
        // Force the keyboard to open automatically, hence the code below.
        if (isFirstOpen) {
            // SHOW_FORCED opens the keyboard even though no field has been touched yet; focus then
            // moves to the amount field.
            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            editAmount.requestFocus();
            isFirstOpen = false;
        }
    }

    // Hide keyboard on add movements.
    private void hideKeyboard() {

        // The root view's window token identifies the window whose keyboard should close.
        View view = editAmount.getRootView();

        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the keyboard that showKeyboard may have forced open, so it does not stay up after
        // this screen is gone.
        hideKeyboard();
        super.onDestroy();
    }

    // Display the updated category.
    private void updateCategoryNew() {

        // "new_category" is written by another screen; the value "delete_category" means the
        // chosen category was removed, so the spinner goes back to the placeholder.
        String newCategory = preferences.getString("new_category", "");

        if (!newCategory.isEmpty()) {

            if (newCategory.equals("delete_category")) {
                resetSpinnerCategory();
            } else {
                int icon = preferences.getInt("icon_category", R.drawable.category_empty);
                setCategory(newCategory, icon, R.color.black);
            }
        }

        // Clean preferences.
        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        // Both keys are cleared after reading, so a category change is applied once and not again
        // on the next resume.
        preferences.edit().putString("new_category", "").apply();
    }

    /**
     * Puts the spinner back on the placeholder text in grey, which saveMovement rejects as a
     * category.
     */
    private void resetSpinnerCategory() {
        String category = context.getString(R.string.spinner_category);
        setCategory(category, R.drawable.category_empty, R.color.grey_600);
    }

    /**
     * Keeps account, date and time for the next entry; only amount, detail, category and photos
     * are cleared.
     */
    private void resetViews() {
        editAmount.setText("");
        editDetail.setText("");
        resetSpinnerCategory();
        editAmount.requestFocus();
        capture.clearPhotos();
    }

    private void setAccount(String name, int resource) {
        // The account name is saved on every change so that other screens reading "account_name"
        // see the same account.
        preferences.edit().putString("account_name", name).apply();
        spinnerAccount.setText(name);
        spinnerAccount.setCompoundDrawablesWithIntrinsicBounds(resource, 0, R.drawable.down_simple, 0);
        resetSpinnerCategory();
    }

    private void setCategory(String category, int resource, int color) {
        spinnerCategory.setText(category);
        spinnerCategory.setTextColor(context.getResources().getColor(color));
        // If the drawable id does not resolve, for example an icon id taken from preferences, the
        // text and color are already set and only the icons are skipped.
        try {
            spinnerCategory.setCompoundDrawablesWithIntrinsicBounds(resource, 0,
                    R.drawable.down_simple, 0);
        } catch (Resources.NotFoundException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    private String getSelectedAccount() {

        String selectedAccount = database.getFirstSelectedAccount();

        // The "all accounts" selection is not a real account, so the first listed account is used,
        // or the cash name when there are none.
        if (selectedAccount.equals(context.getString(R.string.account_all))) {

            List<String> accountList = database.getListAccounts();

            if (!accountList.isEmpty()) {
                selectedAccount = accountList.get(0);
            } else {
                selectedAccount = context.getString(R.string.cash);
            }
        }

        return selectedAccount;
    }

    // Call the categories activity with the edit window.
    private void editCategories() {

        // These preferences are read by the categories activity; when it returns, onResume picks
        // up any category chosen there through updateCategoryNew.
        preferences.edit().putString("account_name", account).apply();
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        preferences.edit().putInt("fragment_categories_list", typeFragment).apply();
        startActivity(new Intent(activity, ActivityEditCategories.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    // Set the transactions (income or expenses).
    private void setTypeAdd(TextView textView, ImageView imageView, Button button) {

        // The caller chooses income or expense through "edit_fragment"; when the key is absent the
        // form adds an expense.
        typeFragment = preferences.getInt("edit_fragment", FRAGMENT_EXPENSE);

        if (typeFragment == FRAGMENT_EXPENSE) {

            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_expense, 0, 0, 0);
            button.setText(R.string.dialog_categories_expense);
            imageView.setImageResource(R.drawable.cristal_add_expense);
            textView.setText(R.string.add_expense);
            sign = "-";
        } else if (typeFragment == FRAGMENT_INCOME) {

            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_income, 0, 0, 0);
            button.setText(R.string.dialog_categories_income);
            imageView.setImageResource(R.drawable.cristal_add_income);
            textView.setText(R.string.add_income);
            sign = "+";
        }
    }
}
