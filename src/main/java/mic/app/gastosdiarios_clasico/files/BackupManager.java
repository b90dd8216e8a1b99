package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Copies of the database file on the device: manual ("database.sqlite"), automatic
 * ("database_yyyy-MM-dd.sqlite", 26 characters, as DriveV3 and DropboxV2 expect) and temporary
 * ones, and the restore that copies a backup over the live database.
 */
public class BackupManager {

    private static final String TAG = "BACKUP_MANAGER";
    private static final String DATABASE_NAME = "database";

    // Platforms, numbered as backup_send_to and the backup list types
    public static final int DEVICE = 0;
    public static final int SERVER = 1;
    public static final int DRIVE = 2;
    public static final int DROPBOX = 3;

    // Periods of backup_period
    private static final int DAILY = 1;
    private static final int WEEKLY = 2;
    private static final int MONTHLY = 3;

    private final Context context;
    private final Functions functions;
    private final FileManager fileManager;
    private final SharedPreferences preferences;

    public BackupManager(Context context) {
        this.context = context;
        functions = new Functions(context);
        fileManager = new FileManager(context);
        preferences = functions.getSharedPreferences();
    }

    /**
     * When the period's marker is not the current day, week or month, copies the database to the
     * backups folder and sends it to the chosen platform. The marker is saved by saveBackupDate
     * once the platform has the backup, so an upload that fails is tried again.
     */
    public void createAutomaticBackup() {
        int period = preferences.getInt("backup_period", DAILY);
        // Any other period (0) means never
        boolean isDone = period == DAILY ? preferences.getString("automatic_backup_daily", "").equals(getToday())
                : period == WEEKLY ? preferences.getInt("automatic_backup_weekly", 0) == getWeek()
                : period != MONTHLY || preferences.getString("automatic_backup_monthly", "").equals(getMonth());
        if (isDone) return;
        String name = "database_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".sqlite";
        File file = new File(fileManager.getFolderBackups(), name);
        if (!copyFile(getFileDatabase(), file)) return;
        fileManager.cleanFolderBackups();
        Log.i(TAG, "createAutomaticBackup(): " + name);

        int platform = preferences.getInt("backup_send_to", DEVICE);
        if (platform == DEVICE) {
            saveBackupDate(DEVICE);
        } else if (isConnectionAllowed()) {
            if (platform == SERVER) {
                Intent intent = new Intent(context, ServerApi.class);
                intent.putExtra("server_action", ServerApi.UPLOAD_AUTOMATIC_BACKUP);
                startActivity(intent);
            } else if (platform == DRIVE) {
                Intent intent = new Intent(context, DriveV3.class);
                intent.putExtra("drive_action", DriveV3.UPLOAD_AUTOMATIC_BACKUP);
                intent.putExtra("file_drive", name);
                intent.putExtra("file_path", file.getAbsolutePath());
                startActivity(intent);
            } else if (platform == DROPBOX) {
                new DropboxV2(context).startUploadBackup(file, true);
            }
        }
    }

    private void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // backup_connection: 0 Wi-Fi only, 1 Wi-Fi or mobile data
    private boolean isConnectionAllowed() {
        if (preferences.getInt("backup_connection", 0) == 1) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Records the last backup for getBackupDate. A backup to the platform of the automatic backups
     * also marks the current day, week and month as done.
     */
    public void saveBackupDate(int platform) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("backup_date", functions.getDate() + " " + functions.getTime());
        editor.putInt("backup_platform", platform);
        if (platform == preferences.getInt("backup_send_to", DEVICE)) {
            editor.putString("automatic_backup_daily", getToday());
            editor.putInt("automatic_backup_weekly", getWeek());
            editor.putString("automatic_backup_monthly", getMonth());
        }
        editor.apply();
    }

    // Date, time and platform of the last backup, or "" when there was none
    public String getBackupDate() {
        String date = preferences.getString("backup_date", "");
        if (date.isEmpty()) return "";
        int[] platforms = {R.string.device, R.string.server, R.string.drive, R.string.dropbox};
        int platform = preferences.getInt("backup_platform", DEVICE);
        return date + " (" + context.getString(platforms[platform]) + ")";
    }

    private String getToday() {
        return functions.getDate();
    }

    // Year and week as one number, e.g. 202412
    private int getWeek() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.WEEK_OF_YEAR);
    }

    private String getMonth() {
        return new SimpleDateFormat("MM/yyyy", Locale.US).format(new Date());
    }

    /**
     * [0] is "success" or "error", [1] the backup's path, [2] the message to show: the path, or
     * the error.
     */
    public String[] createBackupOnDevice(String name) {
        File file = new File(fileManager.getFolderBackups(), name);
        if (copyFile(getFileDatabase(), file)) {
            saveBackupDate(DEVICE);
            return new String[]{"success", file.getAbsolutePath(), file.getAbsolutePath()};
        }
        return new String[]{"error", file.getAbsolutePath(), context.getString(R.string.message_error_try_again)};
    }

    public File getFileDatabase() {
        return context.getDatabasePath(DATABASE_NAME);
    }

    // A copy of the database in the temporary folder, or null
    public File createBackupTemp(String name) {
        File file = new File(fileManager.getFolderTemporary(), name);
        return copyFile(getFileDatabase(), file) ? file : null;
    }

    // The .db and .sqlite files of the backups folder; newestFirst sorts them by date of change
    public List<ModelFileBackup> createListBackups(boolean newestFirst) {
        List<ModelFileBackup> list = new ArrayList<>();
        File[] files = fileManager.getFolderBackups().listFiles();
        if (files == null) return list;
        if (newestFirst) fileManager.sortFilesByDate(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && (name.endsWith(".db") || name.endsWith(".sqlite"))) {
                list.add(new ModelFileBackup(name, format.format(new Date(file.lastModified())),
                        getFileType(name), (int) file.length()));
            }
        }
        return list;
    }

    // The same labels as DriveV3 and DropboxV2
    private String getFileType(String name) {
        if (name.equals("database.sqlite")) return context.getString(R.string.user) + " sqlite";
        if (name.length() == 26 && name.endsWith(".sqlite")) return context.getString(R.string.automatic);
        return name;
    }

    public boolean restoreBackup(String fileName) {
        return copyFile(new File(fileManager.getFolderBackups(), fileName), getFileDatabase());
    }

    public void deleteBackups() {
        File[] files = fileManager.getFolderBackups().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) file.delete();
            }
        }
    }

    // Where a downloaded backup is kept until it is restored
    public File getFileContainer(String fileName) {
        return new File(fileManager.getFolderTemporary(), fileName);
    }

    // Unlike FileManager.copyFile, an existing target is overwritten: restores copy over the database
    public boolean copyFile(File source, File target) {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile(): " + e.getMessage());
            return false;
        }
    }
}
