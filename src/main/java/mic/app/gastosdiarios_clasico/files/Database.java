/*
 * Keeps all of the app's data in one SQLite file and is the single point through which screens
 * read and write it. SQLiteOpenHelper calls onCreate or onUpgrade on first access, and both build
 * the same tables from the CREATE_* strings. Each public writer packs its arguments into
 * ContentValues and hands them to write, which inserts or updates by id. Readers build SQL, run it
 * on the writable connection and turn the cursor into strings, numbers or model lists. The
 * selected flags in table_accounts and table_currencies are shared state that the account picker,
 * the app currency and the multi-currency sums all depend on.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;

/**
 * The app's SQLite database, file "database". Booleans are stored as 1/0, dates as dd/MM/yyyy and
 * times as "hh:mm am|pm". A writer given id 0 inserts a new row; any other id updates that _id.
 * Cursors handed out are closed by the callers, so the connection is never closed here.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Log tag used by onUpgrade and by the two sum methods.
     */
    private static final String TAG = "DATABASE";
    /**
     * File name passed to SQLiteOpenHelper; renaming it would start an empty database and leave
     * the old file behind.
     */
    private static final String DATABASE_NAME = "database";
    // Higher than the version of the old Spanish-named schema, so opening an old file runs onUpgrade
    private static final int DATABASE_VERSION = 30;

    /**
     * The table names are built into SQL strings by concatenation, so they must stay plain
     * identifiers with no quoting.
     */
    private static final String TABLE_ACCOUNTS = "table_accounts";
    private static final String TABLE_AUTOMATICS = "table_automatics";
    private static final String TABLE_BUDGETS = "table_budgets";
    private static final String TABLE_CARDVIEWS = "table_cardviews";
    private static final String TABLE_CATEGORIES = "table_categories";
    private static final String TABLE_CURRENCIES = "table_currencies";
    private static final String TABLE_MOVEMENTS = "table_movements";
    private static final String TABLE_PREFERENCES = "table_preferences";
    private static final String TABLE_RECORDS = "table_records";

    /**
     * Prefix shared by every CREATE statement. AUTOINCREMENT means deleted ids are not reused, so
     * a real row never gets id 0, which write treats as "insert".
     */
    private static final String KEY_ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Accounts are keyed by their name text everywhere else (movements, categories, budgets), not
     * by _id, so renaming an account means updating those tables too.
     */
    private static final String CREATE_ACCOUNTS = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + " (" + KEY_ID +
            "account TEXT, detail TEXT, initial_balance REAL, sign TEXT, iso_code TEXT, rate REAL, icon TEXT, " +
            "income REAL, expense REAL, balance REAL, negative_max REAL, positive_max REAL, value_type INTEGER, " +
            "include_total INTEGER, selected INTEGER, month INTEGER DEFAULT 0, year INTEGER DEFAULT 0)";
    /**
     * The counter column has a default of 0 and is reset only by writeAutomatic on insert;
     * updateOperation advances it.
     */
    private static final String CREATE_AUTOMATICS = "CREATE TABLE IF NOT EXISTS " + TABLE_AUTOMATICS + " (" + KEY_ID +
            "title TEXT, period INTEGER, repeat INTEGER, each INTEGER, enabled INTEGER, account TEXT, " +
            "category TEXT, amount REAL, sign TEXT, detail TEXT, code TEXT, initial_date TEXT, next_date TEXT, " +
            "counter INTEGER DEFAULT 0)";
    private static final String CREATE_BUDGETS = "CREATE TABLE IF NOT EXISTS " + TABLE_BUDGETS + " (" + KEY_ID +
            "account TEXT, category TEXT, period INTEGER, amount REAL, budget REAL, initial_date TEXT, " +
            "final_date TEXT, show INTEGER, number INTEGER DEFAULT 0)";
    private static final String CREATE_CARDVIEWS = "CREATE TABLE IF NOT EXISTS " + TABLE_CARDVIEWS + " (" + KEY_ID +
            "id_card INTEGER, name TEXT, period INTEGER, sign TEXT, show INTEGER, number INTEGER)";
    private static final String CREATE_CATEGORIES = "CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORIES + " (" + KEY_ID +
            "account TEXT, category TEXT, icon TEXT, sign TEXT, selected INTEGER, number INTEGER DEFAULT 0)";
    private static final String CREATE_CURRENCIES = "CREATE TABLE IF NOT EXISTS " + TABLE_CURRENCIES + " (" + KEY_ID +
            "iso_code TEXT, symbol TEXT, icon TEXT, selected INTEGER)";
    /**
     * The day, week, fortnight, month and year columns are filled by writeMovement from the date
     * string so that sums can filter by period without parsing dates in SQL.
     */
    private static final String CREATE_MOVEMENTS = "CREATE TABLE IF NOT EXISTS " + TABLE_MOVEMENTS + " (" + KEY_ID +
            "account TEXT, category TEXT, amount REAL, sign TEXT, detail TEXT, date TEXT, time TEXT, " +
            "date_idx TEXT, picture TEXT, code TEXT, confirmed INTEGER, transfer INTEGER, day INTEGER, " +
            "week INTEGER, fortnight INTEGER, month INTEGER, year INTEGER, iso_code TEXT)";
    /**
     * Free key/value store; reset never clears it.
     */
    private static final String CREATE_PREFERENCES = "CREATE TABLE IF NOT EXISTS " + TABLE_PREFERENCES + " (" + KEY_ID +
            "key TEXT, value TEXT)";
    private static final String CREATE_RECORDS = "CREATE TABLE IF NOT EXISTS " + TABLE_RECORDS + " (" + KEY_ID +
            "account TEXT, title TEXT, category TEXT, amount REAL, sign TEXT, detail TEXT, date TEXT)";

    // Default categories: names come from res/values/data.xml, icons are IconFactory names
    private static final String[] ICONS_INCOME = {"cat_salary", "cat_business", "cat_gift", "cat_interest", "cat_others"};
    /**
     * Index i of this array pairs with entry i of R.array.categories_expense in createCategories,
     * so both must keep the same order and the resource may not have more entries than this array.
     */
    private static final String[] ICONS_EXPENSE = {"cat_food", "cat_transport", "cat_home", "cat_health",
            "cat_education", "cat_clothing", "cat_entertainment", "cat_services", "cat_others"};

    // Default currencies: iso code and symbol; the icon is "flag_" + the iso code in lower case
    private static final String[][] CURRENCIES = {
            {"USD", "$"}, {"EUR", "\u20AC"}, {"GBP", "\u00A3"}, {"JPY", "\u00A5"}, {"CNY", "\u00A5"},
            {"INR", "\u20B9"}, {"CAD", "$"}, {"AUD", "$"}, {"CHF", "Fr"}, {"MXN", "$"}, {"BRL", "R$"},
            {"ARS", "$"}, {"COP", "$"}, {"CLP", "$"}, {"PEN", "S/"}, {"RUB", "\u20BD"}};

    /**
     * Used to resolve string resources (cash, transfer, all accounts) and to build IconFactory
     * instances.
     */
    private final Context context;
    /**
     * Date helpers used to split a movement's date into period numbers and to build date indexes.
     */
    private final Functions functions;

    public Database(Context context) {
        // The version constant decides whether onCreate or onUpgrade runs when the file is first
        // opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.functions = new Functions(context);
        // Backups copy the single database file, so no write-ahead log may hold part of the data
        setWriteAheadLoggingEnabled(false);
    }

    // A new database starts with the default cards; old ones get them from ActivityUpdateTables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Takes the db handed in, because calling getWritableDatabase inside onCreate would
        // recurse into the helper that is still opening.
        createTables(db);
        // Currencies are not seeded here; createCurrencies has to be called separately before
        // getISOCode returns anything but its fallback.
        createCardviews(db);
    }

    /**
     * Only adds the missing tables. The old Spanish tables (movimientos, cuentas...) stay, because
     * ActivityUpdateTables migrates them into the new tables afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade(): " + oldVersion + " -> " + newVersion);
        // Every statement is CREATE TABLE IF NOT EXISTS, so a table that already exists keeps its
        // current columns even if its CREATE string has gained new ones.
        createTables(db);
    }

    /**
     * Order does not matter since no table has foreign keys; each statement is independent.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_ACCOUNTS);
        db.execSQL(CREATE_AUTOMATICS);
        db.execSQL(CREATE_BUDGETS);
        db.execSQL(CREATE_CARDVIEWS);
        db.execSQL(CREATE_CATEGORIES);
        db.execSQL(CREATE_CURRENCIES);
        db.execSQL(CREATE_MOVEMENTS);
        db.execSQL(CREATE_PREFERENCES);
        db.execSQL(CREATE_RECORDS);
    }

    public int getVersion() {
        // Returns the compiled-in version, not the version stored in the opened file.
        return DATABASE_VERSION;
    }

    //  Generic SQL
    // ---------------------------------------------------------------------------------------------

    public Cursor getCursor(String sql) {
        // The caller owns the returned cursor and must close it; the SQL is run as given with no
        // bound arguments.
        return getWritableDatabase().rawQuery(sql, null);
    }

    public Cursor getCursorWhere(String table, String columns, String where, String orderBy) {
        // "WHERE " is always added, so where must be a non-empty condition; orderBy may be empty
        // but not null, since getOrder calls isEmpty on it.
        return getCursor("SELECT " + columns + " FROM " + table + " WHERE " + where + getOrder(orderBy));
    }

    public Cursor getCursorOrder(String table, String columns, String orderBy) {
        return getCursor("SELECT " + columns + " FROM " + table + getOrder(orderBy));
    }

    private String getOrder(String orderBy) {
        // Example: "" gives no clause, "account" gives " ORDER BY account".
        return orderBy.isEmpty() ? "" : " ORDER BY " + orderBy;
    }

    // An empty where changes every row of the table
    public void update(String table, String column, String value, String where) {
        // The value is stored as text; SQLite's column affinity turns "0" into the integer 0 in
        // INTEGER columns such as selected.
        ContentValues values = new ContentValues();
        values.put(column, value);
        // An empty where is passed as null, which makes SQLiteDatabase.update touch every row;
        // selectAccount and unSelectAllCurrencies rely on this.
        getWritableDatabase().update(table, values, where.isEmpty() ? null : where, null);
    }

    public void delete(String table, String where) {
        // With a null where, SQLiteDatabase.delete removes every row of the table.
        getWritableDatabase().delete(table, where, null);
    }

    // Never null: SQL NULL and a missing column give ""
    public String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a column not in the query, which is mapped to "" like SQL
        // NULL.
        if (index < 0 || cursor.isNull(index)) return "";
        return cursor.getString(index);
    }

    public int getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column absent from the query reads as 0 instead of throwing.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0.0 : cursor.getDouble(index);
    }

    // "si" is the true value of the old Spanish tables
    public boolean getBoolean(Cursor cursor, String column) {
        String value = getString(cursor, column);
        // Reads through getString, so an integer 1 stored by the writers arrives as "1"; any other
        // text, including "" for a missing column, is false.
        return value.equals("1") || value.equals("true") || value.equals("si");
    }

    // type is "rows" or "cols"
    public int getCount(String table, String type) {
        // LIMIT 0 returns the column list without reading rows, which is all the "cols" count
        // needs.
        Cursor cursor = getCursor("SELECT * FROM " + table + (type.equals("rows") ? "" : " LIMIT 0"));
        // Any type other than "rows" counts columns.
        int count = type.equals("rows") ? cursor.getCount() : cursor.getColumnCount();
        cursor.close();
        return count;
    }

    public int getLastId(String table) {
        // IFNULL makes an empty table give 0 instead of NULL; the long result is cast to int.
        return (int) DatabaseUtils.longForQuery(getWritableDatabase(),
                "SELECT IFNULL(MAX(_id), 0) FROM " + table, null);
    }

    public boolean isTableEmpty(String table) {
        // Counts rows with SELECT COUNT(*) through DatabaseUtils.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), table) == 0;
    }

    public boolean isTableExists(String table) {
        // The name is bound as a parameter and compared exactly against sqlite_master, so it
        // matches only a table of that exact name.
        return DatabaseUtils.longForQuery(getWritableDatabase(),
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{table}) > 0;
    }

    public boolean isColumnExists(String table, String column) {
        // The table must exist, or rawQuery fails; LIMIT 0 yields the column names with no rows.
        Cursor cursor = getCursor("SELECT * FROM " + table + " LIMIT 0");
        boolean exists = cursor.getColumnIndex(column) > -1;
        cursor.close();
        return exists;
    }

    public void renameTable(String from, String to) {
        // SQLite rejects the statement if from is missing or a table named to already exists.
        getWritableDatabase().execSQL("ALTER TABLE " + from + " RENAME TO " + to);
    }

    public void deleteTable(String table) {
        // IF EXISTS makes dropping a missing table a no-op.
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + table);
    }

    public void createTableCardviews() {
        // These three single-table creators let the migration add tables to an old file outside
        // onUpgrade; IF NOT EXISTS keeps existing rows.
        getWritableDatabase().execSQL(CREATE_CARDVIEWS);
    }

    public void createTableCurrencies() {
        getWritableDatabase().execSQL(CREATE_CURRENCIES);
    }

    public void createTablePreferences() {
        getWritableDatabase().execSQL(CREATE_PREFERENCES);
    }

    /**
     * Deletes the user's data; the currency catalogue (and with it the app currency) and the
     * preferences stay. With createDefaults the cash account, its categories and the cards come
     * back.
     */
    public void reset(boolean createDefaults) {
        SQLiteDatabase db = getWritableDatabase();
        // Currencies and preferences are left out of this list, which is what keeps the selected
        // app currency across a reset.
        String[] tables = {TABLE_ACCOUNTS, TABLE_AUTOMATICS, TABLE_BUDGETS, TABLE_CARDVIEWS,
                TABLE_CATEGORIES, TABLE_MOVEMENTS, TABLE_RECORDS};
        for (String table : tables) {
            // A null where clause deletes all rows but keeps the table and its schema;
            // AUTOINCREMENT counters are not reset.
            db.delete(table, null, null);
        }
        if (createDefaults) {
            // Runs after the deletes, so the new cash account is the only account and gets the
            // currency still selected in table_currencies.
            createAccounts(true);
            // The card table was emptied above, so the five default cards are inserted without
            // duplicating.
            createCardviews();
        }
    }

    //  Writers
    // ---------------------------------------------------------------------------------------------

    private void write(String table, int id, ContentValues values) {
        // An id that matches no row makes update change nothing, and no row is inserted in that
        // case.
        if (id == 0) {
            getWritableDatabase().insert(table, null, values);
        } else {
            getWritableDatabase().update(table, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * day, week, fortnight, month and year come from the date, and iso_code from the account.
     */
    public void writeMovement(int id, String account, String category, String amount, String sign,
                              String detail, String date, String time, String dateIdx, String picture,
                              String code, boolean confirmed, boolean transfer) {
        // Day and month are read first because the fortnight below needs both.
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        // The amount arrives as text and is parsed by functions.strToDouble before storing as
        // REAL.
        values.put("amount", functions.strToDouble(amount));
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("date", date);
        values.put("time", time);
        values.put("date_idx", dateIdx);
        values.put("picture", picture);
        values.put("code", code);
        values.put("confirmed", confirmed ? 1 : 0);
        values.put("transfer", transfer ? 1 : 0);
        values.put("day", day);
        values.put("week", functions.getWeekInteger(date));
        // Two fortnights a month, numbered 1 to 24 over the year
        values.put("fortnight", (month - 1) * 2 + (day > 15 ? 2 : 1));
        values.put("month", month);
        values.put("year", functions.getYearInteger(date));
        // The currency is copied from the account at write time, so a later updateCurrencyAccounts
        // does not change rows already stored; a missing account stores "".
        values.put("iso_code", getISOCodeFromAccount(account));
        write(TABLE_MOVEMENTS, id, values);
    }

    public void writeMovementFromScheduler(int id, String account, String category, String amount,
                                           String sign, String detail, String date, String time,
                                           String code) {
        // A movement counts as a transfer only when its category text equals the localised
        // transfer label.
        boolean transfer = category.equals(context.getString(R.string.transfer));
        // Scheduled movements are always stored confirmed, with no picture and a date index made
        // unique against existing movements.
        writeMovement(id, account, category, amount, sign, detail, date, time,
                getUniqueDateIdx(date, time), "", code, true, transfer);
    }

    /**
     * The index of functions.getDateIdx, whose last two characters are the seconds. They are
     * raised while another movement already has that index.
     */
    public String getUniqueDateIdx(String date, String time) {
        String dateIdx = functions.getDateIdx(date, time);
        // Splits off everything but the two second digits, so only the seconds part is varied.
        String prefix = dateIdx.substring(0, dateIdx.length() - 2);
        int seconds = functions.strToInt(dateIdx.substring(dateIdx.length() - 2));
        // The loop stops once seconds reach 59, so at 59 that index is returned whether or not it
        // is taken.
        while (seconds < 59 && DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE_MOVEMENTS,
                "date_idx=?", new String[]{dateIdx}) > 0) {
            seconds++;
            // doubleDigit keeps the two-character width. Example: if the index ending in 00 is
            // taken and the one ending in 01 is free, the result ends in 01.
            dateIdx = prefix + functions.doubleDigit(seconds);
        }
        return dateIdx;
    }

    public void writeAccount(int id, String account, String detail, double initialBalance, String sign,
                             String isoCode, double rate, String icon, double income, double expense,
                             double balance, double negativeMax, double positiveMax, boolean valueType,
                             boolean includeTotal, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("detail", detail);
        values.put("initial_balance", initialBalance);
        values.put("sign", sign);
        values.put("iso_code", isoCode);
        values.put("rate", rate);
        values.put("icon", icon);
        values.put("income", income);
        values.put("expense", expense);
        values.put("balance", balance);
        values.put("negative_max", negativeMax);
        values.put("positive_max", positiveMax);
        // The three flags are stored as 1/0 integers, which getBoolean reads back as "1".
        values.put("value_type", valueType ? 1 : 0);
        values.put("include_total", includeTotal ? 1 : 0);
        values.put("selected", selected ? 1 : 0);
        write(TABLE_ACCOUNTS, id, values);
    }

    // The totals of an account, as computed from its movements
    public void writeAccount(String account, double income, double expense, double balance) {
        // Only the three totals change; the rest of the account row is left as it is.
        ContentValues values = new ContentValues();
        values.put("income", income);
        values.put("expense", expense);
        values.put("balance", balance);
        // Matches by name, so every account row carrying that name gets the same totals.
        getWritableDatabase().update(TABLE_ACCOUNTS, values, "account=?", new String[]{account});
    }

    public void writeCategory(int id, String account, String category, String icon, String sign,
                              boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("icon", icon);
        values.put("sign", sign);
        values.put("selected", selected ? 1 : 0);
        write(TABLE_CATEGORIES, id, values);
    }

    public void writeCurrency(int id, String isoCode, String symbol, String icon) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        values.put("symbol", symbol);
        values.put("icon", icon);
        // A written currency always starts unselected, and an update also clears its selected
        // flag; setISOCode marks the chosen one afterwards.
        values.put("selected", 0);
        write(TABLE_CURRENCIES, id, values);
    }

    /**
     * repeat 0 repeats forever; period is the index in R.array.periods; each is the weekday or the
     * day of the month.
     */
    public void writeAutomatic(int id, String title, int period, int repeat, int each, boolean enabled,
                               String account, String category, double amount, String sign,
                               String detail, String code, String initialDate, String nextDate) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("period", period);
        values.put("repeat", repeat);
        values.put("each", each);
        values.put("enabled", enabled ? 1 : 0);
        values.put("account", account);
        values.put("category", category);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("code", code);
        values.put("initial_date", initialDate);
        values.put("next_date", nextDate);
        // The counter is zeroed only on insert, so editing an existing automatic keeps how many
        // times it has already run.
        if (id == 0) values.put("counter", 0);
        write(TABLE_AUTOMATICS, id, values);
    }

    public void updateOperation(int id, String nextDate, int counter) {
        // Only next_date and counter are sent, so the other columns of the automatic stay as they
        // are; with id 0 write would insert a row holding only these two values.
        ContentValues values = new ContentValues();
        values.put("next_date", nextDate);
        values.put("counter", counter);
        write(TABLE_AUTOMATICS, id, values);
    }

    public void writeBudget(int id, String account, String category, int period, double amount,
                            double budget, String initialDate, String finalDate, boolean show) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("period", period);
        values.put("amount", amount);
        values.put("budget", budget);
        values.put("initial_date", initialDate);
        values.put("final_date", finalDate);
        values.put("show", show ? 1 : 0);
        write(TABLE_BUDGETS, id, values);
    }

    public void writeCardview(int id, int idCard, String name, int period, String sign, boolean show,
                              int number) {
        // Both overloads share getCardview, so inserted and updated cards always carry the same
        // six columns.
        write(TABLE_CARDVIEWS, id, getCardview(idCard, name, period, sign, show, number));
    }

    private ContentValues getCardview(int idCard, String name, int period, String sign, boolean show,
                                      int number) {
        ContentValues values = new ContentValues();
        values.put("id_card", idCard);
        values.put("name", name);
        values.put("period", period);
        values.put("sign", sign);
        values.put("show", show ? 1 : 0);
        values.put("number", number);
        return values;
    }

    public void writeCardview(int id, int idCard, int period, String sign, boolean show, int number) {
        // Passes an empty name to the full overload.
        writeCardview(id, idCard, "", period, sign, show, number);
    }

    public void writeRecord(int id, String account, String title, String category, String amount,
                            String sign, String detail, String date) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("title", title);
        values.put("category", category);
        // Like writeMovement, the amount comes in as text and is parsed before storing.
        values.put("amount", functions.strToDouble(amount));
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("date", date);
        write(TABLE_RECORDS, id, values);
    }

    public void writePreference(int id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Rows are addressed by id, not by key, so writing with id 0 adds a new row even when the
        // key already exists.
        write(TABLE_PREFERENCES, id, values);
    }

    public void createCardviews() {
        // Public entry that uses the normal connection; onCreate calls the private overload with
        // its own db instead.
        createCardviews(getWritableDatabase());
    }

    /**
     * Cards 1 and 2 are the monthly expense and income cards; 6, 7 and 8 are the add-buttons
     * cards, hidden.
     */
    private void createCardviews(SQLiteDatabase db) {
        // Every card uses period 3; the last argument is the order number, 0 to 4 in insert order.
        // Calling this on a filled table appends a second set.
        db.insert(TABLE_CARDVIEWS, null, getCardview(1, "", 3, "-", true, 0));
        db.insert(TABLE_CARDVIEWS, null, getCardview(2, "", 3, "+", true, 1));
        db.insert(TABLE_CARDVIEWS, null, getCardview(6, "", 3, "-", false, 2));
        db.insert(TABLE_CARDVIEWS, null, getCardview(7, "", 3, "-", false, 3));
        db.insert(TABLE_CARDVIEWS, null, getCardview(8, "", 3, "-", false, 4));
    }

    //  Accounts
    // ---------------------------------------------------------------------------------------------

    // The cash account in the app currency, selected; withCategories adds its default categories
    public void createAccounts(boolean withCategories) {
        // The account is named by the localised cash label, the same label getFirstSelectedAccount
        // falls back to.
        String cash = context.getString(R.string.cash);
        // Arguments in order: initial balance 0, sign "+", the current app currency at rate 1,
        // icon "cash", zero totals, both limits 1000, and value_type, include_total and selected
        // all true.
        writeAccount(0, cash, "", 0.0, "+", getISOCode(), 1.0, "cash", 0.0, 0.0, 0.0,
                1000.0, 1000.0, true, true, true);
        // The categories are tied to the cash account by its name.
        if (withCategories) createCategories(cash);
    }

    public boolean existAccount(String name) {
        // Counts rows with that exact name; any match means the name is taken.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE_ACCOUNTS, "account=?",
                new String[]{name}) > 0;
    }

    public boolean existAccount(String name, int id) {
        // Leaves out the row being edited, so saving an account under its own name is not a clash;
        // with id 0 no row is excluded.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE_ACCOUNTS, "account=? AND _id<>?",
                new String[]{name, String.valueOf(id)}) > 0;
    }

    // The given account becomes the only selected one
    public void selectAccount(String name) {
        // Clearing every flag first is what leaves only one account selected; if the name is not
        // found, no account ends up selected.
        update(TABLE_ACCOUNTS, "selected", "0", "");
        ContentValues values = new ContentValues();
        values.put("selected", 1);
        getWritableDatabase().update(TABLE_ACCOUNTS, values, "account=?", new String[]{name});
    }

    /**
     * The selected account; the "all accounts" label when several are selected. With none
     * selected, the first account by name, else the cash label.
     */
    public String getFirstSelectedAccount() {
        // The list comes back sorted by name, so the single selected account, when there is one,
        // is its first entry.
        List<String> list = getListSelectedAccounts();
        if (list.size() > 1) return context.getString(R.string.account_all);
        if (list.size() == 1) return list.get(0);
        list = getListAccounts();
        // Example: no account selected but accounts "Bank" and "Cash" exist, so "Bank" is
        // returned.
        return list.isEmpty() ? context.getString(R.string.cash) : list.get(0);
    }

    public List<String> getListAccounts() {
        return getListNames("SELECT account FROM " + TABLE_ACCOUNTS + " ORDER BY account");
    }

    public List<String> getListSelectedAccounts() {
        // selected='1' matches the stored integer 1 because SQLite gives the literal the column's
        // integer affinity.
        return getListNames("SELECT account FROM " + TABLE_ACCOUNTS + " WHERE selected='1' ORDER BY account");
    }

    private List<String> getListNames(String sql) {
        List<String> list = new ArrayList<>();
        Cursor cursor = getCursor(sql);
        while (cursor.moveToNext()) {
            // Reads column 0, so the SQL passed in must select the name first.
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    // One row per account; the current one is checked
    public List<ModelAccounts> getListRowAccounts(String current) {
        // One IconFactory serves the whole list.
        IconFactory iconFactory = new IconFactory(context);
        List<ModelAccounts> list = new ArrayList<>();
        Cursor cursor = getCursor("SELECT account, icon FROM " + TABLE_ACCOUNTS + " ORDER BY account");
        while (cursor.moveToNext()) {
            String name = getString(cursor, "account");
            // The icon name is turned into a drawable resource through IconFactory; a null current
            // checks no row.
            list.add(new ModelAccounts(name, iconFactory.getAccountResource(getString(cursor, "icon")),
                    name.equals(current)));
        }
        cursor.close();
        return list;
    }

    public String getISOCodeFromAccount(String account) {
        // Returns "" when the account does not exist.
        return getFirstValue("SELECT iso_code FROM " + TABLE_ACCOUNTS + " WHERE account=?", account);
    }

    public String getSymbolFromAccount(String account) {
        // If the account is missing, the inner query gives NULL, no currency matches, and "" comes
        // back.
        return getFirstValue("SELECT symbol FROM " + TABLE_CURRENCIES + " WHERE iso_code=" +
                "(SELECT iso_code FROM " + TABLE_ACCOUNTS + " WHERE account=?)", account);
    }

    public int getAccountIcon(String account) {
        String icon = getFirstValue("SELECT icon FROM " + TABLE_ACCOUNTS + " WHERE account=?", account);
        // The icon text is "" for a missing account and is passed to IconFactory as it is.
        return new IconFactory(context).getAccountResource(icon);
    }

    // The first column of the first row, or ""
    private String getFirstValue(String sql, String... args) {
        // The varargs are bound to the ? placeholders in order; with none, the SQL runs without
        // arguments.
        Cursor cursor = getWritableDatabase().rawQuery(sql, args);
        // An empty result and a NULL first value both give "", which callers use as "not found".
        String value = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    //  Categories
    // ---------------------------------------------------------------------------------------------

    // The default income and expense categories of an account; existing names are kept
    public void createCategories(String account) {
        // The names are localised resource arrays; the icons come from the fixed arrays at the
        // top, matched by index.
        String[] income = context.getResources().getStringArray(R.array.categories_income);
        String[] expense = context.getResources().getStringArray(R.array.categories_expense);
        for (int i = 0; i < income.length; i++) {
            // The existence check is per name, account and sign, so calling this twice adds
            // nothing the second time.
            if (!existCategory(income[i], account, "+")) writeCategory(0, account, income[i], ICONS_INCOME[i], "+", false);
        }
        for (int i = 0; i < expense.length; i++) {
            if (!existCategory(expense[i], account, "-")) writeCategory(0, account, expense[i], ICONS_EXPENSE[i], "-", false);
        }
    }

    public boolean existCategory(String name, String account, String sign) {
        // The same name may exist under the other sign or in another account without counting as a
        // duplicate.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE_CATEGORIES,
                "category=? AND account=? AND sign=?", new String[]{name, account, sign}) > 0;
    }

    public boolean existCategory(String name, String account, String sign, int id) {
        // Leaves out the row being edited, so saving a category without renaming it is not a
        // duplicate.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE_CATEGORIES,
                "category=? AND account=? AND sign=? AND _id<>?",
                new String[]{name, account, sign, String.valueOf(id)}) > 0;
    }

    // Renames a category, and sets its icon, in every account
    public void updateCategories(String oldName, String newName, String icon) {
        ContentValues values = new ContentValues();
        values.put("category", newName);
        values.put("icon", icon);
        // Matches by name only, so rows of both signs in every account are renamed together.
        getWritableDatabase().update(TABLE_CATEGORIES, values, "category=?", new String[]{oldName});
    }

    public void selectCategory(int id) {
        setSelectedCategory(id, 1);
    }

    public void unSelectCategory(int id) {
        setSelectedCategory(id, 0);
    }

    private void setSelectedCategory(int id, int selected) {
        ContentValues values = new ContentValues();
        values.put("selected", selected);
        // Goes through write with a real id, so only the selected column of that row changes; id 0
        // would insert a new row instead.
        write(TABLE_CATEGORIES, id, values);
    }

    // The categories of a sign, of the account or of every account, by name; the current is checked
    public List<ModelCategories> getListRowCategories(String current, String sign, String account,
                                                      boolean allAccounts) {
        // Rows come sorted by category name from getCursorCategories.
        IconFactory iconFactory = new IconFactory(context);
        List<ModelCategories> list = new ArrayList<>();
        Cursor cursor = getCursorCategories(sign, account, allAccounts);
        while (cursor.moveToNext()) {
            String name = getString(cursor, "category");
            list.add(new ModelCategories(name, iconFactory.getCategoryResource(getString(cursor, "icon")),
                    name.equals(current)));
        }
        cursor.close();
        return list;
    }

    public int getCategoryIcon(String category, String sign, String account, boolean allAccounts) {
        String sql = "SELECT icon FROM " + TABLE_CATEGORIES + " WHERE category=? AND sign=?";
        // With allAccounts the icon of the first matching row of any account is taken.
        String icon = allAccounts ? getFirstValue(sql, category, sign)
                : getFirstValue(sql + " AND account=?", category, sign, account);
        return new IconFactory(context).getCategoryResource(icon);
    }

    private Cursor getCursorCategories(String sign, String account, boolean allAccounts) {
        String sql = "SELECT category, icon FROM " + TABLE_CATEGORIES + " WHERE sign=?";
        if (allAccounts) {
            // Both branches bind sign, and the second also binds account, so neither value is
            // concatenated into the SQL.
            return getWritableDatabase().rawQuery(sql + " ORDER BY category", new String[]{sign});
        }
        return getWritableDatabase().rawQuery(sql + " AND account=? ORDER BY category",
                new String[]{sign, account});
    }

    //  Currencies
    // ---------------------------------------------------------------------------------------------

    public void createCurrencies() {
        // Each call inserts all sixteen rows again without checking for existing ones.
        for (String[] currency : CURRENCIES) {
            // Example: "EUR" gets the icon name "flag_eur".
            writeCurrency(0, currency[0], currency[1], "flag_" + currency[0].toLowerCase());
        }
    }

    public List<ModelCurrency> getListRowCurrencies(String currentIso) {
        List<ModelCurrency> list = new ArrayList<>();
        // Sorted by iso code; getString reads by column name, so SELECT * order does not matter.
        Cursor cursor = getCursor("SELECT * FROM " + TABLE_CURRENCIES + " ORDER BY iso_code");
        while (cursor.moveToNext()) {
            String isoCode = getString(cursor, "iso_code");
            // Exactly the row whose code equals currentIso is marked.
            list.add(new ModelCurrency(isoCode, getString(cursor, "symbol"), getString(cursor, "icon"),
                    isoCode.equals(currentIso)));
        }
        cursor.close();
        return list;
    }

    public void unSelectAllCurrencies() {
        // Called before setISOCode so that only one currency ends up selected.
        update(TABLE_CURRENCIES, "selected", "0", "");
    }

    // Every account takes the currency, at rate 1
    public void updateCurrencyAccounts(String isoCode) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        // The rate goes back to 1 because every account now shares the app currency, which the
        // multi-currency sums multiply by.
        values.put("rate", 1.0);
        getWritableDatabase().update(TABLE_ACCOUNTS, values, null, null);
    }

    // The selected currency is the app currency
    public void setISOCode(String isoCode) {
        ContentValues values = new ContentValues();
        values.put("selected", 1);
        // Does not clear other selected rows; unSelectAllCurrencies has to run first.
        getWritableDatabase().update(TABLE_CURRENCIES, values, "iso_code=?", new String[]{isoCode});
    }

    public String getISOCode() {
        // If several rows are selected, the first one SQLite returns is used.
        String isoCode = getFirstValue("SELECT iso_code FROM " + TABLE_CURRENCIES + " WHERE selected='1'");
        // With no currency selected or none loaded yet, "USD" is the fallback, also used by
        // createAccounts.
        return isoCode.isEmpty() ? "USD" : isoCode;
    }

    public String getSymbolFromIsoCode(String isoCode) {
        // Returns "" for a code not in the catalogue.
        return getFirstValue("SELECT symbol FROM " + TABLE_CURRENCIES + " WHERE iso_code=?", isoCode);
    }

    //  Sums
    // ---------------------------------------------------------------------------------------------

    // Sum of the amounts of one sign; where is a condition on table_movements
    public double getSum(String sign, String where, String tag) {
        // The caller's condition is wrapped in parentheses, so an OR inside it cannot escape the
        // sign filter. Example: "a OR b" becomes sign=? AND (a OR b).
        double sum = getDoubleValue("SELECT SUM(amount) FROM " + TABLE_MOVEMENTS +
                " WHERE sign=? AND (" + where + ")", sign);
        Log.i(TAG, "getSum() " + tag + ": " + sum);
        return sum;
    }

    /**
     * Sum over the selected accounts, each amount turned into the app currency by the rate of its
     * account (1 when the account is missing).
     */
    public double getSumMultiCurrency(String sign, String condition, String tag) {
        // The correlated subquery looks up each movement's account rate; IFNULL also gives 1 when
        // the account's rate is NULL. Example: 50 in an account at rate 2 adds 100.
        double sum = getDoubleValue("SELECT SUM(amount * IFNULL((SELECT rate FROM " + TABLE_ACCOUNTS +
                " WHERE " + TABLE_ACCOUNTS + ".account=" + TABLE_MOVEMENTS + ".account), 1)) FROM " +
                TABLE_MOVEMENTS + " WHERE sign=? AND account IN (SELECT account FROM " + TABLE_ACCOUNTS +
                " WHERE selected='1') AND (" + condition + ")", sign);
        Log.i(TAG, "getSumMultiCurrency() " + tag + ": " + sum);
        return sum;
    }

    // Initial balances of the selected accounts in the app currency; expense accounts count negative
    public double getInitialBalance() {
        // Example: initial balance 200, rate 0.5 and sign "-" add -100 to the sum.
        return getDoubleValue("SELECT SUM(initial_balance * rate * (CASE WHEN sign='-' THEN -1 ELSE 1 END))" +
                " FROM " + TABLE_ACCOUNTS + " WHERE selected='1'");
    }

    private double getDoubleValue(String sql, String... args) {
        // The args are bound to the placeholders in order, as in getFirstValue.
        Cursor cursor = getWritableDatabase().rawQuery(sql, args);
        // An aggregate query always returns one row, so the 0.0 branch covers only a cursor with
        // no rows.
        double value = cursor.moveToFirst() ? cursor.getDouble(0) : 0.0;
        cursor.close();
        return value;
    }
}
