/*
 * Recomputes the week column of table_movements for every distinct movement date, showing progress
 * on the same layout the table update uses. onCreate sets up the views and starts the work at
 * once. The cursor is opened on the main thread, and the updates run on a single background
 * thread. Afterwards the main thread optionally opens ActivityMain and finishes. Unlike
 * ActivityUpdateTables, it never reads the week_is_updated preference and never sets it to "true";
 * the force flag only writes "0" to it.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityUpdateWeeks extends Activity {
    private static final String TAG = "UPDATE_WEEKS";
    private ProgressBar progressBar;
    private TextView textProgress;
    private Functions functions;
    private Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tables);
        database = new Database(this);
        functions = new Functions(this);
        View view = findViewById(android.R.id.content);
        Theme theme = new Theme(this, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage1);
        theme.setTextView(R.id.textMessage2);
        progressBar = theme.setProgressDrawable(R.id.progressBar, R.drawable.progressbar_blue);
        textProgress = theme.setTextView(R.id.textProgress);
        updateWeekNumberOnBackground();
    }

    public void updateWeekNumberOnBackground() {

        boolean forceUpdate = getIntent().getBooleanExtra("force_week_update", false);
        // Only resets the stored done flag; the update below runs whether or not the flag is set.
        if (forceUpdate) database.update("table_preferences", "value", "0", "key='week_is_updated'");
        Log.i(TAG, "Start week number update...");
        String query = "SELECT DISTINCT date FROM table_movements ORDER BY date_idx";
        Cursor cursor = database.getCursor(query);
        // getCount runs on the main thread and sets the bar maximum before the background task
        // starts.
        int count = cursor.getCount();
        progressBar.setMax(count);
        textProgress.setText(("0%"));
        ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
        bgExecutor.execute(() -> {
            // Runs on the background thread and reuses the cursor opened above; it is closed only
            // after updateWeeks returns.
            updateWeeks(cursor, count);
            cursor.close();
            // Navigation and finish happen on the main thread once every date has been processed
            // or the loop stopped on an error.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getIntent().getBooleanExtra("start_activity_main", false)) {
                    startActivityMain();
                }
                finish();
            });
        });
        bgExecutor.shutdown();
    }

    /**
     * Walks the distinct dates and issues one UPDATE per date that sets that date's week number on
     * all its movements. A RuntimeException stops the loop, and it is only logged.
     */
    private void updateWeeks(Cursor cursor, int count) {

        SQLiteDatabase db = database.getWritableDatabase();
        Log.i(TAG, "Updating...");
        try {
            if (cursor.moveToFirst()) {
                do {
                    String date = cursor.getString(0);
                    String week = String.valueOf(functions.getWeekInteger(date));
                    SQLiteStatement statement = db.compileStatement("UPDATE table_movements SET week = ? WHERE date = ?");
                    statement.bindString(1, week);
                    if (date == null) statement.bindNull(2);
                    else statement.bindString(2, date);
                    statement.executeUpdateDelete();
                    updateProgress(cursor.getPosition(), count);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    private void updateProgress(final int i, final int count) {
        runOnUiThread(() -> {
            // Integer division happens before the double conversion: i = 2, count = 3 gives 200 /
            // 3 = 66, so 66.0.
            double value = (i * 100) / count;
            String text = functions.roundDouble(value) + " %";
            textProgress.setText(text);
            progressBar.setProgress(i);
        });
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens ActivityMain with a fade transition and finishes this activity.
     */
    private void startActivityMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
