/*
 * Finds backup files on the device and lets the user restore one. executeOnBackground shows a
 * blocking progress dialog, builds the backup list on a worker thread, and posts back to the main
 * thread. There, either the list dialog appears or an error dialog with the exception's message.
 * Picking a backup opens a confirmation dialog, and confirming runs the restore on the main thread
 * and reports the outcome in an information or attention dialog. The context must be a
 * FragmentActivity, because the list dialog is shown through its fragment manager.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dialogs.DialogBackups;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

public class SearchBackupsOnDevice {
    private static final String TAG = "SEARCH_BACKUPS";
    private final Context context;
    private final CustomDialog customDialog;
    private final BackupManager backupManager;
    private List<ModelFileBackup> listFiles = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Starts true and turns false only when listing throws, so an empty list still opens the list
     * dialog.
     */
    private boolean success = true;
    private String message;

    public SearchBackupsOnDevice(Context context) {
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.backupManager = new BackupManager(context);
    }

    public void executeOnBackground() {
        String text = context.getString(R.string.message_progress_05);
        progressDialog = ProgressDialog.show(context, context.getString(R.string.dialog_progress), text);
        progressDialog.setCancelable(false);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            try {
                listFiles = backupManager.createListBackups(true);
            } catch (RuntimeException e) {
                Log.i(TAG, "error: " + e.getMessage());
                message = e.getMessage();
                success = false;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                progressDialog.dismiss();
                if (success) {
                    showDialogBackups();
                } else {
                    customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
                }
            });
        });
        executorService.shutdown();
    }

    private void showDialogBackups() {
        DialogBackups dialogBackups = DialogBackups.newInstance(context, "", listFiles,
                backup -> {
                    if (backup != null) {
                        showDialogRestoreBackup(backup.getFileName());
                    }
                });
        dialogBackups.setShowButtonDelete(true);
        dialogBackups.setType(R.string.device, BackupManager.DEVICE);
        dialogBackups.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    private void showDialogRestoreBackup(String fileName) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.message_question_04);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // The dialog closes before restore runs, and restore then runs synchronously on the main
        // thread.
        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            restore(fileName);
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void restore(String fileName) {
        // Only restoreBackup's boolean picks the dialog; no error detail is shown.
        if (backupManager.restoreBackup(fileName)) {
            customDialog.showDialog(R.string.message_information_02, "", R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }
}
