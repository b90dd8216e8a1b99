/*
 * Drives ActivityMain's accounts screen in Robolectric the way a user would. Each test seeds the
 * database directly, opens the screen with its button, taps rows, menu options and dialog buttons
 * through the helpers here and in RecordJobsTest and Steps, and reads the outcome back with raw
 * SQL or from the views. setUp starts a fresh server for every test and points the app's
 * server_url at it; tearDown stops it. Asynchronous work, such as list reloads and rate requests,
 * is awaited with waitFor, each time with a two-second limit.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.waitFor;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.app;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.click;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.dialogText;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.find;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.movements;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.pickDateAndTime;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.prefs;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.text;
import static mic.app.gastosdiarios_clasico.jobs.RecordJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import servers.Servers;

/**
 * The accounts screen of ActivityMain, run as a user runs it. The exchange rates come
 * from the replacement server (USD 1 = EUR 0.92).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * One euro in dollars, about 1.087: the rate a euro account should get while the home currency
     * is USD.
     */
    private static final double EUR_TO_USD = 1 / 0.92;
    private Servers servers;
    private ActivityMain main;
    private Database database;
    private String cash;

    @Before
    public void setUp() throws Exception {
        // The static field shared with RecordJobsTest is set before prefs() and the other imported
        // helpers are used.
        app = RuntimeEnvironment.getApplication();
        servers = new Servers(new File("target/servers"));
        // server_url directs the app's rate requests to the server of this test.
        prefs().edit().putString("server_url", servers.getUrl())
                .putBoolean("privacy_policy_accepted", true).commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle(2);
        // A second Database on the same file lets the tests write and query next to the activity.
        database = new Database(app);
        // The default account's translated name, as it appears in rows and in the table.
        cash = app.getString(R.string.cash);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private void openAccounts() throws InterruptedException {
        click(main, R.id.buttonAccounts);
        // The list is loaded once the progress layout is gone.
        waitFor(Duration.ofSeconds(2), () -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
    }

    private static boolean hasText(View view, String text) {
        // Matches by prefix, searching the row's whole view tree depth-first.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The position of the row of the list that shows the text. */
    private static int row(ListView list, String text) {
        // Each row is built fresh with getView and no recycled view, so it works even when the
        // list has not been laid out; a missing text fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row that shows the text, in the list given or in the list dialog on top. */
    private static void tapRow(ListView list, String text) {
        int i = row(list, text);
        // performItemClick runs the list's item listener with the freshly built row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle(2);
    }

    private static void tapDialogRow(String text) {
        tapRow(dialog().findViewById(R.id.listView), text);
    }

    /** Opens the menu of an account's row and taps an option: edit, delete, details, reset, icon. */
    private void menu(String account, int option) {
        tapRow(main.findViewById(R.id.listAccounts), account);
        tapDialogRow(app.getString(option));
    }

    private String value(String sql, String... args) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        // null when no row matches, which the tests use to confirm a deletion.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    private double number(String sql, String... args) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        // NaN when no row matches, so any equality or closeness check on it fails.
        double value = cursor.moveToFirst() ? cursor.getDouble(0) : Double.NaN;
        cursor.close();
        return value;
    }

    private void move(String account, String amount, String sign) {
        // Dated today so the details dialog, which shows today's movements, includes it.
        String date = new mic.app.gastosdiarios_clasico.utils.Functions(app).getDate();
        database.writeMovement(0, account, "Food", amount, sign, "", date, "10:00 am",
                database.getUniqueDateIdx(date, "10:00 am"), "", "", true, false);
    }

    private void bank(String isoCode, String sign) {
        // Starts at 100 with rate 1; the 200 is what the details dialog counts the available
        // balance from (200 − 60 = 140 in that test).
        database.writeAccount(0, "Bank", "", 100, sign, isoCode, 1, "acc_bank", 0, 0, 0, 200, 0, true, true, false);
    }

    @Test
    public void theOverviewShowsEachAccountAndTheTotalsPerCurrency() throws Exception {
        // Cash ends at 80 − 30 = 50 in dollars; Bank ends at 100 − 20 = 80 in euros, giving one
        // total per currency.
        bank("EUR", "+");
        move(cash, "80", "+");
        move(cash, "30", "-");
        move("Bank", "20", "-");
        // "Old" is written with no currency; opening the screen gives it the home currency, USD.
        database.writeAccount(0, "Old", "", 0, "+", "", 1, "cash", 0, 0, 0, 0, 0, false, true, false);
        openAccounts();
        assertEquals("USD", database.getISOCodeFromAccount("Old"));
        assertTrue(text(main, R.id.textTotal1).endsWith("50.00"));
        assertTrue(text(main, R.id.textTotal2).contains("80.00"));
        // The balance column is stored when the screen loads.
        assertEquals(80, number("SELECT balance FROM table_accounts WHERE account=?", "Bank"), 0.001);
        ListView list = main.findViewById(R.id.listAccounts);
        View bank = list.getAdapter().getView(row(list, "Bank"), null, list);
        assertTrue(((TextView) bank.findViewById(R.id.textBalance)).getText().toString().endsWith("80.00"));
    }

    @Test
    public void aNewAccountInEurosGetsItsRateAndAnEditRenamesItEverywhere() throws Exception {
        openAccounts();
        click(main, R.id.buttonNewAccount);
        type(main, R.id.editAccountName, "Savings");
        type(main, R.id.editInitialBalance, "250");
        click(main, R.id.spinnerCurrency);
        tapDialogRow("EUR");
        click(main, R.id.buttonSave);
        // First the account is saved, then its rate arrives from the server.
        waitFor(Duration.ofSeconds(2), () -> "Savings".equals(value("SELECT account FROM table_accounts WHERE iso_code='EUR'")));
        waitFor(Duration.ofSeconds(2), () -> Math.abs(number("SELECT rate FROM table_accounts WHERE account='Savings'") - EUR_TO_USD) < 1e-6);
        // The list shows the new account with its balance in euros
        waitFor(Duration.ofSeconds(2), () -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        ListView list = main.findViewById(R.id.listAccounts);
        View row = list.getAdapter().getView(row(list, "Savings"), null, list);
        assertTrue(((TextView) row.findViewById(R.id.textBalance)).getText().toString().endsWith("250.00"));

        // A movement and a category on the account, so the rename has rows to carry over.
        move("Savings", "10", "-");
        database.writeCategory(0, "Savings", "Food", "cat_food", "-", false);
        menu("Savings", R.string.option_edit);
        assertEquals("Savings", text(main, R.id.editAccountName));
        type(main, R.id.editAccountName, "Travel");
        int saved = ShadowToast.shownToastCount();
        click(main, R.id.buttonSave);
        // The toast comes once the rate has answered; the list then reloads
        waitFor(Duration.ofSeconds(2), () -> ShadowToast.shownToastCount() > saved);
        assertEquals("Travel", value("SELECT account FROM table_movements"));
        assertEquals("Travel", value("SELECT account FROM table_categories WHERE category='Food'"));
        // The rename replaces the row under the new name; the old name is left nowhere.
        assertEquals(null, value("SELECT _id FROM table_accounts WHERE account='Savings'"));

        // Saved again while no rate can be had, it keeps the rate it has
        servers.stop();
        waitFor(Duration.ofSeconds(2), () -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        menu("Travel", R.string.option_edit);
        int toasts = ShadowToast.shownToastCount();
        click(main, R.id.buttonSave);
        waitFor(Duration.ofSeconds(2), () -> ShadowToast.shownToastCount() > toasts);
        // The rate fetched earlier is kept.
        assertEquals(EUR_TO_USD, number("SELECT rate FROM table_accounts WHERE account='Travel'"), 1e-6);
    }

    @Test
    public void deletingAnAccountTakesItsMovementsOnlyWhenAsked() throws Exception {
        bank("USD", "+");
        move("Bank", "5", "-");
        openAccounts();
        menu("Bank", R.string.option_delete);
        // The box shows because Bank has a movement; an empty account has none, as in
        // aDeleteKeepsTheMovementsUnlessAsked.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.checkDelete).getVisibility());
        click(main, R.id.checkDelete);
        click(main, R.id.buttonOk);
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        assertEquals(null, value("SELECT _id FROM table_accounts WHERE account='Bank'"));
        assertEquals("", movements());
        // After the delete, cash is the selected account.
        assertEquals("1", value("SELECT selected FROM table_accounts WHERE account=?", cash));
    }

    @Test
    public void theDetailsShowTodaysMovementsAndTheAvailableBalance() throws Exception {
        bank("USD", "-");
        move("Bank", "70", "+");
        move("Bank", "30", "-");
        openAccounts();
        menu("Bank", R.string.option_details);
        assertEquals("Bank", dialogText(R.id.titleDialog));
        // Income 70 and expense 30 give a balance of 40 for the day.
        assertTrue(dialogText(R.id.textIncome01).endsWith("70.00"));
        assertTrue(dialogText(R.id.textExpense04).endsWith("30.00"));
        assertTrue(dialogText(R.id.textBalance02).endsWith("40.00"));
        // An expense account: -100 at the start + 40, and 200 of credit left
        assertTrue(dialogText(R.id.textCurrentBalance).endsWith("60.00"));
        assertTrue(dialogText(R.id.textAvailableBalance).endsWith("140.00"));
    }

    @Test
    public void aResetDeletesTheMovementsOfTheAccountOnly() throws Exception {
        bank("USD", "+");
        move("Bank", "5", "-");
        move(cash, "7", "-");
        openAccounts();
        menu("Bank", R.string.account_reset);
        // The reset asks for confirmation first.
        assertEquals(app.getString(R.string.account_reset_confirmation), dialogText(R.id.textBody));
        click(main, R.id.buttonOk);
        waitFor(Duration.ofSeconds(2), () -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        assertFalse(movements().contains("Bank"));
        assertTrue(movements().contains(cash));
        // With its movements gone, Bank's balance is back to its starting 100.
        assertEquals(100, number("SELECT balance FROM table_accounts WHERE account='Bank'"), 0.001);
    }

    @Test
    public void anAccountTakesTheIconPickedInTheGallery() throws Exception {
        openAccounts();
        menu(cash, R.string.change_icon);
        RecyclerView gallery = dialog().findViewById(R.id.recyclerView);
        // Laying the dialog's grid out binds its holders, so position 2, after the header and
        // cash, is acc_bank.
        gallery.measure(0, 0);
        gallery.layout(0, 0, 1000, 1000);
        // The free pack: its header, then cash, bank, credit card and savings
        gallery.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(2);
        assertEquals("acc_bank", value("SELECT icon FROM table_accounts WHERE account=?", cash));
        // Picking an icon saves it and closes the gallery.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aTransferMovesMoneyBetweenAccountsInOneOrTwoCurrencies() throws Exception {
        bank("USD", "+");
        database.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        openAccounts();
        click(main, R.id.buttonTransfer);
        type(main, R.id.editAmount, "25");
        click(main, R.id.spinnerSource);
        tapDialogRow(cash);
        click(main, R.id.spinnerTarget);
        tapDialogRow("Bank");
        type(main, R.id.editDetail, "rent");
        // Month 6 is June here, giving "01/06/2024", and 8:05 gives "08:05 am".
        pickDateAndTime(main, 2024, 6, 1, 8, 5);
        click(main, R.id.buttonOk);
        String detail = "rent (" + app.getString(R.string.transfer) + " " + app.getString(R.string.account_text_05) + " "
                + cash + " -> " + app.getString(R.string.account_text_06) + " Bank)";
        // Each movement row reads account|category|amount|sign|detail|date|time|; the two rows
        // share detail, date and time and differ in account and sign.
        assertEquals(cash + "|" + app.getString(R.string.transfer) + "|25.0|-|" + detail + "|01/06/2024|08:05 am|\n"
                + "Bank|" + app.getString(R.string.transfer) + "|25.0|+|" + detail + "|01/06/2024|08:05 am|\n", movements());
        // Bank 100 + 25 = 125, cash 0 − 25 = −25.
        waitFor(Duration.ofSeconds(2), () -> number("SELECT balance FROM table_accounts WHERE account='Bank'") == 125);
        assertEquals(-25, number("SELECT balance FROM table_accounts WHERE account=?", cash), 0.001);

        // To euros: the converter fetches the rate and offers the amount in the target currency
        click(main, R.id.buttonTransfer);
        type(main, R.id.editAmount, "10");
        click(main, R.id.spinnerSource);
        tapDialogRow("Bank");
        click(main, R.id.spinnerTarget);
        tapDialogRow("Euros");
        click(main, R.id.buttonOk);
        // 10 dollars at 0.92 gives 9.2 euros.
        waitFor(Duration.ofSeconds(2), () -> "9.2".equals(dialogText(R.id.editTargetAmount)));
        click(main, R.id.buttonOk);
        // The euro account receives the converted 9.2 while Bank loses the full 10.
        assertEquals(9.2, number("SELECT amount FROM table_movements WHERE account='Euros' AND sign='+'"), 0.001);
        assertEquals(10, number("SELECT amount FROM table_movements WHERE account='Bank' AND sign='-'"), 0.001);

        // With no amount, the transfer to euros is refused before any converter opens
        click(main, R.id.buttonTransfer);
        click(main, R.id.spinnerSource);
        tapDialogRow("Bank");
        click(main, R.id.spinnerTarget);
        tapDialogRow("Euros");
        click(main, R.id.buttonOk);
        // The missing amount is caught first, before any rate is asked.
        assertEquals(app.getString(R.string.message_attention_01), dialogText(R.id.textLine1));
    }

    @Test
    public void theRatesOfTheForeignAccountsAreRefreshed() throws Exception {
        bank("EUR", "+");
        openAccounts();
        click(main, R.id.imageButtonUpdate);
        // Only the euro account's rate is refreshed; cash, in the home currency, stays at 1.
        waitFor(Duration.ofSeconds(2), () -> Math.abs(number("SELECT rate FROM table_accounts WHERE account='Bank'") - EUR_TO_USD) < 1e-6);
        assertEquals(1, number("SELECT rate FROM table_accounts WHERE account=?", cash), 0.001);
        assertEquals(app.getString(R.string.message_progress_08), ShadowToast.getTextOfLatestToast());
    }

    // Deleting an account: an empty account asks nothing; the movements stay unless the box is ticked
    @Test
    public void aDeleteKeepsTheMovementsUnlessAsked() throws Exception {
        bank("USD", "+");
        database.writeAccount(0, "Empty", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        move("Bank", "5", "-");
        openAccounts();
        menu("Empty", R.string.option_delete);
        assertEquals(app.getString(R.string.message_attention_24), dialogText(R.id.textMessage1));
        // An empty account shows a plain message and no box to tick.
        assertEquals(View.GONE, dialog().findViewById(R.id.checkDelete).getVisibility());
        click(main, R.id.buttonOk);
        waitFor(Duration.ofSeconds(2), () -> value("SELECT _id FROM table_accounts WHERE account='Empty'") == null);

        menu("Bank", R.string.option_delete);
        click(main, R.id.buttonOk);
        waitFor(Duration.ofSeconds(2), () -> value("SELECT _id FROM table_accounts WHERE account='Bank'") == null);
        // Without the box ticked, Bank's movement stays after its account is gone.
        assertTrue(movements().startsWith("Bank|Food|5.0|-|"));
    }

    // Naming an account: a name is refused with a quote or when another account has it
    @Test
    public void anAccountNameMustBeFreeAndWithoutQuotes() throws Exception {
        bank("USD", "+");
        openAccounts();
        click(main, R.id.buttonNewAccount);
        // Save stays disabled until a name is typed.
        assertFalse(find(main, R.id.buttonSave).isEnabled());
        for (String name : new String[]{"Joe's", "Bank"}) {
            type(main, R.id.editAccountName, name);
            click(main, R.id.buttonSave);
            waitFor(Duration.ofSeconds(2), () -> dialog().findViewById(R.id.textLine1) != null);
            assertEquals(app.getString(name.equals("Bank") ? R.string.message_exist_account : R.string.message_attention_27),
                    dialogText(R.id.textLine1));
            click(main, R.id.buttonOk);
        }
        // Both names were refused, so only cash and Bank exist.
        assertEquals(2, database.getCount("table_accounts", "rows"));
    }

    // A transfer needs both accounts, and two different ones
    @Test
    public void aTransferNeedsTwoDifferentAccounts() throws Exception {
        openAccounts();
        click(main, R.id.buttonTransfer);
        type(main, R.id.editAmount, "3");
        // In turn: no source, no target, then cash as both source and target.
        int[] messages = {R.string.message_attention_16, R.string.message_attention_17, R.string.message_attention_18};
        for (int message : messages) {
            click(main, R.id.buttonOk);
            assertEquals(app.getString(message), dialogText(R.id.textLine1));
            click(main, R.id.buttonOk);
            click(main, message == messages[0] ? R.id.spinnerSource : R.id.spinnerTarget);
            tapDialogRow(cash);
        }
        assertEquals("", movements());
    }

    // Refreshing the rates without a network
    @Test
    public void theRatesAreNotAskedOffline() throws Exception {
        bank("EUR", "+");
        openAccounts();
        // With no active network, NetworkState.isOnline gives false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.imageButtonUpdate);
        assertEquals(app.getString(R.string.message_attention_40), dialogText(R.id.textLine1));
        // The rate stays at 1, since no request was made.
        assertEquals(1, number("SELECT rate FROM table_accounts WHERE account='Bank'"), 0.001);
    }
}
