/*
 * Uploads documents and backups to, lists backups in, and downloads a backup from a Dropbox folder
 * named by the "dropbox_folder_name" preference. Each public start method sets action, file and
 * fileName, then calls start(). If a token is stored, start() shows a progress dialog and runs the
 * action on a single-thread executor. Otherwise it saves the request and opens
 * ActivityDropboxLogin. The background task reports through the shared fields message,
 * errorOccurred and listFiles, which a main-thread callback reads to update the dialog, offer the
 * backup list or ask to restore. The executor is shut down after the first action, so an instance
 * serves one action.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dialogs.DialogBackups;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class DropboxV2 {

    private DbxClientV2 client;
    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    private static final String TAG = "DROPBOX_V2";
    public static final int FOLDER_V3 = 1;
    public static final int FOLDER_V2 = 0;
    public static final int FOLDER_IOS = 3;
    /**
     * Action codes held in action, and saved as "dropbox_action" when sign-in is needed first.
     */
    private static final int UPLOAD_DOCUMENT = 1;
    public static final int UPLOAD_BACKUP = 2;
    private static final int DOWNLOAD_BACKUP = 3;
    public static final int GET_BACKUPS_LIST = 4;
    private static final int UPLOAD_AUTOMATIC_BACKUP = 5;
    private int action;
    private File file;
    private String fileName;
    private String message, folderAppName;
    /**
     * Set by the background catch and read by the main-thread callback. It is never reset, which
     * fits the one-action-per-instance use.
     */
    private boolean errorOccurred = false;
    private TextView textMessage, textFileName;
    private ProgressBar progressAction;
    private Dialog dlgProgress;
    /**
     * Filled by setListFiles, pruned by cleanBackupFolder, then handed to DialogBackups.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private final BackupManager backupManager;
    private Button buttonClose;
    /**
     * One thread, so the email lookup queued in showDialogConnection finishes before the action
     * task queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DropboxV2(Context context){
        this.context = context;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        backupManager = new BackupManager(context);
        // Stays as the final text when an action sets none of its own, e.g. getBackups finding
        // entries, or downloadBackup with null metadata.
        message = context.getString(R.string.message_drive_01);
        folderAppName = preferences.getString("dropbox_folder_name", context.getString(R.string.app_name));
    }

    public void startUploadFile(File file) {
        this.action = UPLOAD_DOCUMENT;
        this.file = file;
        fileName = file.getName();
        start();
    }

    public void startUploadBackup(File file, boolean isBackupAutomatic){
        this.file = file;
        action = isBackupAutomatic ? UPLOAD_AUTOMATIC_BACKUP : UPLOAD_BACKUP;

        // Manual backups always go to the fixed name "database.sqlite", replacing the previous
        // manual one on Dropbox. Automatic ones keep their own names, which getFileType labels as
        // automatic.
        fileName = isBackupAutomatic ? file.getName() : "database.sqlite";
        start();
    }

    public void requestBackupList() {
        action = GET_BACKUPS_LIST;
        start();
    }

    public void startDownloadBackup(File file) {
        action = DOWNLOAD_BACKUP;
        this.file = file;
        fileName = file.getName();
        start();
    }

    private void start(){
        // Lifts StrictMode's thread checks on the calling thread, so network calls made there,
        // such as getEmail from showDialogBackups on the main thread, are not blocked.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (isLogged()){
            executeOnBackground();
            logMessage("Dropbox: app is linked.");
        } else {
            // Nothing runs here. The action and file name are saved in preferences, and the login
            // screen is opened.
            startActivityLogin(context, action, file, fileName);
            logMessage("Dropbox: app isn't linked, open the ActivityLogin.");
        }
    }

    private void executeOnBackground() {
        // Built from the stored token. If the token is gone, client is null, the switch is
        // skipped, and the dialog ends with the default message.
        client = getClient();
        // Runs before the task is queued, so textMessage, progressAction and buttonClose are
        // assigned before the callback uses them.
        showDialogConnection();

        executor.execute(() -> {

            if (client != null) {
                try {

                    switch (action){
                        case UPLOAD_DOCUMENT:
                            uploadDocument();
                            break;

                        case UPLOAD_BACKUP:
                            uploadBackup();
                            break;

                        case DOWNLOAD_BACKUP:
                            downloadBackup();
                            break;

                        case GET_BACKUPS_LIST:
                            getBackups();
                            break;

                        case UPLOAD_AUTOMATIC_BACKUP:
                            logMessage("automatic backup");
                            uploadBackup();
                            break;
                    }
                } catch (DbxException | IOException e){

                    String error = e.getMessage();
                    errorOccurred = true;

                    // A "not_found" error is shown as message_dropbox_05 instead of the raw
                    // Dropbox text.
                    if (error != null && error.contains("not_found"))
                        error = context.getString(R.string.message_dropbox_05);

                    message = context.getString(R.string.message_error_try_again) + "\n\n" + error;

                    // Malformed- or missing-token errors remove the stored token, so the next
                    // start() opens the login screen instead of failing again.
                    if (message.contains("token is malformed"))
                        clearKeyToken();

                    if (message.contains("oauth2-access-token"))
                        clearKeyToken();

                    // An invalid token replaces the whole message with one pointing to settings.
                    // The token itself is kept.
                    if (message.contains("invalid_access_token"))
                        message = context.getString(R.string.message_dropbox_03)  + "\n\n" +
                            context.getString(R.string.title_settings) +  "-" + context.getString(R.string.dropbox);

                    logMessage("Error: " + e.getMessage());
                }
            }

            // View updates must happen on the main thread, so the results are posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // EndConnection
                textMessage.setText(message);
                progressAction.setVisibility(View.GONE);

                // An automatic backup closes its dialog silently on success. On error the dialog
                // stays with the message, and the close button stays hidden, though the dialog can
                // still be cancelled.
                if (action == UPLOAD_AUTOMATIC_BACKUP){
                    if (!errorOccurred){
                        hideDialogConnection();
                    }
                } else {
                    buttonClose.setVisibility(View.VISIBLE);

                    // An empty list shows no dialog; getBackups has already put message_dropbox_05
                    // in the message.
                    if (action == GET_BACKUPS_LIST && !listFiles.isEmpty())
                        showDialogBackups();

                    // A failed download leaves nothing whole to restore
                    if (action == DOWNLOAD_BACKUP && !errorOccurred){
                        showDialogConfirmRestore();
                    }
                }
            });
        });
        // Tasks already queued still run, but later execute calls are rejected. That is why a
        // download picked from the list uses a new DropboxV2.
        executor.shutdown();
    }

    private void showDialogConnection(){
        logMessage("showDialogConnection()");

        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = (ImageView) dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = (TextView) dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.dropbox);
        TextView textEmail = (TextView) dlgProgress.findViewById(R.id.textEmail);
        progressAction = (ProgressBar) dlgProgress.findViewById(R.id.progressAction);
        textMessage = (TextView) dlgProgress.findViewById(R.id.textMessage);
        textFileName = (TextView) dlgProgress.findViewById(R.id.textFileName);
        buttonClose = (Button) dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        // close() also finishes a login screen that is still open.
        buttonClose.setOnClickListener(view -> close());

        // The account lookup is a network call, so it runs off the main thread, before the action,
        // whose final message it must not overwrite. An empty result means the lookup failed.
        executor.execute(() -> {
            String email = getEmail();

            // getEmail returns an empty string when the account lookup throws, so emptiness marks
            // a failed connection.
            if (!email.isEmpty()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    textEmail.setText(email);
                    // The text shown depends on action: upload, download, or listing.
                    textMessage.setText(getMessageConnection());
                });
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> textMessage.setText(R.string.message_dropbox_07));

            }
        });
    }

    private void hideDialogConnection(){
        if (dlgProgress != null)
            dlgProgress.dismiss();
    }

    private void uploadDocument() throws IOException, DbxException {
        logMessage("uploadDocument(): " + fileName);

        // Folder "Gastos" and file "a.pdf" give "/Gastos/a.pdf". OVERWRITE replaces any file
        // already at that path.
        String path = "/" + folderAppName + "/" + fileName;
        try (InputStream inputStream = new FileInputStream(file)) {
            client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }

        message = context.getString(R.string.message_file_uploaded) + "\n\n" + fileName;
    }

    private void uploadBackup() throws IOException, DbxException {
        logMessage("uploadBackup(): " + fileName);

        String path = "/" + folderAppName + "/" + fileName;
        try (InputStream inputStream = new FileInputStream(file)) {
            client.files().uploadBuilder(path).
                withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }
        // Listing after the upload also runs cleanBackupFolder, so each upload prunes old
        // automatic backups.
        setListFiles();

        message = context.getString(R.string.message_file_uploaded) + "\n\n" + fileName;
        // Reached only if the upload and listing did not throw, so the Dropbox backup date is
        // saved only after success.
        backupManager.saveBackupDate(BackupManager.DROPBOX);
    }

    private void downloadBackup() throws IOException, DbxException {
        logMessage("downloadBackup(): " + fileName);

        String path = "/" + folderAppName + "/" + fileName;
        // A missing path surfaces as a DbxException, whose text the catch checks for "not_found".
        Metadata metadata = client.files().getMetadata(path);

        if (metadata != null){
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // Writes into the local file given to startDownloadBackup. That same file is what
                // restore copies from later.
                client.files().download(metadata.getPathLower()).download(outputStream);
            }
            message = context.getString(R.string.message_file_downloaded) + "\n\n" + fileName;
        }
    }

    private void getBackups() throws DbxException {
        logMessage("getBackups()");

        setListFiles();
        if (listFiles.isEmpty())
            message = context.getString(R.string.message_dropbox_05);
    }

    /**
     * Called on the main thread. The progress dialog is dismissed first, and the list dialog then
     * fetches the email itself.
     */
    private void showDialogBackups(){
        logMessage("showDialogBackups()");
        hideDialogConnection();

        // Choosing a backup downloads it through a new DropboxV2, because this instance's executor
        // is already shut down. A null choice closes everything.
        DialogBackups backups = DialogBackups.newInstance(context, getEmail(), listFiles, backup -> {
            if (backup != null) {
                BackupManager backupManager = new BackupManager(context);
                File fileContainer = backupManager.getFileContainer(backup.getFileName());
                DropboxV2 dropboxV2 = new DropboxV2(context);
                dropboxV2.startDownloadBackup(fileContainer);
            } else {
                close();
            }
        });

        backups.setType(R.string.dropbox, BackupManager.DROPBOX);
        // Requires context to be a FragmentActivity for the fragment manager. startActivityLogin
        // likewise casts it to Activity.
        backups.show(((FragmentActivity)context).getSupportFragmentManager(), "");
    }

    private void showDialogConfirmRestore(){
        logMessage("showDialogConfirmRestore()");

        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        textBody.setText(R.string.message_question_04);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            // Copies from the file that downloadBackup just filled.
            restore(file);
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void restore(File fileBackup){
        logMessage("restore(): " + fileName);

        // Overwrites the app database file named "database" with the backup. The result decides
        // which message the still-open dialog shows.
        boolean isSuccessful = new BackupManager(context).copyFile(fileBackup, new File(context.getDatabasePath("database").toString()));
        if (isSuccessful) {
            textMessage.setText(R.string.message_information_02);
            textFileName.setText(fileName);
            textFileName.setVisibility(View.VISIBLE);
        } else
            textMessage.setText(R.string.message_attention_04);
    }

    private void startActivityLogin(Context context, int action, File file, String fileName){
        logMessage("startActivityLogin()");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dropbox_action", action);
        editor.putString("file_name", fileName);
        // False, so ActivityDropboxLogin finishes itself as soon as a token arrives.
        editor.putBoolean("dropbox_show_message", false);

        // The file name is saved only when a file is set; requestBackupList never sets one.
        if (file != null)
            editor.putString("file_output", file.getName());

        editor.apply();

        Intent intent = new Intent(context, ActivityDropboxLogin.class);
        ((Activity)context).startActivity(intent);
    }

    private DbxClientV2 getClient(){
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        // The app's server setting (AppController.localUrl) also points Dropbox's requests
        DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox").withHttpRequestor(
                new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                    @Override
                    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                        return super.prepRequest(AppController.getInstance().localUrl(url), headers, streaming);
                    }
                }).build();
        // Null without a stored token; executeOnBackground then skips the action.
        return accessToken != null ? new DbxClientV2(config, accessToken) : null;
    }

    private boolean isLogged(){
        return preferences.getString(ACCESS_TOKEN, null) != null;
    }

    private String getEmail(){
        try {

            // A network call. It runs on the executor from showDialogConnection, but on the main
            // thread from showDialogBackups.
            return client.users().getCurrentAccount().getEmail();

        } catch (DbxException e){
            logMessage(e.getMessage());
        }

        return "";
    }

    /**
     * Returns a string resource id, which setText on the main thread resolves.
     */
    private int getMessageConnection(){
        if (action == UPLOAD_DOCUMENT || action == UPLOAD_BACKUP || action == UPLOAD_AUTOMATIC_BACKUP)
            return R.string.message_dropbox_01;

        if (action == DOWNLOAD_BACKUP)
            return R.string.message_dropbox_02;

        return R.string.message_progress_07;
    }

    private void setListFiles() throws DbxException {
        for (Metadata metadata : client.files().listFolder("/" + folderAppName + "/").getEntries()) {
            String fileName = metadata.getName();

            // Only .db, .sqlite and .string entries become backups. Each gets a date and a label
            // parsed from its name, and size 0.
            if (getExtension(fileName).equals("db") ||
                getExtension(fileName).equals("sqlite") ||
                getExtension(fileName).equals("string")) {

                String fileDate = getFileDate(fileName);
                String fileFormat = getFileType(fileName);
                listFiles.add(new ModelFileBackup(fileName, fileDate, fileFormat, 0));
            }
        }

        // Newest name first. cleanBackupFolder then re-sorts by date.
        Collections.sort(listFiles, (file1, file2) ->
            file2.getFileName().compareToIgnoreCase(file1.getFileName()));

        cleanBackupFolder();
    }

    // Keeps the 8 newest entries; older automatic backups are deleted
    private void cleanBackupFolder(){
        logMessage("cleanBackupFolder()");
        sortListFiles();
        List<ModelFileBackup> deleted = new ArrayList<>();

        // With 11 entries, indices 8 to 10 are checked. A "database.sqlite" entry among them has
        // the user label, so it is kept and stays in the list.
        for (int i = 0; i < listFiles.size(); i++){
            final ModelFileBackup modelFileBackup = listFiles.get(i);

            // After sortListFiles the list is newest first, so index 8 onward is past the eighth
            // entry. Only entries labelled automatic are deleted, and they leave listFiles.
            if (i > 7 && modelFileBackup.getFileFormat().equals(context.getString(R.string.automatic))) {
                deleteFile(modelFileBackup.getFileName());
                deleted.add(modelFileBackup);
            }
        }
        // Removed after the loop, because removing while indexing would shift later entries.
        listFiles.removeAll(deleted);
    }

    /**
     * Sorts by the date text ascending, then reverses to newest first. The date parts compare as
     * plain text, and entries with an empty date end up last.
     */
    private void sortListFiles() {
        Collections.sort(listFiles, (data1, data2) ->
                data1.getFileDate().compareToIgnoreCase(data2.getFileDate()));
        Collections.reverse(listFiles);
    }

    private void deleteFile(String fileName){
        logMessage("deleteFile(): " + fileName);

        try {

            String path = "/" + folderAppName + "/" + fileName;
            Metadata metadata = client.files().getMetadata(path);
            // Deletes by the lower-cased path from the metadata. Failures are only logged, and the
            // entry still leaves listFiles.
            client.files().deleteV2(metadata.getPathLower());
            logMessage("The file: " + fileName + " was successfully deleted!");

        } catch (DbxException e) {
            logMessage("error: " + e.getMessage());
        }
    }

    private String getExtension(String fileName){
        // Returns the text after the last dot: "a.b.db" gives "db". A name with no dot returns the
        // whole name, since lastIndexOf gives -1.
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    private String getFileDate(String fileName){
        // Only a 22-character .db name or a 26-character .sqlite name yields a date, taken from
        // characters 9 to 18. Any other name gets "".
        if (fileName.length() == 22 && getExtension(fileName).equals("db")){
            return fileName.substring(9, 19);
        }

        if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")){
            return fileName.substring(9, 19);
        }

        return "";
    }

    private String getFileType(String fileName){
        if (fileName != null){
            if (fileName.equals("database.sqlite")){
                return context.getString(R.string.user) + " sqlite";
            }

            // A 26-character .sqlite name is labelled automatic, the label cleanBackupFolder
            // deletes by. Other names serve as their own label.
            fileName = fileName.length() == 26 && getExtension(fileName).equals("sqlite") ?
                context.getString(R.string.automatic) : fileName;
        }

        return fileName;
    }

    private void clearKeyToken(){
        SharedPreferences sp = functions.getSharedPreferences();
        // Clears the same "dropbox" flag and token key that ActivityDropboxLogin sets.
        sp.edit().putInt("dropbox", 0).apply();
        sp.edit().remove(ACCESS_TOKEN).apply();
    }

    private void close(){
        hideDialogConnection();
        // The login screen may still be open if the action was started right after sign-in with
        // the message screen kept.
        Activity activityLogin = ActivityDropboxLogin.getInstance();

        if (activityLogin != null)
            activityLogin.finish();
    }

    private void logMessage(String message){
        Log.i(TAG, message);
    }
}
