/*
 * Runs the Google Drive backup, restore and automatic backup jobs against the Drive served on
 * loopback by the servers of ServerJobs. On the app's side, each job starts the DriveV3 screen.
 * runDrive builds that screen and feeds it a played Google sign-in result, and finish waits for
 * its close button and returns its message. A second Drive client, built before each test, acts as
 * another device of the user: it creates folders and files and reads back what the app uploaded.
 * Position 2 in the destination lists is Drive.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.buyLicence;
import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.DriveV3;

/** The Google Drive jobs (backup, find and restore, automatic backup) against the replacement Drive on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest extends ServerJobs {

    private static final String EMAIL = "ana@example.com";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private Drive drive;

    @Before
    public void addGoogleAccount() {
        // The account is added before each test so the played sign-in finds it. The second client
        // sends a bearer token for the same account, and its root URL points at the loopback
        // server.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        // The user's Drive as another device of the user reaches it
        drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer token-" + EMAIL))
                .setRootUrl(servers.getUrl() + "/www.googleapis.com/").build();
    }

    @Test
    public void aBackupGoesToTheAppFolderOnceLicensed() throws Exception {
        ActivityDatabase screen = openDatabase();
        // Unlicensed, Drive stops at the benefits dialog, which is dismissed before the licence is
        // bought.
        choose(screen, R.id.buttonCreate, 2);
        assertNotNull(dialog().findViewById(R.id.textBenefits));
        dialog().dismiss();
        buyLicence();

        // No folder yet: the folder and the backup are created
        choose(screen, R.id.buttonCreate, 2);
        assertEquals(app.getString(R.string.message_file_uploaded), finish(runDrive()));
        // The only folder on the loopback Drive is the one the app created, so the first listed
        // folder is taken.
        File folder = drive.files().list().setQ("mimeType='" + FOLDER + "'").execute().getFiles().get(0);
        assertEquals(app.getString(R.string.app_name), folder.getName());
        assertArrayEquals(database(), content(folder.getId(), "database.sqlite"));

        // A folder of the old name is renamed, and the backup in it overwritten
        drive.files().update(folder.getId(), new File().setName(app.getString(R.string.app_folder_old))).execute();
        // A new account changes the database file, so equal contents afterwards show that the
        // upload replaced the old backup.
        new Database(app).writeAccount(0, "Card", "", 0, "-", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        choose(screen, R.id.buttonCreate, 2);
        assertEquals(app.getString(R.string.message_file_uploaded), finish(runDrive()));
        assertEquals(app.getString(R.string.app_name), drive.files().get(folder.getId()).execute().getName());
        // The same folder id holds a single file: the app renamed the old-named folder rather than
        // making another, and overwrote the backup.
        assertEquals(List.of("database.sqlite"), names(folder.getId()));
        assertArrayEquals(database(), content(folder.getId(), "database.sqlite"));
    }

    @Test
    public void aDriveBackupIsFoundAndRestored() throws Exception {
        buyLicence();
        int accounts = new Database(app).getListAccounts().size();
        // The backup holds the database as it was before the extra account, so restoring it brings
        // the account count back.
        upload(appFolder(), "database.sqlite", database());
        new Database(app).writeAccount(0, "Card", "", 0, "-", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);

        choose(openDatabase(), R.id.buttonSearch, 2);
        runDrive();
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        ListView list = dialog().findViewById(R.id.listBackups);
        // The tap passes a real row view from the adapter. A confirmation dialog, recognised by
        // buttonCancel, is awaited before OK.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> dialog().findViewById(R.id.buttonCancel) != null);
        dialog().findViewById(R.id.buttonOk).performClick();

        assertEquals(accounts, new Database(app).getListAccounts().size());
    }

    @Test
    public void theAutomaticBackupGoesToDriveKeepingTheEightNewest() throws Exception {
        buyLicence();
        String folder = appFolder();
        // Worked count: nine dated files plus today's make ten. The wait ends once nine are left,
        // with today's among them and day 01 gone.
        for (int day = 1; day <= 9; day++) upload(folder, "database_2020-01-0" + day + ".sqlite", new byte[1]);
        // Signed in before; then Drive is chosen for the automatic backups, over any connection
        Robolectric.buildActivity(GoogleSignInActivity.class).create();
        ActivityDatabase screen = openDatabase();
        pick(screen, R.id.spinnerSendTo, 2);
        pick(screen, R.id.spinnerConnection, 1);

        // Opening the screen a second time runs the automatic backup, which starts DriveV3 like a
        // manual one.
        openDatabase();
        DriveV3 automatic = runDrive();
        waitFor(() -> automatic.isFinishing() && names(folder).size() == 9);

        String today = "database_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".sqlite";
        assertTrue(names(folder).contains(today));
        assertFalse(names(folder).contains("database_2020-01-01.sqlite"));
        assertEquals(2, preferences.getInt("backup_platform", 0));
    }

    @Test
    public void aFailedSignInOrCallIsShown() throws Exception {
        buyLicence();
        ActivityDatabase screen = openDatabase();
        // Without the account the played sign-in fails, and DriveV3 reports the authentication
        // error.
        AccountManager.get(app).removeAccountExplicitly(new Account(EMAIL, "com.google"));
        choose(screen, R.id.buttonCreate, 2);
        assertEquals(app.getString(R.string.message_authentication_error), finish(runDrive()));

        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        // With server_url pointing where the call cannot be served, the message begins with the
        // name of the failing step.
        preferences.edit().putString("server_url", "http://127.0.0.1:1").commit();
        choose(screen, R.id.buttonCreate, 2);
        assertTrue(finish(runDrive()).startsWith("searchAppFolder(): "));
    }

    /** The DriveV3 screen that the app started, with Google's sign-in played and its result handed back. */
    private DriveV3 runDrive() {
        // The DriveV3 intent must be taken before the screen is built, because building it queues
        // the sign-in intent next.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DriveV3.class.getName(), intent.getComponent().getClassName());
        DriveV3 screen = Robolectric.buildActivity(DriveV3.class, intent).setup().get();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        ActivityController<GoogleSignInActivity> google = Robolectric.buildActivity(GoogleSignInActivity.class, signIn).create();
        // The sign-in activity's result code and intent are handed back to DriveV3 as the answer
        // to the sign-in intent it started.
        shadowOf(screen).receiveResult(signIn, shadowOf(google.get()).getResultCode(), shadowOf(google.get()).getResultIntent());
        return screen;
    }

    /** Waits until the screen can be closed; its message. */
    private static String finish(DriveV3 screen) throws InterruptedException {
        // The message is read once the close button shows, which is taken as the end of the job.
        waitFor(() -> screen.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        return ((TextView) screen.findViewById(R.id.textMessage)).getText().toString();
    }

    private byte[] database() throws IOException {
        // Bytes of the app's database file, compared with what Drive holds.
        return Files.readAllBytes(app.getDatabasePath("database").toPath());
    }

    private String appFolder() throws IOException {
        // A folder named after the app in the root, placed where the app looks for it.
        File folder = new File().setName(app.getString(R.string.app_name)).setMimeType(FOLDER).setParents(List.of("root"));
        return drive.files().create(folder).execute().getId();
    }

    private void upload(String folder, String name, byte[] data) throws IOException {
        File file = new File().setName(name).setMimeType("text/plain").setParents(Collections.singletonList(folder));
        drive.files().create(file, new ByteArrayContent("text/plain", data)).execute();
    }

    private List<String> names(String folder) {
        try {
            // A failed listing gives an empty list, so waitFor predicates can poll without
            // throwing before anything exists.
            return drive.files().list().setQ("'" + folder + "' in parents").execute().getFiles().stream().map(File::getName).collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    private byte[] content(String folder, String name) throws IOException {
        // Finds the file by name inside the folder and takes the first match.
        String id = drive.files().list().setQ("name = '" + name + "' and '" + folder + "' in parents").execute().getFiles().get(0).getId();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drive.files().get(id).executeMediaAndDownloadTo(out);
        return out.toByteArray();
    }
}
