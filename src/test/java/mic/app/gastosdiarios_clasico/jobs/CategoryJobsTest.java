/*
 * Robolectric tests that run the categories screen, the icon store and icon-pack purchases through
 * real activities, then check views, dialogs, shared preferences and database rows. setUp gives
 * each test a database with currencies, USD, the default accounts, a second account named Bank and
 * categories for Bank. Tests drive the screens through the helpers here and the static Steps
 * calls, then read results back with categoryWhere and count. TestPurchases is cleared before and
 * after each test so paid or owned packs never carry over. Servers are only started by startMain
 * and are stopped in tearDown.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.buyLicence;
import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.files.Database;
import servers.Servers;

/**
 * The categories screen (browse, add, edit, delete, icons, copy and delete the
 * selected ones), the icon store and the purchase of an icon pack, as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest {

    /**
     * Robolectric's application; the tests use it for string resources, preferences and the record
     * of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "store_values" preferences: startMain writes server_url and the privacy flag here, and
     * the tests read keys such as fragment_categories_list, new_category and icon_pack_* from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    private Database database;
    /**
     * Localised name of the cash account, read from R.string.cash; it is used as the account value
     * in where clauses and as the account to select.
     */
    private String cash;
    /**
     * Stays null unless startMain ran, which is why tearDown checks it before stopping.
     */
    private Servers servers;

    @Before
    public void setUp() {
        // Clearing here as well as in tearDown keeps a purchase that an earlier test paid or owned
        // from changing this test's store.
        TestPurchases.clear();
        database = new Database(app);
        database.createCurrencies();
        database.setISOCode("USD");
        database.createAccounts(true);
        cash = app.getString(R.string.cash);
        // A second account gives the copy tests a target and lets the rename and delete tests
        // check that another account's Food row is left alone.
        database.writeAccount(0, "Bank", "", 0.0, "+", "USD", 1.0, "acc_bank", 0, 0, 0, 0, 0, true, true, false);
        // Bank gets its own category set, so Food exists in both accounts.
        database.createCategories("Bank");
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
        if (servers != null) servers.stop();
    }

    // ---------------------------------------------------------------- helpers

    private ActivityEditCategories openCategories() {
        // The explicit intent carries no extras, so the screen opens on its defaults; setup() runs
        // the activity through create, start and resume.
        ActivityEditCategories activity = Robolectric.buildActivity(ActivityEditCategories.class,
                new Intent(app, ActivityEditCategories.class)).setup().get();
        idle(2);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listCategories);
    }

    /**
     * Each adapter item is a Cursor, and the "category" column is read from it in adapter order;
     * getColumnIndexOrThrow fails the test if the column is missing.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor cursor = (Cursor) list.getItemAtPosition(i);
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("category")));
        }
        return names;
    }

    private static void clickRow(ListView list, int position) {
        // A fresh row view is built with no convertView, and the position and id passed to the
        // click come from the list itself, as a real tap would supply them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        idle(2);
    }

    private static void longClickRow(ListView list, int position) {
        // The long-click listener is called directly, so this throws if none is set; the
        // unlicensed test checks that the listener is null instead of calling this helper.
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle(2);
    }

    /** Picks an entry of the row menu: 0 edit, 1 delete, 2 remove icon, 3 change icon. */
    private static void menu(ListView list, int position, int option) {
        // The first click opens the row dialog, and the option is then a row of that dialog's
        // listView.
        clickRow(list, position);
        clickRow(dialog().findViewById(R.id.listView), option);
    }

    private String categoryWhere(String column, String where) {
        // Returns the first column of the first matching row, or null when nothing matches; the
        // cursor is closed in both cases.
        Cursor cursor = database.getCursorWhere("table_categories", column, where, "");
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * Counts the rows matching the where clause; passing "1" as the clause counts every row, as
     * the name-validation test does.
     */
    private int count(String table, String where) {
        Cursor cursor = database.getCursorWhere(table, "_id", where, "");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The main screen on the cash account, with the replacement servers. */
    private ActivityController<ActivityMain> startMain() throws Exception {
        // Servers are rooted at target/servers, and their URL is committed to the preferences
        // before ActivityMain is built so the screen finds it when it starts.
        servers = new Servers(new File("target/servers"));
        prefs.edit().putString("server_url", servers.getUrl()).putBoolean("privacy_policy_accepted", true).commit();
        // Selecting cash first makes the main screen, and the categories screen it launches, open
        // on the cash account.
        database.selectAccount(cash);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        idle(2);
        return main;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void browseCategoriesByTab() throws Exception {
        ActivityMain main = startMain().get();
        tap(main.getWindow().getDecorView(), R.id.buttonSettings);
        RecyclerView settings = main.findViewById(R.id.recyclerSettings);
        // Settings row 1 is the one that launches the categories screen.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(2);
        // Robolectric only records the started intent, so the test builds the activity itself from
        // the intent it pops here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityEditCategories.class.getName(), intent.getComponent().getClassName());

        ActivityEditCategories activity = Robolectric.buildActivity(ActivityEditCategories.class, intent).setup().get();
        idle(2);
        assertEquals(cash, ((TextView) activity.findViewById(R.id.spinnerAccount)).getText().toString());
        // The cash account opens on nine categories, with Clothing first.
        assertEquals(9, list(activity).getCount());
        assertEquals("Clothing", names(list(activity)).get(0));
        // After the income tab, the screen stores 0 under fragment_categories_list; the default of
        // 1 given to getInt shows that the value was written.
        tap(activity.getWindow().getDecorView(), R.id.textSelectIncome);
        assertEquals(List.of("Business", "Gifts", "Interest", "Other income", "Salary"), names(list(activity)));
        assertEquals(0, prefs.getInt("fragment_categories_list", 1));
        // Unlicensed, the account row is hidden
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAccount).getVisibility());
    }

    @Test
    public void addAndEditCategory_renameCascades() throws Exception {
        // One Food movement per account, so the rename below can be checked to touch only the cash
        // account's movement.
        database.writeMovement(0, cash, "Food", "5", "-", "", "05/03/2024", "08:15 pm",
                database.getUniqueDateIdx("05/03/2024", "08:15 pm"), "", "", true, false);
        database.writeMovement(0, "Bank", "Food", "5", "-", "", "05/03/2024", "08:16 pm",
                database.getUniqueDateIdx("05/03/2024", "08:16 pm"), "", "", true, false);
        // From the add-record form: its account and tab, with the tabs hidden
        ActivityController<ActivityMain> main = startMain();
        // Opened from the main form's categories button, the screen hides its tabs.
        tap(main.get().getWindow().getDecorView(), R.id.buttonCategories);
        ActivityEditCategories activity = Robolectric.buildActivity(ActivityEditCategories.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle(2);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTabs).getVisibility());
        ListView list = list(activity);

        tap(activity.getWindow().getDecorView(), R.id.buttonAdd);
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Pets");
        tap(edit, R.id.buttonSave);
        // The new category is saved on the cash account with sign "-".
        assertEquals("-", categoryWhere("sign", "category='Pets' AND account='" + cash + "'"));
        assertTrue(names(list).contains("Pets"));
        // Back on the form, the new category is chosen
        main.pause().resume();
        idle(2);
        assertEquals("Pets", ((TextView) main.get().findViewById(R.id.spinnerCategory)).getText().toString());

        // Menu option 0 edits; the dialog opens filled with the current name.
        menu(list, names(list).indexOf("Food"), 0);
        edit = dialog();
        EditText name = edit.findViewById(R.id.editCategory);
        assertEquals("Food", name.getText().toString());
        name.setText("Groceries");
        tap(edit, R.id.buttonSave);
        assertTrue(names(list).contains("Groceries"));
        // The rename moves cash's Food movement to Groceries, while Bank's Food movement keeps its
        // name.
        assertEquals(1, count("table_movements", "category='Groceries' AND account='" + cash + "'"));
        assertEquals(1, count("table_movements", "category='Food' AND account='Bank'"));
    }

    @Test
    public void deleteCategory() {
        ActivityEditCategories activity = openCategories();
        ListView list = list(activity);
        // Menu option 1 deletes, after the confirmation dialog's OK.
        menu(list, names(list).indexOf("Home"), 1);
        tap(dialog(), R.id.buttonOk);
        assertFalse(names(list).contains("Home"));
        assertEquals(null, categoryWhere("_id", "category='Home' AND account='" + cash + "'"));
        // Deleting also records delete_category under new_category in the preferences.
        assertEquals("delete_category", prefs.getString("new_category", ""));
    }

    @Test
    public void removeAndChangeIcon() {
        ActivityEditCategories activity = openCategories();
        ListView list = list(activity);
        String where = "category='Food' AND account='" + cash + "'";
        // Option 2 removes the icon; the row then stores empty_image as its icon.
        menu(list, names(list).indexOf("Food"), 2);
        tap(dialog(), R.id.buttonOk);
        assertEquals("empty_image", categoryWhere("icon", where));

        // Option 3 opens the icon gallery. Position 0 is the free pack's header, 1 is symbol_10
        // and 2 is cat_salary, so clicking position 2 stores cat_salary.
        menu(list, names(list).indexOf("Food"), 3);
        RecyclerView gallery = dialog().findViewById(R.id.recyclerView);
        // The free pack: its header, then symbol_10, cat_salary...
        gallery.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(2);
        assertEquals("cat_salary", categoryWhere("icon", where));
    }

    @Test
    public void copySelectedCategoriesToAnotherAccount() {
        // Selecting rows with a long click needs the licence.
        buyLicence();
        database.selectAccount(cash);
        // Pets is written only to cash so the copy has to create it in Bank; Food already exists
        // in Bank.
        database.writeCategory(0, cash, "Pets", "cat_home", "-", false);
        ActivityEditCategories activity = openCategories();
        ListView list = list(activity);
        longClickRow(list, names(list).indexOf("Pets"));
        longClickRow(list, names(list).indexOf("Food"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCopy).getVisibility());

        tap(activity.getWindow().getDecorView(), R.id.buttonCopy);
        Dialog paste = dialog();
        // The paste dialog lists the selected names, here as "Food, Pets".
        assertEquals("Food, Pets", ((TextView) paste.findViewById(R.id.textBody)).getText().toString());
        tap(paste, R.id.buttonTarget);
        // The source account is not offered as the target
        ListView accounts = dialog().findViewById(R.id.listView);
        assertEquals(1, accounts.getCount());
        // With the source excluded, the only row is Bank.
        clickRow(accounts, 0);
        tap(paste, R.id.buttonOk);

        assertEquals(1, count("table_categories", "category='Pets' AND account='Bank' AND sign='-'"));
        // Bank still holds exactly one Food row, so a category that already exists in the target
        // is not added twice.
        assertEquals(1, count("table_categories", "category='Food' AND account='Bank'"));
        // The screen shows the target account, with the selection undone
        assertEquals("Bank", ((TextView) activity.findViewById(R.id.spinnerAccount)).getText().toString());
        assertTrue(names(list).contains("Pets"));
        // After the copy, no row in the whole table is still flagged as selected.
        assertEquals(0, count("table_categories", "selected=1"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCopy).getVisibility());
    }

    @Test
    public void deleteSelectedCategoriesAndUndo() {
        buyLicence();
        database.selectAccount(cash);
        ActivityEditCategories activity = openCategories();
        ListView list = list(activity);
        View screen = activity.getWindow().getDecorView();
        // Home and Food are deleted from cash only; Bank's Food row must survive.
        longClickRow(list, names(list).indexOf("Home"));
        longClickRow(list, names(list).indexOf("Food"));
        tap(screen, R.id.buttonDelete);
        tap(dialog(), R.id.buttonOk);
        assertFalse(names(list).contains("Home"));
        assertFalse(names(list).contains("Food"));
        assertEquals(1, count("table_categories", "category='Food' AND account='Bank'"));

        // A new selection enters select mode, which hides the Add button until Undo clears the
        // selection.
        longClickRow(list, names(list).indexOf("Health"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAdd).getVisibility());
        tap(screen, R.id.buttonUndo);
        assertEquals(0, count("table_categories", "selected=1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAdd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonDelete).getVisibility());
        assertTrue(names(list).contains("Health"));
    }

    @Test
    public void openIconStore() {
        ActivityEditCategories activity = openCategories();
        tap(activity.getWindow().getDecorView(), R.id.buttonIconStore);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityStore.class.getName(), intent.getComponent().getClassName());
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class, intent).setup().get();
        idle(2);
        RecyclerView packs = store.findViewById(R.id.recyclerView);
        // The store lists two packs; the first one is not bought, so it shows the buy label.
        assertEquals(2, packs.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.button_buy), buyButton(packs, 0).getText().toString());
    }

    /**
     * Returns the buy button inside the pack row at the given position of the store's list.
     */
    private static TextView buyButton(RecyclerView packs, int position) {
        return packs.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.buttonBuy);
    }

    @Test
    public void buyIconPack_cancelledUnpaid_boughtWhenPaid() {
        // Built without an intent, the store opens directly.
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        idle(2);
        RecyclerView packs = store.findViewById(R.id.recyclerView);
        // The store answers unpaid: the flow is cancelled and nothing is bought
        buyButton(packs, 0).performClick();
        idle(2);
        assertEquals(app.getString(R.string.message_purchase_01), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("icon_pack_streaming", false));

        // After pay, the next purchase of the streaming pack succeeds: its preference becomes
        // true, a dialog shows the pack image and its button switches to icon_store_button, while
        // pack 1 still offers buy.
        TestPurchases.pay("icon_pack_streaming", "GPA.2");
        buyButton(packs, 0).performClick();
        idle(2);
        assertTrue(prefs.getBoolean("icon_pack_streaming", false));
        assertTrue(dialog().findViewById(R.id.imageIconPack) != null);
        assertEquals(app.getString(R.string.icon_store_button), buyButton(packs, 0).getText().toString());
        assertEquals(app.getString(R.string.button_buy), buyButton(packs, 1).getText().toString());
    }

    // ---------------------------------------------------------------- gates and error branches

    @Test
    public void storeRestoresOwnedPacksAndExplainsBoughtOnes() {
        // The travel pack is marked as already owned, so tapping its buy button restores it with
        // message_purchase_02 instead of charging again.
        TestPurchases.own("icon_pack_travel", "GPA.4");
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        idle(2);
        RecyclerView packs = store.findViewById(R.id.recyclerView);
        buyButton(packs, 1).performClick();
        idle(2);
        assertEquals(app.getString(R.string.message_purchase_02), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("icon_pack_travel", false));
        assertEquals(app.getString(R.string.icon_store_button), buyButton(packs, 1).getText().toString());
        // A bought pack opens its help instead of a purchase
        buyButton(packs, 1).performClick();
        idle(2);
        assertTrue(dialog().findViewById(R.id.textCategory1) != null);
    }

    @Test
    public void licenceGatesAccountsSelectionAndCopy_packGatesGallery() {
        database.selectAccount(cash);
        ActivityEditCategories activity = openCategories();
        ListView list = list(activity);
        // Without the licence no long-click listener is set, the add dialog hides its account
        // picker and the gallery holds 15 items, the header and 14 free icons.
        assertEquals(null, list.getOnItemLongClickListener());
        tap(activity.getWindow().getDecorView(), R.id.buttonAdd);
        assertEquals(View.GONE, dialog().findViewById(R.id.spinnerAccount).getVisibility());
        // No pack bought: the gallery holds the free pack only (its header and 14 icons)
        tap(dialog(), R.id.imageCategory);
        assertEquals(15, ((RecyclerView) dialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Finishing the first screen lets the second openCategories start fresh after the licence
        // and the travel pack are bought.
        activity.finish();

        buyLicence();
        TestPurchases.pay("icon_pack_travel", "GPA.3");
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        idle(2);
        // Store row 1 is the travel pack, paid for just above.
        buyButton(store.findViewById(R.id.recyclerView), 1).performClick();
        idle(2);

        activity = openCategories();
        list = list(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAccount).getVisibility());
        tap(activity.getWindow().getDecorView(), R.id.buttonAdd);
        Dialog edit = dialog();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.spinnerAccount).getVisibility());
        tap(edit, R.id.imageCategory);
        // With the travel pack bought, the gallery grows from 15 to 19 items.
        assertEquals(19, ((RecyclerView) dialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Closing the gallery returns to the add dialog, which is still held as edit.
        dialog().dismiss();
        // Licensed, a new category may go to every account at once
        tap(edit, R.id.spinnerAccount);
        ListView targets = dialog().findViewById(R.id.listView);
        // The last row of the target list is the entry that adds to every account.
        clickRow(targets, targets.getCount() - 1);
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Pets");
        tap(edit, R.id.buttonSave);
        // Saving with that entry writes Pets once per account, two rows in all.
        assertEquals(2, count("table_categories", "category='Pets' AND sign='-'"));

        // Browse all accounts: both accounts' rows; selection is refused there
        tap(activity.getWindow().getDecorView(), R.id.spinnerAccount);
        ListView accounts = dialog().findViewById(R.id.listView);
        // The last row of the account list shows all accounts, so the list then holds 20 rows from
        // both accounts, each now including Pets.
        clickRow(accounts, accounts.getCount() - 1);
        assertEquals(20, list.getCount());
        // In the all-accounts view a long click selects nothing, and Add stays visible.
        longClickRow(list, 0);
        assertEquals(0, count("table_categories", "selected=1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAdd).getVisibility());
    }

    @Test
    public void copyAndDeleteAskForASelectionAndATarget() {
        buyLicence();
        database.selectAccount(cash);
        ActivityEditCategories activity = openCategories();
        ListView list = list(activity);
        View screen = activity.getWindow().getDecorView();
        // A second tap in select mode unselects the row
        longClickRow(list, 0);
        clickRow(list, 0);
        for (int button : new int[]{R.id.buttonCopy, R.id.buttonDelete}) {
            tap(screen, button);
            assertEquals(app.getString(R.string.message_attention_30), ((TextView) dialog().findViewById(R.id.textLine1)).getText().toString());
        }
        // Row 0 is selected again, so copy now opens the paste dialog.
        clickRow(list, 0);
        tap(screen, R.id.buttonCopy);
        Dialog paste = dialog();
        // OK with no target chosen shows message_attention_17, leaves the paste dialog open and
        // keeps the one selected row.
        tap(paste, R.id.buttonOk);
        assertEquals(app.getString(R.string.message_attention_17), ((TextView) dialog().findViewById(R.id.textLine1)).getText().toString());
        assertTrue(paste.isShowing());
        assertEquals(1, count("table_categories", "selected=1"));
    }

    @Test
    public void saveRefusesEmptySpacedQuotedAndExistingNames() {
        ActivityEditCategories activity = openCategories();
        tap(activity.getWindow().getDecorView(), R.id.buttonAdd);
        Dialog edit = dialog();
        EditText name = edit.findViewById(R.id.editCategory);
        // Save stays disabled while the name is empty or only spaces.
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        name.setText("   ");
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        // Total row count before the attempts, so the final check shows that none of them saved
        // anything.
        int before = count("table_categories", "1");
        // A leading space gives message_attention_03, an apostrophe gives message_attention_19,
        // and an existing name gives message_exist_category.
        String[][] cases = {{" Pets", "message_attention_03"}, {"Pet's", "message_attention_19"},
                {"Food", "message_exist_category"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            tap(edit, R.id.buttonSave);
            // The message name is resolved to its string id at run time, so each case can name its
            // expected text.
            int message = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
            assertEquals(app.getString(message), ((TextView) dialog().findViewById(R.id.textLine1)).getText().toString());
        }
        assertEquals(before, count("table_categories", "1"));
        // After every refusal the edit dialog stays open.
        assertTrue(edit.isShowing());
    }
}
