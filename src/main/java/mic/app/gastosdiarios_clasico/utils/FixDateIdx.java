/*
 * Recomputes the date index of every movement whose year column is '2020', on a single background
 * thread. A non-cancelable progress dialog covers the work, and a toast follows when it ends.
 * executeOnBackground must be called on the main thread, because it shows the dialog there; the
 * results are then posted back to the main looper.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

public class FixDateIdx {

    private static final String TAG = "FIX_DATE_IDX";
    private final Context context;
    private final Functions functions;
    private final Database database;
    private ProgressDialog progressDialog;

    public FixDateIdx(Context context) {
        Log.i(TAG, "FixDateIdx()");
        this.context = context;
        functions = new Functions(context);
        database = new Database(context);
    }

    public void executeOnBackground() {
        Log.i(TAG, "executeOnBackground()");
        
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The whole scan runs inside one task, so rows are read and updated in cursor order.
        executorService.execute(() -> {
            int count = 0;
            Cursor cursor = this.database.getCursor("SELECT * FROM table_movements WHERE" +
                    " year = '2020'");
            Log.i(TAG, "query(): " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String dateIdx;
                    int id = this.database.getInteger(cursor, "_id");
                    String time = this.database.getString(cursor, "time");
                    String date = this.database.getString(cursor, "date");

                    // Rows whose time text is 14 characters long get the fixed time "12:22 pm",
                    // and their date_idx is built from "12:22:22". Rows whose time contains "pm"
                    // get a date_idx built from their stored time. All other rows are left
                    // unchanged.
                    if (time.length() == 14) {
                        String hrs = "12:22 pm";
                        dateIdx = functions.getDateIdx(date, "12:22:22");
                        // Update time and date idx
                        database.update("table_movements", "time", hrs,
                                "_id ='" + id + "'");
                        database.update("table_movements", "date_idx", dateIdx,
                                "_id ='" + id + "'");

                        // count tallies the rows updated; a row fixed here keeps this date_idx.
                        count++;
                    } else if (time.contains("pm")) {
                        dateIdx = functions.getDateIdx(date, time);
                        // Update date idx
                        database.update("table_movements", "date_idx", dateIdx,
                                "_id ='" + id + "'");

                        count++;
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

            Log.i(TAG, "updated records: " + count);

            // Toast and dismiss touch the UI, so they are posted back to the main thread after the
            // cursor is closed.
            new Handler(Looper.getMainLooper()).post(() -> {
                functions.toast(R.string.message_toast_01);
                progressDialog.dismiss();
            });
        });
        // shutdown lets the queued task finish and then stops the thread; it does not wait for the
        // task.
        executorService.shutdown();
    }
}
