/*
 * Shows a list of backup files in a dialog and reports the user's choice through
 * OnSelectedListener: a tapped row passes that file, Close passes null, and each then dismisses
 * the dialog. newInstance stores the context, account email, file list and listener directly in
 * fields rather than in fragment arguments. setType and setShowButtonDelete add the title, adapter
 * type and delete-button state, and onViewCreated reads all of these once to build the view. An
 * optional Delete all button asks for confirmation, deletes the backups through BackupManager and
 * empties the shown list.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

@SuppressWarnings("DuplicateExpressions")
public class DialogBackups extends DialogFragment {

    private static final String TAG = "DIALOG_BACKUPS";

    private Context context;
    private OnSelectedListener selectedListener;

    private Functions functions;

    private String email;

    private AdapterFileBackup adapter;

    private boolean showButtonDelete = false;
    private int resourceTitle;
    private int typeAdapter;

    /**
     * initialize replaces this with the caller's list object, so clearing it after a delete also
     * empties the list the caller passed in.
     */
    private List<ModelFileBackup> listFiles = new ArrayList<>();

    @NonNull
    public static DialogBackups newInstance(Context context, String email, List<ModelFileBackup> listFiles, OnSelectedListener selectedListener) {
        Log.i(TAG, "DialogBackups()");
        DialogBackups f = new DialogBackups();
        f.initialize(context, email, listFiles, selectedListener);
        return f;
    }

    private void initialize(Context context, String email, List<ModelFileBackup> listFiles, OnSelectedListener selectedListener) {
        this.context = context;
        this.email = email;
        this.listFiles = listFiles;
        this.selectedListener = selectedListener;
        functions = new Functions(context);
    }

    /**
     * Must be called before the dialog's view is created, since onViewCreated reads both values
     * only once; typeAdapter is also compared with BackupManager.DRIVE to choose how the email
     * line is filled.
     */
    public void setType(int resourceTitle, int typeAdapter) {
        this.resourceTitle = resourceTitle;
        this.typeAdapter = typeAdapter;
    }

    public void setShowButtonDelete(boolean showButtonDelete) {
        this.showButtonDelete = showButtonDelete;
    }

    @Override
    public void onStart() {
        super.onStart();

        // In portrait the window is stretched to the full screen width; in landscape it keeps its
        // default size. functions is null when the fragment was rebuilt without newInstance.
        if (functions != null && !functions.isLandscape()) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_backups, container);

        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        // Keeps this instance across configuration changes, so the fields set by newInstance and
        // setType survive a rotation.
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Re-created by the system with its empty constructor, it has no data and no listener
        if (selectedListener == null) {
            dismiss();
            return;
        }

        Theme theme = new Theme(context, view);
        TextView titleTV = theme.setTitleDialog(R.id.titleDialog);
        TextView textEmailTV = theme.setTextDialog(R.id.textEmail);
        ListView listBackupsLV = theme.setListView(R.id.listBackups);
        Button deleteAllBT = theme.setButton(R.id.buttonDeleteAll);
        Button closeBT = theme.setButton(R.id.buttonClose);

        titleTV.setText(resourceTitle);

        // With nothing to delete, the Delete all button starts disabled.
        if (listFiles.isEmpty()) {
            deleteAllBT.setEnabled(false);
        }

        // email must not be null; an empty one hides the account line entirely.
        if (email.isEmpty()) {
            textEmailTV.setVisibility(View.GONE);
        } else {
            // Drive shows only the account; other types also show the Dropbox folder
            if (typeAdapter == BackupManager.DRIVE) {
                textEmailTV.setText(email);
            } else {
                // The folder name comes from the dropbox_folder_name preference, falling back to
                // the app name.
                String folder = functions.getSharedPreferences().getString("dropbox_folder_name", context.getString(R.string.app_name));
                textEmailTV.setText(email + "\n" + folder);
            }
        }

        // INVISIBLE rather than GONE, so the hidden button still keeps its place in the layout.
        deleteAllBT.setVisibility(showButtonDelete ? View.VISIBLE : View.INVISIBLE);

        deleteAllBT.setOnClickListener(v -> showDialogDeleteBackups());

        adapter = new AdapterFileBackup(context, listFiles, typeAdapter);
        listBackupsLV.setAdapter(adapter);

        listBackupsLV.setOnItemClickListener((parent, view1, position, id) -> {
            // position indexes listFiles directly, which relies on the adapter showing rows in the
            // list's order.
            ModelFileBackup selectFileBackup = listFiles.get(position);
            selectedListener.onBackupSelected(selectFileBackup);
            dismiss();
        });


        closeBT.setOnClickListener(v -> {
            // null tells the listener that the dialog closed without a selection.
            selectedListener.onBackupSelected(null);
            dismiss();
        });

    }

    /**
     * The confirmation runs in a separate dialog and only Yes deletes; this dialog stays open and
     * its list is emptied in place.
     */
    private void showDialogDeleteBackups() {
        CustomDialog customDialog = new CustomDialog(context);
        final Dialog dialogBD = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBodyDialog = customDialog.setTextDialog(R.id.textBody);
        Button okBT = customDialog.setButtonDialog(R.id.buttonOk);
        Button cancelBT = customDialog.setButtonDialog(R.id.buttonCancel);

        textBodyDialog.setText(R.string.message_question_10);
        okBT.setText(R.string.button_yes);
        cancelBT.setText(R.string.button_no);

        okBT.setOnClickListener(v -> {
            Toast.makeText(context, R.string.message_toast_15, Toast.LENGTH_LONG).show();
            new BackupManager(context).deleteBackups();
            listFiles.clear();
            // The adapter was built on listFiles, so notifying it after the clear removes the rows
            // without rebuilding the view.
            adapter.notifyDataSetChanged();
            dialogBD.dismiss();
        });

        cancelBT.setOnClickListener(v -> dialogBD.dismiss());
    }

    public interface OnSelectedListener {
        void onBackupSelected(ModelFileBackup fileBackup);
    }

}
