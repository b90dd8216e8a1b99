/*
 * Holds what the main screen's job tests share: the per-test start state and helpers that act as a
 * user would. setUp makes FileProvider forget earlier tests' folders, marks the privacy policy
 * accepted, creates the accounts and reads the localised cash account name that record() writes
 * to. The helpers start activities, tap views, pick rows of the list dialog, drain the queue of
 * started intents, write movements straight to the database, read columns back with SQL and search
 * Robolectric's log. tap, start, setting and choose end with idle(1), so posted work has run
 * before the caller asserts.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

/** What the main screen's job tests share: the app started as a user starts it, taps, dialogs, records. */
abstract class MainScreen {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the preferences file the app itself reads.
     */
    final SharedPreferences prefs = app.getSharedPreferences("store_values", 0);
    final Database db = new Database(app);
    final Functions f = new Functions(app);
    String cash;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen shares a file, or FileProvider would still map paths to an
        // earlier test's folders.
        FileProviderRoots.forget();
        prefs.edit().putBoolean("privacy_policy_accepted", true).commit();
        // Runs before any movement is written, since record() writes to the account named by cash.
        db.createAccounts(true);
        cash = app.getString(R.string.cash);
    }

    void tap(View view) {
        view.performClick();
        // Lets work the click posted, such as showing a dialog or starting an activity, run before
        // the caller looks.
        idle(1);
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(1);
        return controller;
    }

    ActivityMain main() {
        return start(ActivityMain.class, null).get();
    }

    /** Opens the settings and taps the row of the item. */
    void setting(ActivityMain main, int item) {
        tap(main.findViewById(R.id.buttonSettings));
        RecyclerView list = main.findViewById(R.id.recyclerSettings);
        // Scrolling first makes sure the row is laid out; otherwise
        // findViewHolderForAdapterPosition would return null for an item further down.
        list.scrollToPosition(item);
        idle(1);
        tap(list.findViewHolderForAdapterPosition(item).itemView);
    }

    /** Picks a row of the list dialog on screen. */
    void choose(int position) {
        shadowOf((ListView) dialog().findViewById(R.id.listView)).performItemClick(position);
        idle(1);
    }

    /** The last activity the app started, emptying the list. */
    Intent last() {
        // getNextStartedActivity removes the intent it returns, and the empty loop removes the
        // rest, so the next call sees only activities started after this one; null if none was
        // started.
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return last;
    }

    Adapter list(Activity activity) {
        // The movement list and both reports are shown in this same ListView, so one helper serves
        // them all.
        return ((ListView) activity.findViewById(R.id.listReports)).getAdapter();
    }

    void record(String category, double amount, String sign, String date, boolean transfer, String picture) {
        // Every record goes to the cash account at 10:00 am, with the date index getUniqueDateIdx
        // makes from the date and time.
        db.writeMovement(0, cash, category, String.valueOf(amount), sign, "", date, "10:00 am",
                db.getUniqueDateIdx(date, "10:00 am"), picture, "", true, transfer);
    }

    static String format(Calendar calendar) {
        // Locale.US keeps ASCII digits whatever the default locale, giving e.g. 05/03/2024.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return format(calendar);
    }

    /** The 15th of the previous month. */
    String lastMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        // Setting day 15 after moving back a month keeps the date valid in every month: from 31
        // March the add gives the end of February, and the set gives 15 February.
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        return format(calendar);
    }

    /** This month: income 1000, expenses 280 and a transfer of 70; last month: expense 100. */
    void recordMovements() {
        String today = f.getDate();
        record("Salary", 1000, "+", today, false, "");
        record("Food", 200, "-", today, false, "");
        record("Food", 50, "-", today, false, "");
        record("Bus", 30, "-", today, false, "");
        record("Transfer", 70, "-", today, true, "");
        record("Food", 100, "-", lastMonth(), false, "");
    }

    String query(String column, String where) {
        Cursor cursor = db.getCursor("SELECT " + column + " FROM table_movements WHERE " + where);
        // Expects at least one matching row; with none, moveToFirst returns false and getString
        // fails.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    boolean logged(String tag, String... parts) {
        // True when any message logged under the tag contains every part, in any order; with no
        // parts, any message of that tag matches.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> {
            for (String part : parts) if (!log.msg.contains(part)) return false;
            return true;
        });
    }

}
