/*
 * Reads the local expense database and turns it into a JSON array for a server backup, one object
 * per table, each record stamped with the given backup id. getJsonDatabase first loads account and
 * category lookups, then builds the tables in a fixed order; records naming an account or category
 * missing from those lookups get new ids, collected as extras and emitted last. Small helpers copy
 * cursor columns into records, renaming keys and normalising numbers, dates and times. The result
 * array, lookup lists and extra counter are fields, so a second call on the same instance appends
 * to what the first built.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CreateJsonBackup {
    private static final String TAG = "SERVER_RESPONSE";
    /**
     * Fixed ids written instead of a lookup for the localized all-accounts and all-categories
     * names and for every transfer movement.
     */
    private static final String ID_ACCOUNT_ALL = "10001";
    private static final String ID_CATEGORY_ALL = "10002";
    private static final String ID_TRANSFER = "10000";

    private static final String TABLE_ACCOUNTS = "table_accounts";
    private static final String TABLE_AUTOMATICS = "table_automatics";
    private static final String TABLE_BUDGETS = "table_budgets";
    private static final String TABLE_CARDVIEWS = "table_cardviews";
    private static final String TABLE_CATEGORIES = "table_categories";
    private static final String TABLE_CURRENCIES = "table_currencies";
    private static final String TABLE_MOVEMENTS = "table_movements";
    private static final String TABLE_PREFERENCES = "table_preferences";

    private final Context context;
    private final Database database;
    private final Functions functions;
    private final JSONArray jsonDatabase = new JSONArray();
    private final List<Value> listAccounts = new ArrayList<>();
    private final List<Value> listCategories = new ArrayList<>();
    /**
     * Accounts and account/category pairs met in other tables but absent from the lookups, each
     * with an id taken from idExtra; getJsonExtras writes them out.
     */
    private final List<Value> listExtras = new ArrayList<>();
    /**
     * Last id handed out to an extra; getJsonDatabase seeds it and getAccountId and getCategoryId
     * increment it before each new extra.
     */
    private int idExtra;

    CreateJsonBackup(Context context) {
        this.context = context;
        this.database = new Database(context);
        this.functions = new Functions(context);
    }

    /**
     * Order matters: both lookups must be filled before any table that resolves ids, and extras
     * must come last because the automatics, budgets, categories and movements tables add to them
     * while being built. The array always receives nine objects in this order.
     */
    JSONArray getJsonDatabase(String idBackup) {
        // Seeds the counter above existing ids: with last ids 5 and 40 it becomes 46, and the
        // first extra gets 47 because callers increment before use.
        idExtra = database.getLastId(TABLE_ACCOUNTS) + database.getLastId(TABLE_CATEGORIES) + 1;
        createAccountList();
        createCategoryList();

        jsonDatabase.put(getJsonAccounts(idBackup));
        jsonDatabase.put(getJsonAutomatics(idBackup));
        jsonDatabase.put(getJsonBudgets(idBackup));
        jsonDatabase.put(getJsonCardviews(idBackup));
        jsonDatabase.put(getJsonCategories(idBackup));
        jsonDatabase.put(getJsonCurrencies(idBackup));
        jsonDatabase.put(getJsonMovements(idBackup));
        jsonDatabase.put(getJsonPreferences(idBackup));
        jsonDatabase.put(getJsonExtras(idBackup));
        return jsonDatabase;
    }

    /**
     * Exports every account row under renamed keys, for example _id to id_account, account to
     * name, balance to final_balance and icon to icon_name.
     */
    private JSONObject getJsonAccounts(String idBackup) {
        Log.i(TAG, "getJsonAccounts()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_ACCOUNTS);
        JSONArray jsonArray = new JSONArray();
        // An empty table skips the loop and getJsonTable then returns an empty object; every table
        // method follows this pattern.
        if (cursor.moveToFirst()) {
            do {
                double positive = cursor.getDouble(cursor.getColumnIndex("positive_max"));
                double negative = cursor.getDouble(cursor.getColumnIndex("negative_max"));
                String strRate = cursor.getString(cursor.getColumnIndex("rate"));

                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                put("id_account", "_id", jsonRecord, cursor);
                put("name", "account", jsonRecord, cursor);
                put("detail", jsonRecord, cursor);
                put("sign", jsonRecord, cursor);
                putDouble("income", "income", jsonRecord, cursor);
                putDouble("expense", "expense", jsonRecord, cursor);
                putDouble("initial_balance", "initial_balance", jsonRecord, cursor);
                putDouble("final_balance", "balance", jsonRecord, cursor);
                put("month", jsonRecord, cursor);
                put("year", jsonRecord, cursor);
                // value > 0 -> has limits
                insert("positive_limit", positive > 0 ? "1" : "0", jsonRecord);
                insert("negative_limit", negative > 0 ? "1" : "0", jsonRecord);
                putDouble("positive_max", "positive_max", jsonRecord, cursor);
                putDouble("negative_max", "negative_max", jsonRecord, cursor);
                put("iso_code", jsonRecord, cursor);
                put("selected", jsonRecord, cursor);
                put("value_type", jsonRecord, cursor);
                put("include_total", jsonRecord, cursor);
                // Rate goes through insert rather than put, so it is copied exactly as read,
                // without the apostrophe replacement.
                insert("rate", strRate, jsonRecord);
                put("icon_name", "icon", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_accounts", jsonArray);
    }

    /**
     * Exports scheduled operations; account and category names become ids through the lookups,
     * possibly creating extras, and the row's own _id becomes id_operation.
     */
    private JSONObject getJsonAutomatics(String idBackup) {
        Log.i(TAG, "getJsonAutomatics()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_AUTOMATICS);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                // 1. Get values
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");

                // 2. Create record
                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                insert("id_account", getAccountId(account), jsonRecord);
                // Transfer is passed as false, so the id comes from the lookups or extras and
                // never from ID_TRANSFER.
                insert("id_category", getCategoryId(account, category, false), jsonRecord);
                put("id_operation", "_id", jsonRecord, cursor);
                put("period", jsonRecord, cursor);
                put("repeat_number", "repeat", jsonRecord, cursor);
                put("each_number", "each", jsonRecord, cursor);
                // enabled is the only field written as a JSON number rather than a string.
                putInteger("enabled", jsonRecord, cursor);
                putDouble("amount", "amount", jsonRecord, cursor);
                put("sign", jsonRecord, cursor);
                put("detail", jsonRecord, cursor);
                putDate("initial_date", "initial_date", jsonRecord, cursor);
                putDate("next_date", "next_date", jsonRecord, cursor);
                put("operation_code", "code", jsonRecord, cursor);
                put("counter", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_automatics", jsonArray);
    }

    /**
     * Budgets resolve account and category the same way as automatics and carry no id of their
     * own.
     */
    private JSONObject getJsonBudgets(String idBackup) {
        Log.i(TAG, "getJsonBudgets()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_BUDGETS);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                // 1. Get values
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");

                // 2. Create record
                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                insert("id_account", getAccountId(account), jsonRecord);
                insert("id_category", getCategoryId(account, category, false), jsonRecord);
                put("period", jsonRecord, cursor);
                putDouble("amount", "amount", jsonRecord, cursor);
                putDouble("budget", "budget", jsonRecord, cursor);
                putDate("initial_date", "initial_date", jsonRecord, cursor);
                putDate("final_date", "final_date", jsonRecord, cursor);
                put("number", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_budgets", jsonArray);
    }

    /**
     * Copied column for column except show, renamed show_card; no id lookups are needed.
     */
    private JSONObject getJsonCardviews(String idBackup) {
        Log.i(TAG, "getJsonCardviews()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_CARDVIEWS);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                put("id_card", jsonRecord, cursor);
                put("name", jsonRecord, cursor);
                put("period", jsonRecord, cursor);
                put("sign", jsonRecord, cursor);
                put("show_card", "show", jsonRecord, cursor);
                put("number", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_cardviews", jsonArray);
    }

    /**
     * Categories keep their own _id as id_category while the owning account name is resolved, so a
     * category under an account absent from table_accounts adds an account extra.
     */
    private JSONObject getJsonCategories(String idBackup) {
        Log.i(TAG, "getJsonCategories()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_CATEGORIES);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                // 1. Get account and id
                String account = database.getString(cursor, "account");
                String id = database.getString(cursor, "_id");

                // 2. Create record
                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                insert("id_account", getAccountId(account), jsonRecord);
                insert("id_category", id, jsonRecord);
                put("name", "category", jsonRecord, cursor);
                put("sign", jsonRecord, cursor);
                put("icon_name", "icon", jsonRecord, cursor);
                put("number", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_categories", jsonArray);
    }

    /**
     * Only currencies with selected='1' are exported.
     */
    private JSONObject getJsonCurrencies(String idBackup) {
        Log.i(TAG, "getJsonCurrencies()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_CURRENCIES + " WHERE selected='1'");
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                put("iso_code", jsonRecord, cursor);
                put("symbol", jsonRecord, cursor);
                put("icon_name", "icon", jsonRecord, cursor);
                put("selected", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_currencies", jsonArray);
    }

    /**
     * Movements resolve account and category like the other tables, but a transfer row always gets
     * ID_TRANSFER as its category.
     */
    private JSONObject getJsonMovements(String idBackup) {
        Log.i(TAG, "getJsonMovements()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_MOVEMENTS);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                // 1. Get values
                JSONObject jsonRecord = new JSONObject();
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                String dateIdx = database.getString(cursor, "date_idx");
                boolean transfer = database.getBoolean(cursor, "transfer");

                // 2. Create record
                insert("id_backup", idBackup, jsonRecord);
                insert("id_account", getAccountId(account), jsonRecord);
                insert("id_category", getCategoryId(account, category, transfer), jsonRecord);
                // A key ending in 00 seconds leaves with a random nonzero second; other keys pass
                // through unchanged.
                insert("date_idx", updateSeconds(dateIdx), jsonRecord);
                putDouble("amount", "amount", jsonRecord, cursor);
                put("sign", jsonRecord, cursor);
                put("detail", jsonRecord, cursor);
                // The date column is exported as date_record in yyyy-MM-dd, and the time column as
                // time_record through putTime.
                putDate("date_record", "date", jsonRecord, cursor);
                putTime(jsonRecord, cursor);
                put("confirmed", jsonRecord, cursor);
                put("transfer", jsonRecord, cursor);
                put("day", jsonRecord, cursor);
                put("week", jsonRecord, cursor);
                put("fortnight", jsonRecord, cursor);
                put("month", jsonRecord, cursor);
                put("year", jsonRecord, cursor);
                put("operation_code", "code", jsonRecord, cursor);
                put("picture", jsonRecord, cursor);
                put("iso_code", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_movements", jsonArray);
    }

    /**
     * Treats the last two characters as seconds, so dateIdx needs at least two characters or
     * substring throws. Example: a key ending in "00" with nextInt returning 41 gets
     * doubleDigit(42) as its new suffix.
     */
    private String updateSeconds(String dateIdx) {
        String dateString = dateIdx.substring(0, dateIdx.length() - 2);
        String seconds = dateIdx.substring(dateIdx.length() - 2);
        if (seconds.equals("00")) {
            int num = new Random().nextInt(59);
            seconds = functions.doubleDigit(num + 1); // replace zero seconds with a random value from 1 to 59
        }
        return dateString + seconds;
    }

    /**
     * Exports key/value preference pairs, with key renamed key_name.
     */
    private JSONObject getJsonPreferences(String idBackup) {
        Log.i(TAG, "getJsonPreferences()");
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_PREFERENCES);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonRecord = new JSONObject();
                insert("id_backup", idBackup, jsonRecord);
                put("key_name", "key", jsonRecord, cursor);
                put("value", jsonRecord, cursor);
                jsonArray.put(jsonRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getJsonTable("backup_preferences", jsonArray);
    }

    /**
     * Writes the extras gathered by the earlier table methods and reads no cursor; account-only
     * extras carry an empty category name.
     */
    private JSONObject getJsonExtras(String idBackup) {
        Log.i(TAG, "getJsonExtras()");
        JSONArray jsonArray = new JSONArray();
        for (Value value : listExtras) {
            JSONObject jsonRecord = new JSONObject();
            insert("id_backup", idBackup, jsonRecord);
            insert("id_extra", String.valueOf(value.getId()), jsonRecord);
            insert("account", value.getNameAccount(), jsonRecord);
            insert("category", value.getName(), jsonRecord);
            jsonArray.put(jsonRecord);
        }
        return getJsonTable("backup_extras", jsonArray);
    }

    /**
     * Loads id and name of each account into listAccounts for getAccountId.
     */
    private void createAccountList() {
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_ACCOUNTS);
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String name = database.getString(cursor, "account");
                listAccounts.add(new Value(id, name));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Loads each category with its owning account, since getCategoryId matches on both names
     * together.
     */
    private void createCategoryList() {
        Cursor cursor = database.getCursor("SELECT * FROM " + TABLE_CATEGORIES + " ORDER BY account");
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String name = database.getString(cursor, "category");
                String account = database.getString(cursor, "account");
                listCategories.add(new Value(id, name, account));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Resolves an account name: the localized all-accounts string maps to ID_ACCOUNT_ALL, then the
     * first account with an equal name (case-sensitive) wins, otherwise an extra is reused or
     * created. Example: unknown "Cash" with idExtra 46 becomes extra 47, and a later "Cash" finds
     * that extra and returns 47 again.
     */
    private String getAccountId(String name) {
        if (name.equals(context.getString(R.string.account_all)))
            return ID_ACCOUNT_ALL;
        for (Value value : listAccounts) {
            if (value.getName().equals(name)) {
                return String.valueOf(value.getId());
            }
        }
        // not found, needs to add the account
        int index = getIndexExtra(name);
        if (index == -1) { // not found, add it
            idExtra++;
            listExtras.add(new Value(idExtra, "", name));
            return String.valueOf(idExtra);
        } else {
            return String.valueOf(listExtras.get(index).getId()); // found in extras
        }
    }

    /**
     * Same scheme for categories, keyed by account and category together; transfer is checked
     * first, so a transfer gets ID_TRANSFER whatever its category name.
     */
    private String getCategoryId(String account, String category, boolean transfer) {
        if (transfer) return ID_TRANSFER;
        if (category.equals(context.getString(R.string.category_all)))
            return ID_CATEGORY_ALL;
        for (Value value : listCategories) {
            if (value.getNameAccount().equals(account) && value.getName().equals(category)) {
                return String.valueOf(value.getId());
            }
        }
        // not found, needs to add the category
        int index = getIndexExtra(category, account);
        if (index == -1) { // not found, add it
            idExtra++;
            listExtras.add(new Value(idExtra, category, account));
            return String.valueOf(idExtra);
        } else {
            return String.valueOf(listExtras.get(index).getId()); // found in extras
        }
    }

    /**
     * Returns the position of the first extra whose account name matches, whatever its category
     * name, or -1.
     */
    private int getIndexExtra(String account) {
        for (int i = 0; i < listExtras.size(); i++) {
            if (listExtras.get(i).getNameAccount().equals(account)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first extra matching both category and account, or -1.
     */
    private int getIndexExtra(String category, String account) {
        for (int i = 0; i < listExtras.size(); i++) {
            Value value = listExtras.get(i);
            if (value.getName().equals(category) && value.getNameAccount().equals(account)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wraps the records as {"table": name, "records": [...]}; an empty array yields an empty
     * object, so empty tables still occupy their slot in the result.
     */
    private JSONObject getJsonTable(String tableName, JSONArray jsonArray) {
        JSONObject jsonObject = new JSONObject();
        if (jsonArray.length() > 0) {
            try {
                jsonObject.put("table", tableName);
                jsonObject.put("records", jsonArray);
            } catch (JSONException e) {
                captureException("Failed to create json table: ", e);
            }
        }
        return jsonObject;
    }

    /**
     * Stores a literal value under key; a JSONException is logged rather than thrown, so one bad
     * field does not stop the export.
     */
    private void insert(String key, String value, JSONObject jsonRecord) {
        try {
            jsonRecord.put(key, value);
        } catch (JSONException e) {
            captureException("Failed to insert: " + value + " in key: " + key + "\n", e);
        }
    }

    /**
     * Copies the column of the same name as a string, turning every apostrophe into '*' (e.g.
     * "Joe's" becomes "Joe*s"). Only this form fills empty month, year or counter with "0" and
     * caps detail length.
     */
    private void put(String name, JSONObject jsonRecord, Cursor cursor) {
        try {
            String value = database.getString(cursor, name);
            if (value.contains("'")) {
                value = value.replaceAll("'", "*");
            }
            if ((name.equals("month") || name.equals("year") || name.equals("counter")) && value.isEmpty()) {
                value = "0"; // convert empty to zero
            }
            // detail is a limited field
            if (name.equals("detail") && value.length() >= 200) {
                Log.i(TAG, "======================");
                Log.i(TAG, "length: " + value.length());
                Log.i(TAG, "detail: " + value);
                // A detail of 250 characters is cut by substring(0, 199) to 199 characters.
                value = value.substring(0, 199);
                Log.i(TAG, "length: " + value.length());
                Log.i(TAG, "detail: " + value);
            }
            jsonRecord.put(name, value);
        } catch (JSONException e) {
            captureException("Failed to put: " + name + "\n", e);
        }
    }

    /**
     * Copies column name under a different key, with the apostrophe replacement but without the
     * empty-to-zero and detail-length rules of the three-argument form.
     */
    private void put(String key, String name, JSONObject jsonRecord, Cursor cursor) {
        try {
            String value = database.getString(cursor, name);
            if (value.contains("'")) {
                value = value.replaceAll("'", "*");
            }
            jsonRecord.put(key, value);
        } catch (JSONException e) {
            captureException("Failed to put: " + name + "\n", e);
        }
    }

    /**
     * Writes the column as a JSON integer rather than a string.
     */
    private void putInteger(String name, JSONObject jsonRecord, Cursor cursor) {
        try {
            int value = database.getInteger(cursor, name);
            jsonRecord.put(name, value);
        } catch (JSONException e) {
            captureException("Failed to put: " + name + "\n", e);
        }
    }

    /**
     * Writes the column as the string from formatDouble, so amounts always carry six decimals.
     */
    private void putDouble(String key, String name, JSONObject jsonRecord, Cursor cursor) {
        try {
            double value = database.getDouble(cursor, name);
            jsonRecord.put(key, formatDouble(value));
        } catch (JSONException e) {
            captureException("Failed to put: " + name + "\n", e);
        }
    }

    /**
     * Forces '.' as decimal separator whatever the device locale, with exactly six fraction digits
     * and no grouping: 12.5 gives "12.500000" and 0 gives "0.000000". Longer fractions are rounded
     * half-even, the DecimalFormat default.
     */
    private String formatDouble(Double value) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("###0.000000", otherSymbols);
        decimalFormat.setMaximumFractionDigits(6);
        return decimalFormat.format(value);
    }

    /**
     * Rebuilds the date as year-month-day from the parts Functions extracts; an empty value or one
     * shorter than 10 characters is written as "0000-00-00".
     */
    private void putDate(String key, String name, JSONObject jsonRecord, Cursor cursor) {
        try {
            String stringDate = "0000-00-00";
            String rawDate = database.getString(cursor, name);
            if (!rawDate.isEmpty() && rawDate.length() >= 10) {
                int iDay = functions.getDayInteger(rawDate);
                int iMonth = functions.getMonthInteger(rawDate);
                int iYear = functions.getYearInteger(rawDate);
                // yyyy-MM-dd
                stringDate = iYear + "-" + functions.doubleDigit(iMonth) + "-" + functions.doubleDigit(iDay);
            }
            jsonRecord.put(key, stringDate);
        } catch (JSONException e) {
            captureException("Failed to put: " + name + "\n", e);
        }
    }

    /**
     * Converts the movement's time to 24-hour form and keeps hours and minutes, so seconds are
     * always written as 00; an empty time is written as "00:00:00".
     */
    private void putTime(JSONObject jsonRecord, Cursor cursor) {
        try {
            // time format: hh:mm AM
            String stringTime = "00:00:00";
            String rawTime = database.getString(cursor, "time");
            if (!rawTime.isEmpty()) {
                String time24 = functions.time12to24(rawTime);
                // Hour and minute are read at fixed positions 0-1 and 3-4, so the converted string
                // must begin in HH:mm form; a non-numeric part makes parseInt throw
                // NumberFormatException, which passes out of this method.
                int iHour = Integer.parseInt(time24.substring(0, 2));
                int iMinute = Integer.parseInt(time24.substring(3, 5));
                // 20:59:00
                stringTime = functions.doubleDigit(iHour) + ":" + functions.doubleDigit(iMinute) + ":00";
            }
            jsonRecord.put("time_record", stringTime);
        } catch (JSONException e) {
            captureException("Failed to put: time", e);
        }
    }

    /**
     * Only the text goes to the error log, not the exception object, and callers carry on with the
     * record lacking that field.
     */
    private void captureException(String text, JSONException e) {
        Log.e(TAG, text);
    }
}
