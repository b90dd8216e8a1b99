/*
 * Runs the app's server jobs end to end under Robolectric against the loopback servers that
 * ServerJobs starts before every test: server and e-mailed backups, the search, restore and delete
 * of server backups, the upload from the DE4 steps, the location and exchange-rate requests and
 * the daily automatic backup. setUp runs after startServers and adds a Google account to the
 * AccountManager shadow, then buys the licence these screens need. Each flow starts from the
 * screen a user opens; next fetches the started intents, start builds them into activities, and
 * signIn plays the Google sign-in back. Results are checked in the servers' folder, in the
 * preferences, or by calling the server's API over HTTP through dbApi.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.buyLicence;
import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.text;
import static mic.app.gastosdiarios_clasico.jobs.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDailyExpenses4;
import mic.app.gastosdiarios_clasico.activities.ActivityDailyExpenses4Login;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.RequestExchangeRate;

/**
 * The jobs that talk to the app's servers, run as a user runs them
 * against the replacement servers of stubs/servers on loopback, and their branches when the server refuses
 * or can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends ServerJobs {

    /**
     * The account added in setUp; the server's records, mails and uploads are checked against it.
     */
    private static final String EMAIL = "ana@mail.example";
    /**
     * The package whose store listing and ActivitySplash the migration steps open.
     */
    private static final String DE4 = "com.encodemx.gastosdiarios4";

    @Before
    public void setUp() throws Exception {
        // Added before any screen asks for Google sign-in, so that the sign-in has an account to
        // return.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        // The server, e-mail and search options are for licensed users: this one buys the licence
        buyLicence();
    }

    @Test
    public void backupToTheServer() throws Exception {
        ServerApi server = fromDatabaseScreen(R.id.buttonCreate, 1);
        signIn(server);
        // waitFor repeats the check until it holds, because the backup finishes asynchronously.
        waitFor(Duration.ofMillis(100), () -> text(server, R.id.textMessage).equals(app.getString(R.string.message_saved_backup)));

        JSONObject backup = serverBackups().getJSONObject(0);
        // "0" marks a backup made by hand; the automatic backup test expects "1".
        assertEquals("0", backup.getString("automatic"));
        // The tables of that backup are read back through the same API, by its id_backup.
        JSONArray tables = dbApi("get_all_tables", new JSONObject().put("id_backup", backup.get("id_backup")))
                .getJSONArray("content");
        assertEquals("backup_accounts", tables.getJSONObject(0).getString("table"));
        // backup_accounts holds one record for each account on the device.
        assertEquals(new Database(app).getListAccounts().size(), tables.getJSONObject(0).getJSONArray("records").length());
    }

    @Test
    public void mailABackup() throws Exception {
        ServerApi mail = fromDatabaseScreen(R.id.buttonCreate, 4);
        signIn(mail);
        waitFor(Duration.ofMillis(100), () -> text(mail, R.id.textMessage).equals(app.getString(R.string.message_email_sent)));

        // The servers write each mail they send to outbox/mail-N: mail.txt holds its fields and
        // database.sqlite is the attachment.
        File sent = new File(folder, "outbox/mail-1");
        assertTrue(new String(Files.readAllBytes(new File(sent, "mail.txt").toPath())).contains("email: " + EMAIL));
        // The attachment has the same length as the app's database file.
        assertEquals(new BackupManager(app).getFileDatabase().length(), new File(sent, "database.sqlite").length());
    }

    @Test
    public void findRestoreAndDeleteServerBackups() throws Exception {
        Database database = new Database(app);
        List<String> accounts = database.getListAccounts();
        ServerApi backup = fromDatabaseScreen(R.id.buttonCreate, 1);
        signIn(backup);
        waitFor(Duration.ofMillis(100), () -> text(backup, R.id.textMessage).equals(app.getString(R.string.message_saved_backup)));
        // "Card" is added after the backup, so the restore shows when the account list goes back
        // to its earlier content.
        database.writeAccount(0, "Card", "", 0, "-", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);

        ServerApi search = fromDatabaseScreen(R.id.buttonSearch, 1);
        signIn(search);
        // The backup list dialog is known to be up once its buttonDeleteAll exists.
        waitFor(Duration.ofMillis(100), () -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        Dialog list = dialog();
        ListView rows = list.findViewById(R.id.listBackups);
        // Exactly the one backup made above.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        // Confirms the restore; the progress dialog that follows is kept before waiting on its
        // message.
        dialog().findViewById(R.id.buttonOk).performClick();
        Dialog progress = dialog();
        waitFor(Duration.ofMillis(100), () -> text(progress, R.id.textMessage).equals(app.getString(R.string.message_information_02)));
        // After the restore, the accounts equal those read before "Card" was added.
        assertEquals(accounts, new Database(app).getListAccounts());

        // Delete all is tapped on the list dialog kept from before, then confirmed; the search
        // screen finishes and the server holds no backups.
        list.findViewById(R.id.buttonDeleteAll).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        waitFor(Duration.ofMillis(100), search::isFinishing);
        assertEquals(0, serverBackups().length());
    }

    @Test
    public void migrationStepsAndUploadWithGoogle() throws Exception {
        // addUser returns the user id that the servers put into the upload's file name,
        // uploads/database-<id>.json.
        String idUser = servers.app.addUser(EMAIL, "secret");
        Activity steps = Robolectric.setupActivity(ActivityDailyExpenses4.class);
        steps.findViewById(R.id.buttonStep01).performClick();
        assertEquals(Uri.parse("market://details?id=" + DE4), next(Intent.ACTION_VIEW).getData());
        steps.findViewById(R.id.buttonStep02).performClick();
        assertEquals(app.getString(R.string.de4_message_error_01), text(dialog(), R.id.textLine1));

        steps.findViewById(R.id.buttonStep03).performClick();
        // Step 3 starts the login screen, whose Google button then starts the sign-in.
        Activity login = start(ActivityDailyExpenses4Login.class);
        login.findViewById(R.id.buttonGoogle).performClick();
        signIn(login);
        waitFor(Duration.ofMillis(100), () -> text(dialog(), R.id.textMessage).equals(app.getString(R.string.de4_message_uploaded)));
        // A successful upload stores today's date in "date_migration_de4".
        assertEquals(new Functions(app).getDate(), preferences.getString("date_migration_de4", ""));
        String upload = new String(Files.readAllBytes(new File(folder, "uploads/database-" + idUser + ".json").toPath()));
        assertTrue(upload.contains("\"email\":\"" + EMAIL + "\""));

        dialog().findViewById(R.id.buttonClose).performClick();
        // Closing starts DE4's ActivitySplash with "from_database_exported" set to true and
        // finishes the login screen.
        assertTrue(next(DE4 + ".ActivitySplash").getBooleanExtra("from_database_exported", false));
        assertTrue(login.isFinishing());
        // Once a day
        steps.findViewById(R.id.buttonStep03).performClick();
        // A second step 3 on the same day shows the uploaded message instead of opening the login.
        assertEquals(app.getString(R.string.de4_message_uploaded), text(dialog(), R.id.textLine1));
    }

    @Test
    public void locationIntoPrefs() throws Exception {
        startMain();
        // The main screen's location request fills "user_country_code" and "user_city" from the
        // servers' answer.
        waitFor(Duration.ofMillis(100), () -> preferences.getString("user_country_code", "").equals("MEX"));
        assertEquals("MEXICO CITY", preferences.getString("user_city", ""));
    }

    @Test
    public void exchangeRate() throws Exception {
        // rate returns the callback's success flag and rate joined by a space; a known pair gives
        // true and 0.92000000.
        assertEquals("true 0.92000000", rate("USD", "EUR"));
    }

    @Test
    public void automaticBackupToTheServer() throws Exception {
        // A backup by hand first signs the user in; then the automatic backups go to the server, on any network
        ServerApi manual = fromDatabaseScreen(R.id.buttonCreate, 1);
        signIn(manual);
        waitFor(Duration.ofMillis(100), () -> text(manual, R.id.textMessage).equals(app.getString(R.string.message_saved_backup)));
        // A new database screen sets spinnerSendTo and spinnerConnection to their row 1, the
        // server and any network.
        Activity screen = Robolectric.setupActivity(ActivityDatabase.class);
        screen.findViewById(R.id.spinnerSendTo).performClick();
        pick(R.id.listView, 1);
        screen.findViewById(R.id.spinnerConnection).performClick();
        pick(R.id.listView, 1);

        // The next time the screen opens, the day's backup is due; one that doesn't reach the server is tried again
        String url = preferences.getString("server_url", "");
        // Port 0 takes a free port, and the socket closes when the try ends, so the URL points at
        // a port nobody listens on and the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            preferences.edit().putString("server_url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        // On this opening the day's backup is due and starts ServerApi.
        Robolectric.setupActivity(ActivityDatabase.class);
        ServerApi failed = start(ServerApi.class);
        signIn(failed);
        waitFor(Duration.ofMillis(100), () -> failed.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        // The failed attempt leaves "automatic_backup_daily" empty, so the next opening tries
        // again.
        assertEquals("", preferences.getString("automatic_backup_daily", ""));
        preferences.edit().putString("server_url", url).commit();
        Robolectric.setupActivity(ActivityDatabase.class);
        ServerApi server = start(ServerApi.class);
        signIn(server);
        waitFor(Duration.ofMillis(100), server::isFinishing);
        // The backup by hand and the automatic one; the list is expected newest first, so entry 0
        // is the automatic backup.
        assertEquals(2, serverBackups().length());
        assertEquals("1", serverBackups().getJSONObject(0).getString("automatic"));
        assertEquals(new Functions(app).getDate(), preferences.getString("automatic_backup_daily", ""));
    }

    @Test
    public void whenTheServerRefuses() throws Exception {
        // No rate for an unknown currency
        assertEquals("false 1.0", rate("USD", "XYZ"));

        // A wrong password finds no DE4 user
        servers.app.addUser(EMAIL, "secret");
        Activity login = Robolectric.setupActivity(ActivityDailyExpenses4Login.class);
        ((EditText) login.findViewById(R.id.editEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editPassword)).setText("wrong");
        login.findViewById(R.id.buttonSend).performClick();
        waitFor(Duration.ofMillis(100), () -> app.getString(R.string.de4_message_not_found).equals(text(dialog(), R.id.textLine1)));

        // The right password, but the server can't store the upload: the day stays open for another try
        folder.mkdirs();
        // A plain file named uploads takes the place of the uploads folder, so the server cannot
        // store the upload and answers "Database not saved".
        assertTrue(new File(folder, "uploads").createNewFile());
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        login.findViewById(R.id.buttonSend).performClick();
        waitFor(Duration.ofMillis(100), () -> "Database not saved".equals(text(dialog(), R.id.textMessage)));
        assertEquals("", preferences.getString("date_migration_de4", ""));

        // The Google account chooser left without an account: the progress closes
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        login.findViewById(R.id.buttonGoogle).performClick();
        // The progress dialog is kept before signIn so that it can be checked as closed once the
        // chooser returns without an account.
        Dialog progress = dialog();
        signIn(login);
        assertFalse(progress.isShowing());

        // An account whose e-mail the server refuses: no user, so no backup; the mail is shared through the apps
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana", "com.google"));
        ServerApi server = fromDatabaseScreen(R.id.buttonCreate, 1);
        signIn(server);
        waitFor(Duration.ofMillis(100), () -> server.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        // The server refuses "ana" as an e-mail, and its message is shown as it came.
        assertEquals("Invalid email: ana", text(server, R.id.textMessage));

        ServerApi mail = fromDatabaseScreen(R.id.buttonCreate, 4);
        signIn(mail);
        waitFor(Duration.ofMillis(100), mail::isFinishing);
        // With no server user, the mail option shares database.sqlite through a chooser, and the
        // shared intent sits in EXTRA_INTENT.
        Intent share = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("database.sqlite", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutConnection() throws Exception {
        // Same closed-port trick as in the automatic backup test: every request below fails to
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            preferences.edit().putString("server_url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        assertEquals("false 1.0", rate("USD", "EUR"));

        ServerApi server = fromDatabaseScreen(R.id.buttonCreate, 1);
        signIn(server);
        // The backup that cannot reach the server ends with a message ending in "code = 5002".
        waitFor(Duration.ofMillis(100), () -> text(server, R.id.textMessage).endsWith("code = 5002"));

        Activity login = Robolectric.setupActivity(ActivityDailyExpenses4Login.class);
        ((EditText) login.findViewById(R.id.editEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        login.findViewById(R.id.buttonSend).performClick();
        // The login shows the ConnectException text from the failed request.
        waitFor(Duration.ofMillis(100), () -> text(dialog(), R.id.textMessage).contains("ConnectException"));
    }

    // ################ How a user gets there ################ //

    /** Opens the database screen, taps the create or search button, then the option at the position. */
    private ServerApi fromDatabaseScreen(int button, int option) {
        // The option list opens as a dialog, and the picked row starts ServerApi, which is fetched
        // by its class name and built.
        Robolectric.setupActivity(ActivityDatabase.class).findViewById(button).performClick();
        pick(R.id.listBackups, option);
        return start(ServerApi.class);
    }

    /** Taps the row at the position in the list of the dialog shown last. */
    private static void pick(int list, int position) {
        ((ListView) dialog().findViewById(list)).performItemClick(null, position, position);
    }

    private void startMain() {
        // The privacy policy is accepted first so that ActivityMain opens its main screen on
        // setup.
        preferences.edit().putBoolean("privacy_policy_accepted", true).commit();
        Robolectric.setupActivity(ActivityMain.class);
    }

    /** Plays the Google sign-in that the activity started, and hands its result back. */
    private void signIn(Activity activity) {
        // GoogleSignInActivity is built from the very request the activity started, and its result
        // code and data go back through receiveResult, as when the user returns from the chooser.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class, request).setup().get();
        shadowOf(activity).receiveResult(request, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
    }

    private <T extends Activity> T start(Class<T> type) {
        // Builds the activity from the next started intent of that class, so the intent's extras
        // reach it.
        return Robolectric.buildActivity(type, next(type.getName())).setup().get();
    }

    /** The next activity started of that class, or with that action. */
    private Intent next(String name) {
        // Takes intents from the app's queue of started activities until one matches by action or
        // by component class name; those skipped on the way are used up, so the order of calls
        // matters.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (name.equals(intent.getAction()) || intent.getComponent() != null && name.equals(intent.getComponent().getClassName()))
                return intent;
        }
        // Also reached when the queue is empty.
        throw new AssertionError(name + " was not started");
    }

    private String rate(String from, String to) throws InterruptedException {
        // A one-element array lets the lambda store the callback's result; waitFor then repeats
        // until it is set.
        String[] result = new String[1];
        // Nothing else is called on the request, so building it is enough to send it.
        new RequestExchangeRate(from, to, (success, rate) -> result[0] = success + " " + rate);
        waitFor(Duration.ofMillis(100), () -> result[0] != null);
        return result[0];
    }

    /** What the server holds: a call to its API, as the app makes it. */
    private JSONArray serverBackups() throws Exception {
        // The server's list of backups for the account, read through its API the same way the app
        // reads it.
        return dbApi("get_backups_from_user", new JSONObject().put("email", EMAIL)).getJSONArray("content");
    }

    private JSONObject dbApi(String call, JSONObject body) throws Exception {
        // The call name goes in the apicall parameter, and the JSON body is sent in the request.
        URL url = new URL(servers.getUrl() + "/www.server.example/api-db/dbAPI.php?apicall=" + call);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // setDoOutput makes the connection send a body, which turns the request into a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an HTTP error status, which fails the test.
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
