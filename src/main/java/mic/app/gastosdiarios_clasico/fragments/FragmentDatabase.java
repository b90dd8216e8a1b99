/*
 * Runs the database backup settings screen: three tap-to-open selectors set the automatic backup
 * period, its destination and its connection type, and four buttons create, search, reset or
 * inspect the database. Each selector opens a list dialog, stores the chosen list position in
 * SharedPreferences, and the screen reads it back through updateText and updateScreen, so the menu
 * order and the stored integers must stay in step. The create and search buttons open an option
 * list where position 0 is the device and later positions start the server, Drive, Dropbox or
 * e-mail flows in other activities or helper objects. onAttach must run before onCreateView,
 * because every helper is built from the context it saves. onResume picks up a Dropbox action left
 * pending in preferences.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterBackupOption;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FillDatabase;
import mic.app.gastosdiarios_clasico.files.ResetDatabase;
import mic.app.gastosdiarios_clasico.files.SearchBackupsOnDevice;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentDatabase extends Fragment {

    private static final String TAG = "FRAGMENT_DATABASE";

    // Database
    private static final int DATABASE_PERIOD = 0;
    /**
     * These selector codes only tell getListMenu and updateText which menu to build or label; they
     * are never written to preferences.
     */
    private static final int DATABASE_SEND_TO = 1;
    private static final int DATABASE_CONNECTION = 2;

    // Periods
    private static final int PERIOD_NEVER = 0;
    /**
     * Period values are stored as list positions under backup_period, so they must match the order
     * of getListMenu(DATABASE_PERIOD): never, daily, weekly, monthly.
     */
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;

    // Connections
    private static final int CONNECTION_ONLY_WIFI = 0;
    /**
     * Connection values are the positions stored under backup_connection and must match the
     * two-entry connection menu order: Wi-Fi only first, then Wi-Fi or cellular.
     */
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    /**
     * Passed from the create and search buttons through showDialogBackup into execute; it picks
     * the dialog title, the option list length and which branch runs.
     */
    private static final int BACKUP_CREATE = 0;
    private static final int BACKUP_SEARCH = 1;

    // Backup name
    private static final String BACKUP_NAME = "database.sqlite";

    // Object classes
    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private Theme theme;
    private PurchaseManager purchaseManager;
    private BackupManager backupManager;

    // Global variables
    private Activity activity;
    private Context context;
    /**
     * Holds every backup setting this screen reads and writes; it is obtained from Functions in
     * onCreateView.
     */
    private SharedPreferences preferences;

    // Spinners
    private TextView spinnerBackup;
    private TextView spinnerSendTo;
    private TextView spinnerConnection;
    /**
     * Rows that updateScreen shows or hides from the stored period and destination.
     */
    private LinearLayout layoutSendTo;
    private LinearLayout layoutConnection;

    /**
     * Kept as fields so updateButtons can disable and re-enable all four together during the delay
     * set in execute.
     */
    private Button buttonCreate;
    private Button buttonSearch;
    private Button buttonReset;
    private Button buttonDetails;

    /**
     * True until the first onResume, which sets up analytics instead of checking for a pending
     * Dropbox action.
     */
    private boolean isFirstOpen = true;
    /**
     * Counts taps on the version label in the details dialog; showDialogTest acts only once this
     * reaches 3.
     */
    private int counter = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is stored both as Activity, for transitions and sign-in lookups, and as
        // Context, for every helper; the cast assumes the fragment is attached to an Activity.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_database, container, false);

        // Init objects
        theme = new Theme(context, v);
        database = new Database(context);
        functions = new Functions(context);
        backupManager = new BackupManager(context);
        // createAutomaticBackup is called on every view creation, before any of the settings are
        // shown.
        backupManager.createAutomaticBackup();
        customDialog = new CustomDialog(context);
        purchaseManager = new PurchaseManager(context);
        // Preferences must be set before updateText and updateScreen below, since both read from
        // it.
        preferences = functions.getSharedPreferences();

        // General Layouts
        layoutSendTo = v.findViewById(R.id.layoutSendTo);
        layoutConnection = v.findViewById(R.id.layoutConnection);

        // Header
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        // Spinners
        spinnerBackup = theme.setSpinner(R.id.spinnerBackup);
        spinnerSendTo = theme.setSpinner(R.id.spinnerSendTo);
        spinnerConnection = theme.setSpinner(R.id.spinnerConnection);

        // Text for spinners
        spinnerBackup.setText(updateText(DATABASE_PERIOD));
        // Each selector label is looked up from its stored preference; a stored value outside the
        // known constants gives an empty label.
        spinnerSendTo.setText(updateText(DATABASE_SEND_TO));
        spinnerConnection.setText(updateText(DATABASE_CONNECTION));

        // Runs after the labels are set so the destination and connection rows match the stored
        // period and destination from the start.
        updateScreen(); // Update screen

        // These TextViews act as spinners: a tap opens a custom list dialog rather than a platform
        // dropdown.
        spinnerBackup.setOnClickListener(v1 -> showDialogMenuBackups());
        spinnerSendTo.setOnClickListener(v1 -> showDialogMenuSend());
        spinnerConnection.setOnClickListener(v1 -> showDialogConnection());

        // Buttons
        buttonCreate = theme.setButton(R.id.buttonCreate);
        buttonSearch = theme.setButton(R.id.buttonSearch);
        buttonReset = theme.setButton(R.id.buttonReset);
        buttonDetails = theme.setButton(R.id.buttonDetails);

        // Date and time for last backup
        TextView textLastBackup = theme.setTextView(R.id.textLastBackup);
        // The last backup date is set only here; nothing else in this class updates it.
        textLastBackup.setText(backupManager.getBackupDate());

        // Listeners
        buttonCreate.setOnClickListener(v12 -> showDialogBackup(BACKUP_CREATE));
        buttonSearch.setOnClickListener(v13 -> showDialogBackup(BACKUP_SEARCH));
        buttonReset.setOnClickListener(v14 -> showDialogReset());
        buttonDetails.setOnClickListener(v15 -> showDialogDetails());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only sets up analytics; later resumes check whether a Dropbox step left
        // the dropbox_continue flag set.
        if (isFirstOpen) {
            new SetAnalytics(context); // Set analytics
            isFirstOpen = false;
        } else {
            if (preferences.getBoolean("dropbox_continue", false)) {
                // The flag is cleared before the call, so a further resume does not repeat the
                // same Dropbox request.
                preferences.edit().putBoolean("dropbox_continue", false).apply(); // Reset statement
                // A stored list request resumes; any other stored action resumes the upload.
                if (preferences.getInt("dropbox_action", 0) == DropboxV2.GET_BACKUPS_LIST) {
                    getBackupListFromDropbox();
                } else {
                    uploadToDropbox();
                }
            }
        }
    }

    // Show backup/search dialog
    private void showDialogBackup(int action) {

        // Inflate layout
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backup, true);

        ListView listBackups = dialog.findViewById(R.id.listBackups);
        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Get list options
        List<ModelImageText> listOptions = getListOptions(action);

        // Check action
        int title = action == BACKUP_CREATE ? R.string.database_backup
                : R.string.database_search;

        titleDialog.setText(title); // Set title
        listBackups.setAdapter(new AdapterBackupOption(context, listOptions));

        // The clicked position is passed as which, and its meaning comes from the fixed order in
        // getListOptions: 0 device, 1 server, 2 Drive, 3 Dropbox, 4 e-mail for create only.
        listBackups.setOnItemClickListener((adapter, view1, which, l) -> {
            // The chooser is dismissed before the option runs, so it is gone whatever dialog or
            // activity the branch opens.
            dialog.dismiss();

            execute(action, which);

        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());

    }

    // Execute backup/search
    private void execute(int action, int which) {

        // Temporarily disable buttons for options other than the device
        if (which != 0) {
            // Remote options lock all four buttons for 3000 ms to block repeated taps, and the
            // re-enable is posted to the main looper so it touches the views on the UI thread.
            // This lock comes before the license check, so it also applies when only the license
            // dialog appears.
            updateButtons(false);
            new Handler(Looper.getMainLooper()).postDelayed(() -> updateButtons(true), 3000L);
        }

        // Options other than the device require a license
        if (which != 0 && !purchaseManager.isLicensed()) {
            // Unlicensed users get only the license dialog for positions 1 and up; nothing is
            // uploaded or listed.
            customDialog.showDialogLicenseRequired();
            return;
        }

        // Check action
        if (action == BACKUP_CREATE) {
            // Save on...
            if (which != 0) {
                // Position 4 exists only in the create list, so e-mail can be reached only from
                // this switch.
                switch (which) {
                    case 1: // Server
                        server(ServerApi.UPLOAD_FILE);
                        break;
                    case 2: // Drive
                        drive(DriveV3.UPLOAD_FILE);
                        break;
                    case 3: // Dropbox
                        uploadToDropbox();
                        break;
                    case 4: // E-mail
                        sendMailByServer();
                        break;
                }
            } else {
                // Saving to the device runs directly and shows its result dialog at once.
                saveBackupOnDevice();
            }
        }

        // Check action
        if (action == BACKUP_SEARCH) {
            // Search on...
            if (which != 0) {
                // Only positions 1 to 3 have search branches; an unmatched position does nothing.
                switch (which) {
                    case 1: // Server
                        server(ServerApi.GET_FILE_LIST);
                        break;
                    case 2: // Drive
                        drive(DriveV3.GET_FILE_LIST);
                        break;
                    case 3: // Dropbox
                        getBackupListFromDropbox();
                        break;
                }
            } else {
                // Searching the device goes through SearchBackupsOnDevice's background helper,
                // unlike saving to the device.
                new SearchBackupsOnDevice(context).executeOnBackground();
            }
        }

    }

    // Save backup on device
    private void saveBackupOnDevice() {

        // Start create backup
        String[] array = backupManager.createBackupOnDevice(BACKUP_NAME);

        // The returned array holds a status at index 0 and the message text at index 2. Only the
        // exact string "success" counts; any other status shows the attention dialog with the same
        // index 2 message.
        if (array[0].equals("success")) {
            customDialog.showDialog(R.string.message_information_04, array[2], // 2 is the message
                    R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_21, array[2], R.layout.dialog_attention);
        }

    }

    // Send to server
    private void server(int action) {
        // Starts the ServerApi activity with the action under server_action; the fade animations
        // replace the default activity transition.
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", action);
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // Send to Drive
    private void drive(int action) {

        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("drive_action", action);

        // Only uploads need the database file: its name goes under file_drive and its absolute
        // path under file_path, while list requests send just the action.
        if (action == DriveV3.UPLOAD_FILE) {
            File backup = backupManager.getFileDatabase();
            intent.putExtra("file_drive", BACKUP_NAME); // Backup name
            intent.putExtra("file_path", backup.getAbsolutePath()); // File path
            Log.i(TAG, "Save backup on Google Drive...");
        } else {
            Log.i(TAG, "Get file list from Google Drive...");
        }

        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    // Dropbox code
    private void uploadToDropbox() {
        Log.i(TAG, "Save backup on Dropbox...");
        // A new DropboxV2 is created per call and given the current database file; this is also
        // the path onResume takes for a pending upload.
        new DropboxV2(context)
                .startUploadBackup(backupManager.getFileDatabase(), false);
    }

    private void getBackupListFromDropbox() {
        Log.i(TAG, "Get file list from Dropbox...");
        // Also reached from onResume when the stored dropbox_action equals
        // DropboxV2.GET_BACKUPS_LIST.
        new DropboxV2(context).requestBackupList();
    }

    // Send mail
    private void sendMailByServer() {

        Log.i(TAG, "sendMailByServer()");

        // Search and get backup temporal
        File backup = backupManager.createBackupTemp(BACKUP_NAME);

        // Check if backup exists
        if (backup != null) {
            // The file from createBackupTemp is passed to ServerApi by absolute path under
            // server_file_path, with SEND_EMAIL_FILE as the action.
            Intent intent = new Intent(context, ServerApi.class);
            intent.putExtra("server_action", ServerApi.SEND_EMAIL_FILE); // Action
            intent.putExtra("server_file_path", backup.getAbsolutePath()); // File path
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            // A null file stops the e-mail flow and shows the attention dialog with the backup
            // name as its detail text.
            customDialog.showDialog(R.string.message_attention_21, BACKUP_NAME, R.layout.dialog_attention);
        }

    }

    // Get list backups and search
    private List<ModelImageText> getListOptions(int action) {

        // The order here is what execute's which index depends on; inserting or reordering entries
        // shifts every branch there.
        List<ModelImageText> listOptions = new ArrayList<>();
        listOptions.add(add(R.string.device, R.drawable.cellphone_medium, false));
        listOptions.add(add(R.string.server, R.drawable.server_medium, true));
        listOptions.add(add(R.string.drive, R.drawable.drive_medium, true));
        listOptions.add(add(R.string.dropbox, R.drawable.dropbox_medium, true));

        // E-mail is appended last and only for create, so the search list ends at Dropbox.
        if (action == BACKUP_CREATE) {
            listOptions.add(add(R.string.email, R.drawable.email_medium, true));
        }

        return listOptions;

    }

    // Build a list option, marking the ones that need a license when unlicensed
    private ModelImageText add(int string, int icon, boolean isLicense) {
        String text = context.getString(string);
        // Licensed users see plain labels. Otherwise entries flagged isLicense get a suffix, so
        // "Drive" becomes "Drive (" plus the dialog_license text plus ")", while the device entry
        // stays plain.
        if (purchaseManager.isLicensed()) {
            return new ModelImageText(text, icon);
        } else {
            String license = " (" + context.getString(R.string.dialog_license) + ")";
            return new ModelImageText(text + (isLicense ? license : ""), icon);
        }
    }

    // Show dialog with database details
    private void showDialogDetails() {

        // Inflate layout
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_database_details, true);

        LinearLayout tableDialog = dialog.findViewById(R.id.layoutTable);
        // The table background takes the theme color so it matches the rest of the screen.
        tableDialog.setBackgroundColor(theme.getBackgroundColor());

        // Headers
        customDialog.setHeaderDialog(R.id.database_header_1);
        customDialog.setHeaderDialog(R.id.database_header_2);
        customDialog.setHeaderDialog(R.id.database_header_3);

        // Cells name
        customDialog.setCellDialog(R.id.database_name_1);
        customDialog.setCellDialog(R.id.database_name_2);
        customDialog.setCellDialog(R.id.database_name_3);
        customDialog.setCellDialog(R.id.database_name_4);
        customDialog.setCellDialog(R.id.database_name_5);
        customDialog.setCellDialog(R.id.database_name_6);

        // Cells info rows
        TextView rows_1 = customDialog.setCellDialog(R.id.database_row_1);
        TextView rows_2 = customDialog.setCellDialog(R.id.database_row_2);
        TextView rows_3 = customDialog.setCellDialog(R.id.database_row_3);
        TextView rows_4 = customDialog.setCellDialog(R.id.database_row_4);
        TextView rows_5 = customDialog.setCellDialog(R.id.database_row_5);
        TextView rows_6 = customDialog.setCellDialog(R.id.database_row_6);

        // Cells info cols
        TextView cols_1 = customDialog.setCellDialog(R.id.database_col_1);
        TextView cols_2 = customDialog.setCellDialog(R.id.database_col_2);
        TextView cols_3 = customDialog.setCellDialog(R.id.database_col_3);
        TextView cols_4 = customDialog.setCellDialog(R.id.database_col_4);
        TextView cols_5 = customDialog.setCellDialog(R.id.database_col_5);
        TextView cols_6 = customDialog.setCellDialog(R.id.database_col_6);

        // Get and show values
        rows_1.setText(getCount("table_movements", "rows"));
        // Row and column counts for six tables are read through getCount, so opening the dialog
        // makes twelve getCount calls.
        rows_2.setText(getCount("table_categories", "rows"));
        rows_3.setText(getCount("table_automatics", "rows"));
        rows_4.setText(getCount("table_cardviews", "rows"));
        rows_5.setText(getCount("table_accounts", "rows"));
        rows_6.setText(getCount("table_budgets", "rows"));
        cols_1.setText(getCount("table_movements", "cols"));
        cols_2.setText(getCount("table_categories", "cols"));
        cols_3.setText(getCount("table_automatics", "cols"));
        cols_4.setText(getCount("table_cardviews", "cols"));
        cols_5.setText(getCount("table_accounts", "cols"));
        cols_6.setText(getCount("table_budgets", "cols"));

        // Get and show info database
        TextView textVersion = customDialog.setTextDialog(R.id.textVersion);
        // The label joins the localized prefix and the version number reported by Database.
        String databaseVersion = context.getString(R.string.database_version) + " " + database.getVersion();
        textVersion.setText(databaseVersion);
        // Taps on the version label count toward the test-mode prompt in showDialogTest; the
        // details dialog is passed so it can be closed there.
        textVersion.setOnClickListener(l -> showDialogTest(dialog));

        // Close dialog
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> dialog.dismiss());

    }

    // Get rows or cols
    private String getCount(String table, String type) {
        // The type string, "rows" or "cols", is passed straight to Database.getCount, and the int
        // is turned into text for display.
        int result = database.getCount(table, type);
        return String.valueOf(result);
    }

    // Show dropdown menu automatic backups
    private void showDialogMenuBackups() {

        // Load menu backups
        List<ModelImageText> listMenu = getListMenu(DATABASE_PERIOD);

        // Default selection
        int period = preferences.getInt("backup_period", PERIOD_DAILY);
        // The stored period is used directly as a list position, so it must be 0 to 3; with
        // nothing stored, the default PERIOD_DAILY checks the second entry.
        listMenu.get(period).setChecked(true);

        // Inflate layout
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(context, functions.isTablet(), listMenu, true);

        // Set adapter
        listView.setAdapter(adapter);

        // Listener
        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Get item backup
            ModelImageText item = listMenu.get(i);
            // getString returns a string resource id, which setText resolves to the localized
            // label.
            int period1 = item.getString();

            spinnerBackup.setText(period1);
            // The list position itself is stored, and it equals the PERIOD_* constants because the
            // menu is built in that order.
            preferences.edit().putInt("backup_period", i).apply();

            // A new period clears the automatic backup dates and re-runs updateScreen, which hides
            // both lower rows when Never is chosen.
            resetBackupDate();
            updateScreen();

            // Close dialog
            dialog.dismiss();

        });

    }

    // Show menu send backup
    private void showDialogMenuSend() {

        // Load menu send
        List<ModelImageText> listMenu = getListMenu(DATABASE_SEND_TO);

        // Default selection
        int sendTo = preferences.getInt("backup_send_to", BackupManager.DEVICE);
        // The stored destination is used as a list position, so the BackupManager destination
        // constants must equal menu positions 0 to 3.
        listMenu.get(sendTo).setChecked(true);

        // Inflate layout
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(context, functions.isTablet(), listMenu, false);

        // Set adapter
        listView.setAdapter(adapter);

        // Listener
        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Get item send
            ModelImageText item = listMenu.get(i);
            int send = item.getString();

            // The device at position 0 needs no license. Remote destinations show the license
            // dialog for unlicensed users and keep the old setting, and the menu closes either
            // way.
            if (i == 0) {
                applyChanges(send, i);
            } else {
                if (!purchaseManager.isLicensed()) {
                    customDialog.showDialogLicenseRequired();
                } else {
                    applyChanges(send, i);
                }
            }

            // Close dialog
            dialog.dismiss();

        });

    }

    // Apply changes
    private void applyChanges(int resource, int which) {
        // Starts true and is cleared by any missing setup, so the setting is saved only when the
        // chosen destination passes its check.
        boolean continueInSpinnerSend = true;

        // Server or Drive
        if (which == BackupManager.SERVER || which == BackupManager.DRIVE) {
            // Server and Drive both need a Google account already signed in on this device; no
            // sign-in is started here, only the explanatory dialog is shown.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            if (account == null) {
                showDialogError(which == BackupManager.SERVER ? "server" : "drive");
                continueInSpinnerSend = false;
            }
        }

        // Dropbox
        if (which == BackupManager.DROPBOX && preferences.getInt("dropbox", 0) == 0) {
            // Dropbox counts as set up only when the dropbox preference is nonzero; 0, or no
            // stored value, blocks the change.
            continueInSpinnerSend = false;
            showDialogError("dropbox");
        }

        // Save
        if (continueInSpinnerSend) {
            // On success the label, the stored position, the cleared dates and the row visibility
            // are all updated together.
            spinnerSendTo.setText(resource);
            preferences.edit().putInt("backup_send_to", which).apply();
            resetBackupDate();
            updateScreen();
        }
    }

    // Show alert dialog
    private void showDialogError(String name) {

        // These defaults stay if name matches none of the three strings; a matching check
        // overrides both title and icon.
        int message = R.string.dialog_attention;
        int image = R.drawable.icon_attention;

        if (name.equals("server")) {
            message = R.string.server;
            image = R.drawable.server;
        }

        if (name.equals("drive")) {
            message = R.string.drive;
            image = R.drawable.drive;
        }

        if (name.equals("dropbox")) {
            message = R.string.dropbox;
            image = R.drawable.dropbox;
        }

        // Dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        ImageView imageView = dialog.findViewById(R.id.imageView);
        TextView line1 = customDialog.setTextDialog(R.id.textLine1);
        TextView line2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        // Adding values
        title.setText(message);
        imageView.setImageResource(image);
        // Both text lines are the same for every destination; only the title and icon change.
        line1.setText(R.string.manual_backup_required_01);
        line2.setText(R.string.manual_backup_required_02);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    // Show dropdown connection
    private void showDialogConnection() {

        // Load menu connections
        List<ModelImageText> listMenu = getListMenu(DATABASE_CONNECTION);

        // Default selection
        int connection = preferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);
        // The stored connection is used as position 0 or 1, defaulting to Wi-Fi only.
        listMenu.get(connection).setChecked(true);

        // Inflate layout
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(context, functions.isTablet(), listMenu, true);

        // Set adapter
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Get item connection
            ModelImageText item = listMenu.get(i);
            int connectionName = item.getString();

            // Check connection
            spinnerConnection.setText(connectionName);
            // The position is stored and the dates are cleared; updateScreen is not needed because
            // it reads only the period and destination.
            preferences.edit().putInt("backup_connection", i).apply();
            resetBackupDate();

            // Close dialog
            dialog.dismiss();

        });

    }

    // Reset the dates of the automatic backups
    private void resetBackupDate() {
        // Daily and monthly are string keys and weekly is an int key, so each is cleared with its
        // own type: an empty string or 0. It runs after every change of period, destination or
        // connection.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("automatic_backup_daily", "");
        editor.putInt("automatic_backup_weekly", 0);
        editor.putString("automatic_backup_monthly", "");
        editor.apply();
    }

    // Update screen
    private void updateScreen() {

        // Uses the same defaults as updateText, so labels and row visibility agree when nothing is
        // stored yet.
        int period = preferences.getInt("backup_period", PERIOD_DAILY);
        int sendTo = preferences.getInt("backup_send_to", BackupManager.DEVICE);

        // Never hides both rows; otherwise the destination row shows, and the connection row shows
        // only for a remote destination. For example, weekly to Drive shows both rows, and daily
        // to the device shows only the destination row. INVISIBLE keeps the rows' space, so the
        // layout does not shift.
        if (period == PERIOD_NEVER) {
            // Disable
            layoutSendTo.setVisibility(View.INVISIBLE);
            layoutConnection.setVisibility(View.INVISIBLE);
        } else {
            // Enable
            layoutSendTo.setVisibility(View.VISIBLE);
            if (sendTo == BackupManager.DEVICE) {
                layoutConnection.setVisibility(View.INVISIBLE);
            } else {
                layoutConnection.setVisibility(View.VISIBLE);
            }
        }

    }

    // Get menu items
    private List<ModelImageText> getListMenu(int spinner) {

        // A fresh list with new items is built on every call, so setChecked in one dialog does not
        // carry over to the next.
        List<ModelImageText> menu = new ArrayList<>();

        // Backups menu
        if (spinner == DATABASE_PERIOD) {
            // Order is never, daily, weekly, monthly, lining up with the PERIOD_* constants.
            menu.add(new ModelImageText(R.drawable.option_remove_icon,
                    R.string.never));
            menu.add(new ModelImageText(R.drawable.settings_format_date,
                    R.string.daily));
            menu.add(new ModelImageText(R.drawable.settings_format_date,
                    R.string.weekly));
            menu.add(new ModelImageText(R.drawable.settings_format_date,
                    R.string.monthly));
        }

        // Send to
        if (spinner == DATABASE_SEND_TO) {
            // Unlike getListOptions for create, this list has no e-mail entry, so automatic
            // backups offer four destinations.
            menu.add(new ModelImageText(R.drawable.cellphone_medium,
                    R.string.device));
            menu.add(new ModelImageText(R.drawable.server_medium,
                    R.string.server));
            menu.add(new ModelImageText(R.drawable.drive_medium,
                    R.string.drive));
            menu.add(new ModelImageText(R.drawable.dropbox_medium,
                    R.string.dropbox));
        }

        // Connection
        if (spinner == DATABASE_CONNECTION) {
            // Two entries, lining up with CONNECTION_ONLY_WIFI and CONNECTION_WIFI_OR_CELLULAR.
            menu.add(new ModelImageText(R.drawable.backups_wifi,
                    R.string.database_backup_connection_01));
            menu.add(new ModelImageText(R.drawable.backups_mobile_data,
                    R.string.database_backup_connection_02));
        }

        return menu;
    }

    // Setting text for spinner menu
    private String updateText(int value) {

        // Starts empty and stays empty when the stored value matches none of the checked
        // constants.
        String text = "";
        int selection = 0;

        // Menu backups
        if (value == DATABASE_PERIOD) {

            selection = preferences.getInt("backup_period", PERIOD_DAILY);

            if (selection == PERIOD_NEVER) {
                text = context.getString(R.string.never);
            }

            if (selection == PERIOD_DAILY) {
                text = context.getString(R.string.daily);
            }

            if (selection == PERIOD_WEEKLY) {
                text = context.getString(R.string.weekly);
            }

            if (selection == PERIOD_MONTHLY) {
                text = context.getString(R.string.monthly);
            }

        }

        // Menu send to
        if (value == DATABASE_SEND_TO) {

            // Defaults to the device when nothing is stored, the same default updateScreen uses.
            selection = preferences.getInt("backup_send_to", BackupManager.DEVICE);

            if (selection == BackupManager.DEVICE) {
                text = context.getString(R.string.device);
            }

            if (selection == BackupManager.SERVER) {
                text = context.getString(R.string.server);
            }

            if (selection == BackupManager.DRIVE) {
                text = context.getString(R.string.drive);
            }

            if (selection == BackupManager.DROPBOX) {
                text = context.getString(R.string.dropbox);
            }

        }

        // Menu connection
        if (value == DATABASE_CONNECTION) {

            selection = preferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);

            if (selection == CONNECTION_ONLY_WIFI) {
                text = context.getString(R.string.database_backup_connection_01);
            }

            if (selection == CONNECTION_WIFI_OR_CELLULAR) {
                text = context.getString(R.string.database_backup_connection_02);
            }

        }

        return text;
    }

    private void showDialogTest(Dialog dialog) {
        int limit = 3;
        // Traced from counter 1: the first tap makes it 2, the second makes it 3, and the third
        // reaches the else branch. The counter is a field that is never reset, so taps add up
        // across openings of the details dialog and every later tap also reaches the else branch.
        if(counter < limit) {
            counter++;
        } else {
            Database db = new Database(context);
            // Test data is offered only when table_movements is empty; otherwise an attention
            // dialog appears and the details dialog stays open.
            if(!db.isTableEmpty("table_movements")) {
                customDialog.showDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
            } else {
                // The details dialog closes first so the confirm dialog is the only one left on
                // screen.
                dialog.dismiss();

                final Dialog dialogTest = customDialog.buildDialog(R.layout.dialog_confirm, true);

                TextView textMessage = customDialog.setTextDialog(R.id.textBody);
                Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

                textMessage.setText("Activate test mode?");
                buttonOk.setOnClickListener(v -> {
                    dialogTest.dismiss();
                    // FillDatabase runs in the background after the confirm dialog closes.
                    new FillDatabase(context).executeOnBackground();
                });
                buttonCancel.setOnClickListener(v -> dialogTest.dismiss());

            }
        }
    }
    // Reset database
    private void showDialogReset() {

        // Inflate layout
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_reset, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Actions
        buttonOk.setOnClickListener(v -> {
            // The reset runs in the background; the dialog closes right after it starts, without
            // waiting for it to finish.
            new ResetDatabase(context).executeOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    // Update buttons options properly
    private void updateButtons(boolean enabled) {
        // Called by execute with false to lock all four buttons, then with true from the delayed
        // post 3000 ms later to unlock them.
        buttonCreate.setEnabled(enabled);
        buttonSearch.setEnabled(enabled);
        buttonReset.setEnabled(enabled);
        buttonDetails.setEnabled(enabled);
    }

}
