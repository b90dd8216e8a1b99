/*
 * Resets the app database on a worker thread behind a non-cancelable progress dialog, which
 * appears as soon as the object is constructed, so construction must happen on the UI thread.
 * Afterwards, the main thread shows a success or retry toast and dismisses the dialog.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class ResetDatabase {
    private static final String TAG = "RESET_DATABASE";
    private final Context context;
    private final Functions functions;
    private final ProgressDialog progressDialog;
    private boolean success = false;

    public ResetDatabase(Context context) {
        this.context = context;
        functions = new Functions(context);
        String message = context.getString(R.string.message_progress_05);
        progressDialog = ProgressDialog.show(context, context.getString(R.string.dialog_progress), message);
        progressDialog.setCancelable(false);
    }

    public void executeOnBackground() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            try {
                Database database = new Database(context);
                database.reset(true);
                // Set only after reset returns; a RuntimeException leaves it false, and nothing
                // sets it back, so each instance reports one run.
                success = true;
            } catch (RuntimeException e) {
                Log.i(TAG, "error: " + e.getMessage());
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                int textMessage = (success) ? R.string.message_toast_04 : R.string.message_error_try_again;
                functions.toast(textMessage);
                progressDialog.dismiss();
            });
        });
        // shutdown takes no new tasks but lets the queued reset finish, and then the worker thread
        // ends.
        executorService.shutdown();
    }
}
