/*
 * Runs the app's start-up screens under Robolectric as a user would reach them, from the launcher
 * through the splash to the welcome intro, the lock screen, the week and table rebuilds and the
 * main screen. Each test first seeds the "store_values" preferences, and sometimes the on-disk
 * database. It then launches the splash, takes the intent the splash started from the shadow
 * application and builds that screen with open(), so screens chain the way Android would start
 * them. A Servers instance rooted in a fresh temporary folder runs for every test, and tests that
 * reach the network point "server_url" at it. The tests share the shadow application's queue of
 * started intents, and each getNextStartedActivity call consumes one, so the order of those calls
 * decides which screen a test reads.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.text;
import static mic.app.gastosdiarios_clasico.jobs.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityAppCorrupted;
import mic.app.gastosdiarios_clasico.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityPassword;
import mic.app.gastosdiarios_clasico.activities.ActivitySplash;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateTables;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios_clasico.activities.ActivityWelcome;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import servers.Servers;

/**
 * The start: routing from the launcher, the lock screen, the first-run intro and the
 * table updates, each run as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobsTest {

    /**
     * A new folder per test, passed to the servers as their root; the recovery test reads the mail
     * they write back from its outbox directory.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads its start-up state from; every edit uses commit so
     * the value is on file before the next activity is built.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    private Servers servers;

    /**
     * Built before each test rather than once, so a test that stops the servers partway through
     * leaves the next test with running ones.
     */
    @Before
    public void startServers() throws Exception {
        servers = new Servers(folder.getRoot());
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Launches the app from the launcher and gives the screen that the splash starts. */
    private Intent launch() {
        // Resolves the manifest's launcher intent, so the splash receives the same action and
        // categories a launcher tap would give it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ActivitySplash.class, intent).setup();
        // Runs one second of the main looper's clock, so work the splash posts in that time runs
        // before its started intent is read.
        idle(1);
        // Removes and returns the oldest started intent, or null when the splash started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // Only explicit intents carry a component, so every intent passed here must name its
        // activity class.
        return intent.getComponent().getClassName();
    }

    /** Starts the screen of an intent that the app started, as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The class is found by the intent's name and cast without a check, so a caller assigning
        // the result to the wrong type fails with ClassCastException at its own line; passing the
        // intent hands its extras to the new screen.
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(target(intent)), intent).setup().get();
        idle(1);
        return activity;
    }

    /** The lock screen, reached from the launcher as its user reaches it. */
    private ActivityPassword lockScreen(String password) throws Exception {
        // Seeds the three flags that, per the routing test, send the launcher past the intro and
        // the weeks rebuild to the lock screen, then stores the password to unlock with.
        prefs.edit().putBoolean("first_open", false).putBoolean("update_weeks__2", true)
                .putBoolean("password_enabled", true).putString("password", password).commit();
        return open(launch());
    }

    private void typePassword(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.editPassword)).setText(text);
        activity.findViewById(R.id.buttonOk).performClick();
    }

    @Test
    public void theLauncherRoutesByTheStoredState() {
        // With no stored state at all, the launcher starts the intro.
        assertEquals(ActivityWelcome.class.getName(), target(launch()));

        // Without the weeks flag, the weeks rebuild is started and told by its extra to open the
        // main screen once done.
        prefs.edit().putBoolean("first_open", false).remove("update_weeks__2").commit();
        Intent weeks = launch();
        assertEquals(ActivityUpdateWeeks.class.getName(), target(weeks));
        assertTrue(weeks.getBooleanExtra("start_activity_main", false));
        // A second launch with the same stored state lands on the main screen, so the weeks route
        // is taken only once.
        assertEquals(ActivityMain.class.getName(), target(launch()));

        // An enabled password takes priority over the main screen.
        prefs.edit().putBoolean("password_enabled", true).commit();
        assertEquals(ActivityPassword.class.getName(), target(launch()));
    }

    // An app whose own image can't be read starts the damaged-app screen
    @Test
    public void theCorruptedScreenSendsToTheStoreListingOrElseToItsWebPage() throws Exception {
        // The splash is built but not yet created, so its resources can be swapped before onCreate
        // reads the image.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, launcher);
        Resources resources = splash.get().getResources();
        // Replaces the activity's resources through its internal field with a copy that shares
        // assets, metrics and configuration.
        ReflectionHelpers.setField(splash.get(), "mResources", new Resources(resources.getAssets(),
                resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public Drawable getDrawable(int id, Theme theme) {
                // Only this one image fails to load; every other id loads through the real
                // resources.
                if (id == R.drawable.pixel) throw new NotFoundException();
                return super.getDrawable(id, theme);
            }
        });
        // Android goes no further than onCreate with an activity that finished in it, and stops the app unless
        // that onCreate called through to super (Robolectric doesn't check it)
        splash.create();
        assertTrue(ReflectionHelpers.getField(splash.get(), "mCalled"));
        // The splash's only started intent, taken from the application's queue.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAppCorrupted.class.getName(), target(intent));
        // The splash finished itself inside onCreate after starting the damaged-app screen.
        assertTrue(splash.get().isFinishing());
        Activity corrupted = open(intent);
        // With Robolectric's default, startActivity succeeds without resolving anything, so the
        // first tap's store intent is the one recorded.
        corrupted.findViewById(R.id.buttonDownload).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // Without a store app, the listing opens in the browser
        String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        // A fake browser that resolves only the web URL of the listing, so the store intent has no
        // handler.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // From here, starting an intent that nothing resolves throws ActivityNotFoundException, so
        // the second tap must fall back to the web URL the browser handles.
        shadowOf(app).checkActivities(true);
        corrupted.findViewById(R.id.buttonDownload).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePasswordUnlocksTheApp() throws Exception {
        ActivityPassword lock = lockScreen("4321");
        typePassword(lock, "4321");
        // The right password starts the main screen and finishes the lock screen.
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aWrongOrEmptyPasswordIsRefused() throws Exception {
        ActivityPassword lock = lockScreen("4321");
        // Both entries go to the same lock screen in turn; each must show the refusal toast, start
        // nothing and leave the screen open.
        for (String wrong : new String[]{"1234", ""}) {
            typePassword(lock, wrong);
            assertEquals(app.getString(R.string.message_toast_07), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(lock.isFinishing());
        }
    }

    @Test
    public void theFingerprintUnlocksTheApp() throws Exception {
        // The extracted shadow lets the test say the device can authenticate; together with the
        // "password_biometric" preference, both set before the lock screen is built, this makes
        // the screen show the fingerprint prompt.
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(true);
        prefs.edit().putBoolean("password_biometric", true).commit();
        ActivityPassword lock = lockScreen("4321");
        // Completes the prompt shown by the lock screen with success; the idle runs the callback
        // posted to the main thread.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(1);
        assertEquals(app.getString(R.string.biometric_succeed), text(lock, R.id.textTitle));
        // On success the password field is hidden and the main screen is started without typing.
        assertEquals(View.GONE, lock.findViewById(R.id.editPassword).getVisibility());
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void aCancelledFingerprintLeavesThePadlockAndThePassword() throws Exception {
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(true);
        prefs.edit().putBoolean("password_biometric", true).commit();
        ActivityPassword lock = lockScreen("4321");
        ImageView padlock = lock.findViewById(R.id.imagePadlock);
        // getCreatedFromResId gives the resource a drawable was loaded from, so the icon swap can
        // be checked by id.
        assertEquals(R.drawable.fingerprint, shadowOf(padlock.getDrawable()).getCreatedFromResId());
        // Ends the prompt with the negative-button error, the result of the user tapping Cancel.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        idle(1);
        assertEquals(R.drawable.padlock, shadowOf(padlock.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.editPassword).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theForgottenPasswordIsMailedToItsAddress() throws Exception {
        // Points the app's requests at the local servers and stores the address the recovery mail
        // goes to.
        prefs.edit().putString("server_url", servers.getUrl()).putString("password_email", "ana@mail.example").commit();
        ActivityPassword lock = lockScreen("4321");
        // The recover link opens a confirm dialog; its OK button starts the server screen.
        lock.findViewById(R.id.textRecover).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The same server_action value the next test passes by hand to start that screen directly.
        assertEquals(4, intent.getIntExtra("server_action", -1));
        ServerApi server = open(intent);
        String sent = app.getString(R.string.password_message) + "ana@mail.example";
        // The request runs off the main thread, so the test polls until the screen shows the sent
        // message followed by the address.
        waitFor(() -> text(server, R.id.textMessage).equals(sent));
        // The servers write each received mail under the temporary folder; its text proves the
        // stored address and password were both sent.
        String mail = new String(Files.readAllBytes(new File(folder.getRoot(), "outbox/mail-1/mail.txt").toPath()));
        assertTrue(mail.contains("email: ana@mail.example\n"));
        assertTrue(mail.contains("password: 4321\n"));
    }

    @Test
    public void theRecoveryMailReportsAMissingAddressARefusalAndNoConnection() throws Exception {
        // No "password_email" is stored, so the screen reports the empty address at once, without
        // a request to wait for.
        prefs.edit().putString("server_url", servers.getUrl()).commit();
        Intent intent = new Intent(app, ServerApi.class).putExtra("server_action", 4);
        ServerApi noAddress = open(intent);
        assertTrue(text(noAddress, R.id.textMessage).endsWith(app.getString(R.string.message_email_empty)));

        // An address the servers refuse comes back as the try-again message.
        prefs.edit().putString("password_email", "no address").commit();
        ServerApi refused = open(intent);
        waitFor(() -> text(refused, R.id.textMessage).equals(app.getString(R.string.message_error_try_again)));

        // With the servers stopped, the request fails; the message then starts with the request's
        // name, and the close button is shown.
        servers.stop();
        ServerApi offline = open(intent);
        waitFor(() -> text(offline, R.id.textMessage).startsWith("requestSendMailPassword(): "));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.buttonClose).getVisibility());
    }

    @Test
    public void oneTwoThreeAndThreeTapsOnThePadlockRemoveThePassword() throws Exception {
        // Typing "1", "2" and "3" in that order, each a wrong password, arms the padlock; it stays
        // unclickable after only the first two.
        ActivityPassword lock = lockScreen("4321");
        View padlock = lock.findViewById(R.id.imagePadlock);
        typePassword(lock, "1");
        typePassword(lock, "2");
        assertFalse(padlock.isClickable());
        typePassword(lock, "3");
        assertTrue(padlock.isClickable());
        padlock.performClick();
        padlock.performClick();
        // Two taps are not enough; nothing is started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The third tap clears the stored password, disables the lock and starts the main screen.
        padlock.performClick();
        assertFalse(prefs.getBoolean("password_enabled", true));
        assertEquals("", prefs.getString("password", null));
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void thePrivacyPolicyIsAgreedToOrDeclined() throws Exception {
        // The password is off, so the launcher goes to the main screen, which starts the privacy
        // screen while the policy is not yet accepted.
        prefs.edit().putBoolean("first_open", false).putBoolean("update_weeks__2", true).commit();
        open(launch());
        Intent policy = shadowOf(app).getNextStartedActivity();
        // The privacy screen is built from the intent the main screen started.
        Activity declined = open(policy);
        // Declining finishes the privacy screen and starts nothing.
        declined.findViewById(R.id.buttonDisagree).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same intent builds a new privacy screen for the agree path.
        Activity agreed = open(policy);
        // Each link starts a view intent whose data is the page's URL, and opening them does not
        // count as agreeing.
        agreed.findViewById(R.id.textPrivacyPolicy).performClick();
        assertEquals("https://company.example/noticeofprivacy/", shadowOf(app).getNextStartedActivity().getDataString());
        agreed.findViewById(R.id.textTermsOfUse).performClick();
        assertEquals("https://company.example/termsandconditions/", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(prefs.getBoolean("privacy_policy_accepted", false));
        // Agreeing stores the acceptance and starts the main screen.
        agreed.findViewById(R.id.buttonAgree).performClick();
        assertTrue(prefs.getBoolean("privacy_policy_accepted", false));
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void theWeekNumbersAreRebuiltAfterAnUpdate() throws Exception {
        Database database = new Database(app);
        // Two movements on different dates in day/month/year form, each with a date index built
        // from its date and time.
        for (String date : new String[]{"05/03/2024", "31/12/2024"})
            database.writeMovement(0, "Cash", "Food", "10", "-", "", date, "01:15 pm",
                    database.getUniqueDateIdx(date, "01:15 pm"), "", "", true, false);
        // Sets the week stored on the movements to 0 before launch, so the values checked below
        // must be the ones the rebuild writes.
        database.update("table_movements", "week", "0", "");
        // The weeks flag is left unset, so the launcher routes to the weeks rebuild.
        prefs.edit().putBoolean("first_open", false).commit();

        Activity weeks = open(launch());
        // The rebuild works in the background and finishes its screen when done, so the test polls
        // until then.
        waitFor(weeks::isFinishing);
        Functions functions = new Functions(app);
        Cursor cursor = database.getCursor("SELECT date, week FROM table_movements");
        // Every row's stored week must equal the one Functions computes from its date.
        while (cursor.moveToNext())
            assertEquals(functions.getWeekInteger(cursor.getString(0)), cursor.getInt(1));
        cursor.close();
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
    }

    /** A table of the old version, with its rows as "|"-separated values. */
    private static void oldTable(SQLiteDatabase db, String name, String columns, String... rows) {
        // Columns are declared without types; only the names matter for the copy.
        db.execSQL("CREATE TABLE " + name + " (" + columns + ")");
        // Names must be joined by a comma and one space, the exact separator split here.
        String[] names = columns.split(", ");
        for (String row : rows) {
            ContentValues values = new ContentValues();
            // The -1 limit keeps trailing empty fields, so a row like "a|b|" still gives three
            // values instead of two.
            String[] fields = row.split("\\|", -1);
            // Each value is stored as text, and a row with fewer fields than columns throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < names.length; i++) values.put(names[i], fields[i]);
            db.insert(name, null, values);
        }
    }

    @Test
    public void theTablesOfTheOldVersionAreMigrated() throws Exception {
        // The file name the app's Database opens, so the old tables become what the app finds on
        // its first run.
        File file = app.getDatabasePath("database");
        // The databases directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.setVersion(20);
        // Two accounts; Card becomes the single selected account through the "current_account"
        // preference.
        oldTable(old, "cuentas", "cuenta, detalle, signo, icono, ingresos, gastos, saldo, maximo_negativo, maximo_positivo",
                "Cash|wallet|+|cash|100|40|60|0|500", "Card|visa|-|card|0|25|-25|1000|0");
        oldTable(old, "automaticas", "regla, periodo, repetir, activo, cuenta, categoria, cantidad, tipo, detalle",
                "Monthly||\u221E|si|Cash|Rent|300|Expense|flat");
        oldTable(old, "presupuestos", "cuenta, categoria, periodo, cantidad, presupuesto, fecha_inicial, fecha_final, mostrar",
                "All|All|3|0|250|01/03/2024|31/03/2024|si");
        oldTable(old, "cardviews", "id_card, nombre, periodo, tipo, visible, indice", "1||3|-|si|0", "6||3|-|no|1");
        oldTable(old, "categorias", "cuenta, categoria, signo", "Cash|Food|-");
        // The two Transfer rows at the same date and time, one out of Cash and one into Card, are
        // the two expected to be marked as a transfer below.
        oldTable(old, "movimientos", "cuenta, categoria, cantidad, signo, detalle, fecha, hora",
                "Cash|Food|12.5|-|lunch|05/03/2024|01:15 pm", "Cash|Transfer|25|-||06/03/2024|09:00 am",
                "Card|Transfer|25|+||06/03/2024|09:00 am");
        oldTable(old, "registros", "titulo, cuenta, categoria, cantidad, signo, detalle, fecha",
                "Lunch|Cash|Food|12.5|-|lunch|05/03/2024");
        // A table with one column and no rows, which the migration drops.
        oldTable(old, "balances", "cuenta");
        old.close();
        // Flags that take the launcher past the intro, the weeks rebuild and the privacy screen.
        prefs.edit().putBoolean("first_open", false).putBoolean("update_weeks__2", true)
                .putBoolean("privacy_policy_accepted", true).putString("current_account", "Card").commit();

        open(launch());
        // The table update is the screen started from the launched one.
        Activity update = open(shadowOf(app).getNextStartedActivity());
        waitFor(update::isFinishing);
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));

        Database database = new Database(app);
        // The old movements table and the balances table are gone, while a table named
        // old_movements exists.
        assertFalse(database.isTableExists("movimientos"));
        assertFalse(database.isTableExists("balances"));
        assertTrue(database.isTableExists("old_movements"));
        assertEquals(3, database.getCount("table_movements", "rows"));
        assertEquals(2, database.getCursor("SELECT * FROM table_movements WHERE transfer=1").getCount());
        assertEquals(Collections.singletonList("Card"), database.getListSelectedAccounts());
        assertEquals(2, database.getListAccounts().size());
        Cursor row = database.getCursor("SELECT icon FROM table_categories WHERE category='Food'");
        assertTrue(row.moveToFirst());
        // The old categories had no icon column, so the copied category carries the empty icon.
        assertEquals("category_empty", row.getString(0));
        row = database.getCursor("SELECT account, category FROM table_budgets");
        assertTrue(row.moveToFirst());
        // The stored "All" values come back as the app's localized all-accounts and all-categories
        // strings.
        assertEquals(app.getString(R.string.account_all), row.getString(0));
        assertEquals(app.getString(R.string.category_all), row.getString(1));
        row = database.getCursor("SELECT title, period, repeat, enabled, sign FROM table_automatics");
        assertTrue(row.moveToFirst());
        // The copied operation is given the operations title with number 1, and the empty period,
        // the infinity repeat, "si" and Expense come out as 3, 0, 1 and "-".
        assertEquals(app.getString(R.string.operations_title) + " 1|3|0|1|-", row.getString(0) + "|" + row.getInt(1)
                + "|" + row.getInt(2) + "|" + row.getInt(3) + "|" + row.getString(4));
        assertEquals(1, database.getCount("table_records", "rows"));
        // The old cards, and the add-buttons cards 7 and 8 that they lacked
        assertEquals(4, database.getCount("table_cardviews", "rows"));
        // The migration also records in the preferences table that the week numbers are up to
        // date.
        row = database.getCursor("SELECT value FROM table_preferences WHERE key='week_is_updated'");
        assertTrue(row.moveToFirst());
        assertEquals("true", row.getString(0));
        row.close();
    }

    @Test
    public void withNoRememberedAccountTheMigrationSelectsOne() throws Exception {
        File file = app.getDatabasePath("database");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // No account is remembered in the preferences, and Bank, the second of the two, holds the
        // only movement.
        oldTable(old, "cuentas", "cuenta, signo", "Card|-", "Bank|+");
        oldTable(old, "movimientos", "cuenta, categoria, cantidad, signo, fecha, hora", "Bank|Food|12.5|-|05/03/2024|01:15 pm");
        old.close();
        // The update screen is opened directly, without going through the launcher.
        Activity update = open(new Intent(app, ActivityUpdateTables.class));
        waitFor(update::isFinishing);
        // Bank ends up the single selected account, not the first row.
        assertEquals(Collections.singletonList("Bank"), new Database(app).getListSelectedAccounts());
        // The old version had no operations or records table: the movements are copied all the same
        assertEquals(1, new Database(app).getCount("table_movements", "rows"));
    }

    @Test
    public void theIntroPagesGoOnWithTheArrowAndBackWithBack() throws Exception {
        // With fresh preferences the launcher opens the intro.
        ActivityWelcome welcome = open(launch());
        ViewPager2 pager = welcome.findViewById(R.id.viewPager);
        View arrow = welcome.findViewById(R.id.imageContinue);
        // Each arrow tap moves one page; the idle lets the pager settle before its position is
        // read.
        arrow.performClick();
        idle(1);
        assertEquals(1, pager.getCurrentItem());
        arrow.performClick();
        idle(1);
        assertEquals(2, pager.getCurrentItem());
        // On the last page, index 2, the arrow is hidden.
        assertEquals(View.GONE, arrow.getVisibility());
        // Back goes one page back and shows the arrow again, until the first page.
        welcome.onBackPressed();
        idle(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, arrow.getVisibility());
        welcome.onBackPressed();
        idle(1);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(welcome.isFinishing());
        // Back on the first page finishes the intro.
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theChosenCurrencyBecomesTheAppCurrency() throws Exception {
        Database database = new Database(app);
        // Creates the default accounts, so the account named by the cash string exists to receive
        // the chosen currency.
        database.createAccounts(false);
        ActivityWelcome welcome = open(launch());
        TextView spinner = welcome.findViewById(R.id.spinnerCurrency);
        assertEquals("USD", spinner.getText().toString());
        spinner.performClick();
        Dialog dialog = dialog();
        ListView list = dialog.findViewById(R.id.listView);
        int euro = 0;
        while (!((ModelCurrency) list.getItemAtPosition(euro)).getIsoCode().equals("EUR")) euro++;
        // Clicks through the list's item listener with a real row view at that position.
        list.performItemClick(list.getAdapter().getView(euro, null, list), euro, euro);
        // Picking closes the dialog and stores the currency both as the app's and on the cash
        // account.
        assertFalse(dialog.isShowing());
        assertEquals("EUR", spinner.getText().toString());
        assertEquals("EUR", database.getISOCode());
        assertEquals("EUR", database.getISOCodeFromAccount(app.getString(R.string.cash)));
    }

    /** Taps the Google button of the intro and plays the sign-in screen that it starts. */
    private ActivityWelcome signInWithGoogle() throws Exception {
        // The licence lookup after sign-in goes to the local servers.
        prefs.edit().putString("server_url", servers.getUrl()).commit();
        ActivityWelcome welcome = open(launch());
        welcome.findViewById(R.id.buttonGoogle).performClick();
        // The intro's own queue holds the sign-in intent it started.
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        // Creating the sign-in screen is enough for it to set its result, which is then read from
        // its shadow.
        Activity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, intent).create().get();
        // Feeds that result back to the intro with the same intent, as if the sign-in screen had
        // closed.
        shadowOf(welcome).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return welcome;
    }

    private static TextView dialogText(int id) {
        Dialog dialog = dialog();
        // Null while no dialog has been shown or the latest one is closed, so it can serve as a
        // wait condition.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    @Test
    public void aGoogleSignInLooksForTheLicenceWhichTheServerDoesNotFind() throws Exception {
        // The Google account added here is the one the sign-in then reports.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@mail.example", "com.google"));
        signInWithGoogle();
        waitFor(() -> dialogText(R.id.textLine1) != null);
        // The dialog shows the address on a line of its own.
        assertTrue(dialogText(R.id.textLine1).getText().toString().contains("\nana@mail.example\n"));
        // The address is stored, but the server finds no licence, so neither the PRO screen nor
        // the licence is on.
        assertEquals("ana@mail.example", new PurchaseManager(app).getUserEmail());
        assertFalse(new Functions(app).isScreenPRO());
        assertFalse(new PurchaseManager(app).isLicensed());
    }

    @Test
    public void withTheLicenceAppTheLicenceIsRegisteredAndWithoutAnAccountNothingIsAsked() throws Exception {
        signInWithGoogle();
        idle(1);
        // Without any account, no address is stored and no dialog appears.
        assertEquals("", new PurchaseManager(app).getUserEmail());
        assertNull(dialogText(R.id.textLine1));

        PackageInfo licenceApp = new PackageInfo();
        // The licence app is known by the app's package name plus ".license".
        licenceApp.packageName = app.getPackageName() + ".license";
        licenceApp.versionName = "1.6.25";
        shadowOf(app.getPackageManager()).installPackage(licenceApp);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@mail.example", "com.google"));
        ActivityWelcome welcome = signInWithGoogle();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // With the licence app installed, sign-in starts the licence registration screen, and the
        // licence stays off until that screen has run.
        assertEquals(ActivityLicenseRegister.class.getName(), target(shadowOf(welcome).getNextStartedActivity()));
        assertFalse(new PurchaseManager(app).isLicensed());
    }

    @Test
    public void finishingTheIntroSetsTheReminderAndOpensTheMainScreen() throws Exception {
        // Grants the exact-alarm permission, so the reminder can be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityWelcome welcome = open(launch());
        welcome.findViewById(R.id.imageContinue).performClick();
        idle(1);
        welcome.findViewById(R.id.imageContinue).performClick();
        idle(1);
        // The button on the last page ends the intro.
        welcome.findViewById(R.id.imageButton).performClick();
        // Both preferences are written at the tap, before the looper runs.
        assertFalse(prefs.getBoolean("first_open", true));
        assertTrue(prefs.getBoolean("tour_add_expense", false));
        idle(1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Read in the default time zone; the alarm is due at 20:30 local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.triggerAtTime);
        // The minute is not zero-padded, so this text form only fits minutes of 10 and above.
        assertEquals("20:30", calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
        assertTrue(welcome.isFinishing());
        // The intro is not shown again
        assertEquals(ActivityMain.class.getName(), target(launch()));
    }

    @Test
    public void withoutTheExactAlarmPermissionNoReminderIsSetButTheIntroFinishes() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityWelcome welcome = open(launch());
        ((ViewPager2) welcome.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        idle(1);
        welcome.findViewById(R.id.imageButton).performClick();
        idle(1);
        // Without the permission no alarm is scheduled, yet the intro still opens the main screen.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(ActivityMain.class.getName(), target(shadowOf(app).getNextStartedActivity()));
    }
}
