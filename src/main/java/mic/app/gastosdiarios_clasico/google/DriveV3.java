/*
 * Runs one Google Drive session per launch: it signs in with the Drive file scope, finds or
 * creates the app folder, then performs the action chosen by the launching intent. Each step is a
 * Task success listener that starts the next one: sign-in result, folder lookup, optional rename
 * or creation, then executeAction. Any failure stops the chain and shows the error beside the
 * close button. Uploads overwrite a same-named file in the folder or create a new one, while the
 * list action shows backups whose tap downloads a file and offers to copy it over the app
 * database. The driveService, folderId and listFiles fields carry state between these callbacks,
 * and listing also deletes older automatic backups beyond the eight newest.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

/**
 * Drive API V3<br/><br/>
 * <p>
 * Activity that signs in to Google Drive and uploads, lists or downloads backups.
 */
public class DriveV3 extends Activity {

    /**
     * Log tag shared by logMessage and the log line in cleanBackupFolder.
     */
    private static final String TAG = "DRIVE_API_REST";

    //Request code is to save the return code when the activity that leads to REQUEST_CODE_SIGN_IN finishes.
    private static final int REQUEST_CODE_SIGN_IN = 1001;
    /**
     * Values of the drive_action extra that executeAction switches on; any other value ends the
     * session without a Drive call.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;

    private Context context;
    /**
     * Set only after a successful sign-in; every folder and file call goes through it, so none of
     * them can run before handleSignInResult succeeds.
     */
    private DriveService driveService;
    private Drive driveClient;
    private BackupManager backupManager;
    private CustomDialog customDialog;
    /**
     * Cleared by the first onResume so sign-in is launched once per activity instance.
     */
    private boolean isFirstOpen = true;

    private String fileName;
    private String fileSource;
    /**
     * Id of the app folder in Drive; stays null until searchAppFolder finds a folder or
     * createAppFolder makes one, and every file query, upload and overwrite targets it.
     */
    private String folderId;
    private String folderAppName;
    private String email;
    /**
     * Copied from the intent in onCreate and read again in the upload callbacks to decide whether
     * the activity finishes on its own.
     */
    private int driveAction;

    /**
     * These view fields start bound to the activity layout, but showDialogDownloading rebinds them
     * to the download dialog's views, so later messages and errors land there.
     */
    private Button buttonClose;
    private ProgressBar progressAction;
    private TextView textEmail;
    private TextView textMessage;
    private TextView textFileName;

    /**
     * Backups shown in the list dialog and scanned by cleanBackupFolder; setListFiles only appends
     * to it.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        this.context = this;
        backupManager = new BackupManager(this);
        customDialog = new CustomDialog(DriveV3.this);

        Intent intent = getIntent();
        // Name the file gets in Drive, and the name searchFileOnFolder matches to choose between
        // overwrite and create.
        fileName = intent.getStringExtra("file_drive");
        // Local path of the file that createFile or overwriteFile uploads.
        fileSource = intent.getStringExtra("file_path");
        // The default 9 matches no action constant, so a launch without this extra reaches
        // executeAction's default branch and closes.
        driveAction = intent.getIntExtra("drive_action", 9);
        // Serves as the Drive folder name and as the Drive client's application name.
        folderAppName = context.getString(R.string.app_name);


        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.drive);
        textTitle.setText(R.string.drive);

        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        textFileName = findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_progress_07);

        buttonClose = findViewById(R.id.buttonClose);
        // Hidden while work is in progress; updateMessage and failureListener show it when a step
        // ends.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            onBackPressed();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity resumes again when the sign-in screen returns, so without this flag each
        // return would launch sign-in once more.
        if (isFirstOpen) {
            signInGoogleDrive();
            isFirstOpen = false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Start Google sign in with the Drive file scope.
     */
    private void signInGoogleDrive() {
        logMessage("signInGoogleDrive()");
        // DRIVE_FILE limits access to files this app creates or opens; the credential built after
        // sign-in asks for the same scope.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        // The result comes back through onActivityResult under REQUEST_CODE_SIGN_IN.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            logMessage("REQUEST_CODE_SIGN_IN");
            // A cancelled sign-in or missing data ends the session at an error message with the
            // close button shown.
            if (resultCode == Activity.RESULT_OK && data != null) {
                logMessage("Signed in successfully!");
                handleSignInResult(data);
            } else {
                logMessage("resultCode: " + resultCode);
                updateMessage(R.string.message_authentication_error, true);
            }
        }
    }

    /**
     * Building a Drive service object.
     *
     * @param intent with request code data.
     */
    private void handleSignInResult(Intent intent) {
        // getSignedInAccountFromIntent returns a Task; the Drive client is built only in its
        // success listener, and a failure is reported through failureListener.
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> {
                    email = googleAccount.getEmail();
                    textEmail.setText(email);
                    logMessage("Signed in as: " + email);

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            DriveV3.this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    // Ties the OAuth2 credential to the signed-in account so Drive requests are
                    // authorized for it.
                    credential.setSelectedAccount(googleAccount.getAccount());
                    // The root URL is whatever AppController.localUrl returns for Drive's default
                    // root URL.
                    driveClient = new Drive.Builder(
                            new NetHttpTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential)
                            .setApplicationName(folderAppName)
                            .setRootUrl(AppController.getInstance().localUrl(Drive.DEFAULT_ROOT_URL))
                            .build();
                    driveService = new DriveService(driveClient);
                    // Folder lookup is the next link of the chain; nothing else runs until it
                    // answers.
                    searchAppFolder();
                })
                .addOnFailureListener(failureListener("handleSignInResult"));
    }

    /**
     * Return folder ID<br/>
     * Search for folder if it was created
     */
    private void searchAppFolder() {
        logMessage("searchAppFolder()");
        // The first folder in the returned list whose name matches either the old or the current
        // app name decides the path, and the scan stops there.
        driveService.queryFolders().addOnSuccessListener(fileList -> {

            String folderAppOldName = context.getString(R.string.app_folder_old);

            for (File file : fileList.getFiles()) {

                logMessage("Folder: " + file.getName() + " -> " + file.getId());

                //---------------------------------------------------------------------------------------------------
                // Rename app folder
                //---------------------------------------------------------------------------------------------------
                if (folderAppOldName.equals(file.getName())) {
                    // A folder with the old name is adopted as the app folder and renamed before
                    // any action runs.
                    folderId = file.getId();
                    renameAppFolder();
                    return;
                }
                //---------------------------------------------------------------------------------------------------

                if (folderAppName.equals(file.getName())) {
                    // An existing folder with the current name goes straight to the action, with
                    // true telling GET_FILE_LIST there may be backups inside.
                    folderId = file.getId();
                    executeAction(true);
                    return;
                }
            }
            // No folder matched, so folderId is still null and a new folder is made.
            if (folderId == null) {
                createAppFolder();
            }
        }).addOnFailureListener(failureListener("searchAppFolder"));
    }

    /**
     * Create a new folder in drive service.
     */
    private void createAppFolder() {
        logMessage("createAppFolder()");
        driveService.createFolder(folderAppName)
                .addOnSuccessListener(id -> {
                    folderId = id;
                    logMessage("Folder was created successfully!");
                    // false because a new folder holds no backups, so GET_FILE_LIST shows the
                    // empty-list message without querying.
                    executeAction(false);
                })
                .addOnFailureListener(failureListener("createAppFolder"));
    }

    //---------------------------------------------------------------------------------------------------
    // Rename app folder
    //---------------------------------------------------------------------------------------------------//

    /**
     * Rename the old app folder to the current app name.
     */
    private void renameAppFolder() {
        logMessage("renameAppFolder()");
        // The renamed folder keeps its backups, so executeAction gets true and GET_FILE_LIST
        // queries it.
        driveService.renameFolder(folderId, folderAppName).addOnSuccessListener(id -> {
            // Keeps the id the rename call returns for the later file calls.
            folderId = id;
            logMessage("Folder was renamed successfully!");
            executeAction(true);

        }).addOnFailureListener(failureListener("renameAppFolder"));
    }
    //---------------------------------------------------------------------------------------------------//

    //---------------------------------------------------------------------------------------------------//
    // Execute Drive actions
    //---------------------------------------------------------------------------------------------------//

    /**
     * Run the requested Drive action.
     *
     * @param isFolderApp true if folder exists in drive service account.
     */
    private void executeAction(boolean isFolderApp) {

        switch (driveAction) {
            case UPLOAD_FILE:/* Backup to Drive */
                logMessage("UPLOAD_FILE");
                // Manual uploads show progress text; the automatic branch below leaves the message
                // as it is.
                updateMessage(R.string.message_dropbox_01, false);
                searchFileOnFolder();
                break;
            case GET_FILE_LIST:/* Backup list */
                logMessage("GET_FILE_LIST");
                if (isFolderApp) {
                    // Only a folder that already existed is queried for its files.
                    createListFromAppFolder();
                } else {
                    // Backup list is empty!
                    updateMessage(R.string.message_drive_10, true);
                }
                break;
            case UPLOAD_AUTOMATIC_BACKUP:/* Automatic backup to Drive */
                logMessage("UPLOAD_AUTOMATIC_BACKUP");
                // Shares the upload path with UPLOAD_FILE; the upload callbacks check driveAction
                // to save the backup date and close on their own.
                searchFileOnFolder();
                break;
            default:
                logMessage("Unrecognized action: " + driveAction);
                logMessage("Session is over...");
                // Finishes the activity without any Drive call.
                onBackPressed();
        }
    }

    /**
     * Search if the file exists in the app folder.
     */
    private void searchFileOnFolder() {
        logMessage("searchFileOnFolder() -> " + fileName);
        // queryFiles lists the files inside the app folder only.
        driveService.queryFiles(folderId).addOnSuccessListener(filesList -> {

            String fileId = null;
            for (File file : filesList.getFiles()) {
                logMessage("file: " + file.getName());
                // The first file with exactly this name is the one overwritten; if the folder
                // holds duplicates, only that one is replaced.
                if (fileName.equals(file.getName())) {
                    fileId = file.getId();
                    break;
                }
            }

            if (fileId != null) {
                overwriteFileInFolder(fileId);
            } else {
                newFileInFolder();
            }

            // For automatic backups the same listing also goes to setListFiles, which prunes old
            // automatic backups; it was taken before the upload, so the file being uploaded is not
            // part of it.
            if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                setListFiles(filesList);
            }

        }).addOnFailureListener(failureListener("searchFileOnFolder"));
    }

    /**
     * Create a new file in drive service.
     */
    private void newFileInFolder() {
        logMessage("newFileOnFolder()");
        driveService.createFile(fileName, fileSource, folderId).addOnSuccessListener(file -> {

            logMessage(fileName + " was created!");
            updateMessage(R.string.message_file_uploaded, fileName);

            // Automatic uploads record the backup date for the Drive platform and finish the
            // activity; manual uploads stay open with the close button that updateMessage just
            // showed.
            if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                backupManager.saveBackupDate(BackupManager.DRIVE);
                logMessage("Session is over...");
                onBackPressed();
            }

        }).addOnFailureListener(failureListener("newFileOnFolder"));
    }

    /**
     * Overwrite file in drive service
     */
    private void overwriteFileInFolder(String fileId) {
        logMessage("overwriteFileInFolder()");
        driveService.overwriteFile(fileName, fileSource, folderId, fileId).addOnSuccessListener(file -> {

            logMessage(fileName + " was updated!");
            updateMessage(R.string.message_file_uploaded, fileName);

            // Same ending as newFileInFolder, so the overwrite and create paths finish alike.
            if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                backupManager.saveBackupDate(BackupManager.DRIVE);
                logMessage("Session is over...");
                onBackPressed();
            }

        }).addOnFailureListener(failureListener("overwriteFileInFolder"));
    }

    /**
     * Create list for backup application.
     */
    private void createListFromAppFolder() {
        logMessage("createListFromAppFolder()");
        driveService.queryFiles(folderId).addOnSuccessListener(filesList -> {
            // setListFiles fills and prunes listFiles before the dialog reads it.
            setListFiles(filesList);
            showDialogBackups();
            logMessage("Backup list has items: " + listFiles.size());
        }).addOnFailureListener(failureListener("createListFromAppFolder"));
    }

    /**
     * Create list for backups files
     *
     * @param filesList files list from the app folder.
     */
    private void setListFiles(FileList filesList) {
        String fileName;
        String fileDate;
        String fileFormat;
        String fileExtension;
        for (File file : filesList.getFiles()) {
            fileName = file.getName();
            fileDate = getDate(fileName);
            fileFormat = getType(fileName);
            fileExtension = getExtension(fileName);
            // Only names ending in db, sqlite or string are listed; the extension is the text
            // after the last dot, so a name with no dot is compared whole.
            if (fileExtension.equals("db") || fileExtension.equals("sqlite") || fileExtension.equals("string")) {
                listFiles.add(new ModelFileBackup(fileName, fileDate, fileFormat, file.getId()));
            }
        }
        // Runs after every fill, so listing backups also deletes old automatic ones.
        cleanBackupFolder();
    }

    /**
     * Backup list files.
     */
    private void showDialogBackups() {

        // The local customDialog shadows the field: the field is the builder, and the local is the
        // Dialog it returns.
        Dialog customDialog = this.customDialog.buildDialog(R.layout.dialog_backups, true);
        TextView textTitle = this.customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = this.customDialog.setTextDialog(R.id.textEmail);
        ListView listBackups = this.customDialog.setListViewDialog(R.id.listBackups);
        Button buttonDeleteAll = this.customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = this.customDialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }

        textTitle.setText(R.string.drive);
        textEmail.setText(email);
        // The delete-all button is hidden in this dialog whatever the list holds.
        buttonDeleteAll.setVisibility(View.INVISIBLE);
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, BackupManager.DRIVE));

        // position indexes listFiles, the same list the adapter shows, and the row's Drive id is
        // what gets downloaded.
        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            ModelFileBackup file = listFiles.get(position);
            startDownload(file.getFileName(), file.getFileId());
        });

        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            customDialog.dismiss();
            onBackPressed();
        });
        // Dismissing the list by any means finishes the activity.
        customDialog.setOnDismissListener(dialog -> {
            logMessage("Session is over...");
            customDialog.dismiss();
            onBackPressed();
        });
    }

    /**
     * Download from drive service account.
     *
     * @param fileName database name if it exists on drive service account.
     * @param fileId   database id if it exists on drive service account.
     */
    private void startDownload(final String fileName, String fileId) {
        logMessage("startDownload() -> " + fileName);

        // Opened before the download starts; it also rebinds the message view fields to itself.
        final Dialog dialog = showDialogDownloading();
        // BackupManager decides where the local copy is written.
        final java.io.File fileContainer = backupManager.getFileContainer(fileName);

        driveService.downloadFile(fileContainer, fileId).addOnSuccessListener(aVoid -> {
            logMessage("Download finished!");
            dialog.dismiss();
            updateMessage(R.string.message_file_downloaded, fileName);
            // Restore is offered only after the download succeeds; a failure leaves just the error
            // text.
            showDialogRestoreBackup(fileContainer);

        }).addOnFailureListener(failureListener("startDownload"));
    }

    /**
     * Show Downloading Dialog
     */
    private Dialog showDialogDownloading() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection);
        // Cancelable, so the user can close it while the download keeps running.
        dialog.setCancelable(true);
        dialog.show();

        ImageView imageLogo = dialog.findViewById(R.id.imageLogo);
        TextView textTitle = dialog.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.drive);
        textTitle.setText(R.string.drive);

        // Reassigning these fields points updateMessage and failureListener at this dialog's views
        // from now on.
        progressAction = dialog.findViewById(R.id.progressAction);
        textMessage = dialog.findViewById(R.id.textMessage);
        textFileName = dialog.findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_dropbox_02);

        buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> dialog.dismiss());

        return dialog;
    }

    /**
     * Show restore backup confirmation dialog
     *
     * @param fileContainer file result for restore database.
     */
    private void showDialogRestoreBackup(final java.io.File fileContainer) {

        // The local Dialog shadows the customDialog field, which is only used here to build and
        // find views.
        final Dialog customDialog = this.customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = this.customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);
        // The confirm dialog is dismissed before restore so the result dialog is the one left
        // showing.
        buttonOk.setOnClickListener(v -> {
            customDialog.dismiss();
            restore(fileContainer);
        });
        buttonCancel.setOnClickListener(v -> customDialog.dismiss());
    }

    /**
     * Restore database by copying the downloaded file over the app database.
     */
    private void restore(java.io.File fileContainer) {

        // The target is the app's own database file named database.
        java.io.File fileDB = new java.io.File(this.context.getDatabasePath("database").toString());
        // copyFile's boolean result picks either the information dialog with the backup name or
        // the attention dialog.
        boolean isRestored = backupManager.copyFile(fileContainer, fileDB);
        if (isRestored) {
            customDialog.showDialog(R.string.message_information_02, fileContainer.getName(), R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }
    //---------------------------------------------------------------------------------------------------//

    //---------------------------------------------------------------------------------------------------//
    // Clean backup platform
    //---------------------------------------------------------------------------------------------------//

    /**
     * Clean backup folder, deleting automatic backups beyond the eight newest files.
     */
    private void cleanBackupFolder() {

        logMessage("cleanBackupFolder()");

        // After the descending sort, indices 0 to 7 hold the eight newest backups.
        sortListFiles();

        for (int i = 0; i < listFiles.size(); i++) {

            ModelFileBackup fileObj = listFiles.get(i);

            // From the ninth entry on, a file is deleted only if its format equals the automatic
            // label, so user backups with other labels are kept. Example: ten automatic backups,
            // the entries at index 8 and 9 are deleted.
            if (i > 7) {
                String fileFormat = fileObj.getFileFormat();
                String platformFormat = context.getString(R.string.automatic);

                Log.i(TAG, "name: " + fileObj.getFileName() + ", format: " + fileObj.getFileFormat());
                if (fileFormat.equals(platformFormat)) {
                    // Deletion runs asynchronously, and the entry stays in listFiles.
                    delete(fileObj.getFileName(), fileObj.getFileId());
                }
            }
        }
    }

    /**
     * Sort list of models by date, newest first.
     */
    private void sortListFiles() {
        // Dates in yyyy-MM-dd form order the same as strings, so ascending string order is
        // chronological and the reverse gives newest first. A name with no recognised date has an
        // empty date, sorts first, and ends up last after the reverse.
        Collections.sort(listFiles, (model, modelNext) -> {
            String date = model.getFileDate();
            String dateNext = modelNext.getFileDate();
            return date.compareToIgnoreCase(dateNext);
        });
        Collections.reverse(listFiles);
    }

    /**
     * Delete file from drive service.
     *
     * @param fileName file name for show on log.
     * @param fileId drive file id for delete on services.
     */
    private void delete(String fileName, String fileId) {
        // Success only logs; a failure writes its message to the screen through failureListener.
        driveService.deleteFile(fileId).addOnSuccessListener(aVoid -> {
            logMessage(fileName + " file was deleted!");
        })
        .addOnFailureListener(failureListener("deleteFile"));
    }
    //---------------------------------------------------------------------------------------------------//

    /**
     * Return the date from fileDB result.<br/>
     * fileDB has a format yyyy dash MM dash dd
     *
     * @param name file name need contains a date format.
     * @return string format date.
     */
    private String getDate(String name) {
        if (name != null) {
            // Both patterns take the ten characters at index 9 through 18. Example: a 26-character
            // name ending in .sqlite yields its characters 9 to 18 as the date, and a 22-character
            // .db name is cut the same way.
            if (name.length() == 22 && (getExtension(name).equals("db"))) {
                return name.substring(9, 19);
            } else if (name.length() == 26 && (getExtension(name).equals("sqlite"))) {
                return name.substring(9, 19);
            }
        }
        // Null, any other length or any other extension gives an empty date.
        return "";
    }

    /**
     * Return the file extension.
     *
     * @param name database name, example dataTypeName.sqlite.
     * @return text after the last dot.
     */
    private String getExtension(String name) {
        // lastIndexOf returns -1 when there is no dot, so the whole name comes back; a null name
        // throws.
        return name.substring(name.lastIndexOf(".") + 1, name.length());
    }

    /**
     * Evaluate data type database.
     *
     * @param name database name.
     */
    private String getType(String name) {
        if (name != null) {
            // The fixed name database.sqlite is labelled a user backup; a 26-character sqlite name
            // gets the automatic label, which cleanBackupFolder deletes by.
            if (name.equals("database.sqlite")) {

                return context.getString(R.string.user) + " sqlite";

            } else if (name.length() == 26 && (getExtension(name).equals("sqlite"))) {
                return context.getString(R.string.automatic);
            }
        }
        // Any other name, null included, is returned unchanged as its format.
        return name;
    }

    /**
     * Registro en consola de cualquier cosa.
     *
     * @param text mensaje para el log.
     */
    private void logMessage(String text) {
        Log.i(TAG, text);
    }

    /**
     * Update textMessage.
     *
     * @param stringRef  string resource message.
     * @param isFinished true to changes controls.
     */
    private void updateMessage(int stringRef, boolean isFinished) {
        // true ends the step visually, with the close button shown and the spinner hidden; false
        // shows the spinner while work continues.
        textMessage.setText(stringRef);
        if (isFinished) {
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        } else {
            buttonClose.setVisibility(View.GONE);
            progressAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update textMessage.
     *
     * @param stringRef string resource message.
     * @param fileName  backup filename.
     */
    private void updateMessage(int stringRef, String fileName) {
        // Always ends the step: the file name and close button are shown and the spinner is
        // hidden.
        textMessage.setText(stringRef);
        textFileName.setText(fileName);
        textFileName.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /**
     * Build a failure listener that shows the error message.
     *
     * @param stringFunction failed function name.
     * @return OnFailureListener
     */
    private OnFailureListener failureListener(String stringFunction) {
        return e -> {
            // Example: a failed folder query shows searchAppFolder(): followed by the exception
            // message.
            String strMsg = stringFunction + "(): " + e.getMessage();
            logMessage(strMsg);
            textMessage.setText(strMsg);
            // The chain stops here, so the close button is the only way forward.
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        };
    }
}
