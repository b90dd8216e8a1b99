/*
 * Turns enabled rows of table_automatics into movements in table_movements once each row's next
 * date has arrived, then stores the row's new next date and counter. execute replays every day
 * from a date kept in shared preferences up to today, checking all rows for each replayed day
 * through runAll. runOne instead catches up a single code from its initial date. readOperation
 * loads the current cursor row into instance fields that meetConditions and writeRecord then read,
 * so it must run first for each row. Dates travel as dd/MM/yyyy strings and are compared as
 * yyyyMMdd ints, while getMatches and getFinalDate only compute and write nothing.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.Calendar;

import mic.app.gastosdiarios_clasico.files.Database;

@SuppressWarnings("ConstantConditions")
public class Scheduler {

    private static final String TAG = "SCHEDULE_RECORDS";

    private final Database database;
    private final Functions functions;
    private final SharedPreferences preferences;

    // Period types
    private static final int PERIOD_DAILY = 0;
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_FORTNIGHTLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIMONTHLY = 4;
    private static final int PERIOD_QUARTERLY = 5;
    private static final int PERIOD_BIANNUAL = 6;
    private static final int PERIOD_ANNUALLY = 7;

    // Table fields
    private int id, initialInt, nextDateInt, period;
    /**
     * Per-row state, refilled by readOperation for each cursor row. counter is set apart from it:
     * runAll reads it from the row, runOne resets it to zero, and writeRecord increments it.
     */
    private int repeat, counter, each;
    private String code, nextDate;
    private boolean forever;

    /**
     * A stored repeat of 0 means no limit; readOperation derives forever from it, and writeRecord
     * then omits the [n/repeat] suffix.
     */
    private static final int REPEAT_FOREVER = 0;
    /**
     * Today as a yyyyMMdd int, taken once in the constructor, so every comparison made by one
     * instance uses the day it was built.
     */
    private final int today;

    public Scheduler(Context context) {
        database = new Database(context);
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        today = strDateToInt(functions.getDate());
    }

    /**
     * Replays every day from the stored last date through today. With no stored date the default
     * is today, so only today runs. Example: last = day 10 and today = day 12 runs days 10, 11 and
     * 12, then stores day 13, the first day that has not run yet.
     */
    public void execute() {
        String lastUpdate = preferences.getString("last_schedule_date",
                functions.getDate());
        Log.i(TAG, "Scheduler().execute() => last :" + lastUpdate);
        int intLastUpdate = strDateToInt(lastUpdate);
        // stringToCalendar needs a full dd/MM/yyyy string; the default above supplies one when
        // nothing is stored yet.
        Calendar calendar = stringToCalendar(lastUpdate);
        // The stored date is the first day not run yet: it skips only if that day is after today
        if (intLastUpdate > today) {
            Log.i(TAG, "App had already executed this function today, it's not necessary to update!");
        } else {
            // Loop to avoid losing past scheduler records
            do {
                runAll(calendar);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            } while (calendarToInt(calendar) <= today);
        }
        // Runs in both branches: after the loop calendar is one day past today, and in the skip
        // branch it is the unchanged stored date, written back as is.
        preferences.edit().putString("last_schedule_date",
                calendarToString(calendar)).apply();
    }

    // Runs all the registered schedulers in the database
    private void runAll(Calendar calendar) {
        Log.i(TAG, "runAll() - " + calendarToString(calendar));
        // Re-queried for every replayed day, so next_date updates written on an earlier replayed
        // day are seen on the next one.
        Cursor cursor = database.getCursorWhere("table_automatics",
                "*", "enabled='1'", "_id");
        if (cursor.moveToFirst()) {
            do {
                readOperation(cursor);
                // readOperation does not load counter, so it is read here from the row before
                // meetConditions compares it with repeat.
                counter = database.getInteger(cursor, "counter");
                // The test uses the replayed day, but the movement is dated with the row's
                // next_date, so each row advances at most one occurrence per replayed day.
                // Example: a daily row with next_date day 10, replayed on days 10 and 11, writes
                // day 10 and then day 11, ending with next_date day 12.
                if (meetConditions(calendarToInt(calendar))) {
                    writeRecord(cursor, nextDate);
                    String scheduleDate = getNextDate(nextDate, period, each);
                    // Persists the advanced date and the counter, which writeRecord raised by one
                    // unless that movement already existed.
                    database.updateOperation(id, scheduleDate, counter);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    // Check if quantity is not exceeded and that the date is greater or equal to the next date
    private boolean meetConditions(int intCurrentDate) {
        Boolean result = false;
        if (intCurrentDate >= initialInt) {
            if (intCurrentDate >= nextDateInt) {
                printLog(intCurrentDate, nextDateInt);
                // Repeat forever
                if (forever) {
                    Log.i(TAG, "Operation will repeat forever");
                    result = true;
                } else {
                    // The counter of the operation lower the maximum number of repetitions
                    if (counter < repeat) {
                        Log.i(TAG, "The operation counter is below the maximum number of repetitions");
                        result = true;
                    } else {
                        Log.i(TAG, "The counter of the operation has exceeded the maximum number of repetitions");
                    }
                }
            }
        }
        return result;
    }

    // Runs a single unique scheduler
    public void runOne(String code) {
        Log.i(TAG, "runOne()");
        Cursor cursor = database.getCursorWhere("table_automatics",
                "*", "enabled='1' AND code='" + escape(code) + "'", "_id");
        if (cursor.moveToFirst()) {
            readOperation(cursor);
            String scheduleDate = database.getString(cursor, "initial_date");
            counter = 0;
            // An initial date after today writes nothing, yet the update below still stores
            // initial_date as next_date with counter 0.
            if (initialInt <= today) {
                do {
                    writeRecord(cursor, scheduleDate);
                    scheduleDate = getNextDate(scheduleDate, period, each);
                    nextDateInt = strDateToInt(scheduleDate);
                    if (!forever) {
                        // Checked after advancing, so the stored next date is the one that follows
                        // the last written occurrence.
                        if (counter >= repeat) {
                            Log.i(TAG, "The maximum number of repetitions was reached.");
                            break;
                        }
                    }
                } while (nextDateInt <= today);
            }
            database.updateOperation(id, scheduleDate, counter);
        }
        cursor.close();
    }

    private void readOperation(Cursor cursor) {
        this.id = database.getInteger(cursor, "_id");
        this.code = database.getString(cursor, "code");
        this.nextDate = database.getString(cursor, "next_date");
        this.period = database.getInteger(cursor, "period");
        this.repeat = database.getInteger(cursor, "repeat");
        this.each = database.getInteger(cursor, "each");
        this.forever = repeat == REPEAT_FOREVER;
        this.initialInt = strDateToInt(database.getString(cursor, "initial_date"));
        // An empty next_date makes nextDateInt today, because strDateToInt falls back to the
        // current date.
        this.nextDateInt = strDateToInt(nextDate);
    }

    private void writeRecord(Cursor cursor, String scheduleDate) {
        // Skipping a code and date already present in table_movements keeps replays from writing
        // duplicates; such skips leave counter unchanged.
        if (!exist(code, scheduleDate)) {
            String account = database.getString(cursor, "account");
            String category = database.getString(cursor, "category");
            // The amount is passed as the text of a double, so 150 becomes 150.0.
            String amount = String.valueOf(database.getDouble(cursor, "amount"));
            String sign = database.getString(cursor, "sign");
            String detail = database.getString(cursor, "detail");
            counter++;
            if (!forever) {
                if (!detail.isEmpty()) detail += " ";
                // Example: detail Rent, counter 2 and repeat 12 give Rent [2/12]; an empty detail
                // gives just [2/12].
                detail += "[" + counter + "/" + repeat + "]";
            }
            database.writeMovementFromScheduler(0, account, category, amount, sign, detail,
                    scheduleDate, functions.getTime(), code);
            Log.i(TAG, "writeRecord() => " + category + sign + amount +
                    ", nextDate: " + scheduleDate + ", counter: " + counter);
        }
    }

    // Starts from the current date if the nextDate parameter is empty;
    // returns nextDate unchanged for an unknown period
    private String getNextDate(String nextDate, int period, int each) {
        String newDate = nextDate;
        Calendar calendar = Calendar.getInstance();
        if (!nextDate.isEmpty()) {
            int day = functions.strToInt(nextDate.substring(0, 2));
            int month = functions.strToInt(nextDate.substring(3, 5)) - 1;
            int year = functions.strToInt(nextDate.substring(6, 10));
            // calendar.set leaves the time-of-day fields at the current time; only the date
            // counts, since results are formatted as dd/MM/yyyy.
            calendar.set(year, month, day);
        }
        switch (period) {
            // Daily, fortnightly and annual steps ignore each; weekly reads it as a Calendar
            // day-of-week constant, and the month-based periods read it as a target day of month.
            case PERIOD_DAILY:
                newDate = addDays(calendar, 1);
                break;
            case PERIOD_WEEKLY:
                newDate = addWeek(calendar, each);
                break;
            case PERIOD_FORTNIGHTLY:
                newDate = addDays(calendar, 15);
                break;
            case PERIOD_MONTHLY:
                newDate = addMonth(calendar, each, 1);
                break;
            case PERIOD_BIMONTHLY:
                newDate = addMonth(calendar, each, 2);
                break;
            case PERIOD_QUARTERLY:
                newDate = addMonth(calendar, each, 3);
                break;
            case PERIOD_BIANNUAL:
                newDate = addMonth(calendar, each, 6);
                break;
            case PERIOD_ANNUALLY:
                newDate = addYear(calendar);
                break;
        }
        return newDate;
    }

    /**
     * Counts occurrences from nextDate through today, stopping at repeat unless repeat is 0 or
     * below; a nextDate after today gives 0. Example: daily with nextDate two days ago gives 3 for
     * repeat 0 and 2 for repeat 2.
     */
    public int getMatches(String nextDate, int period, int each, int repeat) {
        int intNextDate = strDateToInt(nextDate);
        int counter = 0;
        if (intNextDate <= today) {
            do {
                counter++;
                nextDate = getNextDate(nextDate, period, each);
                intNextDate = strDateToInt(nextDate);
            } while ((repeat <= 0 || counter < repeat) && intNextDate <= today);
        }
        return counter;
    }

    /**
     * Steps from nextDate to the first occurrence after today with no repetition limit; a nextDate
     * already after today comes back unchanged.
     */
    public String getFinalDate(String nextDate, int period, int each) {
        int intNextDate = strDateToInt(nextDate);
        if (intNextDate <= today) {
            do {
                nextDate = getNextDate(nextDate, period, each);
                intNextDate = strDateToInt(nextDate);
            } while (intNextDate <= today);
        }
        return nextDate;
    }

    /**
     * Parses dd/MM/yyyy by fixed positions into a yyyyMMdd int, so day 7 of month 3 of year Y
     * becomes Y*10000 + 307 and plain int comparison orders dates. An empty string yields today,
     * and Calendar's default leniency rolls an out-of-range day, such as 31 in a 30-day month,
     * into the next month.
     */
    private int strDateToInt(String strDate) {
        Calendar calendar = Calendar.getInstance();
        if (!strDate.isEmpty()) {
            int day = functions.strToInt(strDate.substring(0, 2));
            int month = functions.strToInt(strDate.substring(3, 5)) - 1;
            int year = functions.strToInt(strDate.substring(6, 10));
            calendar.set(year, month, day);
        }
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = functions.doubleDigit(calendar.get(Calendar.MONTH) + 1);
        String day = functions.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH));
        return functions.strToInt(year + month + day);
    }

    private String addDays(Calendar calendar, int daysToAdd) {
        calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
        return calendarToString(calendar);
    }

    /**
     * dayOfWeek is a Calendar constant (Sunday 1 to Saturday 7); getDayFromCalendar remaps both
     * days to Monday 1 to Sunday 7 before the forward gap is taken.
     */
    private String addWeek(Calendar calendar, int dayOfWeek) {
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek != currentDay) {
            int current = getDayFromCalendar(currentDay);
            int target = getDayFromCalendar(dayOfWeek);
            int diff;
            if (target < current) {
                // Move forward to the target day of the next week
                diff = 7 - current + target;
            } else {
                diff = (target - current);
            }
            calendar.add(Calendar.DAY_OF_MONTH, diff);
        } else {
            // A target equal to the current day moves a full week instead of zero days.
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        }
        return calendarToString(calendar);
    }

    /**
     * dayOfMonth comes from each and is the target day; monthStep is the period's length in
     * months.
     */
    private String addMonth(Calendar calendar, int dayOfMonth, int monthStep) {
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        if (dayOfMonth != currentDayOfMonth) {
            // A target day later in this month is reached without a month step. A target past the
            // month's length falls on its last day, so each month gets one date.
            int targetDayOfMonth = Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            if (targetDayOfMonth > currentDayOfMonth) {
                calendar.add(Calendar.DAY_OF_MONTH, targetDayOfMonth - currentDayOfMonth);
            } else {
                calendar.add(Calendar.MONTH, monthStep);
                // After the month step, lands on the target day clamped to the new month's length.
                // Example: target 31 from day 28 of February steps to 28 March, then adds 31 - 28
                // = 3 days, giving 31 March.
                calendar.add(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) - calendar.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            // Calendar.add clamps the day to the new month's end, so 31 January plus one month
            // gives the last day of February; with a target of 31 the next call then takes the
            // branch above and returns to the 31st.
            calendar.add(Calendar.MONTH, monthStep);
        }
        return calendarToString(calendar);
    }

    private String addYear(Calendar calendar) {
        // Calendar.add turns 29 February into 28 February when the next year is not a leap year.
        calendar.add(Calendar.YEAR, 1);
        return calendarToString(calendar);
    }

    private String calendarToString(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        return functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
    }

    // Transforms a Calendar to int YYYYMMDD
    private int calendarToInt(Calendar calendar) {
        // Goes through the dd/MM/yyyy string so the yyyyMMdd int matches what strDateToInt gives
        // for stored dates.
        return strDateToInt(calendarToString(calendar));
    }

    /**
     * Expects a full dd/MM/yyyy string; unlike strDateToInt it has no empty-string default, and
     * the time of day stays at the current time.
     */
    private Calendar stringToCalendar(String strDate) {
        int day = functions.strToInt(strDate.substring(0, 2));
        int month = functions.strToInt(strDate.substring(3, 5)) - 1;
        int year = functions.strToInt(strDate.substring(6, 10));
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar;
    }

    /**
     * True when any movement already carries this code and date; writeRecord relies on it to avoid
     * duplicates.
     */
    private boolean exist(String code, String date) {
        Cursor cursor = database.getCursorWhere("table_movements",
                "*", "code='" + escape(code) + "' AND date='" + escape(date) + "'", "");
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    // Escapes single quotes for use inside an SQL string literal
    private String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void printLog(int intCurrentDate, int intNextDate) {
        Log.i(TAG, "intCurrentDate: " + intCurrentDate +
                " " + (intCurrentDate == intNextDate ? "==" : intCurrentDate > intNextDate ? ">" : "<") +
                " intNextDate: " + intNextDate);
    }

    /**
     * Maps Calendar day constants to a Monday-first 1 to 7 scale so addWeek can subtract days; any
     * other value gives 0.
     */
    private int getDayFromCalendar(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
            default:
                return 0;
        }
    }

}
