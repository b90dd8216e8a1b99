/*
 * Runs Database on the Robolectric application's SQLite file, through the same methods the app
 * calls. setUp fills the currencies, makes USD the home currency, creates the default accounts and
 * adds "Bank", so every test starts with two selected accounts. The tests then write movements and
 * categories and check sums, selections, renames, a reset and an upgrade from a version-1 file.
 */
package mic.app.gastosdiarios_clasico.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * The rules of the database that the jobs rest on: movements feed the sums of their account and
 * of the selected accounts, a category rename reaches every account, a reset brings the defaults
 * back, and opening an old database keeps the Spanish tables for their migration.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Database database;
    private String cash;

    @Before
    public void setUp() {
        database = new Database(context);
        database.createCurrencies();
        database.setISOCode("USD");
        database.createAccounts(false);
        // The default account's name is a string resource, so the tests compare against its
        // translation.
        cash = context.getString(R.string.cash);
        // An expense account in euros at 2 dollars, with 50 at the start
        database.writeAccount(0, "Bank", "", 50.0, "-", "EUR", 2.0, "cash", 0, 0, 0, 0, 0, true, true, true);
    }

    /**
     * Every movement gets the same time, and getUniqueDateIdx gives each its own index at that
     * moment.
     */
    private void move(String account, String category, String amount, String sign, String date) {
        database.writeMovement(0, account, category, amount, sign, "", date, "08:15 pm",
                database.getUniqueDateIdx(date, "08:15 pm"), "", "", true, false);
    }

    @Test
    public void movementsChangeTheSumsOfTheirAccounts() {
        // The comma amount "12,5" is read as 12.5, as the sum below shows.
        move(cash, "Food", "12,5", "-", "05/03/2024");
        move(cash, "Salary", "100", "+", "05/03/2024");
        move("Bank", "Food", "10", "-", "05/04/2024");

        assertEquals(12.5, database.getSum("-", "account='" + cash + "'", "test"), 0.001);
        assertEquals(100.0, database.getSum("+", "account='" + cash + "' AND month='3' AND year='2024'", "test"), 0.001);
        // Cash has no April movements; the only April one is on Bank.
        assertEquals(0.0, database.getSum("-", "account='" + cash + "' AND month='4'", "test"), 0.001);
        // Both accounts are selected: the euros count at their rate, the expense account negative
        assertEquals(context.getString(R.string.account_all), database.getFirstSelectedAccount());
        // 12.5 from cash plus Bank's 10 euros at rate 2, that is 20, gives 32.5.
        assertEquals(32.5, database.getSumMultiCurrency("-", "year='2024'", "test"), 0.001);
        // Bank's 50 euros at rate 2, negative as an expense account, give -100; the default
        // account adds nothing.
        assertEquals(-100.0, database.getInitialBalance(), 0.001);

        // With only cash selected, Bank's 20 drops out of the multi-currency sum.
        database.selectAccount(cash);
        assertEquals(cash, database.getFirstSelectedAccount());
        assertEquals(12.5, database.getSumMultiCurrency("-", "year='2024'", "test"), 0.001);
        assertEquals("EUR", database.getISOCodeFromAccount("Bank"));
    }

    @Test
    public void aSecondMovementAtTheSameMomentGetsAnotherIndex() {
        // Taken before the movement is written, so it is the index that the first movement gets.
        String dateIdx = new Functions(context).getDateIdx("05/03/2024", "08:15 pm");
        move(cash, "Food", "1", "-", "05/03/2024");

        String next = database.getUniqueDateIdx("05/03/2024", "08:15 pm");
        assertNotEquals(dateIdx, next);
        // The two indexes share all but their last two characters, which tell same-moment
        // movements apart.
        assertEquals(dateIdx.substring(0, dateIdx.length() - 2), next.substring(0, next.length() - 2));
    }

    @Test
    public void aCategoryRenameReachesEveryAccount() {
        database.writeCategory(0, cash, "Food", "cat_food", "-", true);
        database.writeCategory(0, "Bank", "Food", "cat_food", "-", false);
        database.writeCategory(0, cash, "Fuel", "cat_transport", "-", true);

        // Both the name and the icon change, in both accounts; "Fuel" is left alone.
        database.updateCategories("Food", "Meals", "cat_home");

        assertTrue(database.existCategory("Meals", cash, "-"));
        assertTrue(database.existCategory("Meals", "Bank", "-"));
        assertFalse(database.existCategory("Food", cash, "-"));
        assertTrue(database.existCategory("Fuel", cash, "-"));
        // An empty condition clears the selection of every row
        database.update("table_categories", "selected", "0", "");
        Cursor selected = database.getCursorWhere("table_categories", "*", "selected='1'", "");
        assertEquals(0, selected.getCount());
        selected.close();
    }

    @Test
    public void aResetKeepsTheCurrencyAndBringsTheDefaultsBack() {
        move(cash, "Food", "1", "-", "05/03/2024");
        // Home currency is moved to EUR before the reset, to show that the reset keeps it.
        database.unSelectAllCurrencies();
        database.setISOCode("EUR");

        database.reset(true);

        assertTrue(database.isTableEmpty("table_movements"));
        // Only the default account remains, and it is the selected one.
        assertEquals(1, database.getListAccounts().size());
        assertEquals(cash, database.getFirstSelectedAccount());
        assertEquals("EUR", database.getISOCode());
        assertFalse(database.isTableEmpty("table_categories"));
    }

    @Test
    public void anOldDatabaseKeepsItsSpanishTablesForTheMigration() {
        // The open database is closed and its file deleted, so the constructor meets a version-1
        // file holding just a Spanish table.
        database.close();
        context.deleteDatabase("database");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("database"), null);
        old.execSQL("CREATE TABLE movimientos (cuenta TEXT, cantidad TEXT)");
        old.setVersion(1);
        old.close();

        Database upgraded = new Database(context);

        // The old table is still there next to the new, empty one.
        assertTrue(upgraded.isTableExists("movimientos"));
        assertTrue(upgraded.isTableExists("table_movements"));
        assertTrue(upgraded.isTableEmpty("table_movements"));
    }
}
