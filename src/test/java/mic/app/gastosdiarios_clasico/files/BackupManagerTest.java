package mic.app.gastosdiarios_clasico.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Device backups: a backup copied back over the live database brings back what was saved, and
 * the automatic backup runs once in its period.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDeviceBackupRestoresWhatWasSaved() {
        Database database = new Database(context);
        database.createAccounts(false);
        BackupManager backupManager = new BackupManager(context);

        assertEquals("success", backupManager.createBackupOnDevice("database.sqlite")[0]);
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        // A second backup of the same name replaces the first
        assertEquals("success", backupManager.createBackupOnDevice("database.sqlite")[0]);
        database.writeAccount(0, "Card", "", 0, "-", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);

        assertTrue(backupManager.restoreBackup("database.sqlite"));

        assertEquals(2, new Database(context).getListAccounts().size());
        ModelFileBackup backup = backupManager.createListBackups(true).get(0);
        assertEquals("database.sqlite", backup.getFileName());
        assertEquals(context.getString(R.string.user) + " sqlite", backup.getFileFormat());
    }

    @Test
    public void theAutomaticBackupRunsOncePerPeriod() {
        new Database(context).createAccounts(false);
        BackupManager backupManager = new BackupManager(context);
        File folder = new FileManager(context).getFolderBackups();

        backupManager.createAutomaticBackup();
        String[] names = folder.list();
        assertEquals(1, names.length);
        assertEquals(26, names[0].length());
        assertNotEquals("", backupManager.getBackupDate());

        new File(folder, names[0]).delete();
        backupManager.createAutomaticBackup();
        assertArrayEquals(new String[0], folder.list());

        // Period 0 is never, whatever the markers say
        new Functions(context).getSharedPreferences().edit()
                .putInt("backup_period", 0).putString("automatic_backup_daily", "").apply();
        backupManager.createAutomaticBackup();
        assertArrayEquals(new String[0], folder.list());
    }
}
