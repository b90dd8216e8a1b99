/*
 * Shows the account list and keeps each account's income, expense and balance columns in step with
 * its movements. updateOnBackground runs readDatabase on a worker thread, which recomputes every
 * row and builds per-currency totals in listBalances, then posts updateBalances and updateAdapter
 * back to the main thread. The row click stores the account id in pointer, and the edit, delete,
 * details, reset and icon dialogs all act on that id or on the row the shared cursor points at.
 * Transfers write a paired "-" and "+" movement, going through a rate-based converter when the two
 * accounts use different currencies. onAttach must run before onCreateView, which builds every
 * helper the rest of the class uses and then starts the first background refresh.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.adapters.AdapterAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterSimpleText;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalculator;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.AddNewCurrencies;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.NetworkState;
import mic.app.gastosdiarios_clasico.utils.RequestExchangeRate;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Most state lives in fields, not locals, because dialogs open from click listeners and hand their
 * values to later callbacks; each dialog rebinds its widget fields every time it opens.
 */
public class FragmentAccounts extends Fragment {

    private static final String TAG = "ACCOUNT_TAG";

    //  selection
    // ---------------------------------------------------------------------------------------------
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * Value read from the "account_selection" preference, with SELECTION_ONE_ACCOUNT as the
     * default when the key is missing. A new account starts with its selected flag set only when
     * the stored value equals SELECTION_ALL_ACCOUNTS; this class compares against no other value.
     */
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    //  options editor
    // ---------------------------------------------------------------------------------------------
    private static final int ACCOUNT_EDIT = 0;
    /**
     * These values are positions in the menu list built by showDialogMenu. Positions 0 to 2 come
     * from functions.getListActions(true), and reset and change icon are appended after them as 3
     * and 4, so adding or reordering menu items means changing these constants too.
     */
    private static final int ACCOUNT_DELETE = 1;
    private static final int ACCOUNT_DETAILS = 2;
    private static final int ACCOUNT_RESET = 3;
    private static final int ACCOUNT_CHANGE_ICON = 4;
    /**
     * messageError holds a string resource id of the first failed check. Android resource ids are
     * never 0, so 0 can safely mean that validation passed.
     */
    private static final int NOT_ERROR = 0;

    //  system
    // ---------------------------------------------------------------------------------------------
    private Activity activity;
    /**
     * Set in onAttach, so every helper built in onCreateView and every dialog depends on the
     * fragment being attached first.
     */
    private Context context;
    private Currency currency;
    private Functions functions;
    private CustomDialog customDialog;
    private AdapterAccounts adapter;
    private IconFactory iconFactory;
    /**
     * Created in onResume rather than onCreateView; save() calls it, so a transfer relies on
     * onResume having run.
     */
    private SetAnalytics analytics;
    private SharedPreferences preferences;

    //	variables
    // ---------------------------------------------------------------------------------------------
    private boolean isUpdating = false;
    /**
     * Filled by readDatabase on the worker thread and read by updateBalances only after the result
     * is posted to the main thread; isUpdating keeps a second refresh from clearing the list while
     * the first is still filling it. Entry 0 is always the app currency.
     */
    List<ModelAccounts> listBalances = new ArrayList<>();

    /**
     * The cursor currently owned by the adapter. updateAdapter replaces it, and getString,
     * getDouble and getBoolean read whichever row it is positioned on when they are called. It is
     * closed in onDestroy.
     */
    private Cursor cursor;
    /**
     * Static, yet reassigned with a new Database every time onCreateView runs, so all instances
     * share the most recently created one.
     */
    private static Database database;

    /**
     * Read once in onCreateView. Accounts with an empty iso_code are given this code, its total is
     * always the first header, and exchange rates are requested into this currency.
     */
    private String appIsoCode;

    //  temporal fields
    private int pointer;
    /**
     * Written by validations on the background thread and read in the posted main-thread block
     * after the worker finishes, so it always holds the outcome of the latest save.
     */
    private int messageError;
    /**
     * readDatabase overwrites these three for every account it visits, so outside that loop they
     * hold the values of the last row read; saveOnBackground passes them to writeAccount
     * unchanged.
     */
    private double accountBalance;
    private double accountExpense;
    private double accountIncome;
    private double accountInitialBalance;
    /**
     * Limits shown in the edit dialog; a new account starts with 1000.0 for both. updateAccount
     * shows only the field that matches the account type.
     */
    private double accountPositiveMax;
    private double accountNegativeMax;
    /**
     * Rate of this account's currency against appIsoCode; a new account starts at 1 and the stored
     * value is replaced when a rate request succeeds.
     */
    private double accountRate;
    private String accountIcon;
    private String accountName;
    private String accountDescription;
    /**
     * "+" marks an income account and "-" an expense account. It selects the visible limit field,
     * the type label and, in readDatabase, whether the initial balance is negated.
     */
    private String accountSign;
    private String accountIsoCode;
    private boolean accountIsIncludeForTotal;
    private boolean accountIsBalancePositive;
    /**
     * Loaded from the row when editing; for a new account it comes from the selection preference.
     */
    private boolean accountIsSelected;

    /**
     * Chooses which existAccount overload validations calls, and whether a changed name is copied
     * into the other tables on save.
     */
    private boolean isNewAccount;
    /**
     * Date used for both legs of a transfer, in the format functions.getDate returns. It is reset
     * when the transfer dialog opens and replaced by a non-empty calendar result.
     */
    private String currentDate;

    //  layouts
    // ---------------------------------------------------------------------------------------------
    private LinearLayout layoutLine1;
    private LinearLayout layoutLine2;
    private LinearLayout layoutPositive;
    private LinearLayout layoutNegative;
    /**
     * Shown, with the list hidden, while updateOnBackground runs; it is hidden again only if the
     * fragment is still attached when the results arrive.
     */
    private LinearLayout layoutProgress;

    //  ListView
    // ---------------------------------------------------------------------------------------------
    private ListView listAccounts;

    // TextViews (headers)
    // ---------------------------------------------------------------------------------------------
    private TextView textTotal1;
    /**
     * Header totals filled by updateBalances in list order, so textTotal1 always holds the app
     * currency.
     */
    private TextView textTotal2;
    private TextView textTotal3;
    private TextView textTotal4;

    //  Edit dialog
    // ---------------------------------------------------------------------------------------------
    private Dialog dlgEdit;

    //  Dialog edit widgets (editDetail is shared with the transfer dialog)
    // ---------------------------------------------------------------------------------------------
    private ImageView imageAccount;
    private ImageView imageBalance;
    private ImageView imageTotal;
    private EditText editAccountName;
    /**
     * Bound by whichever of the edit or transfer dialogs opened last; saveTransfer and
     * saveOnBackground each read the field their own dialog set.
     */
    private EditText editDetail;
    private EditText editInitialBalance;
    private EditText editLimitNegative;
    private EditText editLimitPositive;
    private Button spinnerType;
    private Button spinnerCurrency;
    private Button buttonSave;

    //  delete dialog
    private CheckBox checkDelete;

    //  fields for transfer dialog
    private EditText editAmount;
    /**
     * Rebound every time the transfer dialog opens. saveTransfer reads the account names back from
     * the text of the source and target buttons.
     */
    private Button spinnerSource;
    private Button spinnerTarget;
    private Button spinnerDate;
    private Button spinnerTime;

    // onAttach (lifecycle)
    @Override
    public void onAttach(Context context) {
        // The cast needs the host context to be an Activity; any other Context throws a
        // ClassCastException here.
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    // onCreateView (lifecycle)
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Helpers are built before any view setup because theme, preferences, the ISO code and the
        // adapter all read through them.
        View root = inflater.inflate(R.layout.fragment_accounts, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);

        //  theme color
        Theme theme = new Theme(context, root);

        //  shared preferences
        preferences = functions.getSharedPreferences();

        //  get app iso code
        appIsoCode = database.getISOCode();

        //  icon factory
        iconFactory = ActivityMain.iconFactory;

        //  set view
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        //  TextViews
        textTotal1 = theme.setTotalText(R.id.textTotal1);
        textTotal2 = theme.setTotalText(R.id.textTotal2);
        textTotal3 = theme.setTotalText(R.id.textTotal3);
        textTotal4 = theme.setTotalText(R.id.textTotal4);

        //  LinearLayouts
        layoutLine1 = root.findViewById(R.id.layoutTotalLine1);
        layoutLine2 = root.findViewById(R.id.layoutTotalLine2);
        layoutProgress = root.findViewById(R.id.layoutProgress);

        //  TextView
        theme.setTextView(R.id.textProgress);

        //  Buttons
        Button buttonNewAccount = theme.setButton(R.id.buttonNewAccount);
        Button buttonTransfer = theme.setButton(R.id.buttonTransfer);

        //  ImageButton
        ImageButton buttonUpdate = root.findViewById(R.id.imageButtonUpdate);
        // The refresh icon is tinted with the dialog text colour so it matches the current theme.
        theme.changeDrawableColor(buttonUpdate,theme.getDialogTextColor());
        buttonUpdate.setBackgroundResource(theme.getButtonBackground());

        //  table "table_accounts" never must be empty
        if (database.isTableEmpty("table_accounts")) {
            // Seeds default accounts, so the adapter and readDatabase always have at least one row
            // to work with.
            database.createAccounts(false);
        }

        //  initialize ListView and adapter
        cursor = getCursorAccount();

        // The adapter receives the shared cursor; updateAdapter later swaps that cursor through
        // changeCursor.
        adapter = new AdapterAccounts(context, cursor, database, currency, iconFactory);
        listAccounts = theme.setListView(R.id.listAccounts);
        listAccounts.setAdapter(adapter);
        // The item id from the adapter, not the list position, is passed on; the rest of the class
        // uses it as the _id of the account row.
        listAccounts.setOnItemClickListener((a, v, position, id) -> showDialogMenu(v, id));

        //  button   "new account"
        buttonNewAccount.setOnClickListener(v -> showDialogEdit(true));

        //  button   "transfer"
        buttonTransfer.setOnClickListener(v -> showDialogTransfer());

        //  button   "update rates"
        buttonUpdate.setOnClickListener(v -> showDialogUpdateRates());

        // Must come after listAccounts and layoutProgress are assigned, because updateOnBackground
        // changes their visibility straight away.
        updateOnBackground();
        return root;
    }

    //  onResume (lifecycle)
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt every time the fragment resumes; save() uses this instance.
        analytics = new SetAnalytics(context);
    }

    //  onDestroy (lifecycle)
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current cursor needs closing here, because changeCursor on a cursor adapter
        // closes the cursor it replaces.
        if (cursor != null) {
            cursor.close();
        }
    }

    //  updateOnBackground
    public void updateOnBackground() {
        // The spinner is shown even when a refresh is already running; the running refresh hides
        // it again when it finishes.
        Log.i(TAG, "updateOnBackground()");
        layoutProgress.setVisibility(View.VISIBLE);
        listAccounts.setVisibility(View.GONE);
        // A call made while a refresh is in progress is dropped, not queued, so changes made
        // during that window show only after the next refresh.
        if (!isUpdating) {

            isUpdating = true;

            // A new single-thread executor is made for each refresh; calling shutdown after
            // execute lets the queued task finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                //  ----------------------------------
                //  Background task is running
                //  ----------------------------------

                //  read database
                readDatabase();

                //  transfer results to UI Thread (GUI should be updated in UI Thread)
                Runnable runnable = () -> {
                    //  ----------------------------------
                    //  This task is running in UI Thread
                    //  ----------------------------------

                    //  Verify lifecycle
                    if (isFragmentSafe()) {
                        // If the view is gone, the UI updates are skipped, but isUpdating is still
                        // reset below, so later refreshes are not blocked.
                        layoutProgress.setVisibility(View.GONE);
                        listAccounts.setVisibility(View.VISIBLE);
                        updateBalances(listBalances);
                        updateAdapter();
                    }

                    //  update is completed.
                    isUpdating = false;
                };
                // Views may only be touched on the main thread, so the results are posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(runnable);
            });
            executor.shutdown();
        }
    }

    //  Check lifecycle
    //  Fragment is safe?   - return boolean
    private boolean isFragmentSafe() {
        // All five checks must pass. Together they cover the fragment being removed, detached, not
        // yet added, or having no activity or view.
        boolean a = !isRemoving();
        boolean b = (getActivity() != null);
        boolean c = !isDetached();
        boolean d = isAdded();
        boolean e = (getView() != null);
        return (a && b && c && d && e);
    }

    //  write balances
    private void readDatabase() {
        // The list is rebuilt from scratch on every refresh, so totals never pile up across calls.
        listBalances.clear();

        String isoCode = appIsoCode;
        String symbol = database.getSymbolFromIsoCode(isoCode);
        // The app currency is seeded with a 0.0 total so it appears first even when no included
        // account uses it.
        listBalances.add(new ModelAccounts(0.0, isoCode, symbol));

        // Uses its own cursor in the same order as the adapter, so the adapter's cursor is not
        // moved from the worker thread.
        Cursor auxCursor = getCursorAccount();

        if (auxCursor.moveToFirst()) {
            do {
                String account         = database.getString(auxCursor, "account");
                String sign            = database.getString(auxCursor, "sign");
                String iso_code        = database.getString(auxCursor, "iso_code");
                double initialBalance  = database.getDouble(auxCursor, "initial_balance");

                accountIncome          = getSum(account, "+", "");
                accountExpense         = getSum(account, "-", "");
                accountBalance         = accountIncome - accountExpense;

                // For an expense account the stored initial balance counts against it, so it is
                // negated before the sums are added.
                if (sign.equals("-")) {
                    initialBalance *= -1;
                }

                // Example: an expense account with initial balance 500, income 200 and expense 50
                // gives -500 + 200 - 50 = -350; an income account with the same numbers gives 650.
                accountBalance = initialBalance + accountIncome - accountExpense;

                // Only an empty code is repaired: the row is stored with appIsoCode and the loop
                // uses it from then on. A null code is left as it is.
                if (iso_code != null && iso_code.isEmpty()) {
                    String where = "account='" + account + "'";
                    database.update("table_accounts", "iso_code", appIsoCode, where);
                    Log.i(TAG, "Updating account with empty iso code: " + account);
                    iso_code = appIsoCode;
                }

                // Only accounts flagged include_total feed the header totals, but every account's
                // row is still rewritten below.
                if (database.getBoolean(auxCursor, "include_total")) {
                    // Groups by currency code. Example: with app code EUR and included accounts
                    // EUR 100, USD 50 and USD 20, the list ends as [EUR 100, USD 70].
                    int index = search(iso_code, listBalances);

                    if (index == -1) {
                        //  new currency
                        String symbol1 = database.getSymbolFromAccount(account);
                        // The symbol for a new currency entry is taken from the first account that
                        // brings that code in.
                        listBalances.add(new ModelAccounts(accountBalance, iso_code, symbol1));

                    } else {
                        //  increase currency
                        ModelAccounts model = listBalances.get(index);
                        double total = model.getTotal();
                        total += accountBalance;
                        model.setTotal(total);
                        listBalances.set(index, model);
                    }
                }
                //update ROW
                database.writeAccount(account, accountIncome, accountExpense, accountBalance);
            } while (auxCursor.moveToNext());
        }
        auxCursor.close();
    }

    //  show the totals per currency
    private void updateBalances(List<ModelAccounts> list) {
        // Picks the layout by how many currencies there are. The second header line appears only
        // from three currencies up, and with five or more only the first four entries of the list
        // are shown.
        switch (list.size()) {
            case 0:
                layoutLine1.setVisibility(View.INVISIBLE);
                layoutLine2.setVisibility(View.INVISIBLE);
                Log.i(TAG, "No currencies...");
                break;
            case 1:
                // With a single currency the second slot is made invisible rather than removed, so
                // the first total keeps its place.
                textTotal1.setText(getTotalFrom(0, list));
                layoutLine2.setVisibility(View.GONE);
                textTotal2.setVisibility(View.INVISIBLE);
                Log.i(TAG, "One currency...");
                break;
            case 2:
                textTotal1.setText(getTotalFrom(0, list));
                textTotal2.setText(getTotalFrom(1, list));
                layoutLine2.setVisibility(View.GONE);
                textTotal2.setVisibility(View.VISIBLE);
                Log.i(TAG, "Two currencies...");
                break;
            case 3:
                textTotal1.setText(getTotalFrom(0, list));
                textTotal2.setText(getTotalFrom(1, list));
                textTotal3.setText(getTotalFrom(2, list));
                layoutLine2.setVisibility(View.VISIBLE);
                textTotal1.setVisibility(View.VISIBLE);
                textTotal2.setVisibility(View.VISIBLE);
                textTotal3.setVisibility(View.VISIBLE);
                textTotal4.setVisibility(View.INVISIBLE);
                Log.i(TAG, "Three currencies...");
                break;
            default:
                textTotal1.setText(getTotalFrom(0, list));
                textTotal2.setText(getTotalFrom(1, list));
                textTotal3.setText(getTotalFrom(2, list));
                textTotal4.setText(getTotalFrom(3, list));
                layoutLine2.setVisibility(View.VISIBLE);
                textTotal1.setVisibility(View.VISIBLE);
                textTotal2.setVisibility(View.VISIBLE);
                textTotal3.setVisibility(View.VISIBLE);
                textTotal4.setVisibility(View.VISIBLE);
                Log.i(TAG, "Four currencies or more...");
                break;
        }
    }

    /**
     * Each total is formatted with its own currency code and symbol, not the app's.
     */
    private String getTotalFrom(int i, List<ModelAccounts> list) {
        ModelAccounts model = list.get(i);
        double total = model.getTotal();
        String isoCode = model.getIsoCode();
        String symbol = model.getSymbol();
        return currency.format(total, isoCode, symbol);
    }

    /**
     * Linear scan that returns the index of the first entry whose code equals isoCode, or -1 if
     * none does; readDatabase uses -1 to start a new currency entry.
     */
    private int search(String isoCode, List<ModelAccounts> list) {
        //  search for isoCode
        int result = -1;
        for (int i = 0; i < list.size(); i++) {
            String iso_code = list.get(i).getIsoCode();
            if (iso_code.equals(isoCode)) {
                result = i;
                break;
            }
        }
        return result;
    }

    //  context menu
    // ---------------------------------------------------------------------------------------------
    //  edit, delete, details, reset, change icon
    private void showDialogMenu(View view, long pos) {
        // Every later action from this menu (edit, delete, details, reset, icon change) uses this
        // id as the account's _id.
        pointer = (int) pos;

        Dialog dlgMenu = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The first three items come from getListActions and line up with ACCOUNT_EDIT,
        // ACCOUNT_DELETE and ACCOUNT_DETAILS; the two added below take positions 3 and 4.
        List<ModelImageText> listMenu = functions.getListActions(true);
        listMenu.add(new ModelImageText(R.drawable.option_reset_account, R.string.account_reset));
        listMenu.add(new ModelImageText(R.drawable.option_change_icon,R.string.change_icon));

        ListView listViewMenu = customDialog.setListViewDialog(R.id.listView);
        listViewMenu.setAdapter(new AdapterImageText(context, functions.isTablet(), listMenu, true));
        listViewMenu.setOnItemClickListener((a, v, position, id) -> {
            // The list position is matched against the ACCOUNT_* constants; any position with no
            // matching case only closes the menu.
            switch (position) {
                case ACCOUNT_EDIT:
                    showDialogEdit(false);
                    break;
                case ACCOUNT_DELETE:
                    showDialogDelete(view);
                    break;
                case ACCOUNT_DETAILS:
                    showDialogDetails();
                    break;
                case ACCOUNT_RESET:
                    showDialogReset();
                    break;
                case ACCOUNT_CHANGE_ICON:
                    showGalleryIcons(false);
                    break;
            }
            // The menu closes after the chosen action has opened its own dialog.
            dlgMenu.dismiss();
        });
    }

    //  transfer dialog
    // ---------------------------------------------------------------------------------------------
    private void showDialogTransfer() {

        // Rebuilds the dialog and rebinds editAmount, the spinners and editDetail each time, so
        // saveTransfer always reads the dialog opened last.
        Dialog dlgTransfer = customDialog.buildDialog(R.layout.dialog_transfer, true);

        //  widgets in transfer dialog
        ImageView imageCalculator = dlgTransfer.findViewById(R.id.imageCalculator);
        editAmount = dlgTransfer.findViewById(R.id.editAmount);
        spinnerSource = customDialog.setSpinnerDialog(R.id.spinnerSource);
        spinnerTarget = customDialog.setSpinnerDialog(R.id.spinnerTarget);
        editDetail = dlgTransfer.findViewById(R.id.editDetail);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        spinnerDate = customDialog.setSpinnerDialog(R.id.spinnerDate);
        spinnerTime = customDialog.setSpinnerDialog(R.id.spinnerTime);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        //  set date
        currentDate = functions.getDate();
        // currentDate keeps the storage format, while the button shows the display form of the
        // same date.
        spinnerDate.setText(functions.getDateToDisplay(currentDate));

        //  Set current time in spinner
        spinnerTime.setText(functions.getTimeToDisplay(functions.getTime()));

        //  EditText watcher
        editAmount.addTextChangedListener(functions.getWatcher(editAmount, buttonOk));

        // The OK button starts disabled; the watcher attached just above to the amount field and
        // OK button controls it from then on.
        buttonOk.setEnabled(false); // initialize it

        //  calculator icon
        imageCalculator.setOnClickListener(v -> showDialogCalculator());

        //  spinner source
        spinnerSource.setOnClickListener(v -> showDialogAccounts(spinnerSource));

        //  spinner target
        spinnerTarget.setOnClickListener(v -> showDialogAccounts(spinnerTarget));

        //  spinner date
        spinnerDate.setOnClickListener(v -> showDialogCalendar());

        //  spinner time
        spinnerTime.setOnClickListener(v -> customDialog.showDialogTime(spinnerTime));

        //  ok - button
        buttonOk.setOnClickListener(v -> saveTransfer(dlgTransfer));

        //  cancel - button
        buttonCancel.setOnClickListener(v -> dlgTransfer.dismiss());
    }

    //  Dialog      Calculator
    private void showDialogCalculator() {
        // The calculator opens with the current amount text, and an empty result leaves the field
        // as it was.
        String amount = editAmount.getText().toString();
        DialogCalculator.newInstance(context, amount, returnValue -> {
            if (!returnValue.isEmpty()) {
                editAmount.setText(returnValue);
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    //  Dialog      Calendar
    private void showDialogCalendar() {
        // An empty result keeps the previous date, so cancelling the calendar changes nothing.
        DialogCalendar.newInstance(context, currentDate, returnDate -> {
            if (!returnDate.isEmpty()) {
                currentDate = returnDate;
                spinnerDate.setText(functions.getDateToDisplay(returnDate));
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    //  save   TRANSFER  new records
    private void saveTransfer(Dialog dlgTransfer) {
        // The text a spinner button shows while no account has been picked; matching it means that
        // side is still unset.
        String aux = context.getString(R.string.spinner_text);
        boolean status = true;

        String source = spinnerSource.getText().toString();
        String target = spinnerTarget.getText().toString();
        // ISO codes are looked up before validation, so this also runs when a spinner still shows
        // the placeholder text.
        String sourceIso = database.getISOCodeFromAccount(source);
        String targetIso = database.getISOCodeFromAccount(target);
        String amount = editAmount.getText().toString();
        String detail = editDetail.getText().toString();

        // Appends the route to the user's note. Example: note "Rent", source Cash and target Bank
        // give "Rent (" followed by the transfer string, account_text_05, "Cash -> ",
        // account_text_06 and "Bank)"; an empty note starts directly at "(".
        detail += detail.isEmpty() ? "" : " "; //  add blank space
        detail += "("
                + context.getString(R.string.transfer)
                + " "
                + context.getString(R.string.account_text_05)
                + " "
                + source
                + " -> "
                + context.getString(R.string.account_text_06)
                + " "
                + target + ")";

        //  verifications

        if (source.equals(aux)) {
            // Checks run in order and only the first failure is reported: missing source, missing
            // target, same account, then an amount that is not a valid number.
            status = false;
            customDialog.showDialog(R.string.message_attention_16,"", R.layout.dialog_attention);
        } else if (target.equals(aux)) {
            status = false;
            customDialog.showDialog(R.string.message_attention_17,"", R.layout.dialog_attention);
        } else if (source.equals(target)) {
            status = false;
            customDialog.showDialog(R.string.message_attention_18,"", R.layout.dialog_attention);
        } else if (functions.isNotValidDouble(amount)) {
            String detail1 =
                    context.getString(R.string.message_attention_46);
            customDialog.showDialog(R.string.message_attention_01, detail1, R.layout.dialog_attention);
            status = false;
        }

        //  get a currency converter

        if (status && !source.equals(aux) && !target.equals(aux) && !sourceIso.equals(targetIso)) {
            // When the currencies differ, the converter dialog takes over and saves on its own OK,
            // so status is cleared to skip the plain save below.
            status = false;
            showDialogCurrencyConverter(source, target, amount, detail, dlgTransfer);
        }

        //  save operation
        if (status) {
            // Only this same-currency path formats the amount; both legs then get the same value.
            amount = functions.getFormattedValue(amount);
            save(source, target, amount, amount, detail, dlgTransfer);
        }
    }

    /**
     * Writes the two legs of a transfer: a "-" movement of amount on source and a "+" movement of
     * amountTarget on target, sharing one idx, date and time. amountTarget differs from amount
     * only when it comes from the converter.
     */
    private void save(String source,
                      String target,
                      String amount,
                      String amountTarget,
                      String detail,
                      Dialog dlg) {

        analytics.setTracker("new_record", "transfer");

        // The time button shows display text, which is converted back to the app's storage format
        // before it is written.
        String timeString = functions.getTimeApp(spinnerTime.getText().toString());
        // One idx is built from the date and time and given to both movements, which links the
        // pair.
        String idx = database.getUniqueDateIdx(currentDate, timeString);

        database.writeMovement(0,
                source, context.getString(R.string.transfer), amount,
                "-",
                detail, currentDate, timeString, idx,
                "", "", true, true);

        database.writeMovement(0,
                target, context.getString(R.string.transfer), amountTarget,
                "+",
                detail, currentDate, timeString, idx,
                "", "", true, true);

        functions.toast(R.string.message_toast_01);

        // The converter path passes null because it has already closed the transfer dialog itself.
        if (dlg != null) {
            dlg.dismiss();
        }
        // updateAdapter runs right away with the sums already stored, and the background refresh
        // swaps the cursor again once the new sums are written.
        updateOnBackground();
        updateAdapter();
    }

    //  Dialog for currency converter
    private void showDialogCurrencyConverter(final String source, final String target, String amount,
                                             final String detail, final Dialog dlg) {

        // Codes are looked up again from the account names, because only the names are passed in.
        final String sourceIso = database.getISOCodeFromAccount(source);
        final String targetIso = database.getISOCodeFromAccount(target);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_currency_converter, true);

        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        TextView textSourceIsoCode = dialog.findViewById(R.id.textSourceIsoCode);
        TextView textTargetIsoCode = dialog.findViewById(R.id.textTargetIsoCode);
        ImageView imageRefresh = dialog.findViewById(R.id.imageLoading);
        TextView textSourceAmount = dialog.findViewById(R.id.textSourceAmount);
        EditText editTargetAmount = customDialog.setEditDialog(R.id.editTargetAmount);

        // Offline only shows a notice; the rate request below is still made and the user can type
        // the target amount.
        if (!isOnline()) {
            textInfo.setText(R.string.message_attention_40);
        }

        textSourceIsoCode.setText(sourceIso);
        textTargetIsoCode.setText(targetIso);
        textSourceAmount.setText(amount);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonClose);

        // OK stays disabled while there is no target amount; the watcher added next tracks later
        // edits.
        if (editTargetAmount.getText().toString().isEmpty()) {
            buttonOk.setEnabled(false);
        }

        editTargetAmount.addTextChangedListener(functions.getWatcher(editTargetAmount, buttonOk));

        imageRefresh.setOnClickListener(v -> {
            imageRefresh.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
            // The reply arrives in a callback. On success the rate scales the source amount; for
            // example 100 at rate 0.9 puts 90, as rounded by roundDouble, into the target field.
            new RequestExchangeRate(sourceIso, targetIso, (status, returnData) -> {
                imageRefresh.clearAnimation();
                // Without a rate the target amount is left to the user.
                if (status) {
                    double rate = functions.strToDouble(returnData);
                    double targetAmount = functions.strToDouble(amount) * rate;
                    editTargetAmount.setText(functions.roundDouble(targetAmount));
                }
            });
        });

        // Closes both the converter and the transfer dialog, then saves the source amount as
        // received and the target amount as typed or filled in.
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            dlg.dismiss();
            String amountTarget = editTargetAmount.getText().toString();
            save(source, target, amount, amountTarget, detail, null);
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());

        // Clicking the refresh icon in code starts the first rate request as soon as the dialog
        // opens.
        imageRefresh.performClick();

        dialog.show();
    }

    //  Dialog for update rates
    private void showDialogUpdateRates() {
        // With no connection only a notice is shown and no rates are requested.
        if (isOnline()) {
            Dialog dlgProgress = customDialog.buildDialog(R.layout.dialog_progress, false);
            TextView textMessage = customDialog.setTextDialog(R.id.textMessage);
            textMessage.setText(R.string.message_progress_08);
            // The progress dialog cannot be cancelled, so it stays until the reply counter or the
            // empty-list branch closes it.
            dlgProgress.setCancelable(false);

            //      get a list of iso codes

            List<String> list = getListIsoCodes();

            // Sends one request per foreign code; each successful reply writes its rate to every
            // account with that code, as the rate from that code into appIsoCode.
            if (!list.isEmpty()) {
                // The progress closes with the last reply.
                int[] replies = {0};
                // replies is a one-element array because the lambdas can only capture effectively
                // final variables. It counts every reply, failed or not, so with three codes the
                // progress closes on the third reply.
                for (String isoCode : list) {
                    new RequestExchangeRate(isoCode, appIsoCode, (status, returnData) -> {
                        if (status) {
                            Log.i(TAG, "Updating rate from: " + isoCode + " = " + returnData);
                            final String where = "iso_code='" + isoCode + "'";

                            database.update("table_accounts", "rate", returnData, where);

                            // A toast is shown for each successful reply, so several codes give
                            // several toasts.
                            Toast.makeText(context, R.string.message_progress_08, Toast.LENGTH_SHORT).show();
                        }
                        if (++replies[0] == list.size()) dlgProgress.dismiss();
                    });
                }
            } else {
                // With no foreign currencies there is nothing to request; the progress dialog
                // built above is closed at once.
                Toast.makeText(context, R.string.message_progress_08, Toast.LENGTH_SHORT).show();
                dlgProgress.dismiss();
            }
        } else {
            customDialog.showDialog(R.string.message_attention_40,"", R.layout.dialog_attention);
        }
    }

    //  distinct iso codes of the accounts that differ from the app iso code
    private List<String> getListIsoCodes() {
        // Returns each foreign code once, in cursor order. Example: accounts in USD, USD, GBP and
        // the app's EUR give [USD, GBP].
        List<String> list = new ArrayList<>();
        Cursor auxCursor = database.getCursorWhere("table_accounts",
                "*",
                "iso_code<>'" + appIsoCode + "'",
                "");

        if (auxCursor.moveToFirst()) {
            do {
                String isoCode = database.getString(auxCursor, "iso_code");

                // The query already leaves out appIsoCode; this test also skips any code already
                // collected.
                boolean exist = isoCode.equals(appIsoCode) || list.contains(isoCode);

                if (!exist) {
                    list.add(isoCode);
                }

            } while (auxCursor.moveToNext());
        }
        auxCursor.close();
        return list;
    }

    //  show / hide edit dialog
    // ---------------------------------------------------------------------------------------------
    private void showDialogEdit(boolean isNew) {

        // The dialog and every edit field are rebuilt for each opening, so the fields always point
        // at the visible dialog.
        dlgEdit = customDialog.buildDialog(R.layout.dialog_edit_account, true);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textType = customDialog.setTextDialog(R.id.textType);
        TextView textCurrency = customDialog.setTextDialog(R.id.textCurrency);
        TextView textInitialBalance = customDialog.setTextDialog(R.id.textInitialBalance);
        TextView textLimitNegative = customDialog.setTextDialog(R.id.textLimitNegative);
        TextView textLimitPositive = customDialog.setTextDialog(R.id.textLimitPositive);
        TextView textTotal = customDialog.setTextDialog(R.id.textTotal);
        TextView textBalance = customDialog.setTextDialog(R.id.textBalance);

        imageAccount = dlgEdit.findViewById(R.id.imageAccount);
        editAccountName = customDialog.setEditDialog(R.id.editAccountName);
        editDetail = customDialog.setEditDialog(R.id.editDescription);
        spinnerType = customDialog.setSpinnerDialog(R.id.spinnerType);
        spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        editInitialBalance = customDialog.setEditDialog(R.id.editInitialBalance);
        editLimitNegative = customDialog.setEditDialog(R.id.editLimitNegative);
        editLimitPositive = customDialog.setEditDialog(R.id.editLimitPositive);
        layoutNegative = dlgEdit.findViewById(R.id.layoutNegative);
        layoutPositive = dlgEdit.findViewById(R.id.layoutPositive);
        imageBalance = dlgEdit.findViewById(R.id.imageInitialBalance);
        imageTotal = dlgEdit.findViewById(R.id.imageIncludeTotal);
        buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        //      initialize   NEW   or   EDIT   account

        isNewAccount = isNew;

        // A new account starts from fixed defaults: cash icon, income type, app currency, rate 1
        // and limits of 1000.0; Save stays disabled until a name is typed.
        if (isNew) { //  new account
            textTitle.setText(R.string.account_text_01);
            buttonSave.setEnabled(false);
            layoutNegative.setVisibility(View.GONE);

            // A new account is saved with pointer 0 as its id, and validations then uses the
            // name-only existAccount check.
            pointer = 0;
            accountIcon = "cash";
            accountName = "";
            accountDescription = "";
            accountSign = "+";
            accountInitialBalance = 0.0;
            accountIsoCode = appIsoCode;
            accountRate = 1;
            accountPositiveMax = 1000.0;
            accountNegativeMax = 1000.0;
            accountIsBalancePositive = true;
            accountIsIncludeForTotal = true;

            accountIsSelected = (preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT) == SELECTION_ALL_ACCOUNTS);

        } else { //  edit account
            // Values are read from the row the shared cursor is positioned on, through the
            // getString, getDouble and getBoolean helpers.
            textTitle.setText(R.string.account_text_02);

            //  read values from database and write to local fields
            accountIcon = getString("icon");
            accountName = getString("account");
            accountDescription = getString("detail");
            accountSign = getString("sign");
            accountIsoCode = getString("iso_code");
            accountRate = getDouble("rate");
            accountInitialBalance = getDouble("initial_balance");
            accountPositiveMax = getDouble("positive_max");
            accountNegativeMax = getDouble("negative_max");
            accountIsSelected = getBoolean("selected");
            accountIsBalancePositive = getBoolean("value_type");
            accountIsIncludeForTotal = getBoolean("include_total");
        }

        //  LOAD DATA TO USER INTERFACE
        //      widgets (EditTexts and spinners)
        imageAccount.setImageResource(iconFactory.getAccountResource(accountIcon));

        editAccountName.setText(accountName);
        // The watcher on the name field controls the Save button; this is what enables Save for a
        // new account.
        editAccountName.addTextChangedListener(functions.getWatcher(editAccountName, buttonSave));

        editDetail.setText(accountDescription);

        spinnerCurrency.setText(accountIsoCode);
        // Numbers are shown through roundDouble and parsed back with strToDouble when saving.
        editInitialBalance.setText(functions.roundDouble(accountInitialBalance));
        editLimitPositive.setText(functions.roundDouble(accountPositiveMax));
        editLimitNegative.setText(functions.roundDouble(accountNegativeMax));

        //      widgets (ImageView and LinearLayouts)
        setSwitch(imageBalance, accountIsBalancePositive);
        setSwitch(imageTotal, accountIsIncludeForTotal);
        // Sets the type label and shows only the limit field that matches accountSign.
        updateAccount();

        //  ON CLICK LISTENERS

        imageBalance.setOnClickListener(v -> {
            // Toggles only change the field and the image; nothing is written until Save.
            accountIsBalancePositive = !accountIsBalancePositive;
            setSwitch(imageBalance, accountIsBalancePositive);
        });

        imageTotal.setOnClickListener(v -> {
            accountIsIncludeForTotal = !accountIsIncludeForTotal;
            setSwitch(imageTotal, accountIsIncludeForTotal);
        });

        // Tapping the type label shows a toast explaining the current type.
        textType.setOnClickListener(v -> showToast());

        // Opened with true, so picking an icon only updates the preview and accountIcon, and the
        // choice is saved with the rest of the form.
        imageAccount.setOnClickListener(v -> showGalleryIcons(true));

        spinnerType.setOnClickListener(v -> showDialogTypes());

        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());

        // Saving runs on a worker thread with a progress dialog; see saveOnBackground.
        buttonSave.setOnClickListener(v -> saveOnBackground());

        buttonCancel.setOnClickListener(v -> dlgEdit.dismiss());
    }

    //  Save on Background
    public void saveOnBackground() {
        // Reads the form on the main thread, then validates and writes on a worker thread, and
        // posts the outcome back to close the dialog or show the error.
        Log.i(TAG, "saveOnBackground()");

        ProgressDialog progressDialog = ProgressDialog.show(context,
                context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_05));

        // The progress dialog cannot be cancelled, so the user waits for the posted block to
        // dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Save is disabled while the worker runs and re-enabled in the posted block, whatever the
        // outcome.
        buttonSave.setEnabled(false);
        // Reset so that a failure from an earlier attempt cannot block this one.
        messageError = NOT_ERROR;

        // Form values are read here, on the main thread, before the worker starts; only the name
        // is trimmed.
        String account1 = editAccountName.getText().toString().trim();
        accountDescription = editDetail.getText().toString();
        accountInitialBalance = functions.strToDouble(editInitialBalance.getText().toString());
        accountNegativeMax = functions.strToDouble(editLimitNegative.getText().toString());
        accountPositiveMax = functions.strToDouble(editLimitPositive.getText().toString());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //  run in background
            if (validations(account1)) {
                //  save data to database
                database.writeAccount(
                        pointer,
                        account1,
                        accountDescription,
                        accountInitialBalance,
                        accountSign,
                        accountIsoCode,
                        accountRate,
                        accountIcon,
                        accountIncome,
                        accountExpense,
                        accountBalance,
                        accountNegativeMax,
                        accountPositiveMax,
                        accountIsBalancePositive,
                        accountIsIncludeForTotal,
                        accountIsSelected
                );

                //  update movements from this account    (many movements could be saved under this account)
                String where = "account='" + account1 + "'";
                // Every movement under the saved name gets the account's ISO code, so changing an
                // account's currency relabels its past movements too.
                database.update("table_movements", "iso_code", accountIsoCode, where);

                //  if accountName was changed, update other tables
                if (!isNewAccount && !accountName.equals(account1)) {

                    // accountName still holds the name loaded when editing began, so it is the old
                    // name being replaced in the other tables.
                    String account = accountName;

                    // A failure here is only logged; the account row has already been written
                    // under the new name.
                    try {
                        database.update("table_categories", "account", account1, "account='" + account + "'");
                        database.update("table_movements", "account", account1, "account='" + account + "'");
                        database.update("table_automatics", "account", account1, "account='" + account + "'");
                        database.update("table_records", "account", account1, "account='" + account + "'");
                        database.update("table_budgets", "account", account1, "account='" + account + "'");
                    } catch (Exception e) {
                        Log.i(TAG, "error: " + e.getMessage());
                    }
                }
            }

            // The outcome is handled on the main thread, because it touches dialogs and views.
            new Handler(Looper.getMainLooper()).post(() -> {
                //  post UI Thread
                progressDialog.dismiss();
                buttonSave.setEnabled(true);

                // Only after a successful save does the edit dialog close; for a foreign currency
                // the toast and refresh wait for the rate reply.
                if (messageError == NOT_ERROR) {
                    //  dismiss dialog
                    dlgEdit.dismiss();

                    //  exchange rate
                    if (!appIsoCode.equals(accountIsoCode)) {
                        // A failed request still shows the success toast and refreshes the list,
                        // keeping the stored rate.
                        new RequestExchangeRate(accountIsoCode, appIsoCode, (status, returnData) -> {
                            Log.i(TAG, "Updating rate from: " + account1 + " = " + returnData);
                            String where = "account='" + account1 + "'";
                            // A failed request keeps the rate the account has.
                            if (status) database.update("table_accounts", "rate", returnData, where);
                            functions.toast(R.string.message_toast_01);
                            updateOnBackground();
                        });
                    } else {
                        functions.toast(R.string.message_toast_01);
                        updateOnBackground();
                    }
                } else {    //  warning messages
                    // On failure the edit dialog stays open and Save is already enabled again, so
                    // the user can correct the name and retry.
                    customDialog.showDialog(messageError, "", R.layout.dialog_attention);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Runs on the worker thread and reports the first failure through messageError: empty name, a
     * single quote, then a duplicate name.
     */
    private boolean validations(String account) {
        //  not empty
        if (account.isEmpty()) {
            messageError = R.string.message_attention_31;
            return false;
        }

        //  single quote
        if (account.contains("'")) {
            // Names are placed inside single-quoted where clauses throughout this class, so a
            // quote in a name is refused.
            messageError = R.string.message_attention_27;
            return false;
        }

        //  exists
        if (isNewAccount) {
            // A new name must not match any existing account; when editing, the two-argument form
            // is given the edited row's id.
            if (database.existAccount(account)) {
                messageError = R.string.message_exist_account;
                return false;
            }
        } else {
            if (database.existAccount(account, pointer)) {
                messageError = R.string.message_exist_account;
                return false;
            }
        }

        return true;
    }

    /**
     * "+" shows the income label and the positive limit; anything else shows the expense label and
     * the negative limit.
     */
    private void updateAccount() {
        //update account
        if (accountSign.equals("+")) {
            spinnerType.setText(R.string.income);
            layoutPositive.setVisibility(View.VISIBLE);
            layoutNegative.setVisibility(View.GONE);
        } else {
            spinnerType.setText(R.string.expense);
            layoutNegative.setVisibility(View.VISIBLE);
            layoutPositive.setVisibility(View.GONE);
        }
    }

    //  change type (income, expense)
    private void showDialogTypes() {
        // Income is always first and expense second, with the current type checked; the click
        // handler relies on this order.
        List<ModelSimpleText> list = new ArrayList<>();

        if (accountSign.equals("+")) {
            list.add(new ModelSimpleText(context.getString(R.string.income), true));
            list.add(new ModelSimpleText(context.getString(R.string.expense), false));
        } else {
            list.add(new ModelSimpleText(context.getString(R.string.income), false));
            list.add(new ModelSimpleText(context.getString(R.string.expense), true));
        }

        Dialog dlgTypes = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, list));
        listView.setOnItemClickListener((a, v, position, id) -> {
            ModelSimpleText item = list.get(position);
            spinnerType.setText(item.getText());
            // Position 0 is income ("+"), and any other position is expense ("-").
            if (position == 0) {
                accountSign = "+";
            } else {
                accountSign = "-";
            }
            updateAccount();
            dlgTypes.dismiss();
        });
    }

    //  change currency (EUR, USD, GBP, AUD, ETC)
    private void showDialogCurrencies() {
        // The object is created and discarded before the currency list is read.
        new AddNewCurrencies(context);
        // The current account currency is passed in, along with the list of currency rows.
        List<ModelCurrency> list = database.getListRowCurrencies(accountIsoCode);

        Dialog dlgCurrencies = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterCurrencies(context, list));
        listView.setOnItemClickListener((a, v, position, id) -> {
            ModelCurrency item = list.get(position);
            String isoCode = item.getIsoCode();
            // Only the field and the button text change; the new code is saved with the rest of
            // the form.
            accountIsoCode = isoCode;
            spinnerCurrency.setText(isoCode);
            dlgCurrencies.dismiss();
        });
        scrollListCurrencies(listView);
    }

    //  scroll ListView
    private void scrollListCurrencies(ListView listView) {
        // After 200 ms on the main thread, walks the shared account cursor and scrolls the list to
        // the cursor position of each row whose selected flag is set; when several match, the last
        // one is the final scroll target.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (cursor.moveToFirst()) {
                do {
                    if (database.getBoolean(cursor, "selected")) {
                        listView.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
        }, 200);
    }

    //  delete    ( dialog and DELETE actions )
    // ---------------------------------------------------------------------------------------------
    private void showDialogDelete(final View view) {
        // The label and the movement count for the account make up the second line of the warning.
        String totalType = context.getString(R.string.database_table_1);
        int totalAccounts = getAccountCount(pointer);

        Dialog dlgDelete = customDialog.buildDialog(R.layout.dialog_delete_account, true);
        TextView textHeader = customDialog.setTextDialog(R.id.textBody);
        TextView textMessage1 = customDialog.setTextDialog(R.id.textMessage1);
        TextView textMessage2 = customDialog.setTextDialog(R.id.textMessage2);
        checkDelete = customDialog.setCheckBoxDialog(R.id.checkDelete);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // With movements, the count and the checkbox for deleting them are shown; with none, both
        // are hidden.
        if (totalAccounts > 0) {
            String text = totalType + " " + totalAccounts;
            textMessage1.setText(R.string.message_attention_25);
            textMessage2.setText(text);
        } else {
            textMessage1.setText(R.string.message_attention_24);
            textMessage2.setVisibility(View.GONE);
            checkDelete.setVisibility(View.GONE);
        }

        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> {

            // delete reads checkDelete, which this dialog has just bound, so it must be called
            // from here.
            delete(pointer);

            functions.toast(R.string.message_toast_02);
            dlgDelete.dismiss();
            // The row is animated out first, and the list refreshes once the animation delay has
            // passed.
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
            new Handler(Looper.getMainLooper()).postDelayed(this::updateOnBackground, functions.getAnimationDelay());
        });
        buttonCancel.setOnClickListener(v -> dlgDelete.dismiss());
    }

    /**
     * Removes the account row with this _id. If the checkbox is ticked, it also removes the
     * categories, movements and records stored under its name, then selects the first remaining
     * account.
     */
    public void delete(int pointer) {
        String where = "_id='" + pointer + "'";
        Cursor auxCursor = database.getCursorWhere("table_accounts", "*", where, "account");

        if (auxCursor.moveToFirst()) {

            accountName = database.getString(auxCursor, "account");

            database.delete("table_accounts", where);

            if (checkDelete.isChecked()) {
                where = "account='" + accountName + "'";
                database.delete("table_categories", where);
                database.delete("table_movements", where);
                database.delete("table_records", where);
            }
            // Another account is selected after the deletion; getFirstAccount falls back to the
            // cash string when no rows are left.
            database.selectAccount(getFirstAccount());
        }
        auxCursor.close();
    }

    //  reset    ( dialog and RESET actions )
    // ---------------------------------------------------------------------------------------------
    private void showDialogReset() {
        // Confirms before reset deletes every movement of the account.
        Dialog dlgConfirm = customDialog.buildDialog(R.layout.dialog_confirm, true);
        ImageView imageIcon = dlgConfirm.findViewById(R.id.imageView);
        TextView textMessage = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        imageIcon.setImageResource(R.drawable.icon_attention);
        textMessage.setText(R.string.account_reset_confirmation);

        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> reset(dlgConfirm));
        buttonCancel.setOnClickListener(v -> dlgConfirm.dismiss());
    }

    /**
     * Takes the account name from the shared cursor's current row and deletes all its movements.
     * The refresh then recomputes the balance from the initial balance alone; for example, an
     * income account with initial 200 ends at 200.
     */
    private void reset(Dialog dialog) {
        String account = getString("account");
        database.delete("table_movements", "account='" + account + "'");
        functions.toast(R.string.message_toast_02);
        updateOnBackground();
        dialog.dismiss();
    }

    //  other     ( common dialogs and utilities )
    // ---------------------------------------------------------------------------------------------

    //  get the first account name
    private String getFirstAccount() {
        // Only the account column is read and no order is given, so the result is the first row
        // the query returns.
        Cursor auxCursor = database.getCursorOrder("table_accounts",
                "account",
                "");
        String result;
        if (auxCursor.moveToFirst()) {
            result = auxCursor.getString(0);
        } else {
            // An empty table falls back to the localized cash name.
            result = context.getString(R.string.cash); //  select by default
        }
        auxCursor.close();
        return result;
    }

    //  list accounts
    private void showDialogAccounts(final TextView spinner) {
        // The account already shown in this spinner is checked in the choices.
        String current = spinner.getText().toString();
        List<ModelAccounts> list = database.getListRowAccounts(current);

        Dialog dlgAccounts = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterListAccounts(context, functions.isTablet(), list));
        listView.setOnItemClickListener((a, v, pos, id) -> {
            ModelAccounts item = list.get(pos);
            // Only the account name goes back into the spinner; saveTransfer uses that text to
            // look up the account's currency.
            spinner.setText(item.getAccount());
            dlgAccounts.dismiss();
        });
    }

    /**
     * Lists the icons of purchased packs, with the free pack added as the last section. The flag
     * decides whether a pick only updates the edit dialog or is written straight to the row for
     * pointer.
     */
    private void showGalleryIcons(final boolean isAnotherDialogOpen) {
        final Dialog dlgGallery = customDialog.buildDialog(R.layout.dialog_gallery, true);

        //    IconFactory        Sections     Load   ICONS in Dialog Gallery
        List<Section> sections = iconFactory.getSectionsFromPurchasedPacks();
        sections.add(
                new Section(context.getString(R.string.pack_free),
                        iconFactory.getListAccountModel()));

        // Icons are laid out in a grid of five columns.
        int numColumns = 5;
        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, numColumns));
        recyclerView.setHasFixedSize(true);

        final AdapterGallerySectioned adapter = new AdapterGallerySectioned(activity, sections, recyclerView);
        recyclerView.setAdapter(adapter);

        //  click listener
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((r, position, v) -> {
            //  get item clicked
            ModelIcon item = adapter.getItem(position);
            accountIcon = item.getName();

            // From the edit dialog the pick waits for Save; from the row menu it is written
            // straight away and the list reloads.
            if (isAnotherDialogOpen) {
                imageAccount.setImageResource(item.getResource());
            } else {
                database.update("table_accounts",
                        "icon", accountIcon, "_id='" + pointer + "'");
                updateAdapter();
            }
            //  dismiss gallery icons
            dlgGallery.dismiss();
        });
    }

    //      get the total records from "account"
    private int getAccountCount(int id) {
        // Looks up the account name for this _id, then counts that account's movements; the result
        // is 0 when the row is missing or has no movements.
        String where = "_id='" + id + "'";
        Cursor auxCursor = database.getCursorWhere("table_accounts", "account", where, "");
        String account = "";
        int result = 0;

        if (auxCursor.moveToFirst()) {
            account = auxCursor.getString(0);
        }
        auxCursor.close();

        if (!account.isEmpty()) {
            where = "account='" + account + "'";
            auxCursor = database.getCursorWhere("table_movements", "*", where, "");
            if (auxCursor.moveToFirst()) {
                result = auxCursor.getCount();
            }
        }
        auxCursor.close();
        return result;
    }

    //  account details
    private void showDialogDetails() {

        // Shows day, week, month and year rows, each with income, expense and their difference
        // from getSum plus an extra date filter, along with the available and current balances.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_account_details, true);

        //  Headers and labels
        // -----------------------------------------------------------------------------------------------
        customDialog.setHeaderDialog(R.id.textHeader01); //  title for first row
        customDialog.setHeaderDialog(R.id.textHeader02); //  title for second row
        customDialog.setHeaderDialog(R.id.textHeader03); //  title for third row
        customDialog.setHeaderDialog(R.id.textHeader04); //  title for fourth row

        customDialog.setCellDialog(R.id.labelIncome01); //  income for first row
        customDialog.setCellDialog(R.id.labelIncome02); //  income for second row
        customDialog.setCellDialog(R.id.labelIncome03); //  income for third row
        customDialog.setCellDialog(R.id.labelIncome04); //  income for fourth row

        customDialog.setCellDialog(R.id.labelExpense01); //  expense for first row
        customDialog.setCellDialog(R.id.labelExpense02); //  expense for second row
        customDialog.setCellDialog(R.id.labelExpense03); //  expense for third row
        customDialog.setCellDialog(R.id.labelExpense04); //  expense for fourth row

        customDialog.setCellDialog(R.id.labelBalance01); //  balance for first row
        customDialog.setCellDialog(R.id.labelBalance02); //  balance for second row
        customDialog.setCellDialog(R.id.labelBalance03); //  balance for third row
        customDialog.setCellDialog(R.id.labelBalance04); //  balance for fourth row

        //  Get TextViews
        // -----------------------------------------------------------------------------------------------
        TextView textExpense01 = customDialog.setCellDialog(R.id.textExpense01);
        TextView textExpense02 = customDialog.setCellDialog(R.id.textExpense02);
        TextView textExpense03 = customDialog.setCellDialog(R.id.textExpense03);
        TextView textExpense04 = customDialog.setCellDialog(R.id.textExpense04);
        TextView textIncome01 = customDialog.setCellDialog(R.id.textIncome01);
        TextView textIncome02 = customDialog.setCellDialog(R.id.textIncome02);
        TextView textIncome03 = customDialog.setCellDialog(R.id.textIncome03);
        TextView textIncome04 = customDialog.setCellDialog(R.id.textIncome04);
        TextView textBalance01 = customDialog.setCellDialog(R.id.textBalance01);
        TextView textBalance02 = customDialog.setCellDialog(R.id.textBalance02);
        TextView textBalance03 = customDialog.setCellDialog(R.id.textBalance03);
        TextView textBalance04 = customDialog.setCellDialog(R.id.textBalance04);

        //  Get LinearLayout available balance
        final LinearLayout layout = dialog.findViewById(R.id.layoutAvailableBalance);

        //  Set text for available balance - this value is optional
        double availableBalance = getAvailableBalance();
        // getAvailableBalance returns -1 for income accounts; that value hides this row below.
        customDialog.setCellDialog(R.id.labelAvailableBalance);
        TextView textAvailableBalance = customDialog.setCellDialog(R.id.textAvailableBalance);
        textAvailableBalance.setText(currency.format(availableBalance));

        if (availableBalance == -1) {
            layout.setVisibility(View.GONE);
        }

        //  Get current balance
        // -----------------------------------------------------------------------------------------------
        double currentBalance = database.getDouble(cursor,"balance");
        // The current balance comes from the shared cursor's row, as stored by the last refresh.
        customDialog.setCellDialog(R.id.labelCurrentBalance);
        TextView textCurrentBalance = customDialog.setCellDialog(R.id.textCurrentBalance);
        textCurrentBalance.setText(currency.format(currentBalance));

        //  Get current date
        // -----------------------------------------------------------------------------------------------
        String currentDate = functions.getDate();

        //  Get the selected account
        // -----------------------------------------------------------------------------------------------
        accountName = getString("account");

        //  Set title in dialog
        // -----------------------------------------------------------------------------------------------
        TextView textTitle = dialog.findViewById(R.id.titleDialog);
        // The dialog title is the account name taken from the shared cursor's row; every sum below
        // filters on that name.
        textTitle.setText(accountName);

        //  query incomes and expenses
        // -----------------------------------------------------------------------------------------------
        String dateQuery = "AND date='" + currentDate + "'";
        // Today's sums, matched on the date column against today's date in storage format.
        double incomes = getSum(accountName, "+", dateQuery);
        double expenses = getSum(accountName, "-", dateQuery);

        //  Set label and values for 1st row (daily)
        // -----------------------------------------------------------------------------------------------
        textIncome01.setText(currency.format(incomes));
        textExpense01.setText(currency.format(expenses));

        // Each row's balance is income minus expense for that period; for example, 120 in and 45
        // out shows 75.
        double balance = incomes - expenses;
        textBalance01.setText(currency.format(balance));

        //  Set label and values for 2nd row (weekly)
        // -----------------------------------------------------------------------------------------------
        int selectedWeek = functions.getWeekInteger(currentDate);
        // The week total is filtered on both week and year, so the same week number from another
        // year is not counted.
        int selectedYear = functions.getYearInteger(currentDate);

        // Week, month and year are compared as quoted strings in the where clause.
        dateQuery = "AND week='" + selectedWeek + "' AND year='" + selectedYear + "'";

        incomes = getSum(accountName, "+", dateQuery);
        expenses = getSum(accountName, "-", dateQuery);

        textIncome02.setText(currency.format(incomes));
        textExpense02.setText(currency.format(expenses));

        balance = incomes - expenses;
        textBalance02.setText(currency.format(balance));

        //  Set label and values for 3rd row (monthly)
        // -----------------------------------------------------------------------------------------------
        int selectedMonth = functions.getMonthInteger(currentDate);
        // The month total is filtered on both month and year, in the same way as the week total.
        selectedYear = functions.getYearInteger(currentDate);

        dateQuery = "AND month='" + selectedMonth + "' AND year='" + selectedYear + "'";
        incomes = getSum(accountName, "+", dateQuery);
        expenses = getSum(accountName, "-", dateQuery);

        textIncome03.setText(currency.format(incomes));
        textExpense03.setText(currency.format(expenses));

        balance = incomes - expenses;
        textBalance03.setText(currency.format(balance));

        //  Set label and values for 4th row (yearly)
        // -----------------------------------------------------------------------------------------------
        selectedYear = functions.getYearInteger(currentDate);

        // The year row filters on the year alone.
        dateQuery = "AND year='" + selectedYear + "'";
        incomes = getSum(accountName, "+", dateQuery);
        expenses = getSum(accountName, "-", dateQuery);

        textIncome04.setText(currency.format(incomes));
        textExpense04.setText(currency.format(expenses));

        balance = incomes - expenses;
        textBalance04.setText(currency.format(balance));

        //  Button close
        // -----------------------------------------------------------------------------------------------
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    //  -1 for income accounts, otherwise balance plus the negative limit
    private double getAvailableBalance() {
        // Reads the row for pointer. An income account returns -1; an expense account returns its
        // balance plus negative_max, so a balance of -300 with a limit of 1000 gives 700; a
        // missing row returns 0.0.
        String where = "_id='" + pointer + "'";
        Cursor auxCursor = database.getCursorWhere("table_accounts", "*", where, "");

        double result = 0.0;

        if (auxCursor.moveToFirst()) {
            String sign = database.getString(auxCursor, "sign");
            double balance = database.getDouble(auxCursor, "balance");
            result = balance;
            if (sign.equals("+")) {
                result = -1;
            } else {
                result += database.getDouble(auxCursor, "negative_max");
            }
        }
        auxCursor.close();
        return result;
    }

    //  utils
    // ---------------------------------------------------------------------------------------------

    //      Network - check internet connection
    private boolean isOnline() {
        // A new NetworkState is created on each check, so the result reflects the connection at
        // that moment.
        return (new NetworkState(context)).isOnline();
    }

    //  show an explanation for account "income" or "expense"
    private void showToast() {
        // Explains the current type; it follows accountSign as changed in the dialog, not the
        // saved value.
        if (accountSign.equals("+")) {
            Toast.makeText(context, R.string.account_for_income, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.account_for_expense, Toast.LENGTH_LONG).show();
        }
    }

    //  reload the cursor of the adapter
    private void updateAdapter() {
        // A new cursor is queried each time, and changeCursor closes the one it replaces; the
        // field always points at the adapter's current cursor.
        cursor = getCursorAccount();
        adapter.changeCursor(cursor);
    }

    //      Database        Cursor for table "table_accounts"
    private Cursor getCursorAccount() {
        // Included accounts come first, then by name; readDatabase and the adapter use this same
        // order.
        return database.getCursorOrder(
                "table_accounts",
                "*",
                "include_total DESC, account");
    }

    //      Database        get a Sum in Double
    private double getSum(String account, String sign, String query) {
        // Builds "account='Cash' " plus the extra clause, for example "AND week='12'", and sums
        // the movements with the given sign; an empty query sums the account's whole history.
        String where = "account='" + account + "' " + query;
        return database.getSum(sign, where, this.getClass().getSimpleName() + " (926)");
    }

    //      Database        get a Cursor values
    private boolean getBoolean(String column) {
        // These three helpers read from the shared adapter cursor at whatever row it is positioned
        // on.
        return database.getBoolean(cursor, column);
    }

    private double getDouble(String column) {
        return database.getDouble(cursor, column);
    }

    private String getString(String column) {
        return database.getString(cursor, column);
    }

    //      set a Switch (on / off) image
    private void setSwitch(ImageView imageView, boolean s) {
        // On and off are shown only by the image; the boolean itself is kept in the matching
        // account field.
        imageView.setImageResource(s ? R.drawable.switch_on_small : R.drawable.switch_off_small);
    }
}
