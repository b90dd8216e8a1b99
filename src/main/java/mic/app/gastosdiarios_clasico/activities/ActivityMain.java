/*
 * Runs the main screen of the expense app. onCreate first sends the user elsewhere when the
 * privacy policy is not accepted or old tables need migrating, then builds the themed layout,
 * starts the start-up services and shows the expense form. showSection is the hub: it hides the
 * three containers, shows a fragment, the settings list or a report, records the section for back
 * handling and export, and refreshes the month totals. Reports read table_movements joined with
 * the selected accounts and fill both the adapter and the listExport rows that exportXLS writes.
 * Settings dialogs write SharedPreferences and then redraw the current section.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsSimple;
import mic.app.gastosdiarios_clasico.adapters.AdapterSettings;
import mic.app.gastosdiarios_clasico.adapters.AdapterSimpleText;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.ads.BannerManager;
import mic.app.gastosdiarios_clasico.ads.InterstitialManager;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.files.FileXLS;
import mic.app.gastosdiarios_clasico.fragments.FragmentAccounts;
import mic.app.gastosdiarios_clasico.fragments.FragmentAddRecord;
import mic.app.gastosdiarios_clasico.fragments.FragmentHelp;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.utils.AlarmNotification;
import mic.app.gastosdiarios_clasico.utils.BalanceCalculator;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLocationV2;
import mic.app.gastosdiarios_clasico.utils.Scheduler;
import mic.app.gastosdiarios_clasico.utils.Theme;
import mic.app.gastosdiarios_clasico.utils.UpdateManager;

/**
 * The main screen. A row of buttons switches the sections: the add-record form (income or
 * expense), the movement list, the reports by date and by category, the accounts and the
 * settings list; help opens from the settings. The balance of the month stays on top.
 */
public class ActivityMain extends FragmentActivity implements FragmentAddRecord.OnChangeBalanceListener {

    /**
     * Log tag for the date parse errors of the export.
     */
    private static final String TAG = "ACTIVITY_MAIN";

    // Sections. Income and expense equal the values FragmentAddRecord reads from edit_fragment.
    private static final int SECTION_INCOME = 0;
    private static final int SECTION_EXPENSE = 1;
    /**
     * These three sections fall to the default branch of showSection, which builds a report;
     * showReport switches on the same values.
     */
    private static final int SECTION_MOVEMENTS = 2;
    private static final int SECTION_REPORT_DATE = 3;
    private static final int SECTION_REPORT_CATEGORY = 4;
    private static final int SECTION_ACCOUNTS = 5;
    private static final int SECTION_SETTINGS = 6;
    private static final int SECTION_HELP = 7;

    // Joins each movement to its account, keeping the selected accounts, as Database sums them
    private static final String FROM_SELECTED = " JOIN table_accounts a ON a.account=m.account WHERE a.selected='1'";

    // Values of account_selection, as BalanceCalculator and FragmentAccounts read it
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * Only these two values are written, both by showDialogAccounts.
     */
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    // Export options of FileXLS.create
    private static final int XLS_MOVEMENT_LIST = 0;
    /**
     * exportXLS picks one by the current section; every section but movements and dates takes the
     * category layout.
     */
    private static final int XLS_REPORT_BY_CATEGORY = 1;
    private static final int XLS_REPORT_BY_DATE = 2;

    /**
     * Read by FragmentAccounts, so it is set before any fragment is shown.
     */
    public static IconFactory iconFactory;

    private Functions functions;
    private SharedPreferences preferences;
    private CustomDialog customDialog;
    /**
     * Opened before any check, as both the migration test and the account check need it.
     */
    private Database database;
    /**
     * Null when onCreate returned early; onResume, onPause and onDestroy use that to skip their
     * work.
     */
    private BannerManager bannerManager;
    private InterstitialManager interstitialManager;
    /**
     * Created in startServices just before bannerManager, so a non-null bannerManager in onDestroy
     * means this is set too.
     */
    private UpdateManager updateManager;

    private TextView textTitle, textIncome, textExpense, textBalance;
    private FrameLayout frameContainer;
    private LinearLayout layoutReports;
    private ListView listReports;
    private RecyclerView recyclerSettings;

    /**
     * Starts on the expense form; onBackPressed, exportXLS and the list click read it, and the
     * settings dialogs redraw it.
     */
    private int section = SECTION_EXPENSE;
    // The rows shown by the movement list and the reports, kept for the export
    private final List<ModelExport> listExport = new ArrayList<>();
    /**
     * Kept position for position with the movement list rows, including the banner row's empty
     * entry, so a tap position finds its photos.
     */
    private final List<String> listPictures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        database = new Database(this);

        // The privacy policy must be accepted first; its Agree button comes back here.
        if (!preferences.getBoolean("privacy_policy_accepted", false)) {
            // finish keeps this screen from staying behind the policy; the return skips all setup,
            // leaving bannerManager null.
            startActivity(new Intent(this, ActivityPrivacyPolicy.class));
            finish();
            return;
        }

        // Tables of the old version are migrated first; ActivityUpdateTables comes back here.
        if (database.isTableExists("movimientos")) {
            Intent intent = new Intent(this, ActivityUpdateTables.class);
            intent.putExtra("start_activity_main", true);
            startActivity(intent);
            finish();
            return;
        }

        // The movements and the balance count the accounts of table_accounts, which never must be
        // empty (FragmentAccounts keeps it so too)
        if (database.isTableEmpty("table_accounts")) {
            // Done before the screen is built, so the first balance and list already have accounts
            // to join.
            database.createAccounts(false);
        }

        iconFactory = new IconFactory(getApplicationContext());
        customDialog = new CustomDialog(this);

        setContentView(R.layout.activity_main);

        // Theme
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarTitle(R.id.textTitle);
        textTitle = findViewById(R.id.textTitle);
        // The accounts that the movements, the reports and the balance show
        textTitle.setOnClickListener(v -> showDialogAccounts());
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);
        // The three totals are filled by updateBalance, which showSection calls at the end of
        // onCreate.
        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);
        listReports = theme.setListView(R.id.listReports);
        recyclerSettings = theme.setRecyclerView(R.id.recyclerSettings);
        frameContainer = findViewById(R.id.frameContainer);
        layoutReports = findViewById(R.id.layoutReports);

        // Navigation
        theme.setButton(R.id.buttonIncome).setOnClickListener(v -> showSection(SECTION_INCOME));
        theme.setButton(R.id.buttonExpense).setOnClickListener(v -> showSection(SECTION_EXPENSE));
        theme.setButton(R.id.buttonMovements).setOnClickListener(v -> showSection(SECTION_MOVEMENTS));
        theme.setButton(R.id.buttonReportDate).setOnClickListener(v -> showSection(SECTION_REPORT_DATE));
        theme.setButton(R.id.buttonReportCategory).setOnClickListener(v -> showSection(SECTION_REPORT_CATEGORY));
        theme.setButton(R.id.buttonAccounts).setOnClickListener(v -> showSection(SECTION_ACCOUNTS));
        theme.setButton(R.id.buttonSettings).setOnClickListener(v -> showSection(SECTION_SETTINGS));
        // Export writes whatever the current section last put into listExport.
        theme.setButton(R.id.buttonExport).setOnClickListener(v -> exportXLS());

        // A movement with photos opens them
        listReports.setOnItemClickListener((parent, view, position, id) -> {
            // Only the movement list fills listPictures; in the reports it is empty, so the
            // section test must come first or get(position) would be out of range.
            if (section == SECTION_MOVEMENTS && !listPictures.get(position).isEmpty()) {
                Intent intent = new Intent(this, ActivityShowPhotos.class);
                intent.putExtra("photos", listPictures.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        // Settings
        AdapterSettings adapterSettings = new AdapterSettings(this);
        recyclerSettings.setLayoutManager(new LinearLayoutManager(this));
        recyclerSettings.setAdapter(adapterSettings);
        // getIndex maps a row position to a setting constant; header rows fall to openSetting's
        // default and do nothing.
        ItemClickSupport.addTo(recyclerSettings).setOnItemClickListener((recyclerView, position, v) ->
                openSetting(adapterSettings.getIndex(position)));

        // Started before the first showSection, since report sections use interstitialManager and
        // the lists use bannerManager for their banner row.
        startServices();

        showSection(SECTION_EXPENSE);

        // First start after the intro
        if (preferences.getBoolean("tour_add_expense", false)) {
            // Cleared before the tip shows, so it appears only on this one start.
            preferences.edit().putBoolean("tour_add_expense", false).apply();
            customDialog.showDialog(R.string.add_expense, getString(R.string.main_tour_add_expense), R.layout.dialog_information);
        }
    }

    /**
     * The start-up duties (AppController has made the reminder channel): licence and packs, automatic
     * records, the notification permission, app update, location, files left in old folders, the
     * temporary folder, automatic backup and ads.
     */
    private void startServices() {
        new PurchaseManager(this).execute();
        new Scheduler(this).execute();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // On Android 13 and later the reminder notifications need this runtime permission;
            // older versions grant it with the install.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        updateManager = new UpdateManager(this);

        // Asked for only until a country code is stored; an unfinished lookup stores nothing, so
        // the next start tries again.
        if (preferences.getString("user_country_code", "").isEmpty()) {
            new RequestLocationV2((isFinished, city, country) -> {
                if (isFinished) {
                    preferences.edit().putString("user_country_code", country)
                            .putString("user_city", city).apply();
                }
            });
        }

        FileManager fileManager = new FileManager(this);
        fileManager.moveToAuthorizedFolders();
        fileManager.cleanFolderTemporary();
        // Runs after the old folders are moved and the temporary folder is cleaned.
        new BackupManager(this).createAutomaticBackup();

        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setYandexAdSize(findViewById(R.id.layoutBanner));
        // After the first layout, once setYandexAdSize has the banner's width
        findViewById(R.id.layoutBanner).post(() -> bannerManager.setBanner(R.string.id_admob_banner, R.string.id_yandex_banner));

        interstitialManager = new InterstitialManager(this);
        // Loaded now so that later openings of a report section can show it.
        interstitialManager.requestNewInterstitial(R.string.id_admob_interstitial);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate may have finished early, before the screen and the services were set up
        if (bannerManager == null) return;
        new SetAnalytics(this);
        bannerManager.setResume();
        // Refreshes the totals on every return to this screen, after other screens may have
        // changed records or settings.
        updateBalance();
    }

    @Override
    public void onPause() {
        // The null check covers an onCreate that stopped early.
        if (bannerManager != null) bannerManager.setPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bannerManager != null) {
            bannerManager.setDestroy();
            updateManager.unregisterListener();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app from the expense form and returns there from any other section.
        if (section == SECTION_EXPENSE) {
            // The promotion of the iOS app shows on leaving, until its "don't show again"
            if (!preferences.getBoolean("cancel_ios_ad", false)) {
                startActivity(new Intent(this, ActivityAd.class));
            }
            super.onBackPressed();
        } else {
            // Help is the exception among the other sections: it goes back to the settings it
            // opened from.
            showSection(section == SECTION_HELP ? SECTION_SETTINGS : SECTION_EXPENSE);
        }
    }

    /**
     * The totals of the current month, and the balance with the earlier months.
     */
    @Override
    public void updateBalance() {
        BalanceCalculator calculator = new BalanceCalculator(this, 0);
        double income = calculator.getTotal("+");
        double expense = calculator.getTotal("-");
        // The month's own totals are added to the carried balance; for example a previous balance
        // of 100, income of 50 and expense of 30 shows 120.
        double balance = calculator.getBalancePrevious() + income - expense;
        // Built here, as Currency reads the format when built: a new one shows a changed format
        Currency currency = new Currency(this);
        // Income, expense and balance all use the same currency format.
        textIncome.setText(currency.format(income));
        textExpense.setText(currency.format(expense));
        textBalance.setText(currency.format(balance));
    }

    // ################ SECTIONS ################ //

    private void showSection(int newSection) {
        // Recorded first, as onBackPressed, exportXLS and the list click read it.
        section = newSection;
        // All three containers are hidden first so only the branch below makes one visible.
        frameContainer.setVisibility(View.GONE);
        layoutReports.setVisibility(View.GONE);
        recyclerSettings.setVisibility(View.GONE);

        switch (newSection) {
            case SECTION_INCOME:
            case SECTION_EXPENSE:
                // Read by FragmentAddRecord when its view is created: 0 income, 1 expense
                preferences.edit().putInt("edit_fragment", newSection).apply();
                showFragment(new FragmentAddRecord(), newSection == SECTION_INCOME ? R.string.add_income : R.string.add_expense);
                break;
            case SECTION_ACCOUNTS:
                showFragment(new FragmentAccounts(), R.string.main_accounts);
                break;
            case SECTION_HELP:
                showFragment(new FragmentHelp(), R.string.title_help);
                break;
            case SECTION_SETTINGS:
                // The fragment is removed so it does not keep running behind the settings list or
                // a report.
                removeFragment();
                textTitle.setText(R.string.title_settings);
                recyclerSettings.setVisibility(View.VISIBLE);
                break;
            default:
                removeFragment();
                showReport(newSection);
                // Each opening of a report section offers the interstitial.
                interstitialManager.showInterstitial();
                break;
        }
        // Runs for every section, including the redraws after account and setting changes.
        updateBalance();
    }

    private void showFragment(Fragment fragment, int title) {
        textTitle.setText(title);
        frameContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameContainer, fragment)
                .commitAllowingStateLoss();
    }

    private void removeFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.frameContainer);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    // ################ MOVEMENTS AND REPORTS ################ //

    private void showReport(int report) {
        layoutReports.setVisibility(View.VISIBLE);
        // Both lists are rebuilt with each report, so the export and the photo taps match what is
        // shown.
        listExport.clear();
        listPictures.clear();

        switch (report) {
            case SECTION_MOVEMENTS:
                textTitle.setText(R.string.main_movements);
                listReports.setAdapter(new AdapterReportsSimple(this, new Currency(this),
                        functions.isTablet(), getListMovements(), Gravity.START));
                break;
            case SECTION_REPORT_DATE:
                textTitle.setText(R.string.main_report_date);
                listReports.setAdapter(new AdapterReportsDouble(this, new Currency(this),
                        functions.isTablet(), getListReportByDate()));
                break;
            case SECTION_REPORT_CATEGORY:
                textTitle.setText(R.string.main_report_category);
                listReports.setAdapter(new AdapterReportsByCategory(this, database, new Currency(this),
                        functions.isTablet(), getListReportByCategory()));
                break;
        }
    }

    /**
     * The movements of the selected accounts (the ones the balance sums), newest first.
     */
    private List<ModelReportSimple> getListMovements() {
        List<ModelReportSimple> list = new ArrayList<>();
        // FROM_SELECTED limits the rows to accounts marked selected; date_idx sorts newest first.
        Cursor cursor = database.getCursor("SELECT m.* FROM table_movements m" + FROM_SELECTED
                + " ORDER BY m.date_idx DESC");
        while (cursor.moveToNext()) {
            String account = database.getString(cursor, "account");
            String category = database.getString(cursor, "category");
            String sign = database.getString(cursor, "sign");
            String date = database.getString(cursor, "date");
            String time = database.getString(cursor, "time");
            String detail = database.getString(cursor, "detail");
            double amount = database.getDouble(cursor, "amount");

            // The row text is the display date, the display time and the account separated by two
            // spaces, with the detail on a second line when there is one.
            String text = functions.getDateToDisplay(date) + "  " + functions.getTimeToDisplay(time) + "  " + account;
            if (!detail.isEmpty()) text = text + "\n" + detail;
            list.add(new ModelReportSimple(category, account, date, sign, amount, text, account,
                    database.getString(cursor, "iso_code")));
            // One picture entry per row, empty when the movement has none, which the list click
            // checks.
            listPictures.add(database.getString(cursor, "picture"));

            boolean isIncome = sign.equals("+");
            // The export reparses the stored date and time with fixed patterns, so a value that
            // does not match gets the epoch from parse; the amount goes to the income or expense
            // column by sign and the other gets 0.
            listExport.add(new ModelExport(list.size(), parse("dd/MM/yyyy", date), parse("hh:mm a", time),
                    account, category, detail, "", isIncome ? amount : 0, isIncome ? 0 : amount, 0, 0));
        }
        cursor.close();
        // The banner row gets an empty picture so listPictures stays aligned; it is not added to
        // listExport.
        if (hasItemBanner(list)) {
            list.add(new ModelReportSimple(bannerManager.getItemBanner(), ""));
            listPictures.add("");
        }
        return list;
    }

    /**
     * Income and expense of each month, newest first, in the app currency. Transfers follow the
     * setting "transfers_summaries", as in the balance.
     */
    private List<ModelReportDouble> getListReportByDate() {
        List<ModelReportDouble> list = new ArrayList<>();
        // Month names of the default locale, indexed from 0, so month 3 reads months[2].
        String[] months = DateFormatSymbols.getInstance().getMonths();
        // Each amount is multiplied by its account's rate to bring it to the app currency;
        // getSqlTransfer adds the transfer filter for the current setting.
        Cursor cursor = database.getCursor("SELECT m.year, m.month,"
                + " SUM(CASE WHEN m.sign='+' THEN m.amount * a.rate ELSE 0 END) AS income,"
                + " SUM(CASE WHEN m.sign='-' THEN m.amount * a.rate ELSE 0 END) AS expense"
                + " FROM table_movements m" + FROM_SELECTED + " " + functions.getSqlTransfer("transfers_summaries")
                + " GROUP BY m.year, m.month ORDER BY m.year DESC, m.month DESC");
        while (cursor.moveToNext()) {
            int year = database.getInteger(cursor, "year");
            int month = database.getInteger(cursor, "month");
            double income = database.getDouble(cursor, "income");
            double expense = database.getDouble(cursor, "expense");
            String title = months[month - 1] + " " + year;
            // The date string is the first day of that month, with a two-digit month from
            // doubleDigit.
            list.add(new ModelReportDouble(title, title, "01/" + functions.doubleDigit(month) + "/" + year, income, expense));
            listExport.add(new ModelExport(list.size(), null, null, "", "", "", title, income, expense, 0, 0));
        }
        cursor.close();
        // The banner row is not exported, as listExport already holds every month.
        if (hasItemBanner(list)) list.add(new ModelReportDouble(bannerManager.getItemBanner(), ""));
        return list;
    }

    /**
     * The lists of movements and of months end in an inline banner, unless licensed.
     */
    private boolean hasItemBanner(List<?> list) {
        // Empty lists get no banner row either.
        return !list.isEmpty() && !new PurchaseManager(this).isLicensed();
    }

    /**
     * The amount of each category, income first, measured against the total of its sign.
     */
    private List<ModelReportCategory> getListReportByCategory() {
        List<ModelReportCategory> list = new ArrayList<>();
        // Grouped by category and sign, so a category used for both income and expense gives two
        // rows; MIN(account) and MAX(transfer) pick one value per group, and sorting by sign puts
        // '+' rows before '-' rows.
        Cursor cursor = database.getCursor("SELECT m.category, m.sign, MIN(m.account) AS account,"
                + " MAX(m.transfer) AS transfer, SUM(m.amount * a.rate) AS amount"
                + " FROM table_movements m" + FROM_SELECTED + " " + functions.getSqlTransfer("transfers_summaries")
                + " GROUP BY m.category, m.sign ORDER BY m.sign, amount DESC");
        // A first pass sums each sign, since every row is built with the total of its sign.
        double totalIncome = 0, totalExpense = 0;
        while (cursor.moveToNext()) {
            if (database.getString(cursor, "sign").equals("+"))
                totalIncome += database.getDouble(cursor, "amount");
            else
                totalExpense += database.getDouble(cursor, "amount");
        }
        // Rewinds to before the first row so the second loop reads the cursor from the start.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String category = database.getString(cursor, "category");
            String account = database.getString(cursor, "account");
            String sign = database.getString(cursor, "sign");
            double amount = database.getDouble(cursor, "amount");
            boolean isIncome = sign.equals("+");
            list.add(new ModelReportCategory(category, category, account, sign, amount,
                    isIncome ? totalIncome : totalExpense, database.getBoolean(cursor, "transfer")));
            // Expenses are exported as negative amounts, so an expense of 40 becomes -40.
            listExport.add(new ModelExport(list.size(), null, null, account, category, "", category,
                    0, 0, isIncome ? amount : -amount, 0));
        }
        cursor.close();
        return list;
    }

    /**
     * Writes the list on screen to an .xls file in the documents folder, then offers to send it
     * to Dropbox.
     */
    private void exportXLS() {
        List<String> headers;
        int option;
        if (section == SECTION_MOVEMENTS) {
            option = XLS_MOVEMENT_LIST;
            headers = getStrings(R.string.main_number, R.string.main_date, R.string.main_time, R.string.main_account,
                    R.string.main_category, R.string.income, R.string.expense, R.string.main_detail);
        } else if (section == SECTION_REPORT_DATE) {
            option = XLS_REPORT_BY_DATE;
            headers = getStrings(R.string.main_number, R.string.main_period, R.string.income, R.string.expense);
        } else {
            option = XLS_REPORT_BY_CATEGORY;
            headers = getStrings(R.string.main_number, R.string.main_category, R.string.main_amount);
        }

        String title = textTitle.getText().toString();
        // Characters of the title other than letters and digits become underscores and the date's
        // slashes become dashes, so the name holds no path separators.
        File file = new File(new FileManager(this).getFolderDocuments(),
                title.replaceAll("[^A-Za-z0-9]", "_") + "_" + functions.getDate().replace("/", "-") + ".xls");
        FileXLS fileXLS = new FileXLS(this, title, "", listExport, headers);

        // The dialog only appears when create reports the file written.
        if (fileXLS.create(file, option)) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
            TextView textBody = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            textBody.setText(getString(R.string.main_export_done) + "\n" + file.getAbsolutePath());
            // The confirm dialog's buttons are relabelled: OK sends the file to Dropbox and Cancel
            // only closes.
            buttonOk.setText(R.string.dropbox);
            buttonCancel.setText(R.string.button_ok);
            buttonOk.setOnClickListener(v -> {
                dialog.dismiss();
                new DropboxV2(this).startUploadFile(file);
            });
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    private List<String> getStrings(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) list.add(getString(id));
        return list;
    }

    /**
     * A text that does not fit the pattern is logged and becomes the epoch, new Date(0), so the
     * export row still has a date.
     */
    private Date parse(String pattern, String text) {
        try {
            // Locale.US keeps the am/pm markers of "hh:mm a" in English whatever the device
            // language.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            Log.e(TAG, "parse(): " + e.getMessage());
            return new Date(0);
        }
    }

    // ################ SETTINGS ################ //

    private void openSetting(int index) {
        switch (index) {
            case AdapterSettings.CATEGORIES:
                // FragmentAddRecord hides the tabs before it opens the editor; here both are shown
                preferences.edit().putBoolean("hide_tab_layout", false).apply();
                startScreen(ActivityEditCategories.class);
                break;
            case AdapterSettings.CURRENCIES:
                startScreen(ActivityCurrencyFormat.class);
                break;
            case AdapterSettings.DATE_TIME:
                showDialogDateTime();
                break;
            case AdapterSettings.TRANSFERS:
                showDialogTransfers();
                break;
            case AdapterSettings.THEMES:
                showDialogThemes();
                break;
            case AdapterSettings.LANGUAGES:
                showDialogLanguages();
                break;
            case AdapterSettings.DATABASE:
                startScreen(ActivityDatabase.class);
                break;
            case AdapterSettings.PASSWORD:
                showDialogPassword();
                break;
            case AdapterSettings.DROPBOX:
                startScreen(ActivityDropboxSettings.class);
                break;
            case AdapterSettings.NOTIFICATIONS:
                showDialogNotifications();
                break;
            case AdapterSettings.DAILY_EXPENSES_4:
                startScreen(ActivityDailyExpenses4.class);
                break;
            case AdapterSettings.CONTACT:
                startScreen(ActivityDevelopment.class);
                break;
            case AdapterSettings.LICENSE:
                startActivity(new Intent(this, ActivityLicensePurchase.class));
                overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                break;
            case AdapterSettings.RATE_APP:
                openGooglePlay();
                break;
            case AdapterSettings.ABOUT:
                customDialog.showDialogAbout();
                break;
            case AdapterSettings.HELP:
                showSection(SECTION_HELP);
                break;
            case AdapterSettings.PRIVACY_POLICY:
            case AdapterSettings.TERMS_OF_USE:
                startScreen(ActivityPrivacyPolicy.class);
                break;
            default: // headers
                break;
        }
    }

    private void startScreen(Class<?> screen) {
        startActivity(new Intent(this, screen));
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void openGooglePlay() {
        try {
            // The market scheme opens the Play Store app; where no app handles it, the web address
            // opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + functions.getPackageApp())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
        }
    }

    /**
     * A single-choice list; the listener gets the position picked. FragmentCurrencyFormat uses it
     * too.
     */
    public static void showDialogChoice(CustomDialog customDialog, List<String> texts, int checked, OnChoiceListener listener) {
        List<ModelSimpleText> list = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            // Only the row at checked is marked; an index of -1 from an indexOf miss marks none.
            list.add(new ModelSimpleText(texts.get(i), i == checked));
        }
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(customDialog.getActivity(), list));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog closes before the listener runs, so the listener can open the next
            // dialog, as showDialogDateTime does.
            dialog.dismiss();
            listener.onChoice(position);
        });
    }

    public interface OnChoiceListener {
        void onChoice(int position);
    }

    /**
     * All the accounts, or the one picked alone; then the section and the balance show them.
     */
    private void showDialogAccounts() {
        List<String> texts = new ArrayList<>();
        texts.add(getString(R.string.account_all));
        // Row 0 is the all-accounts entry, so the account at list index n is row n + 1.
        texts.addAll(database.getListAccounts());
        showDialogChoice(customDialog, texts, texts.indexOf(database.getFirstSelectedAccount()), position -> {
            if (position == 0) {
                // Row 0 marks every account selected; any other row selects the chosen account by
                // name.
                database.update("table_accounts", "selected", "1", "");
            } else {
                database.selectAccount(texts.get(position));
            }
            preferences.edit().putInt("account_selection", position == 0 ? SELECTION_ALL_ACCOUNTS : SELECTION_ONE_ACCOUNT).apply();
            // Redrawing the same section reloads its list and the totals with the new selection.
            showSection(section);
        });
    }

    /**
     * The date format (a pattern, read by Functions.getDateToDisplay), then the time format
     * ("12:00 pm" or "24:00 hrs", read by Functions and CustomDialog).
     */
    private void showDialogDateTime() {
        List<String> formats = Arrays.asList("dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd MMM yyyy");
        List<String> examples = new ArrayList<>();
        for (String format : formats) {
            // Each pattern is shown as today's date in that format.
            examples.add(new SimpleDateFormat(format, Locale.getDefault()).format(new Date()));
        }
        // A saved format not in the list gives -1, and no row is checked.
        int dateChecked = formats.indexOf(preferences.getString("date_format", formats.get(0)));
        showDialogChoice(customDialog, examples, dateChecked, position -> {
            preferences.edit().putString("date_format", formats.get(position)).apply();

            List<String> times = Arrays.asList("12:00 pm", "24:00 hrs");
            int timeChecked = times.indexOf(preferences.getString("time_format", "12:00 pm"));
            // The time dialog opens only after a date format is picked; dismissing the first
            // dialog skips both.
            showDialogChoice(customDialog, times, timeChecked, position2 -> {
                preferences.edit().putString("time_format", times.get(position2)).apply();
                showSection(section);
            });
        });
    }

    /**
     * Whether transfers between accounts count in the summaries.
     */
    private void showDialogTransfers() {
        List<String> texts = getStrings(R.string.main_transfers_include, R.string.main_transfers_exclude);
        // Include is row 0; false or an unset value checks row 1.
        int checked = preferences.getBoolean("transfers_summaries", false) ? 0 : 1;
        showDialogChoice(customDialog, texts, checked, position -> {
            preferences.edit().putBoolean("transfers_summaries", position == 0).apply();
            showSection(section);
        });
    }

    /**
     * The colour theme read by utils.Theme; the screen is built again with it.
     */
    private void showDialogThemes() {
        List<String> themes = Arrays.asList("gradient_blue", "solid_blue", "gradient_white", "solid_white");
        List<String> texts = getStrings(R.string.main_theme_gradient_blue, R.string.main_theme_solid_blue,
                R.string.main_theme_gradient_white, R.string.main_theme_solid_white);
        int checked = themes.indexOf(preferences.getString("theme", themes.get(0)));
        showDialogChoice(customDialog, texts, checked, position -> {
            preferences.edit().putString("theme", themes.get(position)).apply();
            // recreate builds the activity again so Theme applies the new colours.
            recreate();
        });
    }

    /**
     * The app language, kept by the system (Android 13 and later); earlier versions open the
     * device language settings.
     */
    private void showDialogLanguages() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
            return;
        }
        LocaleManager localeManager = getSystemService(LocaleManager.class);
        // The device language, or English, the language of the app's texts
        List<String> tags = Arrays.asList("", "en");
        List<String> texts = Arrays.asList(getString(R.string.main_language_system),
                Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH));
        // An empty tag list means the app follows the device language, which matches row 0.
        int checked = tags.indexOf(localeManager.getApplicationLocales().toLanguageTags());
        showDialogChoice(customDialog, texts, checked, position ->
                localeManager.setApplicationLocales(LocaleList.forLanguageTags(tags.get(position))));
    }

    /**
     * The lock password, its recovery e-mail and the fingerprint unlock. ActivitySplash asks for
     * the password while it is enabled.
     */
    private void showDialogPassword() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password, true);
        EditText editPassword = customDialog.setEditDialog(R.id.editPassword);
        EditText editEmail = customDialog.setEditDialog(R.id.editEmail);
        CheckBox checkBiometric = customDialog.setCheckBoxDialog(R.id.checkBiometric);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonDisable = customDialog.setButtonDialog(R.id.buttonDisable);

        editPassword.setText(preferences.getString("password", ""));
        editEmail.setText(preferences.getString("password_email", ""));
        checkBiometric.setChecked(preferences.getBoolean("password_biometric", false));

        buttonOk.setOnClickListener(v -> {
            String password = editPassword.getText().toString();
            // An empty password is refused with an error on the field, and nothing is saved.
            if (password.isEmpty()) {
                editPassword.setError(getString(R.string.message_attention_08));
            } else {
                // The e-mail is trimmed while the password is stored as typed.
                preferences.edit().putString("password", password)
                        .putString("password_email", editEmail.getText().toString().trim())
                        .putBoolean("password_biometric", checkBiometric.isChecked())
                        .putBoolean("password_enabled", true).apply();
                functions.toast(R.string.message_toast_01);
                dialog.dismiss();
            }
        });

        buttonDisable.setOnClickListener(v -> {
            // Disabling also clears the password and the fingerprint flag, but keeps the recovery
            // e-mail.
            preferences.edit().putBoolean("password_enabled", false)
                    .putString("password", "")
                    .putBoolean("password_biometric", false).apply();
            functions.toast(R.string.message_toast_08);
            dialog.dismiss();
        });
    }

    /**
     * The daily reminder: on at a chosen time, or off.
     */
    private void showDialogNotifications() {
        // Defaults to 20:30 when no time was saved.
        int hour = preferences.getInt("notification_hours", 20);
        int minute = preferences.getInt("notification_minutes", 30);
        List<String> texts = new ArrayList<>();
        texts.add(getString(R.string.main_notifications_on) + " " + functions.doubleDigit(hour) + ":" + functions.doubleDigit(minute));
        texts.add(getString(R.string.main_notifications_off));
        // Enabled by default, so a fresh install shows On checked.
        int checked = preferences.getBoolean("notifications_enabled", true) ? 0 : 1;

        showDialogChoice(customDialog, texts, checked, position -> {
            AlarmNotification alarm = new AlarmNotification(this, true);
            // Off cancels the alarm and saves the old time with the flag off, so On shows that
            // time next time.
            if (position == 1) {
                alarm.cancel();
                alarm.save(hour, minute, false);
                return;
            }
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_time, false);
            TimePicker timePicker = dialog.findViewById(R.id.timePicker);
            // The picker follows the app's time format setting.
            timePicker.setIs24HourView(preferences.getString("time_format", "12:00 pm").equals("24:00 hrs"));
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
            customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
                int h = timePicker.getCurrentHour();
                int m = timePicker.getCurrentMinute();
                // The alarm is scheduled and saved as enabled only on OK; Cancel leaves the
                // earlier state even though On was picked.
                alarm.set(h, m);
                alarm.save(h, m, true);
                dialog.dismiss();
            });
        });
    }
}
