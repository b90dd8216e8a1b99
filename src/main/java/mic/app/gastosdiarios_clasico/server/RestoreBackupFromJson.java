/*
 * Restores a server backup on a worker thread. executeOnBackground runs restore, records success
 * or the exception message in fields, and then posts to the main looper to update the progress
 * dialog's text, hide its progress bar and show its close button. restore works in two phases.
 * First it fills the tables, accounts and categories maps from the response. Then, inside one
 * SQLite transaction, it resets the database and calls each restore method. Those methods read
 * records through getRecords and convert fields with the text, number, integer, flag and date
 * helpers and the id-to-name lookups, so the maps must be complete before the write phase.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static mic.app.gastosdiarios_clasico.server.ServerApi.*;

/**
 * Replaces the local tables with a server backup: the reply of get_all_tables, whose "content"
 * holds the tables as CreateJsonBackup wrote them. Ids are turned back into names, dates
 * yyyy-MM-dd into dd/MM/yyyy and times HH:mm:ss into "hh:mm am|pm". table_records, which backups
 * leave out, is emptied too.
 */
public class RestoreBackupFromJson {
    private static final String TAG = "SERVER_RESPONSE";
    /**
     * Fixed ids that restore maps to the localized names for all accounts, all categories and
     * transfers, so records pointing at them resolve to a name.
     */
    private static final String ID_ACCOUNT_ALL = "10001";
    private static final String ID_CATEGORY_ALL = "10002";
    private static final String ID_TRANSFER = "10000";

    private final Context context;
    private final JSONObject response;
    private final Dialog dlgProgress;
    private final Database database;
    private final Functions functions;
    /**
     * Table name to its records. A table missing from the response makes getRecords return an
     * empty list.
     */
    private final Map<String, JSONArray> tables = new HashMap<>();
    /**
     * Id to account name. A later put for the same id replaces the earlier name.
     */
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> categories = new HashMap<>();
    /**
     * Set on the worker thread before the post and read in the posted task.
     */
    private boolean success = false;
    private String message = "";

    public RestoreBackupFromJson(Context context, JSONObject response, Dialog dlgProgress) {
        this.context = context;
        this.response = response;
        this.dlgProgress = dlgProgress;
        database = new Database(context);
        functions = new Functions(context);
    }

    public void executeOnBackground() {
        // A new single-thread executor is created on each call.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                restore();
                success = true;
            } catch (JSONException | RuntimeException e) {
                Log.e(TAG, "restore(): " + e.getMessage());
                message = e.getMessage();
            }
            // The dialog views may only be touched on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                TextView textMessage = dlgProgress.findViewById(R.id.textMessage);
                if (success) {
                    textMessage.setText(R.string.message_information_02);
                } else {
                    textMessage.setText(context.getString(R.string.message_error_try_again) + "\n\n" + message);
                }
                dlgProgress.findViewById(R.id.progressAction).setVisibility(View.GONE);
                dlgProgress.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
            });
        });
    }

    /**
     * Reads every table first, then rewrites the database in one transaction, so a failure leaves
     * the local data as it was.
     */
    void restore() throws JSONException {
        // Throws if "content" is absent. This happens before the transaction begins, so nothing is
        // written.
        JSONArray content = response.getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject table = content.getJSONObject(i);
            // Empty tables were sent as {} without a name
            if (table.has("table")) tables.put(table.getString("table"), table.getJSONArray("records"));
        }
        // Account and category names are read from their own tables first. Extras are added after
        // them and can overwrite an id taken from those tables.
        for (JSONObject record : getRecords(BACKUP_ACCOUNTS)) {
            accounts.put(text(record, KEY_ID_ACCOUNT), text(record, KEY_NAME));
        }
        for (JSONObject record : getRecords(BACKUP_CATEGORIES)) {
            categories.put(text(record, KEY_ID_CATEGORY), text(record, KEY_NAME));
        }
        // An extra with an empty category is an account
        for (JSONObject record : getRecords(BACKUP_EXTRAS)) {
            String category = text(record, "category");
            if (category.isEmpty()) accounts.put(text(record, KEY_ID_EXTRA), text(record, "account"));
            else categories.put(text(record, KEY_ID_EXTRA), category);
        }
        // Put after the backup entries, so these names win over any backup record using the same
        // id.
        accounts.put(ID_ACCOUNT_ALL, context.getString(R.string.account_all));
        categories.put(ID_CATEGORY_ALL, context.getString(R.string.category_all));
        categories.put(ID_TRANSFER, context.getString(R.string.transfer));

        SQLiteDatabase db = database.getWritableDatabase();
        // Every write up to setTransactionSuccessful is committed together or not at all.
        db.beginTransaction();
        try {
            database.reset(false);
            // Preferences are cleared here and rebuilt from the backup further down.
            db.delete("table_preferences", null, null);
            restoreAccounts();
            restoreCategories();
            restoreMovements();
            restoreAutomatics();
            restoreBudgets();
            restoreCardviews();
            restoreCurrencies();
            for (JSONObject record : getRecords(BACKUP_PREFERENCES)) {
                database.writePreference(0, text(record, KEY_NAME2), text(record, "value"));
            }
            // Reached only when every restore step returned. Any exception skips it, so
            // endTransaction rolls the work back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void restoreAccounts() throws JSONException {
        for (JSONObject record : getRecords(BACKUP_ACCOUNTS)) {
            // Amounts are parsed from text, and flags are true only for "1".
            database.writeAccount(0, text(record, KEY_NAME), text(record, "detail"),
                    number(record, "initial_balance"), text(record, "sign"), text(record, "iso_code"),
                    number(record, "rate"), text(record, KEY_ICON), number(record, "income"),
                    number(record, "expense"), number(record, KEY_BALANCE_FINAL),
                    number(record, "negative_max"), number(record, "positive_max"),
                    flag(record, "value_type"), flag(record, "include_total"), flag(record, "selected"));
        }
    }

    private void restoreCategories() throws JSONException {
        for (JSONObject record : getRecords(BACKUP_CATEGORIES)) {
            // The account is resolved by id. An unknown id yields "".
            database.writeCategory(0, account(record), text(record, KEY_NAME), text(record, KEY_ICON),
                    text(record, "sign"), false);
        }
    }

    private void restoreMovements() throws JSONException {
        for (JSONObject record : getRecords(BACKUP_MOVEMENTS)) {
            // The date becomes dd/MM/yyyy and the time "hh:mm am|pm". date_idx is copied
            // unchanged.
            database.writeMovement(0, account(record), category(record), text(record, "amount"),
                    text(record, "sign"), text(record, "detail"), date(record, KEY_DATE),
                    functions.getTimeApp(text(record, KEY_TIME)), text(record, "date_idx"), text(record, "picture"),
                    text(record, KEY_CODE), flag(record, "confirmed"), flag(record, "transfer"));
        }
    }

    private void restoreAutomatics() throws JSONException {
        // Numbering starts at 1 on each restore. For example, the third record gets
        // "<operations_title> 3".
        int number = 1;
        for (JSONObject record : getRecords(BACKUP_AUTOMATICS)) {
            // The title is not in the backup; they are numbered as the migration of old tables does
            String title = context.getString(R.string.operations_title) + " " + number++;
            String nextDate = date(record, KEY_DATE_NEXT);
            database.writeAutomatic(0, title, integer(record, "period"), integer(record, KEY_REPEAT),
                    integer(record, KEY_EACH), integer(record, "enabled") == 1, account(record),
                    category(record), number(record, "amount"), text(record, "sign"),
                    text(record, "detail"), text(record, KEY_CODE), date(record, KEY_DATE_INITIAL), nextDate);
            // The next date and counter are set on the row just written, found as the last id of
            // table_automatics.
            database.updateOperation(database.getLastId("table_automatics"), nextDate, integer(record, "counter"));
        }
    }

    private void restoreBudgets() throws JSONException {
        for (JSONObject record : getRecords(BACKUP_BUDGETS)) {
            database.writeBudget(0, account(record), category(record), integer(record, "period"),
                    number(record, "amount"), number(record, "budget"), date(record, KEY_DATE_INITIAL),
                    date(record, KEY_DATE_FINAL), true);
        }
    }

    private void restoreCardviews() throws JSONException {
        for (JSONObject record : getRecords(BACKUP_CARDVIEWS)) {
            database.writeCardview(0, integer(record, "id_card"), text(record, KEY_NAME),
                    integer(record, "period"), text(record, "sign"), flag(record, KEY_SHOW),
                    integer(record, "number"));
        }
    }

    // Only the selected currencies are in the backup: they are selected in the local catalogue
    private void restoreCurrencies() throws JSONException {
        // ISO codes already present locally, collected before any currency is written.
        Set<String> catalogue = new HashSet<>();
        for (ModelCurrency currency : database.getListRowCurrencies("")) {
            catalogue.add(currency.getIsoCode());
        }
        List<JSONObject> records = getRecords(BACKUP_CURRENCIES);
        // Selections are cleared only when the backup lists currencies, so an empty list keeps the
        // current ones.
        if (!records.isEmpty()) database.unSelectAllCurrencies();
        for (JSONObject record : records) {
            String isoCode = text(record, "iso_code");
            if (!catalogue.contains(isoCode)) {
                // A code missing from the local catalogue is added from the backup's symbol and
                // icon before it is selected.
                database.writeCurrency(0, isoCode, text(record, "symbol"), text(record, KEY_ICON));
            }
            database.setISOCode(isoCode);
        }
    }

    private List<JSONObject> getRecords(String table) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray records = tables.get(table);
        // The null test in the loop condition covers a table that was not in the response.
        for (int i = 0; records != null && i < records.length(); i++) {
            list.add(records.getJSONObject(i));
        }
        return list;
    }

    private String text(JSONObject record, String key) {
        // A missing key becomes "", and a number comes back as its text.
        return record.optString(key, "");
    }

    private double number(JSONObject record, String key) {
        return functions.strToDouble(text(record, key));
    }

    private int integer(JSONObject record, String key) {
        return functions.strToInt(text(record, key));
    }

    private boolean flag(JSONObject record, String key) {
        // Only the exact text "1" counts as true. "0", "" and any other text are false.
        return text(record, key).equals("1");
    }

    private String account(JSONObject record) {
        // An id missing from the map gives "" rather than null.
        String name = accounts.get(text(record, KEY_ID_ACCOUNT));
        return name == null ? "" : name;
    }

    private String category(JSONObject record) {
        String name = categories.get(text(record, KEY_ID_CATEGORY));
        return name == null ? "" : name;
    }

    // yyyy-MM-dd to dd/MM/yyyy; "0000-00-00" was an empty date
    private String date(JSONObject record, String key) {
        String date = text(record, key);
        // Anything shorter than ten characters returns "" before substring could fail. Characters
        // 8-9 become the day, 5-6 the month and 0-3 the year, and anything after the tenth
        // character is dropped.
        if (date.length() < 10 || date.startsWith("0000")) return "";
        return date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
    }
}
