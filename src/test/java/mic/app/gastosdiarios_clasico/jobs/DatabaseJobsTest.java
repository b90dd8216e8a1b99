/*
 * Drives the database settings screen through Robolectric the way a user would, then checks the
 * stored preferences, the backups folder on the device and the database tables. Most tests begin
 * with openScreen, which creates the default accounts when that table is empty and then builds
 * ActivityDatabase. Tests whose job depends on the main screen's start begin with startMain
 * instead. Dialogs are worked through pick, which taps a list row in the dialog on top between
 * idle calls, and longer jobs are awaited with waitFor. Purchases recorded during a test are
 * cleared after it.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.buyLicence;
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
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityShowPhotos;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.utils.Functions;
import media.MediaStoreProvider;

/**
 * Settings → database (ActivityDatabase with FragmentDatabase), as a user works it: the automatic
 * backup and its settings, device backups found, restored and deleted, reset, details, test data.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly to check what each screen choice stored, such as backup_period, backup_send_to
     * or backup_connection.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    /**
     * Four bytes written into every file these tests create, so a moved file can be recognised by
     * its length of 4.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    /**
     * Folder where device backups land; automaticBackups and deleteBackups both work on it, and it
     * is not cleared between the steps of one test.
     */
    private final File backups = new FileManager(app).getFolderBackups();

    @After
    public void tearDown() {
        // Clears purchases recorded through TestPurchases so that a licence bought in one test is
        // not seen by the next.
        TestPurchases.clear();
    }

    // Settings → database: the start made today's backup and the screen shows its date
    @Test
    public void theDatabaseSettingOpensTheScreenWithTheLastBackup() {
        ActivityMain main = startMain();
        main.findViewById(R.id.buttonSettings).performClick();
        idle();
        RecyclerView settings = main.findViewById(R.id.recyclerSettings);
        // Row 9 of the settings list may be off screen. Scrolling first lets the RecyclerView bind
        // it, since findViewHolderForAdapterPosition returns null for a row that has no bound
        // view.
        settings.scrollToPosition(9);
        idle();
        settings.findViewHolderForAdapterPosition(9).itemView.performClick();
        // Robolectric records the started intent instead of launching the screen, so the test
        // builds ActivityDatabase from that same intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDatabase.class.getName(), intent.getComponent().getClassName());

        ActivityDatabase screen = Robolectric.buildActivity(ActivityDatabase.class, intent).setup().get();
        idle();
        // After the main start and this opening, the folder holds exactly one dated backup, the
        // one made today.
        assertEquals(1, automaticBackups().length);
        // Only the start of the label is compared, because the shown text carries more after the
        // date.
        assertTrue(text(screen, R.id.textLastBackup).startsWith(new Functions(app).getDate()));
    }

    // A backup is made on opening only when its period is due; a change restarts it
    @Test
    public void theAutomaticBackupIsMadeWhenItsPeriodIsDue() {
        ActivityDatabase screen = openScreen();
        assertEquals(1, automaticBackups().length);
        // The files are gone but today's backup is already recorded, so the second opening must
        // not make another one.
        deleteBackups();
        openScreen();
        assertEquals(0, automaticBackups().length); // done today

        screen.findViewById(R.id.spinnerBackup).performClick();
        // Position 2 of the period list is stored as backup_period 2, and the spinner then shows
        // the weekly label.
        pick(R.id.listView, 2); // weekly
        assertEquals(2, preferences.getInt("backup_period", -1));
        assertEquals(app.getString(R.string.weekly), text(screen, R.id.spinnerBackup));
        // The changed period counts as due again, so this opening writes a new dated backup even
        // though one was made today.
        screen = openScreen();
        assertEquals(1, automaticBackups().length);

        screen.findViewById(R.id.spinnerBackup).performClick();
        pick(R.id.listView, 0); // never
        // With the period set to never, the destination row is hidden and a later opening makes no
        // backup.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layoutSendTo).getVisibility());
        deleteBackups();
        openScreen();
        assertEquals(0, automaticBackups().length);
    }

    // Automatic backups on the device: the eight newest automatic backups stay, a manual one is never counted
    @Test
    public void theAutomaticBackupKeepsTheEightNewest() throws Exception {
        // Nine dated backups whose modification time grows by 86,400,000 ms, one day, per day
        // number, so day 09 is the newest and day 01 the oldest.
        for (int day = 1; day <= 9; day++) {
            File file = new File(backups, "database_2020-01-0" + day + ".sqlite");
            assertTrue(file.createNewFile());
            file.setLastModified(1577836800000L + day * 86400000L);
        }
        // The manual backup gets modification time 0, older than all nine, so its survival shows
        // that the pruning leaves manual backups out.
        assertTrue(new File(backups, "database.sqlite").createNewFile());
        new File(backups, "database.sqlite").setLastModified(0);

        openScreen();

        // Worked count: the nine old files plus today's make ten dated backups. Keeping eight
        // drops days 01 and 02, so nine names remain and, sorted, database.sqlite comes before day
        // 03.
        String[] names = backups.list();
        Arrays.sort(names);
        assertEquals(9, names.length);
        assertEquals("database.sqlite", names[0]);
        assertEquals("database_2020-01-03.sqlite", names[1]);
    }

    // Unlicensed, the device is the only destination and the only backup place
    @Test
    public void withoutALicenceOnlyTheDeviceIsOffered() {
        ActivityDatabase screen = openScreen();
        // Positions 1 to 3 of the destination list are the paid places. Unlicensed, each one shows
        // the licence benefits dialog instead of being stored.
        for (int destination = 1; destination <= 3; destination++) {
            screen.findViewById(R.id.spinnerSendTo).performClick();
            pick(R.id.listView, destination);
            assertNotNull(dialog().findViewById(R.id.textBenefits));
        }
        assertEquals(0, preferences.getInt("backup_send_to", 0));

        screen.findViewById(R.id.buttonCreate).performClick();
        // Like the paid destinations, it stops at the benefits dialog, and no screen is started
        // for it.
        pick(R.id.listBackups, 2); // Drive
        assertNotNull(dialog().findViewById(R.id.textBenefits));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // Licensed, Server and Drive need a Google sign-in, Dropbox a linked account
    @Test
    public void aLicensedUserSendsBackupsWhereHeIsSignedIn() {
        buyLicence();
        ActivityDatabase screen = openScreen();
        // Without a Google account, positions 2 and 3 show the manual-backup-required message,
        // leave backup_send_to at 0 and keep the connection row hidden.
        for (int destination = 2; destination <= 3; destination++) {
            screen.findViewById(R.id.spinnerSendTo).performClick();
            pick(R.id.listView, destination);
            assertEquals(app.getString(R.string.manual_backup_required_01), text(dialog(), R.id.textLine1));
        }
        assertEquals(0, preferences.getInt("backup_send_to", 0));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layoutConnection).getVisibility());

        // A Google account on the device plus a completed GoogleSignInActivity give the app a
        // signed-in user before Server is picked.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        Robolectric.buildActivity(GoogleSignInActivity.class, GoogleSignIn.getClient(app, null).getSignInIntent()).setup();
        screen.findViewById(R.id.spinnerSendTo).performClick();
        pick(R.id.listView, 1); // Server
        assertEquals(1, preferences.getInt("backup_send_to", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutConnection).getVisibility());
        // Choosing the new destination leaves automatic_backup_daily as an empty string.
        assertEquals("", preferences.getString("automatic_backup_daily", null));

        screen.findViewById(R.id.spinnerConnection).performClick();
        // The connection list stores its position in backup_connection, and the spinner shows the
        // matching label.
        pick(R.id.listView, 1);
        assertEquals(1, preferences.getInt("backup_connection", 0));
        assertEquals(app.getString(R.string.database_backup_connection_02), text(screen, R.id.spinnerConnection));
    }

    // Backup → device copies the database to backups/database.sqlite and says where
    @Test
    public void aBackupToTheDeviceIsSaved() {
        ActivityDatabase screen = openScreen();
        screen.findViewById(R.id.buttonCreate).performClick();
        // Position 0 of the backup places list is the device. The result dialog's second line
        // holds the full path of the written file.
        pick(R.id.listBackups, 0);
        File file = new File(backups, "database.sqlite");
        assertTrue(file.length() > 0);
        assertEquals(file.getAbsolutePath(), text(dialog(), R.id.textLine2));
    }

    // A device backup is found and restored (rows as they were), then all are deleted
    @Test
    public void aDeviceBackupIsFoundRestoredAndDeleted() throws Exception {
        Database database = new Database(app);
        // One movement before the backup and a second one after it: a correct restore brings
        // table_movements back from 2 rows to 1.
        writeMovement(database, "Lunch");
        ActivityDatabase screen = openScreen();
        screen.findViewById(R.id.buttonCreate).performClick();
        pick(R.id.listBackups, 0);
        writeMovement(database, "Dinner");

        search(screen);
        // The restore asks for confirmation first; OK runs it, and an information message follows.
        pick(R.id.listBackups, 0); // the newest, database.sqlite
        assertEquals(app.getString(R.string.message_question_04), text(dialog(), R.id.textBody));
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(app.getString(R.string.message_information_02), text(dialog(), R.id.textLine1));
        // A fresh Database is opened so the count is read from the restored file.
        assertEquals(1, new Database(app).getCount("table_movements", "rows"));

        search(screen);
        // The list dialog is kept so its adapter can be checked after Delete all, which empties
        // both the folder and this same list.
        Dialog list = dialog();
        list.findViewById(R.id.buttonDeleteAll).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(0, backups.list().length);
        assertEquals(0, ((ListView) list.findViewById(R.id.listBackups)).getAdapter().getCount());
    }

    // Reset empties the user's data and brings back the default account
    @Test
    public void resetEmptiesTheDatabase() throws Exception {
        Database database = new Database(app);
        writeMovement(database, "Lunch");
        ActivityDatabase screen = openScreen();
        screen.findViewById(R.id.buttonReset).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        // The toast is awaited with waitFor before the tables are read, since the end of the reset
        // is seen only through it.
        waitFor(() -> app.getString(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(database.isTableEmpty("table_movements"));
        // Reset leaves the accounts table non-empty because the default account is written back.
        assertFalse(database.isTableEmpty("table_accounts"));
    }

    // The details count rows and columns; three taps on the version fill test data
    @Test
    public void theDetailsShowTheTablesAndHideTheTestMode() throws Exception {
        ActivityDatabase screen = openScreen();
        screen.findViewById(R.id.buttonDetails).performClick();
        Dialog details = dialog();
        assertEquals("0", text(details, R.id.database_row_1));
        // The expected column count is read from the database itself rather than fixed.
        assertEquals(String.valueOf(new Database(app).getCount("table_movements", "cols")), text(details, R.id.database_col_1));
        assertTrue(text(details, R.id.textVersion).endsWith(" 30"));
        // Three taps on the version line, not one, open the test-mode question.
        for (int tap = 0; tap < 3; tap++) details.findViewById(R.id.textVersion).performClick();
        idle();
        assertEquals("Activate test mode?", text(dialog(), R.id.textBody));
        dialog().findViewById(R.id.buttonOk).performClick();
        // The toast is awaited before counting; the filled table must then hold more than 90
        // movements.
        waitFor(() -> app.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));
        int rows = new Database(app).getCount("table_movements", "rows");
        assertTrue(rows > 90);

        // With movements, the test mode refuses
        screen.findViewById(R.id.buttonDetails).performClick();
        details = dialog();
        assertEquals(String.valueOf(rows), text(details, R.id.database_row_1));
        // Now that movements exist, the same three taps show the refusal message instead of the
        // question.
        for (int tap = 0; tap < 3; tap++) details.findViewById(R.id.textVersion).performClick();
        idle();
        assertEquals(app.getString(R.string.message_attention_20), text(dialog(), R.id.textLine1));
    }

    // The start moves the files an older version left behind into the app's folders and empties the
    // temporary one
    @Test
    public void theStartMovesFilesLeftInOldFolders() throws Exception {
        // Registers a media store provider so that images inserted under DCIM through the content
        // resolver exist during the start.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        FileManager fileManager = new FileManager(app);
        // A leftover in the temporary folder, which the start must empty.
        write(new File(fileManager.getFolderTemporary(), "jsonDatabase.txt"));
        String old = app.getString(R.string.app_folder_old);
        File root = new File(Environment.getExternalStorageDirectory(), old);
        // Files under the old folder name in external storage: a backup, a document, an image and
        // a file in the old temp folder.
        for (String name : new String[]{"backup.db", "notes.txt", "images/receipt.jpg", "temp/x.tmp"}) {
            write(new File(root, name));
        }
        // Photos of the old album in DCIM, as the media store holds them; the Pictures folder has the second already
        for (String name : new String[]{"camera.jpg", "a_camera.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + old + "/");
            // Each photo is inserted with a relative path in the old DCIM album and then given the
            // four bytes through its content URI.
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                out.write(IMAGE);
            }
        }
        // Pictures already holds a_camera.jpg; the assertions below check only that camera.jpg
        // arrives with its bytes.
        write(new File(fileManager.getFolderPictures(), "a_camera.jpg"));

        startMain();

        // After the start the temporary folder is empty, backup.db is in backups, notes.txt is in
        // documents, and receipt.jpg and camera.jpg are in pictures with 4 bytes each.
        assertEquals(0, fileManager.getFolderTemporary().list().length);
        assertTrue(new File(fileManager.getFolderBackups(), "backup.db").exists());
        assertTrue(new File(fileManager.getFolderDocuments(), "notes.txt").exists());
        assertEquals(IMAGE.length, new File(fileManager.getFolderPictures(), "receipt.jpg").length());
        assertEquals(IMAGE.length, new File(fileManager.getFolderPictures(), "camera.jpg").length());
        // Only the images folder, now empty, stays under the old root; the loose files and the
        // temp folder are gone.
        assertEquals("[images]", Arrays.toString(root.list()));
        assertEquals(0, new File(root, "images").list().length);
    }

    // A photo an older version left to insert reaches the photos of its movement
    @Test
    public void aMovementShowsItsPhotoFromThePicturesFolder() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A photo file in the insert-images folder, under the name the movement below refers to.
        File left = new File(new FileManager(app).getFolderInsertImages(), "2021-05-18_05-07-16.jpg");
        write(left);
        Database database = new Database(app);
        database.createAccounts(false);
        String date = new Functions(app).getDate();
        // The movement carries left.getName(), so the photos screen can find the photo by that
        // name.
        database.writeMovement(0, database.getListAccounts().get(0), "Food", "12", "-", "", date, "01:00 pm",
                database.getUniqueDateIdx(date, "01:00 pm"), left.getName(), "", true, false);

        ActivityMain main = startMain();
        // The start has moved the photo out of the insert-images folder.
        assertFalse(left.exists());
        main.findViewById(R.id.buttonMovements).performClick();
        idle();
        ((ListView) main.findViewById(R.id.listReports)).performItemClick(null, 0, 0);
        // Tapping the first movement started the photos screen; its intent is taken from the main
        // screen and built here.
        Activity photos = Robolectric.buildActivity(ActivityShowPhotos.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = photos.findViewById(R.id.listPhotos);
        // The adapter's first row is built directly so the drawable in its image view can be read.
        View row = list.getAdapter().getView(0, null, list);
        Drawable photo = ((ImageView) row.findViewById(R.id.photoView)).getDrawable();
        assertEquals(2000, ((BitmapDrawable) photo).getBitmap().getWidth()); // not image_not_found
    }

    private ActivityMain startMain() {
        // commit() writes the accepted flag synchronously, so it is stored before setup() runs the
        // main screen's start.
        preferences.edit().putBoolean("privacy_policy_accepted", true).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    // The database exists, as the main screen's start leaves it
    private ActivityDatabase openScreen() {
        Database database = new Database(app);
        // Accounts are created only when the table is empty, so later calls do not run
        // createAccounts again.
        if (database.isTableEmpty("table_accounts")) database.createAccounts(false);
        ActivityDatabase screen = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        idle();
        return screen;
    }

    private void search(ActivityDatabase screen) throws Exception {
        screen.findViewById(R.id.buttonSearch).performClick();
        // Position 0 searches the device. The found backups come in a new dialog, which is awaited
        // until its Delete all button exists.
        pick(R.id.listBackups, 0);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.buttonDeleteAll) != null);
    }

    private void writeMovement(Database database, String detail) {
        // A movement needs an account, so the first listed account receives it.
        if (database.isTableEmpty("table_accounts")) database.createAccounts(false);
        String account = database.getListAccounts().get(0);
        // Each movement gets today's date and a fixed time, and getUniqueDateIdx gives it an index
        // for that date and time.
        String date = new Functions(app).getDate();
        database.writeMovement(0, account, "Food", "12", "-", detail, date, "01:00 pm",
                database.getUniqueDateIdx(date, "01:00 pm"), "", "", true, false);
    }

    private static void write(File file) throws Exception {
        // Parent folders are created first so that nested paths such as images/receipt.jpg can be
        // written.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(IMAGE);
        }
    }

    private String[] automaticBackups() {
        // Dated names are 26 characters: "database_" is 9, a date such as 2020-01-01 is 10 and
        // ".sqlite" is 7. The manual database.sqlite has 15, so it is never counted.
        return backups.list((folder, name) -> name.length() == 26);
    }

    private void deleteBackups() {
        // Deletes each file listed in the backups folder, manual ones included.
        for (File file : backups.listFiles()) file.delete();
    }

    // Taps a row of the list in the dialog on top
    private static void pick(int list, int position) {
        // The first idle lets the dialog appear, and the second lets the tap's work run before the
        // caller asserts.
        idle();
        ((ListView) dialog().findViewById(list)).performItemClick(null, position, 0);
        idle();
    }
}
