/*
 * Generates sample data on a worker thread. The constructor opens a non-cancelable progress dialog
 * on the calling thread. executeOnBackground then makes sure accounts exist, creates categories
 * for the first account, and walks each day from 90 days ago to today, writing movements through
 * write(). After the loop, a task posted to the main looper shows a toast and dismisses the
 * dialog, and only that task closes it. The Random field is shared by the day loop and write().
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Test mode: fills an empty movements table with sample movements of the last 90 days in the
 * first account, in its default categories: an income on each first of the month and one or two
 * expenses a day.
 * Construction shows a progress dialog, so it must happen on the UI thread.
 */
public class FillDatabase {
    private static final String TAG = "FILL_DATABASE";
    /**
     * The loop runs i from 0 to DAYS inclusive, so it covers 91 dates: from 90 days ago through
     * today.
     */
    private static final int DAYS = 90;
    private final Context context;
    private final Functions functions;
    private final ProgressDialog progressDialog;
    private final Random random = new Random();

    public FillDatabase(Context context) {
        this.context = context;
        functions = new Functions(context);
        // The dialog is dismissed only by the task that executeOnBackground posts to the main
        // thread at its end.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);
    }

    public void executeOnBackground() {
        Executors.newSingleThreadExecutor().execute(() -> {
            Database database = new Database(context);
            // Accounts are created only when the table is empty, so the first listed account taken
            // below is an existing one when there is one.
            if (database.isTableEmpty("table_accounts")) database.createAccounts(false);
            String account = database.getListAccounts().get(0);
            database.createCategories(account);
            // The signs "+" and "-" pick income and expense categories. Both lists are indexed
            // later, income at 0 and expense at a random index, so each needs at least one entry.
            List<String> income = getCategories(database, account, "+");
            List<String> expense = getCategories(database, account, "-");

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -DAYS);
            // Locale.US keeps the digits of the stored date independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            for (int i = 0; i <= DAYS; i++) {
                String date = format.format(calendar.getTime());
                // On the first of each month an income of 1500 to 1999 is written, since
                // nextInt(500) gives 0 to 499.
                if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                    write(database, account, income.get(0), 1500 + random.nextInt(500), "+", date);
                }
                // j starts at 0 or 1, so each day gets two or one expense, each of 1 to 60 in a
                // random expense category.
                for (int j = random.nextInt(2); j < 2; j++) {
                    String category = expense.get(random.nextInt(expense.size()));
                    write(database, account, category, 1 + random.nextInt(60), "-", date);
                }
                // The day advances only after all writes for the current date, and Calendar
                // carries month and year boundaries.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            Log.i(TAG, "movements: " + database.getCount("table_movements", "rows"));

            // Toast and dialog are view work, so they are posted to the main thread rather than
            // run on the executor thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                functions.toast(R.string.message_toast_01);
                progressDialog.dismiss();
            });
        });
    }

    private List<String> getCategories(Database database, String account, String sign) {
        List<String> list = new ArrayList<>();
        for (ModelCategories category : database.getListRowCategories("", sign, account, false)) {
            list.add(category.getCategory());
        }
        return list;
    }

    // A movement at a random time of the day, "hh:mm am|pm"
    private void write(Database database, String account, String category, int amount, String sign,
                       String date) {
        // The hour is 7 to 20 and the minute 0 to 59, both padded to two digits. For example 7+13
        // and 5 give "20:05" before getTimeApp converts it.
        String time = functions.getTimeApp(functions.doubleDigit(7 + random.nextInt(14)) + ":"
                + functions.doubleDigit(random.nextInt(60)));
        // The movement is written with no detail, picture or code, marked as confirmed and not as
        // a transfer.
        database.writeMovement(0, account, category, String.valueOf(amount), sign, "", date, time,
                database.getUniqueDateIdx(date, time), "", "", true, false);
    }
}
