/*
 * Drives the record form of ActivityMain under Robolectric, tapping buttons, typing into fields,
 * picking list rows and date and time pickers, then checking the rows of table_movements, toasts,
 * preferences and the texts shown. setUp points the "server_url" preference at freshly started
 * Servers and marks the privacy policy accepted before ActivityMain is built, and tearDown stops
 * those servers and clears TestPurchases. The static helpers reach the Application through the
 * static app field, so they work only after setUp has set it. Most flows end through
 * pickFirstCategory, which creates the default categories the first time the list is asked for.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.TestPurchases;

import media.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import servers.Servers;

/**
 * The add-income and add-expense form of ActivityMain, run as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * Static so that the static helpers such as prefs and movements can use it; setUp sets it
     * again for every test.
     */
    static Application app;
    private Servers servers;
    ActivityMain main;
    ActivityController<ActivityMain> mainController;

    @Before
    public void setUp() throws Exception {
        FileProviderRoots.forget();
        app = RuntimeEnvironment.getApplication();
        servers = new Servers(new File("target/servers"));
        // The preferences are written before ActivityMain is built, so they are in place when it
        // is created; commit writes them synchronously before the next line runs.
        prefs().edit().putString("server_url", servers.getUrl())
                .putBoolean("privacy_policy_accepted", true).commit();
        // setup takes the activity through create, start and resume; the controller is kept so a
        // test can later pause and resume the same activity.
        mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        main = mainController.get();
        idle(2);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the purchases registered with TestPurchases.pay, so a licence bought in one test
        // does not carry into the next.
        TestPurchases.clear();
        servers.stop();
    }

    /**
     * The private "store_values" file, where the tests seed and read keys such as "server_url",
     * "account_name" and "goal_to_ask".
     */
    static SharedPreferences prefs() {
        return app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    /** Clicks a view of the newest dialog on screen that has it, else of the activity. */
    static void click(Activity activity, int id) {
        find(activity, id).performClick();
        idle(2);
    }

    /**
     * Looks through the shown dialogs from the newest back, so an id present both on a stacked
     * dialog and on one below it resolves to the top one. If no showing dialog has the view, it
     * falls back to the activity, and the test fails when neither has it.
     */
    static View find(Activity activity, int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).findViewById(id);
            // isShowing is checked because the list can still hold dialogs that have already been
            // dismissed.
            if (view != null && dialogs.get(i).isShowing()) return view;
        }
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    /**
     * Reads from the dialog returned by Steps.dialog; the view must be a TextView or the cast
     * fails.
     */
    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Taps a row of the list dialog on top. */
    static void pickRow(int position) {
        ListView list = dialog().findViewById(R.id.listView);
        // populateItems makes the ListView create its row views, so that getChildAt(position)
        // returns a row rather than null when no layout pass has run.
        shadowOf(list).populateItems();
        // Passes the row view, its position and the adapter id as a real tap would, so the item
        // listener receives the same index as position.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(2);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) find(activity, id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    static Dialog fragmentDialog(FragmentActivity activity, String tag) {
        // The dialog belongs to the DialogFragment, so it is found through the fragment's tag; the
        // tag is also the message of the assert when the fragment is absent.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    /** Picks a date with DialogCalendar and a time with the time dialog, as on the add form and the transfer. */
    static void pickDateAndTime(FragmentActivity activity, int year, int month, int day, int hour, int minute) {
        click(activity, R.id.spinnerDate);
        Dialog calendar = fragmentDialog(activity, "DIALOG_FRAGMENT_CALENDAR");
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        // Yes is pressed on the calendar's own dialog, and idle lets the form take the date before
        // the time spinner is tapped.
        calendar.findViewById(R.id.buttonYes).performClick();
        idle(2);
        click(activity, R.id.spinnerTime);
        TimePicker picker = dialog().findViewById(R.id.timePicker);
        // Hours are given on the 24-hour clock: 21 and 30 come back as "09:30 pm" in the saved
        // row.
        picker.setHour(hour);
        picker.setMinute(minute);
        click(activity, R.id.buttonOk);
    }

    /** The movements, one "account|category|amount|sign|detail|date|time|picture" line each. */
    static String movements() {
        // Rows are read in _id order, so the oldest record is the first line; because picture is
        // the eighth field, split("\\|")[7] on this text gives the pictures of the first row.
        Database database = new Database(app);
        StringBuilder rows = new StringBuilder();
        Cursor c = database.getCursor("SELECT * FROM table_movements ORDER BY _id");
        while (c.moveToNext()) {
            rows.append(database.getString(c, "account")).append('|').append(database.getString(c, "category"))
                    .append('|').append(database.getDouble(c, "amount")).append('|').append(database.getString(c, "sign"))
                    .append('|').append(database.getString(c, "detail")).append('|').append(database.getString(c, "date"))
                    .append('|').append(database.getString(c, "time")).append('|').append(database.getString(c, "picture"))
                    .append('\n');
        }
        c.close();
        return rows.toString();
    }

    /** Picks the first category of the form's list, creating the default set first when asked. */
    private void pickFirstCategory() {
        click(main, R.id.spinnerCategory);
        // When the tap shows a question instead of a list, there are no categories yet: OK accepts
        // the default set, and a second tap then opens the list.
        if (dialog().findViewById(R.id.listView) == null) {
            click(main, R.id.buttonOk);
            click(main, R.id.spinnerCategory);
        }
        pickRow(0);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void addIncomeAndExpenseChangesTheBalance() {
        String cash = app.getString(R.string.cash);
        click(main, R.id.buttonIncome);
        type(main, R.id.editAmount, "150");
        pickFirstCategory();
        String category = text(main, R.id.spinnerCategory);
        type(main, R.id.editDetail, "March pay");
        // Expected back in the row as the date "05/03/2024" and the time "09:30 pm".
        pickDateAndTime(main, 2024, 3, 5, 21, 30);
        click(main, R.id.buttonSave);
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // No photo was attached, so the picture field is empty and the line ends in "|" followed
        // by the newline.
        assertEquals(cash + "|" + category + "|150.0|+|March pay|05/03/2024|09:30 pm|\n", movements());
        // A save empties the amount field for the next record.
        assertEquals("", text(main, R.id.editAmount));

        click(main, R.id.buttonExpense);
        type(main, R.id.editAmount, "40.5");
        pickFirstCategory();
        click(main, R.id.buttonSave);
        // contains is used because the expense is the second line, after the income; the amount is
        // read through getDouble, so 40.5 prints as "40.5".
        assertTrue(movements().contains("|40.5|-|"));
        // On a tablet in landscape the form has the balance on top refreshed at once: the income
        // of March 2024 before this month, less this month's expense
        assertTrue(text(main, R.id.textExpense).endsWith("40.50"));
        // Income 150.00 less expense 40.50 gives 109.50; endsWith skips whatever text stands
        // before the number.
        assertTrue(text(main, R.id.textBalance).endsWith("109.50"));
    }

    @Test
    public void photosFromTheCameraAndTheGalleryAreSavedWithTheRecord() throws Exception {
        // Registers MediaStoreProvider under the MediaStore authority, so the calls the app makes
        // to that authority reach it in the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File picture = new File(app.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40 by 30 PNG is written so its byte length can later be compared with the
            // saved copies.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(main, R.id.buttonGallery);
        // The gallery button starts an ACTION_GET_CONTENT request for a result, and the test
        // answers it with a file URI to the PNG.
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(2);

        // The camera permission is granted before the tap, so the app holds it when the camera
        // button runs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.buttonCamera);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The last segment of the EXTRA_OUTPUT URI is the file name the app looks for in its
        // temporary folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the picture where the app's FileProvider address points
        FileManager files = new FileManager(main);
        Files.copy(picture.toPath(), new File(files.getFolderTemporary(), output.getLastPathSegment()).toPath());
        // The result carries no data intent, as when a capture wrote to EXTRA_OUTPUT, so the app
        // must find the copied file by that name.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        idle(2);
        LinearLayout thumbnails = main.findViewById(R.id.layoutPhotos);
        // One thumbnail for each picture, one from the gallery and one from the camera.
        assertEquals(2, thumbnails.getChildCount());

        type(main, R.id.editAmount, "12");
        pickFirstCategory();
        click(main, R.id.buttonSave);
        // Index 7 is the picture field of the only row; trim drops the newline that ends the row.
        String names = movements().split("\\|")[7].trim();
        // The picture names are separated by commas: two pictures give two names.
        assertEquals(2, names.split(",").length);
        for (String name : names.split(",")) {
            // Each saved file must have the PNG's length, so both pictures were copied whole into
            // the pictures folder.
            assertTrue(name, new File(files.getFolderPictures(), name).length() == picture.length());
        }
        // Saving the record empties the row of thumbnails.
        assertEquals(0, thumbnails.getChildCount());
    }

    @Test
    public void theDefaultCategoriesAreOfferedWhenThereAreNoneThenOneIsPicked() {
        click(main, R.id.spinnerCategory);
        // On a fresh database, tapping the category spinner asks message_question_09 instead of
        // showing a list.
        assertEquals(app.getString(R.string.message_question_09), dialogText(R.id.textBody));
        click(main, R.id.buttonOk);
        assertEquals(app.getString(R.string.message_toast_11), ShadowToast.getTextOfLatestToast());
        String[] expenses = app.getResources().getStringArray(R.array.categories_expense);
        // The default set is written for the cash account; the check uses the first expense
        // category with the sign "-".
        assertTrue(new Database(app).existCategory(expenses[0], app.getString(R.string.cash), "-"));

        click(main, R.id.spinnerCategory);
        ListView list = dialog().findViewById(R.id.listView);
        // One row for each default expense category.
        assertEquals(expenses.length, list.getAdapter().getCount());
        pickRow(1);
        assertFalse(dialog().isShowing());
        // The rows are expected in name order, so row 1 is the second name of the sorted resource
        // array.
        Arrays.sort(expenses);
        assertEquals(expenses[1], text(main, R.id.spinnerCategory));
    }

    @Test
    public void anAccountIsPickedOnceLicensedAndTheLicenceDialogShowsBefore() throws Exception {
        // Unlicensed, the form hides the account row, and its picker asks for the licence
        assertEquals(View.GONE, main.findViewById(R.id.layoutAccount).getVisibility());
        main.findViewById(R.id.spinnerAccount).performClick();
        idle(2);
        // textBenefits starts ActivityLicensePurchase, and its intent is used below to build the
        // store screen.
        click(main, R.id.textBenefits);
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLicensePurchase.class.getName(), purchase.getComponent().getClassName());

        // The store (billing stand-in, set by test code alone) has the licence to sell
        TestPurchases.pay(PurchaseManager.ID_LICENSE, "GPA.1");
        // TestPurchases.pay runs before the store screen is built and Buy is tapped, so the
        // licence PurchaseManager.ID_LICENSE is paid, with order "GPA.1", when the purchase runs.
        ActivityLicensePurchase store = Robolectric.buildActivity(ActivityLicensePurchase.class, purchase).setup().get();
        idle(2);
        click(store, R.id.buttonBuy);
        // A new PurchaseManager reads the licence state that the purchase left behind.
        assertTrue(new PurchaseManager(app).isLicensed());

        // Adds an account named "Bank", which pickRow(0) expects to find as the first row of the
        // account list.
        new Database(app).writeAccount(0, "Bank", "", 0, "+", "USD", 1, "acc_bank", 0, 0, 0, 0, 0, true, true, false);
        click(main, R.id.buttonExpense);
        // After Expense is tapped again, the licensed user sees the account row.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutAccount).getVisibility());
        click(main, R.id.spinnerAccount);
        pickRow(0);
        assertEquals("Bank", text(main, R.id.spinnerAccount));
        // The chosen account is kept in "account_name", and the next movement is saved under it,
        // starting with "Bank|".
        assertEquals("Bank", prefs().getString("account_name", ""));
        type(main, R.id.editAmount, "5");
        pickFirstCategory();
        click(main, R.id.buttonSave);
        assertTrue(movements().startsWith("Bank|"));
    }

    @Test
    public void theRatePromptShowsOnTheTwentiethSaveAndCanBePostponed() {
        // Twenty saves of amount 1; only the last one shows the dialog with imageStar01.
        for (int i = 1; i <= 20; i++) {
            Dialog before = dialog();
            type(main, R.id.editAmount, "1");
            pickFirstCategory();
            click(main, R.id.buttonSave);
            // The rate prompt is told apart from other dialogs by its imageStar01 view.
            boolean prompt = dialog().findViewById(R.id.imageStar01) != null;
            assertEquals("save " + i, i == 20, prompt);
        }
        click(main, R.id.buttonCancel);
        // Postponing moves the goal from 20 to 40 saves.
        assertEquals(40, prefs().getInt("goal_to_ask", 0));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aCategoryMadeInTheEditorComesBackChosen() {
        click(main, R.id.buttonIncome);
        // buttonCategories starts ActivityEditCategories, and the editor is built from that very
        // intent; opened from the income form, it hides layoutTabs.
        click(main, R.id.buttonCategories);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityEditCategories editor = Robolectric.buildActivity(ActivityEditCategories.class, intent).setup().get();
        idle(2);
        assertEquals(View.GONE, editor.findViewById(R.id.layoutTabs).getVisibility());
        click(editor, R.id.buttonAdd);
        type(editor, R.id.editCategory, "Tips");
        click(editor, R.id.buttonSave);
        // The new category is stored for the cash account with the sign "+", the sign of the
        // income form.
        assertTrue(new Database(app).existCategory("Tips", app.getString(R.string.cash), "+"));
        editor.finish();
        // The pause and resume play the return to the form after the editor closes; after it the
        // form shows the new category as the one chosen.
        mainController.pause().resume();
        idle(2);
        assertEquals("Tips", text(main, R.id.spinnerCategory));
    }

    @Test
    public void theCalculatorPutsItsResultInTheAmount() {
        type(main, R.id.editAmount, "12");
        click(main, R.id.imageCalculator);
        Dialog calculator = fragmentDialog(main, "DIALOG_FRAGMENT_CALCULATOR");
        // The calculator starts from the 12 typed into the amount; + 3 × 2 giving 30 shows that it
        // works left to right, (12+3)×2, and not by precedence, where 12+3×2 would be 18.
        for (int id : new int[]{R.id.buttonAdd, R.id.button3, R.id.buttonMultiply, R.id.button2, R.id.buttonYes}) {
            calculator.findViewById(id).performClick();
        }
        idle(2);
        assertEquals("30", text(main, R.id.editAmount));

        // Equals with no operation keeps the number; a negative first operand keeps its sign
        click(main, R.id.imageCalculator);
        calculator = fragmentDialog(main, "DIALOG_FRAGMENT_CALCULATOR");
        // The calculator now starts from the 30 left in the amount: = keeps 30, ± makes it -30,
        // and - 2 = gives -32.
        for (int id : new int[]{R.id.buttonResult, R.id.buttonSign, R.id.buttonDeduct, R.id.button2, R.id.buttonResult}) {
            calculator.findViewById(id).performClick();
        }
        // Read from the calculator's own textResult, because no Yes was tapped to write the result
        // back to the amount.
        assertEquals("-32", ((TextView) calculator.findViewById(R.id.textResult)).getText().toString());
    }

    // The rules of saving a record: the first thing missing is told and nothing is saved
    @Test
    public void theFormRefusesWhatItCannotSave() {
        // An empty form is refused first for its amount, with message_attention_01.
        click(main, R.id.buttonSave);
        assertEquals(app.getString(R.string.message_attention_01), dialogText(R.id.textLine1));
        click(main, R.id.buttonOk);

        type(main, R.id.editAmount, "8");
        // With an amount but no category the save is refused with message_attention_02.
        click(main, R.id.buttonSave);
        assertEquals(app.getString(R.string.message_attention_02), dialogText(R.id.textLine1));
        click(main, R.id.buttonOk);
        click(main, R.id.buttonIncome);
        type(main, R.id.editAmount, "8");
        click(main, R.id.buttonSave);
        assertEquals(app.getString(R.string.message_attention_11), dialogText(R.id.textLine1));
        click(main, R.id.buttonOk);

        // A division by zero on the calculator gives no amount
        pickFirstCategory();
        click(main, R.id.imageCalculator);
        Dialog calculator = fragmentDialog(main, "DIALOG_FRAGMENT_CALCULATOR");
        // ÷ 0 on the amount gives no number, so the save is refused for its amount, with
        // message_attention_46 on the second line.
        for (int id : new int[]{R.id.buttonDivide, R.id.button0, R.id.buttonYes}) {
            calculator.findViewById(id).performClick();
        }
        idle(2);
        click(main, R.id.buttonSave);
        assertEquals(app.getString(R.string.message_attention_01), dialogText(R.id.textLine1));
        assertEquals(app.getString(R.string.message_attention_46), dialogText(R.id.textLine2));
        // None of the refused saves wrote a row.
        assertEquals("", movements());
    }

    // The rate prompt's other answer: rate now, and don't ask again
    @Test
    public void theRatePromptOpensThePlayListingAndCanBeTurnedOff() {
        // Starting "saved_expenses" at 20 makes the first save of the loop show the prompt,
        // without twenty saves first.
        prefs().edit().putInt("saved_expenses", 20).commit();
        for (int i = 0; i < 2; i++) {
            type(main, R.id.editAmount, "1");
            pickFirstCategory();
            click(main, R.id.buttonSave);
            // Only the first save gets the prompt: "don't show" is ticked and OK chooses to rate
            // now.
            if (i == 0) {
                click(main, R.id.checkDontShow);
                click(main, R.id.buttonOk);
            }
        }
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getData().toString());
        assertFalse(prefs().getBoolean("ask_rate", true));
        // The second save shows no rate prompt: either the top dialog has no stars or it is
        // already closed.
        assertTrue(dialog().findViewById(R.id.imageStar01) == null || !dialog().isShowing());
    }
}
