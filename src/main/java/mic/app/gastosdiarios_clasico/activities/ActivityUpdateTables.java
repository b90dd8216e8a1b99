/*
 * Moves data from an older set of tables into the current tables, then fills in the week number of
 * each stored movement, showing progress on one screen. When a table named movimientos exists,
 * onCreate drops balances, renames each old table it finds to an old_ name, creates the cardviews
 * and currencies tables and counts rows in old_movements and table_movements.
 * updateTablesOnBackground then copies each old table on a single background thread, but only when
 * old movements exist and table_movements is still empty. Once the copy ends, the main thread
 * calls updateWeekNumberOnBackground. It recomputes the week column for every distinct date unless
 * the stored preference says this was already done. It then may open ActivityMain and always
 * finishes.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityUpdateTables extends Activity {
    /**
     * Key in table_preferences whose value marks the week update as done; only the exact string
     * "true" counts as done, and a forced run resets it to "0".
     */
    private static final String KEY = "week_is_updated";
    private static final String TAG = "UPDATE_TABLES";
    /**
     * Passed as the first argument of every Database write call made here.
     */
    private static final int NEW_RECORD = 0;
    /**
     * Period value given to the button cards that updateTableCardviews adds when the old cardviews
     * lack them.
     */
    private static final int MONTHLY = 3;
    /**
     * Card ids whose presence in old_cardviews is checked, so each of these cards ends up present
     * only once.
     */
    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private TextView textProgress;
    private Functions functions;
    private Database database;
    /**
     * Rows in old_movements: the progress bar maximum during the copy and half of the condition
     * that starts it; it stays 0 when no old schema exists.
     */
    private int countOldMovements;
    private int countTableMovements;
    /**
     * Set only when onCreate renamed the matching table, so the budget and cardview steps know
     * whether an old table exists to read.
     */
    private boolean existCardViews;
    private boolean existBudgets;
    /**
     * Reused by both phases, so each logged duration covers only its own phase.
     */
    private long startTime, endTime;
    /**
     * Counts copy steps that wrote data and is only logged; the cardview step can add two.
     */
    private int tablesChanged = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tables);
        database = new Database(this);
        functions = new Functions(this);
        sharedPreferences = functions.getSharedPreferences();
        View view = findViewById(android.R.id.content);
        Theme theme = new Theme(this, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage1);
        theme.setTextView(R.id.textMessage2);
        progressBar = theme.setProgressDrawable(R.id.progressBar, R.drawable.progressbar_blue);
        textProgress = theme.setTextView(R.id.textProgress);
        // The presence of movimientos marks the old schema; the renames and the two row counts
        // happen only then.
        if (database.isTableExists("movimientos")) {
            Log.i(TAG, "creating new tables");
            // balances is dropped instead of renamed, so none of its rows are carried over.
            database.deleteTable("balances");
            if (database.isTableExists("automaticas")) database.renameTable("automaticas", "old_automatics");
            if (database.isTableExists("cardviews")) {
                database.renameTable("cardviews", "old_cardviews");
                existCardViews = true;
            }
            if (database.isTableExists("categorias")) database.renameTable("categorias", "old_categories");
            if (database.isTableExists("cuentas")) database.renameTable("cuentas", "old_accounts");
            if (database.isTableExists("movimientos")) database.renameTable("movimientos", "old_movements");
            if (database.isTableExists("presupuestos")) {
                database.renameTable("presupuestos", "old_budgets");
                existBudgets = true;
            }
            if (database.isTableExists("registros")) database.renameTable("registros", "old_records");
            database.createTableCardviews();
            database.createTableCurrencies();
            // Count movements
            countOldMovements = database.getCount("old_movements", "rows");
            // A non-empty table_movements stops the copy, so old rows are not
            // appended a second time.
            countTableMovements = database.getCount("table_movements", "rows");
            Log.i(TAG, "Version: " + database.getVersion());
            Log.i(TAG, "old_movements: " + countOldMovements + ", table_movements: " + countTableMovements);
        }
        else {
            // With no old schema both counts are 0, so the copy is skipped and only the week
            // update runs.
            countOldMovements = 0;
            countTableMovements = 0;
        }
        // The week update reads and writes table_preferences, so it must exist before either phase
        // starts.
        if (!database.isTableExists("table_preferences")) {
            // Preferences
            database.createTablePreferences();
        }
        updateTablesOnBackground();
    }

    public void updateTablesOnBackground() {

        startTime = System.currentTimeMillis();
        Log.i(TAG, "Start updating tables...");
        // Only updateTableMovements reports progress, so the bar's range is the number of old
        // movement rows.
        progressBar.setMax(countOldMovements);
        textProgress.setText(("0%"));
        ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
        // The database work runs off the main thread; views are only touched through runOnUiThread
        // or a main-looper Handler.
        bgExecutor.execute(() -> {
            if (countOldMovements > 0 && countTableMovements == 0) {
                Log.i(TAG, "UPDATING...");
                // Each step has its own try. A RuntimeException, such as an old table that is
                // missing, is only logged: the remaining steps and the week update still run.
                for (Runnable step : new Runnable[]{this::updateTableAccounts, this::updateTableAutomatics,
                        this::updateTableBudgets, this::updateTableCardviews, this::updateTableCategories,
                        this::updateTableMovements, this::updateTableRecords}) {
                    try {
                        step.run();
                    }
                    catch (RuntimeException e) {
                        Log.e(TAG, "error: " + e.getMessage());
                    }
                }
            }
            // The week update begins on the main thread, after every copy step has ended, because
            // it sets the progress views before starting its own executor.
            new Handler(Looper.getMainLooper()).post(() -> {
                endTime = System.currentTimeMillis();
                Log.i(TAG, "Tables update completed... (" + ((endTime - startTime) / 1000.0) + " seconds)");
                Log.i(TAG, "Tables changed: " + tablesChanged);
                updateWeekNumberOnBackground();
            });
        });
        // Shutdown lets the queued task run to completion and then releases the thread.
        bgExecutor.shutdown();
    }

    /**
     * Callable from any thread; the view changes are posted to the UI thread.
     */
    private void updateProgress(final int i, final int count) {
        runOnUiThread(() -> {
            // The percentage uses integer division before it becomes a double: i = 1, count = 3
            // gives 100 / 3 = 33, so 33.0. Positions start at 0, so with count 4 the rows show 0,
            // 25, 50, 75.
            double value = (i * 100) / count;
            String text = functions.roundDouble(value) + " %";
            textProgress.setText(text);
            progressBar.setProgress(i);
        });
    }

    private void updateTableAccounts() {

        Log.i(TAG, "updating table account...");
        tablesChanged++;
        Cursor cursor = database.getCursor("SELECT * FROM old_accounts");
        // The account saved under current_account becomes the selected account in the new table.
        String currentAccountName = sharedPreferences.getString("current_account", "");
        if (cursor.moveToFirst()) {
            do {
                // Get data of tables
                String account = database.getString(cursor, "cuenta");
                String description = database.getString(cursor, "detalle");
                String signType = database.getString(cursor, "signo");
                String icon = database.getString(cursor, "icono");
                double totalIncome = database.getDouble(cursor, "ingresos");
                double totalExpenses = database.getDouble(cursor, "gastos");
                double balance = database.getDouble(cursor, "saldo");
                double lowerLimit = database.getDouble(cursor, "maximo_negativo");
                double higherLimit = database.getDouble(cursor, "maximo_positivo");

                // Write new data in table
                boolean type = !signType.equals("-");
                // An empty current_account value selects no account here; the fallback below
                // covers that case.
                boolean isSelected = (!currentAccountName.isEmpty() && currentAccountName.equals(account));
                database.writeAccount(NEW_RECORD, account, description, 0.0, signType, "",
                        1.0, icon, totalIncome, totalExpenses, balance, lowerLimit, higherLimit, type, true, isSelected);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // With no account selected after the copy, the account named like the cash string resource
        // is chosen. Without one, the first listed account is chosen, and with an empty list none
        // is.
        if (database.getListSelectedAccounts().size() == 0) {
            Log.i(TAG, "Not selected accounts, the app will select one...");
            List<String> accountList = database.getListAccounts();
            if (accountList.indexOf(getString(R.string.cash)) == -1) {
                if (accountList.size() >= 1)
                    database.selectAccount(accountList.get(0));
            }
            else database.selectAccount(getString(R.string.cash));
        }
    }

    private void updateTableAutomatics() {

        Log.i(TAG, "updating table automatics...");
        int operationsNumber = 1;
        tablesChanged++;
        Cursor cursor = database.getCursor("SELECT * FROM old_automatics");
        if (cursor.moveToFirst()) {
            do {
                // Old rows have no title, so each gets the operations title plus a running number:
                // "… 1", "… 2" in cursor order.
                String title = getString(R.string.operations_title) + " " + operationsNumber;
                String period = database.getString(cursor, "regla");
                String periodText = database.getString(cursor, "periodo");
                String repeat = database.getString(cursor, "repetir");
                String isActive = database.getString(cursor, "activo");
                String account = database.getString(cursor, "cuenta");
                String category = database.getString(cursor, "categoria");
                double quantity = database.getDouble(cursor, "cantidad");
                String type = database.getString(cursor, "tipo");
                String detail = database.getString(cursor, "detalle");
                String todayDate = functions.getDate();
                String infiniteSymbol = getString(R.string.infinite_symbol);
                String code = functions.createCode();
                int times = 0;
                // The infinite symbol leaves times at 0; any other value is parsed as an integer.
                if (!repeat.equals(infiniteSymbol)) times = functions.strToInt(repeat);
                // Only the exact value "si" makes the operation active.
                boolean active = isActive.equals("si");
                // Only the localized expense text gives "-"; every other type becomes "+".
                String signType = type.equals(getString(R.string.expense)) ? "-" : "+";
                // If period text is empty, use period
                if (periodText.isEmpty()) periodText = period;
                operationsNumber++;
                // Every copied operation gets today's day and today's date for both date
                // arguments, not values from the old row.
                int activeDay = functions.getDayInteger(todayDate);
                database.writeAutomatic(NEW_RECORD, title, getPeriod(periodText), times, activeDay, active, account,
                        category, quantity, signType, detail, code, todayDate, todayDate);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Finds the position of the text in the periods array resource by exact match, so "0" is
     * returned both for the first entry and for text that matches nothing.
     */
    private int getPeriod(String textPeriod) {
        List<String> periodsList = functions.getListFromResource(R.array.periods);
        for (int i = 0; i < periodsList.size(); i++) {
            if (periodsList.get(i).equals(textPeriod)) return i;
        }
        return 0;
    }

    private void updateTableBudgets() {

        // Check for existence
        if (!existBudgets) {
            Log.i(TAG, "Table budgets DOESN'T EXISTS!");
            return;
        }

        Log.i(TAG, "updating table budgets...");
        tablesChanged++;
        Cursor cursor = database.getCursor("SELECT * FROM old_budgets");
        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "cuenta");
                String category = database.getString(cursor, "categoria");
                int period = database.getInteger(cursor, "periodo");
                double quantity = database.getDouble(cursor, "cantidad");
                double amount = database.getDouble(cursor, "presupuesto");
                String startDate = database.getString(cursor, "fecha_inicial");
                String finalDate = database.getString(cursor, "fecha_final");
                // The cursor value is read as a boolean through Database.getBoolean, while other
                // old flags here are compared with "si".
                boolean show = database.getBoolean(cursor, "mostrar");
                // Replace name "all" with the new account and category names
                if (account.equals(getString(R.string.all))) account = getString(R.string.account_all);
                if (category.equals(getString(R.string.all))) category = getString(R.string.category_all);
                database.writeBudget(NEW_RECORD, account, category, period, quantity, amount, startDate, finalDate, show);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableCardviews() {

        // Check for existence
        if (!existCardViews) {
            database.createCardviews();
            Log.i(TAG, "Table cardviews DOESN'T EXISTS!");
            return;
        }

        Log.i(TAG, "updating table cardviews...");
        int count = 0;
        tablesChanged++;
        boolean addButtons01 = false;
        boolean addButtons02 = false;
        boolean addButtons03 = false;
        Cursor cursor = database.getCursor("SELECT * FROM old_cardviews");
        if (cursor.moveToFirst()) {
            do {
                boolean visible = database.getString(cursor, "visible").equals("si");
                int idCard = database.getInteger(cursor, "id_card");
                int period = database.getInteger(cursor, "periodo");
                int index_pos = database.getInteger(cursor, "indice");
                String names = database.getString(cursor, "nombre");
                String types = database.getString(cursor, "tipo");
                // Records which of the three button cards the old table already has, so none is
                // added twice below.
                switch (idCard) {
                    case CARD_BUTTONS_ADD_01:
                        addButtons01 = true;
                        break;
                    case CARD_BUTTONS_ADD_02:
                        addButtons02 = true;
                        break;
                    case CARD_BUTTONS_ADD_03:
                        addButtons03 = true;
                        break;
                }
                database.writeCardview(NEW_RECORD, idCard, names, period, types, visible, index_pos);
                count++;
            } while (cursor.moveToNext());
        }
        // If old cardviews table is empty, create the default cardviews
        // instead of adding the card buttons
        if (count == 0) {
            Log.i(TAG, "creating table cardviews...");
            // The step is counted a second time when the defaults are created.
            tablesChanged++;
            database.createCardviews();
            // Setting all three flags keeps the lines below from adding button cards to the
            // default set.
            addButtons01 = true;
            addButtons02 = true;
            addButtons03 = true;
        }
        // Each missing button card is appended with period MONTHLY, "-" and hidden, at index 2, 3
        // or 4.
        if (!addButtons01) database.writeCardview(NEW_RECORD, CARD_BUTTONS_ADD_01, MONTHLY, "-", false, 2);
        if (!addButtons02) database.writeCardview(NEW_RECORD, CARD_BUTTONS_ADD_02, MONTHLY, "-", false, 3);
        if (!addButtons03) database.writeCardview(NEW_RECORD, CARD_BUTTONS_ADD_03, MONTHLY, "-", false, 4);
        // The cursor is closed only after the extra writes; those calls do not use it.
        cursor.close();
    }

    private void updateTableCategories() {

        Log.i(TAG, "updating table categories...");
        tablesChanged++;
        Cursor cursor = database.getCursor("SELECT * FROM old_categories");
        // Checked once before the loop; old tables without an icono column give every category
        // "category_empty".
        boolean existIcon = database.isColumnExists("old_categories", "icono");
        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "cuenta");
                String category = database.getString(cursor, "categoria");
                String signType = database.getString(cursor, "signo");
                String icon;
                if (existIcon) icon = database.getString(cursor, "icono");
                else icon = "category_empty";
                database.writeCategory(NEW_RECORD, account, category, icon, signType, false);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableMovements() {

        Log.i(TAG, "updating table movements...");
        tablesChanged++;
        Cursor cursor = database.getCursor("SELECT * FROM old_movements");
        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "cuenta");
                String category = database.getString(cursor, "categoria");
                String amount = database.getString(cursor, "cantidad");
                String signType = database.getString(cursor, "signo");
                String detail = database.getString(cursor, "detalle");
                String date = database.getString(cursor, "fecha");
                String time = database.getString(cursor, "hora");
                // Each movement's date_idx comes from Database.getUniqueDateIdx for its date and
                // time. The week update later orders dates by this column.
                String idx = database.getUniqueDateIdx(date, time);
                String note = "";
                String thumbnail = "";
                // A movement counts as a transfer only when its category equals the localized
                // transfer text.
                boolean isTransfer = category.equals(getString(R.string.transfer));
                boolean isComplete = true;
                database.writeMovement(NEW_RECORD, account, category, amount, signType, detail, date, time, idx, note,
                        thumbnail, isComplete, isTransfer);
                // The cursor position, starting at 0, drives the progress bar whose maximum is
                // countOldMovements.
                updateProgress(cursor.getPosition(), countOldMovements);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableRecords() {

        Log.i(TAG, "updating table records...");
        tablesChanged++;
        Cursor cursor = database.getCursor("SELECT * FROM old_records");
        if (cursor.moveToFirst()) {
            do {
                String title = database.getString(cursor, "titulo");
                String account = database.getString(cursor, "cuenta");
                String category = database.getString(cursor, "categoria");
                String amount = database.getString(cursor, "cantidad");
                String signType = database.getString(cursor, "signo");
                String detail = database.getString(cursor, "detalle");
                String date = database.getString(cursor, "fecha");
                // writeRecord takes the account before the title, the reverse of the order the
                // columns are read in.
                database.writeRecord(NEW_RECORD, account, title, category, amount, signType, detail, date);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void updateWeekNumberOnBackground() {

        // A forced run writes "0" under KEY. That is not "true", so isUpdatedWeekNumber reports
        // the update as not done and it runs again.
        boolean forceUpdate = getIntent().getBooleanExtra("force_week_update", false);
        if (forceUpdate) database.update("table_preferences", "value", "0", "key='" + KEY + "'");
        Log.i(TAG, "Start week number update...");
        // Each date is updated once for all its movements, in date_idx order.
        String query = "SELECT DISTINCT date FROM table_movements ORDER BY date_idx";
        Cursor cursor = database.getCursor(query);
        // The cursor is opened and counted on the main thread, before the bar maximum is set; the
        // background task then reads it and closes it.
        int count = cursor.getCount();
        startTime = System.currentTimeMillis();
        progressBar.setMax(count);
        textProgress.setText(("0%"));
        ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
        bgExecutor.execute(() -> {
            SQLiteDatabase db = database.getWritableDatabase();
            // The check runs on the background thread and can insert the preference row with
            // "false" when it is missing.
            boolean isUpdated = isUpdatedWeekNumber();
            if (!isUpdated) {
                Log.i(TAG, "Updating...");
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String date = cursor.getString(0);
                            String week = String.valueOf(functions.getWeekInteger(date));
                            // One statement per date sets the same week value on every movement
                            // with that date.
                            SQLiteStatement statement = db.compileStatement("UPDATE table_movements SET week = ? WHERE date = ?");
                            statement.bindString(1, week);
                            if (date == null) statement.bindNull(2);
                            else statement.bindString(2, date);
                            statement.executeUpdateDelete();
                            updateProgress(cursor.getPosition(), count);
                        } while (cursor.moveToNext());
                    }
                    // The done flag is written only after the loop finishes. An exception skips
                    // it, so the next run tries again.
                    database.update("table_preferences", "value", "true", "key='" + KEY + "'");
                } catch (RuntimeException e) {
                    Log.i(TAG, "error: " + e.getMessage());
                }
            }
            else Log.i(TAG, "Week number is updated, no changes were necessary...");
            // Closed on both branches, once the background work no longer needs it.
            cursor.close();
            new Handler(Looper.getMainLooper()).post(() -> {
                endTime = System.currentTimeMillis();
                Log.i(TAG, "Week number update completed... (" + ((endTime - startTime) / 1000.0) + " seconds)");
                // The caller chooses through the start_activity_main extra whether ActivityMain
                // opens; this activity finishes either way.
                if (getIntent().getBooleanExtra("start_activity_main", false)) {
                    startActivityMain();
                }
                finish();
            });
        });
        bgExecutor.shutdown();
    }

    /**
     * Reads the KEY value from table_preferences and returns true only for "true". A missing row
     * is created with "false", and false is returned.
     */
    private boolean isUpdatedWeekNumber() {
        boolean isUpdated;
        Cursor cursor = database.getCursor("SELECT * FROM table_preferences WHERE key = '" + KEY + "'");
        if (cursor.moveToFirst()) {
            String value = database.getString(cursor, "value");
            isUpdated = value.equals("true");
        }
        else {
            isUpdated = false;
            database.writePreference(NEW_RECORD, KEY, "false");
        }
        cursor.close();
        return isUpdated;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses are routed to the logging onBackPressed before the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens ActivityMain with a fade transition and finishes this activity.
     */
    private void startActivityMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
