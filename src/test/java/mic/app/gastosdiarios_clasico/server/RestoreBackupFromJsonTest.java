/*
 * Builds one of each kind of row in a Robolectric database: currencies, a second account, a
 * category, three movements, an automatic, a budget and a preference. It then wraps
 * CreateJsonBackup's output in a success response and empties the database. It restores from that
 * response and reads the tables back through the same Database instance. The backup has to be
 * taken before reset and unSelectAllCurrencies run, since it is read from the live tables.
 */
package mic.app.gastosdiarios_clasico.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * A server backup made by CreateJsonBackup comes back through RestoreBackupFromJson: the ids of
 * accounts, categories, extras, transfers and the "all" rows turn back into the same names, and
 * dates and times into the stored forms.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreBackupFromJsonTest {

    /**
     * The Robolectric application; Database and every string resource below resolve against it, so
     * the localized names compared later match the ones written.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every movement gets the same date, time and date idx from getUniqueDateIdx, so
     * assertMovement can check these fields with fixed values; the last flag is stored as the
     * transfer column.
     */
    private void move(Database database, String account, String category, String amount, String sign,
                      boolean transfer) {
        database.writeMovement(0, account, category, amount, sign, "", "05/03/2024", "08:15 pm",
                database.getUniqueDateIdx("05/03/2024", "08:15 pm"), "", "", true, transfer);
    }

    @Test
    public void aJsonBackupComesBackThroughTheRestore() throws JSONException {
        Database database = new Database(context);
        String cash = context.getString(R.string.cash);
        String transfer = context.getString(R.string.transfer);
        String accountAll = context.getString(R.string.account_all);
        database.createCurrencies();
        // EUR is chosen here and cleared again by unSelectAllCurrencies, so the final getISOCode
        // check passes only if the backup carries it back.
        database.setISOCode("EUR");
        database.createAccounts(false);
        // Only this account's detail "main" and its balance of 50 are checked after the restore.
        database.writeAccount(0, "Bank", "main", 20, "+", "EUR", 1, "cash", 30, 0, 50, 0, 500, true, true, false);
        database.writeCategory(0, cash, "Food", "cat_food", "-", false);
        move(database, cash, "Food", "12.5", "-", false);
        // A category missing from its table travels as an extra
        move(database, "Bank", "Gift", "30", "+", false);
        // A transfer uses the localized transfer text as its category and the transfer flag set;
        // both must survive the restore.
        move(database, cash, transfer, "40", "-", true);
        database.writeAutomatic(0, "Rent", 3, 12, 1, true, cash, "Food", 300, "-", "", "code1",
                "01/03/2024", "01/05/2024");
        // Moves the automatic just written to next date 01/05/2024 with counter 2, which the
        // restored row must keep instead of the values it was created with.
        database.updateOperation(database.getLastId("table_automatics"), "01/05/2024", 2);
        // Both account and category are the localized "all" strings; the later check expects the
        // same localized account name back.
        database.writeBudget(0, accountAll, context.getString(R.string.category_all), 3, 0, 250,
                "01/03/2024", "31/03/2024", true);
        database.writePreference(0, "week_is_updated", "true");

        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("content", new CreateJsonBackup(context).getJsonDatabase("7"));
        // Re-parsing from text means the restore works on JSON as it would arrive from the server,
        // not on the objects CreateJsonBackup built.
        response = new JSONObject(response.toString());
        // Emptying the tables makes every count and value checked below come from the restore
        // alone.
        database.reset(false);
        database.unSelectAllCurrencies();

        new RestoreBackupFromJson(context, response, null).restore();

        // Sorting by amount fixes the positions: 12.5 is row 0, 30 is row 1, 40 is row 2.
        Cursor movements = database.getCursor("SELECT * FROM table_movements ORDER BY amount");
        assertEquals(3, movements.getCount());
        assertMovement(database, movements, 0, cash, "Food", 12.5, false);
        assertMovement(database, movements, 1, "Bank", "Gift", 30, false);
        assertMovement(database, movements, 2, cash, transfer, 40, true);
        movements.close();

        Cursor bank = database.getCursorWhere("table_accounts", "*", "account='Bank'", "");
        assertTrue(bank.moveToFirst());
        assertEquals("main", database.getString(bank, "detail"));
        assertEquals(50, database.getDouble(bank, "balance"), 0.001);
        bank.close();

        Cursor automatic = database.getCursor("SELECT * FROM table_automatics");
        assertTrue(automatic.moveToFirst());
        assertEquals("Food", database.getString(automatic, "category"));
        assertEquals("01/05/2024", database.getString(automatic, "next_date"));
        assertEquals(2, database.getInteger(automatic, "counter"));
        automatic.close();

        Cursor budget = database.getCursor("SELECT * FROM table_budgets");
        assertTrue(budget.moveToFirst());
        assertEquals(accountAll, database.getString(budget, "account"));
        budget.close();

        assertEquals("EUR", database.getISOCode());
        // Exactly one preference row must exist after the restore.
        assertEquals(1, database.getCount("table_preferences", "rows"));
    }

    /**
     * Moves to the given row and checks each column the backup converts; date and time must come
     * back exactly as move wrote them.
     */
    private void assertMovement(Database database, Cursor cursor, int position, String account,
                                String category, double amount, boolean transfer) {
        cursor.moveToPosition(position);
        assertEquals(account, database.getString(cursor, "account"));
        assertEquals(category, database.getString(cursor, "category"));
        assertEquals(amount, database.getDouble(cursor, "amount"), 0.001);
        assertEquals("05/03/2024", database.getString(cursor, "date"));
        assertEquals("08:15 pm", database.getString(cursor, "time"));
        assertEquals(transfer, database.getBoolean(cursor, "transfer"));
    }
}
