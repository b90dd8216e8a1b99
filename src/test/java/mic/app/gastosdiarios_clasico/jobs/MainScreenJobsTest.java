/*
 * Runs ActivityMain's features end to end under Robolectric: settings rows, contact, help, photos,
 * reports, xls export, balance, analytics and the camera permission rationale. Each test starts
 * from MainScreen's setUp state, writes its movements straight to the database before the screen
 * opens, and drives the screens with taps and dialog choices. Results are checked in the views,
 * the intents read with last(), the database, the exported workbook or the log. Many tests call
 * last() once before an action so older starts are dropped, and tests that change preferences or
 * the database after the start call pause().resume() so the screen reads them again.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.text;
import static mic.app.gastosdiarios_clasico.adapters.AdapterSettings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.*;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.Currency;

/** The jobs of ActivityMain: settings, contact, help, photos, reports, export, balance. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends MainScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void settingsItemsOpenTheirScreens() {
        ActivityMain main = main();
        // items and screens are parallel arrays: the i-th settings row must open the i-th screen,
        // so CONTACT leads to ActivityDevelopment and both PRIVACY_POLICY and TERMS_OF_USE lead to
        // ActivityPrivacyPolicy.
        int[] items = {CATEGORIES, CURRENCIES, DATABASE, DROPBOX, DAILY_EXPENSES_4, CONTACT, LICENSE, PRIVACY_POLICY, TERMS_OF_USE};
        Class<?>[] screens = {ActivityEditCategories.class, ActivityCurrencyFormat.class, ActivityDatabase.class,
                ActivityDropboxSettings.class, ActivityDailyExpenses4.class, ActivityDevelopment.class,
                ActivityLicensePurchase.class, ActivityPrivacyPolicy.class, ActivityPrivacyPolicy.class};
        for (int i = 0; i < items.length; i++) {
            // Drained before each row, so the intent read after the tap is the one that row
            // started.
            last();
            setting(main, items[i]);
            Intent intent = last();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each screen is also started with the intent the row built, so a screen that finished
            // at once on those extras would fail here.
            assertFalse(start((Class<Activity>) screens[i], intent).get().isFinishing());
        }
        setting(main, RATE_APP);
        // Rating the app opens the store page through a market URI holding the package name.
        assertEquals("market://details?id=" + app.getPackageName(), last().getDataString());
    }

    @Test
    public void dateTimeAndTransferSettingsChangeTheListAndTheBalance() {
        recordMovements();
        ActivityMain main = main();
        TextView expense = main.findViewById(R.id.textExpense);
        // The transfer of 70 is left out by default: 200 + 50 + 30 = 280.
        assertEquals(new Currency(app).format(280), expense.getText().toString());

        setting(main, DATE_TIME);
        choose(2);
        choose(1);
        setting(main, TRANSFERS);
        // This choice counts transfers, so the expense becomes 280 + 70 = 350.
        choose(0);
        assertEquals(new Currency(app).format(350), expense.getText().toString());

        tap(main.findViewById(R.id.buttonMovements));
        String date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date());
        // After the two picks, the first movement shows the date as yyyy/MM/dd and the recorded
        // "10:00 am" as "10:00" followed by the hrs text, then the cash account.
        assertTrue(((ModelReportSimple) list(main).getItem(0)).getDetail()
                .startsWith(date + "  10:00 " + app.getString(R.string.hrs) + "  " + cash));
    }

    @Test
    public void themePasswordAndLanguageSettingsAreReadBack() {
        prefs.edit().putBoolean("first_open", false).commit();
        ActivityMain main = main();
        setting(main, PASSWORD);
        Dialog password = dialog();
        // An empty password is refused with an error on the field and no password is stored.
        tap(password.findViewById(R.id.buttonOk));
        assertNotNull(((EditText) password.findViewById(R.id.editPassword)).getError());
        ((EditText) password.findViewById(R.id.editPassword)).setText("1234");
        tap(password.findViewById(R.id.buttonOk));
        last();
        start(ActivitySplash.class, null);
        // With 1234 stored, the splash screen sends the user to ActivityPassword; the last()
        // before it drops the starts made by the settings.
        assertEquals(ActivityPassword.class.getName(), last().getComponent().getClassName());

        setting(main, LANGUAGES);
        choose(1);
        // The application locale is read back from LocaleManager, where picking row 1 stored
        // English.
        assertEquals("en", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());

        setting(main, THEMES);
        choose(3);
        // A fresh main screen is opened so the About dialog is built after the theme change.
        setting(main(), ABOUT);
        ImageView logo = dialog().findViewById(R.id.imageLogo);
        assertEquals(R.drawable.encodemx_blue, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void currencyFormatChangesTheAmountsShown() {
        record("Food", 1234.5, "-", f.getDate(), false, "");
        ActivityController<ActivityMain> controller = start(ActivityMain.class, null);
        TextView expense = controller.get().findViewById(R.id.textExpense);
        // The default format shows two decimals, with the currency symbol before the number.
        assertTrue(expense.getText().toString().endsWith(" 1,234.50"));

        setting(controller.get(), CURRENCIES);
        ActivityCurrencyFormat format = start(ActivityCurrencyFormat.class, last()).get();
        TextView sample = format.findViewById(R.id.textSample);
        tap(format.findViewById(R.id.spinnerDecimals));
        choose(0);
        tap(format.findViewById(R.id.spinnerPosition));
        choose(1);
        // The sample uses its own number; with decimals choice 0 it is rounded to a whole number,
        // and position choice 1 puts the symbol after it.
        assertTrue(sample.getText().toString().startsWith("1,234,568 "));

        controller.pause().resume();
        // pause().resume() makes the main screen read the new format: 1234.5 is rounded to 1,235
        // and followed by the symbol.
        assertTrue(expense.getText().toString().startsWith("1,235 "));
    }

    @Test
    public void aboutDialogShowsTheVersionAndTheBuildOnTheFourthTap() {
        setting(main(), ABOUT);
        Dialog about = dialog();
        assertEquals(f.getAppVersion() + " - " + app.getString(R.string.free), text(about, R.id.textVersion));
        for (int i = 0; i < 3; i++) tap(about.findViewById(R.id.imageAbout));
        // Three taps on the image change nothing: the same dialog is still on top.
        assertSame(about, dialog());
        tap(about.findViewById(R.id.imageAbout));
        // The fourth tap opens a new dialog with the build line.
        assertEquals("\nCompilation: google", text(dialog(), R.id.textLine2));
        tap(about.findViewById(R.id.textWebSite));
        assertEquals(app.getString(R.string.url_manual), last().getDataString());
    }

    @Test
    public void contactOpensTheFaqAndSendsSuggestionsAndTranslations() {
        ActivityMain main = main();
        setting(main, CONTACT);
        ActivityDevelopment contact = start(ActivityDevelopment.class, last()).get();
        String faq = app.getString(R.string.url_faq);
        // The contribution list has 11 rows.
        assertEquals(11, ((ListView) contact.findViewById(R.id.listContributions)).getAdapter().getCount());
        tap(contact.findViewById(R.id.buttonFAQ));
        assertEquals(faq, last().getDataString());

        // "Read the FAQ first?": no opens it, yes opens the mail form
        tap(contact.findViewById(R.id.buttonSuggestions));
        tap(dialog().findViewById(R.id.buttonCancel));
        // Answering no to reading the FAQ first still opens the FAQ page.
        assertEquals(faq, last().getDataString());
        tap(contact.findViewById(R.id.buttonSuggestions));
        tap(dialog().findViewById(R.id.buttonOk));
        Dialog mail = dialog();
        // Send stays disabled until the body has text.
        assertFalse(mail.findViewById(R.id.buttonSend).isEnabled());
        ((EditText) mail.findViewById(R.id.editBody)).setText("Nice app");
        tap(mail.findViewById(R.id.buttonSend));
        // The mail is started through a chooser, whose target intent sits in EXTRA_INTENT.
        Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.support_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The typed body is followed by a spacer line and the device info.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nice app\n \n" + f.getDeviceInfo()));

        // A translation typed with no app text picked is sent as it is
        tap(contact.findViewById(R.id.buttonTranslations));
        ((EditText) dialog().findViewById(R.id.editString)).setText("Hola");
        tap(dialog().findViewById(R.id.buttonSend));
        send = last().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail holds the language, the quoted app text (empty here, none was picked), an arrow
        // and the quoted new text.
        assertEquals("english\n'' \n->\n'Hola'", send.getStringExtra(Intent.EXTRA_TEXT));

        // A translation: an app text is picked, and only an edited one is sent
        tap(contact.findViewById(R.id.buttonTranslations));
        Dialog translate = dialog();
        tap(translate.findViewById(R.id.buttonString));
        choose(0);
        String original = f.getListStrings().get(0);
        EditText edit = translate.findViewById(R.id.editString);
        assertEquals(original, edit.getText().toString());
        tap(translate.findViewById(R.id.buttonSend));
        // Sending the picked text unchanged shows the attention dialog instead of a mail.
        assertEquals(app.getString(R.string.message_attention_15), text(dialog(), R.id.textLine1));
        edit.setText("Guardar");
        tap(translate.findViewById(R.id.buttonSend));
        send = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("english\n'" + original + "' \n->\n'Guardar'", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpAndItsHiddenRepairs() throws Exception {
        // Recorded as a normal movement in a category named "Transfer"; the hidden repair below
        // makes it a real transfer.
        record("Transfer", 70, "-", f.getDate(), false, "");
        // Two movements with hand-made date indexes "x" and "y" and times in the forms "03:15:00
        // p. m." and "05:30 pm", for the repair behind the movement-list help text to rebuild.
        db.writeMovement(0, cash, "Food", "5", "-", "", "10/06/2020", "03:15:00 p. m.", "x", "", "", true, false);
        db.writeMovement(0, cash, "Food", "6", "-", "", "11/06/2020", "05:30 pm", "y", "", "", true, false);
        ActivityMain main = main();
        setting(main, HELP);
        View help = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        assertEquals(View.GONE, help.findViewById(R.id.layoutHelpPRO).getVisibility());

        for (int i = 0; i < 3; i++) tap(help.findViewById(R.id.text2));
        tap(dialog().findViewById(R.id.buttonOk));
        // Three taps and OK turn the movement into the localised transfer category with transfer
        // set to 1.
        assertEquals(app.getString(R.string.transfer) + " 1", query("category || ' ' || transfer", "amount=70"));

        for (int i = 0; i < 3; i++) tap(help.findViewById(R.id.text_report_by_date));
        tap(dialog().findViewById(R.id.buttonOk));
        Intent weeks = last();
        // The defaults passed here are the opposite of the expected values, so the assert proves
        // that both extras were set.
        assertEquals(ActivityUpdateWeeks.class.getName() + " true false", weeks.getComponent().getClassName() + " "
                + weeks.getBooleanExtra("force_week_update", false) + " " + weeks.getBooleanExtra("start_activity_main", true));

        for (int i = 0; i < 3; i++) tap(help.findViewById(R.id.text_movement_list));
        // The repair runs in the background: this polls every 100 ms, at most 50 times (about 5
        // s), until the index "y" has been rewritten.
        for (int i = 0; i < 50 && query("date_idx", "amount=6").equals("y"); i++) {
            Thread.sleep(100);
            idle(1);
        }
        // The movement stored with "03:15:00 p. m." ends up at 12:22 pm with index 2020-06-10
        // 12:22:22.
        assertEquals("12:22 pm 2020-06-10 12:22:22", query("time || ' ' || date_idx", "amount=5"));
        // "05:30 pm" is kept and written into the index in 24-hour form, 17:30:00.
        assertEquals("2020-06-11 17:30:00", query("date_idx", "amount=6"));
    }

    @Test
    public void aMovementWithPhotosOpensThem() throws Exception {
        File folder = new FileManager(app).getFolderPictures();
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "p1.png"))) {
            // Only p1.png is written; p2.png is left missing on purpose for the not-found image
            // below.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        record("Food", 9, "-", f.getDate(), false, "p1.png,p2.png");
        record("Food", 8, "-", lastMonth(), false, "");
        ActivityMain main = main();
        tap(main.findViewById(R.id.buttonMovements));
        ListView movements = main.findViewById(R.id.listReports);
        last();
        shadowOf(movements).performItemClick(1);
        // Row 1 is last month's movement without pictures, so tapping it starts nothing.
        assertNull(last());
        shadowOf(movements).performItemClick(0);
        Intent intent = last();
        assertEquals("p1.png,p2.png", intent.getStringExtra("photos"));

        ListView photos = start(ActivityShowPhotos.class, intent).get().findViewById(R.id.listPhotos);
        assertEquals(2, photos.getAdapter().getCount());
        Bitmap shown = ((BitmapDrawable) ((ImageView) photos.getAdapter().getView(0, null, photos)
                .findViewById(R.id.photoView)).getDrawable()).getBitmap();
        // The 40 by 20 file is shown as a bitmap 2000 pixels wide.
        assertEquals(2000, shown.getWidth());
        ImageView missing = photos.getAdapter().getView(1, null, photos).findViewById(R.id.photoView);
        // The photo with no file gets the image_not_found drawable.
        assertEquals(R.drawable.image_not_found, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingShowsTheIosPromotionUntilItIsDeclined() {
        ActivityMain main = main();
        tap(main.findViewById(R.id.buttonMovements));
        main.onBackPressed();
        // The first back press from the movement list leaves the app open.
        assertFalse(main.isFinishing());
        last();
        main.onBackPressed();
        Intent intent = last();
        // The second back press shows the promotion screen instead of closing.
        assertEquals(ActivityAd.class.getName(), intent.getComponent().getClassName());

        ActivityAd ad = start(ActivityAd.class, intent).get();
        tap(ad.findViewById(R.id.buttonAppStore));
        assertTrue(last().getDataString().startsWith("https://apps.apple.com/"));
        ((CheckBox) ad.findViewById(R.id.checkCancelAd)).setChecked(true);
        main = main();
        last();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(last());
    }

    @Test
    public void movementListAndReportsByDateAndCategory() {
        recordMovements();
        ActivityMain main = main();
        tap(main.findViewById(R.id.buttonMovements));
        // and the inline banner, last
        assertEquals(7, list(main).getCount());

        tap(main.findViewById(R.id.buttonReportDate));
        Calendar now = Calendar.getInstance();
        ModelReportDouble month = (ModelReportDouble) list(main).getItem(0);
        assertEquals(DateFormatSymbols.getInstance().getMonths()[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR), month.getTitle());
        assertEquals(1000, month.getIncome(), 0.001);
        assertEquals(280, month.getExpense(), 0.001);
        // Row 0 is this month, row 1 last month with the 100 expense, row 2 the ad.
        assertEquals(100, ((ModelReportDouble) list(main).getItem(1)).getExpense(), 0.001);
        assertTrue(((ModelReportDouble) list(main).getItem(2)).isAd());

        tap(main.findViewById(R.id.buttonReportCategory));
        // Each row reads category, sign, amount, total: Food adds 200 + 50 + 100 = 350 across both
        // months, the expense total is 350 + 30 = 380, and the transfer is left out.
        String[] expected = {"Salary + 1000.0 1000.0", "Food - 350.0 380.0", "Bus - 30.0 380.0"};
        assertEquals(3, list(main).getCount());
        for (int i = 0; i < 3; i++) {
            ModelReportCategory row = (ModelReportCategory) list(main).getItem(i);
            assertEquals(expected[i], row.getCategory() + " " + row.getSign() + " " + row.getAmount() + " " + row.getTotal());
        }
        // A row that scrolls out and comes back as another category shows one bar, that category's
        ListView reports = main.findViewById(R.id.listReports);
        // Row 0's view is reused for row 1, as a scrolled list would, and the bar frame must end
        // up with a single child rather than both.
        View row = reports.getAdapter().getView(1, reports.getAdapter().getView(0, null, reports), reports);
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.frameLayout)).getChildCount());
    }

    @Test
    public void exportWritesTheReportToAnXlsFile() throws Exception {
        recordMovements();
        ActivityMain main = main();
        tap(main.findViewById(R.id.buttonReportCategory));
        tap(main.findViewById(R.id.buttonExport));
        // After the export, the dialog's OK button offers Dropbox.
        assertEquals(app.getString(R.string.dropbox), text(dialog(), R.id.buttonOk));

        File folder = new FileManager(app).getFolderDocuments();
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        assertEquals(app.getString(R.string.main_report_category), sheet.getCell(0, 0).getContents());
        assertEquals(cash, sheet.getCell(0, 2).getContents());
        assertEquals(app.getString(R.string.main_category), sheet.getCell(1, 4).getContents());
        assertEquals("Food", sheet.getCell(1, 6).getContents());
        assertEquals(-350, ((jxl.NumberCell) sheet.getCell(2, 6)).getValue(), 0.001);
        // The balance cell is 1000 - 350 - 30 = 620.
        assertEquals(620, ((jxl.NumberCell) sheet.getCell(2, 9)).getValue(), 0.001);

        // A folder that can't be written: the attention dialog
        files[0].delete();
        folder.delete();
        // A plain file where the documents folder should be makes the export fail, which shows
        // message_attention_21.
        assertTrue(folder.createNewFile());
        tap(main.findViewById(R.id.buttonExport));
        assertEquals(app.getString(R.string.message_attention_21), text(dialog(), R.id.textLine1));
    }

    @Test
    public void balanceTotalsTheSelectedAccountsWithTheEarlierMonths() {
        recordMovements();
        // Bank starts with 500 but is not selected yet, so the first totals are the cash account's
        // alone: 1000, 280 and 620.
        db.writeAccount(0, "Bank", "", 500, "+", db.getISOCode(), 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        db.writeMovement(0, "Bank", "Salary", "999", "+", "", f.getDate(), "09:00 am", "z", "", "", true, false);
        ActivityController<ActivityMain> controller = start(ActivityMain.class, null);
        assertTotals(controller.get(), 1000, 280, 620);

        prefs.edit().putBoolean("transfers_summaries", true).commit();
        db.update("table_accounts", "selected", "1", "account='Bank'");
        controller.pause().resume();
        // With transfers counted and Bank selected, income is 1000 + 999 = 1999, expense 280 + 70
        // = 350, and balance 1999 - 350 + 500 - 100 (last month) = 2049.
        assertTotals(controller.get(), 1999, 350, 2049);
    }

    // A tap on the title picks the accounts that the list, the reports, the export, the balance and
    // the add form take
    @Test
    public void theTitlePicksTheAccountsThatTheScreensShow() throws Exception {
        recordMovements();
        db.writeAccount(0, "Bank", "", 500, "+", db.getISOCode(), 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        db.writeMovement(0, "Bank", "Salary", "300", "+", "", f.getDate(), "09:00 am", "y", "", "", true, false);
        db.writeMovement(0, "Bank", "Food", "40", "-", "", f.getDate(), "09:30 am", "z", "", "", true, false);
        // A transfer into Bank in an earlier month; it only counts when all accounts are shown.
        db.writeMovement(0, "Bank", "Transfer", "100", "+", "", lastMonth(), "09:00 am", "x", "", "", true, true);
        ActivityMain main = main();
        tap(main.findViewById(R.id.textTitle));
        choose(1);
        // One account: the transfers are left out, as transfers_summaries says
        assertTotals(main, 300, 40, 760);
        assertEquals("Bank", text(main, R.id.spinnerAccount));
        tap(main.findViewById(R.id.buttonMovements));
        // Bank's three movements plus the banner.
        assertEquals(3 + 1, list(main).getCount());
        tap(main.findViewById(R.id.buttonReportCategory));
        tap(main.findViewById(R.id.buttonExport));
        Sheet sheet = Workbook.getWorkbook(new FileManager(app).getFolderDocuments().listFiles()[0]).getSheet(0);
        assertEquals("Bank", sheet.getCell(0, 2).getContents());
        assertEquals(-40, ((jxl.NumberCell) sheet.getCell(2, 6)).getValue(), 0.001);

        // All the accounts: the transfers of the earlier months count
        tap(main.findViewById(R.id.textTitle));
        choose(0);
        assertEquals(1300, ((ModelReportCategory) list(main).getItem(0)).getAmount(), 0.001);
        // Income 1000 + 300, expense 280 + 40; balance is cash's 620 plus Bank's 500 + 300 - 40 +
        // 100 = 860, giving 1480.
        assertTotals(main, 1300, 320, 1480);
        // An account made meanwhile is among them
        tap(main.findViewById(R.id.buttonAccounts));
        RecordJobsTest.click(main, R.id.buttonNewAccount);
        RecordJobsTest.type(main, R.id.editAccountName, "Travel");
        RecordJobsTest.type(main, R.id.editInitialBalance, "250");
        RecordJobsTest.click(main, R.id.buttonSave);
        tap(main.findViewById(R.id.buttonMovements));
        // The new Travel account's opening 250 raises the balance from 1480 to 1730.
        assertTotals(main, 1300, 320, 1730);
    }

    void assertTotals(Activity main, double... totals) {
        // totals must be given in this order: income, expense, balance; each is compared in the
        // app's own currency format.
        int[] views = {R.id.textIncome, R.id.textExpense, R.id.textBalance};
        for (int i = 0; i < 3; i++) {
            assertEquals(new Currency(app).format(totals[i]), ((TextView) main.findViewById(views[i])).getText().toString());
        }
    }

    @Test
    public void analyticsLogTheScreenAndTheNewRecord() {
        ActivityMain main = main();
        // Opening the screen logs it to both analytics tags.
        assertTrue(logged("FirebaseAnalytics", "select_content", "item_id=ActivityMain"));
        assertTrue(logged("GoogleAnalytics", "screen=ActivityMain"));

        ((EditText) main.findViewById(R.id.editAmount)).setText("12");
        tap(main.findViewById(R.id.spinnerCategory));
        choose(0);
        tap(main.findViewById(R.id.buttonSave));
        assertTrue(logged("FirebaseAnalytics", "select_content", "item_name=new_record", "content_type=expense"));
        // Saving an expense of 12 logs the new record as an expense to both tags.
        assertTrue(logged("GoogleAnalytics", "new_record", "expense"));
    }

    void denyCamera(ActivityMain main) {
        tap(main.findViewById(R.id.buttonCamera));
        // The permission request is answered as denied by sending the request screen a result that
        // carries the request-permissions extras, as the system would.
        shadowOf(main).receiveResult(last(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        idle(1);
    }

    @Test
    public void deniedCameraShowsThePermissionRationale() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityMain main = main();
        Dialog rationale = null;
        for (int i = 1; i <= 3; i++) {
            // The previous rationale is closed so the next denial can show a new one.
            if (rationale != null) tap(rationale.findViewById(R.id.buttonClose));
            denyCamera(main);
            rationale = dialog();
            assertEquals(app.getString(R.string.message_information_12), text(rationale, R.id.textLine1));
            // "Don't show again" from the third time on
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, rationale.findViewById(R.id.checkDontShow).getVisibility());
        }
        ((CheckBox) rationale.findViewById(R.id.checkDontShow)).setChecked(true);
        tap(rationale.findViewById(R.id.buttonResolve));
        Intent settings = last();
        // Resolve opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        denyCamera(main);
        // After "Don't show again" a further denial shows no new dialog: the old one is still the
        // last dialog.
        assertSame(rationale, dialog());
    }
}
