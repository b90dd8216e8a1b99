/*
 * Schedules and cancels a one-shot exact wake-up alarm that sends
 * NotificationReceiver.ACTION_ALARM_RECEIVER to NotificationReceiver at a chosen hour and minute.
 * set, cancel and isSetAlarm all rebuild the same broadcast intent with request code 0, so they
 * address one shared PendingIntent: scheduling again replaces the earlier alarm, and cancel
 * removes it. On Android 12 and above, set stops and shows a permission dialog when exact alarms
 * are not allowed. save only stores the chosen time and switch in shared preferences and schedules
 * nothing.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios_clasico.R;

public class AlarmNotification {

    private static final String TAG = "NOTIFICATIONS";
    private final AlarmManager alarmManager;
    private final Context context;
    /**
     * When false, the confirmation message is only logged, not shown as a toast.
     */
    private final boolean isConfirmationVisible;

    private final Functions functions;

    public AlarmNotification(Context context, boolean isConfirmationVisible) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
        this.functions = new Functions(context);
        this.isConfirmationVisible = isConfirmationVisible;
    }

    public void set(int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without exact-alarm permission nothing is scheduled; the dialog is posted to the
            // main looper instead.
            if (!alarmManager.canScheduleExactAlarms()) {
                showDialogPermission();
                return;
            }
        }
        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds are zeroed but milliseconds keep their current value, so the target is hh:mm:00
        // plus the current millisecond fraction.
        calendar.set(Calendar.SECOND, 0);
        long scheduled = calendar.getTimeInMillis();
        String today = context.getString(R.string.today);

        // A time already past today moves to tomorrow. At 21:30, set(20, 0) gives 20:00 tomorrow
        // and the label becomes the tomorrow string. A time still ahead today keeps the today
        // label.
        if (scheduled < now) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            today = context.getString(R.string.tomorrow);
            scheduled = calendar.getTimeInMillis();
        }

        messageLog(now, scheduled);

        Intent intent = getIntent();
        PendingIntent pendingIntent = getPendingIntent(intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; setExact fires once and does
        // not repeat.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduled, pendingIntent);
        confirmAlarm(calendar, today);
    }

    private void showDialogPermission() {
        new Handler(Looper.getMainLooper()).post(() -> {
            CustomDialog customDialog = new CustomDialog(context);
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_permissions, true);
            customDialog.setTextDialog(R.id.textLine1).setText(R.string.message_information_19);
            customDialog.setTextDialog(R.id.textLine2).setText(R.string.message_information_20);
            Button buttonResolve = customDialog.setButtonDialog(R.id.buttonResolve);
            Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
            buttonResolve.setOnClickListener(v -> {
                // The resolve button casts the constructor's context, so that context must be an
                // Activity for this tap to work.
                Activity activity = (Activity) context;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                // The package URI makes the settings screen open for this app's exact-alarm
                // permission.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                dialog.dismiss();
            });
            buttonClose.setOnClickListener(v -> dialog.dismiss());
        });
    }

    public void cancel() {
        Intent intent = getIntent();
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancel does
        // nothing if no alarm was set. Cancelling the PendingIntent itself also makes later
        // isSetAlarm calls return false.
        PendingIntent pendingIntent = getPendingIntent(intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    // ################ FUNCTIONS ################ //

    private void confirmAlarm(Calendar calendar, String today) {
        // The check goes through FLAG_NO_CREATE, so the message appears only if the PendingIntent
        // created in set exists.
        if (isSetAlarm()) {
            String message = context.getString(R.string.notifications_enabled) + "\n"
                    + today + " " + calendarToString(calendar) + "\n"
                    + functions.doubleDigit(calendar.get(Calendar.HOUR_OF_DAY))
                    + ":" + functions.doubleDigit(calendar.get(Calendar.MINUTE))
                    + " " + context.getString(R.string.hrs);
            if (isConfirmationVisible) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            Log.i(TAG, message);
        } else {
            Log.i(TAG, "Alarm is not active!");
        }
    }

    private void messageLog(long now, long selected) {
        long alarm = selected - now;
        // now and selected are epoch times, so their breakdowns count days from 1970; only the
        // alarm line shows the wait.
        Log.i(TAG, "now: " + now + " = " + getDuration(now));
        Log.i(TAG, "calendar: " + selected + " = " + getDuration(selected));
        Log.i(TAG, "alarm: " + alarm + " = " + getDuration(alarm));
    }

    /**
     * Splits the value into whole units, subtracting each part before computing the next: 90061000
     * ms gives 1 day, then 1 hour, 1 minute and 1 second. Negative input throws.
     */
    private String getDuration(long milliseconds) {
        if (milliseconds < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        milliseconds -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        return days + " Days " + hours + " Hours " + minutes + " Minutes " + seconds + " Seconds";
    }

    private Intent getIntent() {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(NotificationReceiver.ACTION_ALARM_RECEIVER);
        return intent;
    }

    private boolean isSetAlarm() {
        Intent intent = getIntent();
        PendingIntent pendingIntent = getPendingIntent(intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    private PendingIntent getPendingIntent(Intent intent, int flag) {
        int flags = flag;
        // FLAG_IMMUTABLE is added from API 23 on, since Android 12 requires every PendingIntent to
        // state its mutability.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private String calendarToString(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to show January as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        return functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
    }

    /**
     * Only stores the time and the enabled switch; callers must still call set or cancel to change
     * the alarm.
     */
    public void save(int hour, int minute, boolean isEnabled) {
        SharedPreferences.Editor editor = functions.getSharedPreferences().edit();
        editor.putInt("notification_hours", hour);
        editor.putInt("notification_minutes", minute);
        editor.putBoolean("notifications_enabled", isEnabled);
        editor.apply();
    }
}
