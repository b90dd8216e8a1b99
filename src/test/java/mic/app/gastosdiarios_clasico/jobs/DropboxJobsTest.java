package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.buyLicence;
import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.text;
import static mic.app.gastosdiarios_clasico.jobs.Steps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.dialogs.DialogBackups;
import mic.app.gastosdiarios_clasico.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;

/** The Dropbox jobs (settings, login, backups, restore, documents) against the replacement Dropbox on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest extends ServerJobs {

    private static final String EMAIL = "ana@example.com";

    @Test
    public void enablingOpensTheLoginAndDisablingForgetsTheToken() {
        // The stored token must be removed when Dropbox is turned off below.
        preferences.edit().putString("ACCESS_KEY", servers.dropbox.issueToken(EMAIL)).commit();
        Activity settings = Robolectric.buildActivity(ActivityDropboxSettings.class).setup().get();

        settings.findViewById(R.id.textEnabled).performClick();
        // Turning Dropbox on stores dropbox 1, dropbox_action 2 and the show-message flag, and
        // queues the login screen.
        assertEquals(1, preferences.getInt("dropbox", 0));
        assertEquals(2, preferences.getInt("dropbox_action", 0));
        assertTrue(preferences.getBoolean("dropbox_show_message", false));
        assertEquals(ActivityDropboxLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.textDisabled).performClick();
        assertEquals(0, preferences.getInt("dropbox", 1));
        // Turning it off sets dropbox to 0 and removes ACCESS_KEY altogether.
        assertFalse(preferences.contains("ACCESS_KEY"));
    }

    @Test
    public void theLoginStoresTheTokenThatDropboxGives() throws Exception {
        // Enabling from the settings queues the login screen that startLogin builds.
        Robolectric.buildActivity(ActivityDropboxSettings.class).setup().get().findViewById(R.id.textEnabled).performClick();
        ActivityController<ActivityDropboxLogin> login = startLogin();

        signIn(login, EMAIL);

        String token = preferences.getString("ACCESS_KEY", "");
        // The stored token is checked against the loopback Dropbox: it must belong to the account
        // that signed in.
        assertEquals(EMAIL, account(token).users().getCurrentAccount().getEmail());
        // No log line may contain the token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        assertEquals(1, preferences.getInt("dropbox", 0));
        assertTrue(preferences.getBoolean("dropbox_continue", false));
        // Opened from the settings, the screen stays with its message
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void aFailedLoginLeavesDropboxOff() throws Exception {
        Robolectric.buildActivity(ActivityDropboxSettings.class).setup().get().findViewById(R.id.textEnabled).performClick();

        // null makes signIn come back from the browser without signing in.
        signIn(startLogin(), null);

        assertFalse(preferences.contains("ACCESS_KEY"));
        assertEquals(0, preferences.getInt("dropbox", 1));
        assertFalse(preferences.getBoolean("dropbox_continue", true));
    }

    @Test
    public void theChosenFolderIsKept() {
        Activity settings = Robolectric.buildActivity(ActivityDropboxSettings.class).setup().get();
        // The app-folder radio stores position 1 and the folder name from app_folder_v3.
        settings.findViewById(R.id.radioFolderApp).performClick();
        assertEquals(1, preferences.getInt("dropbox_folder_position", 0));
        assertEquals(app.getString(R.string.app_folder_v3), preferences.getString("dropbox_folder_name", ""));

        // A new settings screen reads the stored position and checks the same radio.
        settings = Robolectric.buildActivity(ActivityDropboxSettings.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radioFolderApp)).isChecked());
    }

    @Test
    public void aBackupGoesToDropboxOnceLicensed() throws Exception {
        String token = login();
        ActivityDatabase screen = openDatabase();
        // Unlicensed, Dropbox stops at the benefits dialog, which is dismissed before the licence
        // is bought.
        choose(screen, R.id.buttonCreate, 3);
        assertNotNull(dialog().findViewById(R.id.textBenefits));
        dialog().dismiss();
        buyLicence();

        choose(screen, R.id.buttonCreate, 3);
        Dialog dialog = dialog();
        // The close button showing is taken as the end of the upload. The dialog then holds the
        // account email and a message that starts with the uploaded text.
        waitFor(() -> dialog.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);

        // Downloaded through the account client, the backup must equal the app's database file
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("database").toPath()), download(token, "database.sqlite"));
        assertEquals(EMAIL, text(dialog, R.id.textEmail));
        assertTrue(text(dialog, R.id.textMessage).startsWith(app.getString(R.string.message_file_uploaded)));
        assertEquals(3, preferences.getInt("backup_platform", 0));
    }

    @Test
    public void aDropboxBackupIsFoundAndRestored() throws Exception {
        String token = login();
        buyLicence();
        File file = app.getDatabasePath("database");
        int accounts = new Database(app).getListAccounts().size();
        // The backup is uploaded before the extra account is written, so restoring it brings the
        // account count back.
        account(token).files().uploadBuilder(folder() + "/database.sqlite").uploadAndFinish(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        new Database(app).writeAccount(0, "Card", "", 0, "-", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);

        choose(openDatabase(), R.id.buttonSearch, 3);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        ListView list = dialog().findViewById(R.id.listBackups);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The confirmation dialog is awaited before OK.
        waitFor(() -> dialog().findViewById(R.id.buttonOk) != null);
        dialog().findViewById(R.id.buttonOk).performClick();

        assertEquals(accounts, new Database(app).getListAccounts().size());

        // The process ends while the list is shown: the screen comes back without it, as the list has no caller left
        ActivityController<ActivityDatabase> shown = Robolectric.buildActivity(ActivityDatabase.class).setup();
        choose(shown.get(), R.id.buttonSearch, 3);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        Bundle state = new Bundle();
        // Saving the state and rebuilding from the Bundle plays the process ending; the rebuilt
        // screen must hold no DialogBackups fragment.
        shown.saveInstanceState(state);
        ActivityDatabase again = Robolectric.buildActivity(ActivityDatabase.class).setup(state).get();
        idle();
        assertTrue(again.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogBackups));

        // A backup deleted from another device after the list came: the error shows, and no restore is offered
        choose(openDatabase(), R.id.buttonSearch, 3);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        // The file is deleted after the list was fetched, so the tap reaches a backup that is no
        // longer there.
        account(token).files().deleteV2(folder() + "/database.sqlite");
        list = dialog().findViewById(R.id.listBackups);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog failed = dialog();
        waitFor(() -> failed.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        assertTrue(text(failed, R.id.textMessage).contains(app.getString(R.string.message_dropbox_05)));
        // The error dialog stays on top, and no restore question follows it.
        assertSame(failed, dialog());
    }

    @Test
    public void theBackupWaitingForTheLoginRunsAfterIt() throws Exception {
        buyLicence();
        ActivityController<ActivityDatabase> screen = Robolectric.buildActivity(ActivityDatabase.class).setup();
        // With no token, choosing Dropbox stores dropbox_action 2 and queues the login. The
        // database screen is then paused while the login is in front.
        choose(screen.get(), R.id.buttonCreate, 3);
        assertEquals(2, preferences.getInt("dropbox_action", 0));
        screen.pause();
        ActivityController<ActivityDropboxLogin> login = startLogin();

        signIn(login, EMAIL);
        // Opened for a waiting backup, the login screen finishes, unlike when it is opened from
        // the settings.
        assertTrue(login.get().isFinishing());
        screen.resume();

        String token = preferences.getString("ACCESS_KEY", "");
        // Resuming the database screen runs the waiting backup, and the upload is awaited through
        // the account's folder listing.
        waitFor(() -> names(token).contains("database.sqlite"));
        // dropbox_continue is cleared once the waiting backup has run.
        assertFalse(preferences.getBoolean("dropbox_continue", true));
    }

    @Test
    public void theExportedSpreadsheetIsUploaded() throws Exception {
        String token = login();
        preferences.edit().putBoolean("privacy_policy_accepted", true).commit();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.buttonMovements).performClick();
        // Export is tapped while the movements screen is open, and its confirmation is accepted.
        main.findViewById(R.id.buttonExport).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();

        Dialog dialog = dialog();
        waitFor(() -> dialog.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        // The file name is the message's second paragraph, after a blank line.
        String name = text(dialog, R.id.textMessage).split("\n\n")[1];
        assertTrue(name.endsWith(".xls"));
        // The exported file in the documents folder and the one in Dropbox must be equal.
        assertArrayEquals(Files.readAllBytes(new File(new FileManager(app).getFolderDocuments(), name).toPath()), download(token, name));
    }

    @Test
    public void theAutomaticBackupGoesToDropboxKeepingTheEightNewest() throws Exception {
        String token = login();
        buyLicence();
        // Nine one-byte dated backups, days 01 to 09, are put in the app folder.
        for (int day = 1; day <= 9; day++)
            account(token).files().uploadBuilder(folder() + "/database_2020-01-0" + day + ".sqlite").uploadAndFinish(new ByteArrayInputStream(new byte[1]));
        ActivityDatabase screen = openDatabase();
        // Dropbox is chosen for the automatic backup, and position 1 allows any connection.
        pick(screen, R.id.spinnerSendTo, 3);
        pick(screen, R.id.spinnerConnection, 1);

        // The second opening runs the automatic backup, and its dialog is awaited until it closes.
        openDatabase();
        Dialog dialog = dialog();
        waitFor(() -> !dialog.isShowing());

        List<String> names = names(token);
        // Worked count: nine old backups plus today's make ten. Eight stay, so days 01 and 02 go,
        // while day 09 stays beside today's backup, the one name that does not start with
        // database_2020.
        assertEquals(8, names.size());
        assertTrue(names.contains("database_2020-01-09.sqlite"));
        assertFalse(names.contains("database_2020-01-02.sqlite"));
        assertTrue(names.stream().anyMatch(name -> !name.startsWith("database_2020")));
        assertEquals(3, preferences.getInt("backup_platform", 0));
    }

    @Test
    public void errorsOfTheCallsAreShownAndABadTokenIsDropped() throws Exception {
        buyLicence();
        // A token Dropbox no longer knows: the user is asked to log in again, the token stays
        preferences.edit().putString("ACCESS_KEY", "expired0token").putInt("dropbox", 1).commit();
        choose(openDatabase(), R.id.buttonSearch, 3);
        Dialog expired = dialog();
        waitFor(() -> expired.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        assertTrue(text(expired, R.id.textMessage).contains(app.getString(R.string.message_dropbox_03)));
        assertTrue(preferences.contains("ACCESS_KEY"));

        // A malformed token is dropped, and Dropbox is off
        preferences.edit().putString("ACCESS_KEY", "bad token").commit();
        choose(openDatabase(), R.id.buttonCreate, 3);
        waitFor(() -> !preferences.contains("ACCESS_KEY"));
        assertEquals(0, preferences.getInt("dropbox", 1));

        // A backup that is not there
        login();
        // With a freshly issued token and an empty folder, the search reports the not-found
        // message.
        ActivityDatabase screen = openDatabase();
        choose(screen, R.id.buttonSearch, 3);
        Dialog empty = dialog();
        waitFor(() -> empty.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        assertTrue(text(empty, R.id.textMessage).contains(app.getString(R.string.message_dropbox_05)));
    }

    /** A token that the replacement gave for the account, stored as the login stores it. */
    private String login() {
        // Issued by the loopback Dropbox for the account, so calls made with it are accepted.
        String token = servers.dropbox.issueToken(EMAIL);
        preferences.edit().putString("ACCESS_KEY", token).putInt("dropbox", 1).commit();
        return token;
    }

    private ActivityController<ActivityDropboxLogin> startLogin() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The login screen must be the next queued activity, and it is built from that intent.
        assertEquals(ActivityDropboxLogin.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityDropboxLogin.class, intent).setup();
    }

    /**
     * Plays the browser's part of the login that the SDK's AuthActivity starts: the user signs in as email on
     * Dropbox's page, whose redirect returns to the app; with no email, the user comes back without signing in.
     */
    private void signIn(ActivityController<ActivityDropboxLogin> login, String email) throws IOException {
        // AuthActivity is the activity the login screen started, and the login screen is paused
        // behind it.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        login.pause();
        // idle lets AuthActivity send the browser intent, a VIEW intent for the authorization
        // page.
        idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        if (email != null) {
            // The page URL is rewritten to the loopback server and given the email. Redirects are
            // not followed, so the Location header, the redirect back into the app, can be handed
            // to AuthActivity as a new intent.
            URL page = new URL(browser.getDataString().replace("https://", servers.getUrl() + "/") + "&email=" + email);
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setInstanceFollowRedirects(false);
            auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
        } else {
            // Pausing and resuming AuthActivity as the top activity plays a return from the
            // browser with no redirect.
            auth.pause().resume().topActivityResumed(true);
        }
        assertTrue(auth.get().isFinishing());
        // Resuming the login screen lets it read what AuthActivity recorded.
        login.resume();
    }

    private String folder() {
        // The app's Dropbox folder path: "/" followed by the app name.
        return "/" + app.getString(R.string.app_name);
    }

    /** The account's own client, as another device of the user would reach the replacement. */
    private DbxClientV2 account(String token) {
        return new DbxClientV2(DbxRequestConfig.newBuilder("test").withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replace("https://", servers.getUrl() + "/"), headers, streaming);
            }
        }).build(), token);
    }

    private List<String> names(String token) {
        try {
            // Any failure gives an empty list, so waitFor can poll before the folder exists.
            return account(token).files().listFolder(folder()).getEntries().stream().map(Metadata::getName).collect(Collectors.toList());
        } catch (Exception e) {
            return List.of();
        }
    }

    private byte[] download(String token, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Downloads the named file from the app folder into memory.
        account(token).files().download(folder() + "/" + name).download(out);
        return out.toByteArray();
    }
}
