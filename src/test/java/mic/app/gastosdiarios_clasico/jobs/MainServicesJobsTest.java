/*
 * Robolectric tests that start ActivityMain and its related screens through the MainScreen helpers
 * (main, start, tap, setting, dialog, last, prefs, db), and check the app's background services.
 * They cover ads against a paid license, a rewarded video, the banner chosen by country code, the
 * reminder notification and its exact alarm, the replay of automatic operations by Scheduler
 * together with its date arithmetic, and the update check. The tests share the app's preferences,
 * database and the TestPurchases store, and tearDown empties that store after each test.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.text;
import static mic.app.gastosdiarios_clasico.adapters.AdapterSettings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.TestPurchases;
import com.google.android.gms.ads.AdView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityBanner;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.NotificationReceiver;
import mic.app.gastosdiarios_clasico.utils.NotificationTools;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Scheduler;

/** The services of ActivityMain: ads (none when licensed), the reminder, automatic operations, update check. */
@RunWith(RobolectricTestRunner.class)
public class MainServicesJobsTest extends MainScreen {

    @After
    public void tearDown() {
        // Removes any purchase that a test registered, so a license paid for in one test cannot
        // hide the ads that the other tests expect.
        TestPurchases.clear();
    }

    /**
     * Looks at the dialog's root content frame and reports whether its first child is an AdView,
     * which is how a full-screen ad dialog differs from an ordinary one.
     */
    static boolean isAd(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof AdView;
    }

    @Test
    public void bannerAndInterstitialAdsShowUnlicensed() {
        // One recorded movement gives the report list a real row, so the ad row can be inserted
        // after it at position 1.
        record("Food", 9, "-", f.getDate(), false, "");
        ActivityMain main = main();
        FrameLayout banner = main.findViewById(R.id.layoutBanner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        tap(main.findViewById(R.id.buttonMovements));
        assertTrue(isAd(dialog()));
        assertTrue(((ModelReportSimple) list(main).getItem(1)).isAd());
    }

    @Test
    public void aLicencePurchasedHidesTheAds() {
        // The purchase is registered before the license screen opens, so tapping Buy completes it
        // at once.
        TestPurchases.pay(PurchaseManager.ID_LICENSE, "GPA.test");
        ActivityController<ActivityMain> controller = start(ActivityMain.class, null);
        setting(controller.get(), LICENSE);
        // last() returns the intent that the LICENSE setting used to open the purchase screen, and
        // the screen is started with it.
        ActivityLicensePurchase purchase = start(ActivityLicensePurchase.class, last()).get();
        tap(purchase.findViewById(R.id.buttonBuy));
        assertTrue(new PurchaseManager(app).isLicensed());

        // Pausing and resuming the running activity makes it check the license again, so the
        // banner that was already shown is hidden without a restart.
        controller.pause().resume();
        assertEquals(View.GONE, controller.get().findViewById(R.id.layoutBanner).getVisibility());
        ActivityMain main = main();
        FrameLayout banner = main.findViewById(R.id.layoutBanner);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        record("Food", 9, "-", f.getDate(), false, "");
        tap(main.findViewById(R.id.buttonReportDate));
        assertFalse(isAd(dialog()));
        // With a license the report holds only the one recorded movement and no extra ad row.
        assertEquals(1, list(main).getCount());

        setting(main, ABOUT);
        assertTrue(text(dialog(), R.id.textVersion).endsWith(app.getString(R.string.professional)));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.imagePro).getVisibility());
        setting(main, HELP);
        View help = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        assertEquals(View.VISIBLE, help.findViewById(R.id.layoutHelpPRO).getVisibility());
    }

    @Test
    public void aRewardedVideoWatchedToTheEndThanksTheUser() {
        setting(main(), LICENSE);
        ActivityLicensePurchase purchase = start(ActivityLicensePurchase.class, last()).get();
        TextView watch = purchase.findViewById(R.id.textWatchVideo);
        assertTrue(watch.isEnabled());
        assertEquals(app.getString(R.string.license_promotion_button_2), watch.getText().toString());
        tap(watch);
        // Runs five idle steps so the video's callbacks can reach the end and the thanks toast can
        // be posted.
        idle(5);
        assertEquals(app.getString(R.string.license_video_thanks), ShadowToast.getTextOfLatestToast());
        // Watching the video shows a thanks toast but does not count as buying the license.
        assertFalse(new PurchaseManager(app).isLicensed());
    }

    @Test
    public void russianUsersGetTheYandexBannerAndItsScreenLoadsOne() {
        // The country code "RUS" saved in the preferences makes the main screen build a
        // BannerAdView instead of an AdView.
        prefs.edit().putString("user_country_code", "RUS").commit();
        FrameLayout banner = main().findViewById(R.id.layoutBanner);
        assertTrue(banner.getChildAt(0) instanceof BannerAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        ActivityBanner screen = start(ActivityBanner.class, null).get();
        tap(screen.findViewById(R.id.buttonLoadBanner));
        assertTrue(((FrameLayout) screen.findViewById(R.id.layoutBanner)).getChildAt(0) instanceof BannerAdView);
        ListView logs = screen.findViewById(R.id.listView);
        // The load event is second to last because one more log entry follows it in the list.
        assertEquals("onAdLoaded()", logs.getAdapter().getItem(logs.getCount() - 2));
    }

    @Test
    public void theReminderPostsTheNextMessageAndOpensTheApp() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(NotificationTools.CHANNEL_ID);
        assertEquals(app.getString(R.string.channel_name), channel.getName().toString());
        assertEquals(app.getString(R.string.channel_description), channel.getDescription());

        // Exact alarms must be allowed, or the receiver cannot schedule the next reminder.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Message index 9 posts the tenth message, and the asserts below show that the index then
        // goes back to 0 to start the cycle again.
        prefs.edit().putInt("notification_message", 9).commit();
        new NotificationReceiver().onReceive(app, new Intent(NotificationReceiver.ACTION_ALARM_RECEIVER));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(NotificationTools.CHANNEL_ID, notification.getChannelId());
        assertEquals(app.getString(R.string.notification_message_10), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, prefs.getInt("notification_message", -1));
        assertAlarmAt(20, 30);

        // This first call clears the earlier started intent, so the next call can only return the
        // intent that the notification's content intent started.
        last();
        notification.contentIntent.send();
        Intent open = last();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        assertFalse(start(ActivityMain.class, open).get().isFinishing());
    }

    /** The next alarm, for NotificationReceiver, is at hour:minute within the next day. */
    Calendar assertAlarmAt(int hour, int minute) {
        // Reads the earliest pending alarm from the shadow AlarmManager. Both sides are compared
        // as unpadded "hour:minute" text, so 7:05 is checked as "7:5".
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // The trigger must lie after now and at most one day ahead: a time that has already passed
        // today rolls over to tomorrow, never to a later day.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        // The alarm's PendingIntent has to target NotificationReceiver, which posts the message
        // and schedules the next alarm, as the reminder test shows.
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return at;
    }

    /**
     * Option 0 of the notifications setting opens the time picker, and OK saves the chosen time
     * and schedules it.
     */
    void setReminder(ActivityMain main, int hour, int minute) {
        setting(main, NOTIFICATIONS);
        choose(0);
        Dialog time = dialog();
        TimePicker picker = time.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        tap(time.findViewById(R.id.buttonOk));
    }

    @Test
    public void theReminderIsScheduledCancelledAndSaved() {
        // With exact alarms denied, the saved time must lead to the information dialog rather than
        // to an alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityMain main = main();
        setReminder(main, 7, 15);
        // Without the exact-alarm permission, nothing is scheduled: the user is sent to grant it
        assertEquals(app.getString(R.string.message_information_19), text(dialog(), R.id.textLine1));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        tap(dialog().findViewById(R.id.buttonResolve));
        Intent grant = last();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, grant.getAction());
        assertEquals("package:" + app.getPackageName(), grant.getDataString());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // 00:00 has nearly always passed, so it is scheduled for tomorrow; 23:59 is usually still
        // ahead, so it stays today. The toast wording is checked against the day the alarm
        // actually fell on, so the test does not depend on the clock.
        for (int[] time : new int[][]{{0, 0}, {23, 59}}) {
            setReminder(main, time[0], time[1]);
            boolean today = assertAlarmAt(time[0], time[1]).get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(today ? R.string.today : R.string.tomorrow)));
            // Hours and minutes are saved as two separate keys and compared here as minutes of the
            // day, for example 23*60+59 = 1439.
            assertEquals(time[0] * 60 + time[1], prefs.getInt("notification_hours", 0) * 60 + prefs.getInt("notification_minutes", 0));
            assertTrue(prefs.getBoolean("notifications_enabled", false));
        }

        setting(main, NOTIFICATIONS);
        // Option 1 turns the reminder off: the alarm is cancelled, and the last saved time of
        // 23:59 is kept.
        choose(1);
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertFalse(prefs.getBoolean("notifications_enabled", true));
        assertEquals(23, prefs.getInt("notification_hours", 0));
    }

    int count(String code) {
        // Counts the movements created with the given code.
        return db.getCursorWhere("table_movements", "*", "code='" + code + "'", "").getCount();
    }

    @Test
    public void automaticOperationsAreReplayedFromTheLastRunToToday() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        String from = format(start);
        // Rent repeats daily (period 0) with no limit (0), starting three days ago. It is
        // therefore due on days -3, -2, -1 and 0, which makes 4 movements.
        db.writeAutomatic(0, "Rent", 0, 0, 0, true, cash, "Rent", 10, "-", "rent", "A", from, from);
        // Gym is monthly (period 3), limited to 2 runs, on the start date's day of month. It has
        // run once so far, and its detail gets the prefix "[1/2]".
        db.writeAutomatic(0, "Gym", 3, 2, start.get(Calendar.DAY_OF_MONTH), true, cash, "Gym", 30, "-", "", "B", from, from);
        // Off is disabled, so it must produce no movements.
        db.writeAutomatic(0, "Off", 0, 0, 0, false, cash, "Off", 5, "-", "", "C", from, from);
        prefs.edit().putString("last_schedule_date", from).commit();
        main();

        assertEquals(4, count("A"));
        assertEquals(day(0), query("MAX(date)", "code='A' AND detail='rent'"));
        assertEquals("[1/2] " + from, query("detail || ' ' || date", "code='B'"));
        assertEquals(0, count("C"));
        start.add(Calendar.MONTH, 1);
        // After the run, Rent is next due tomorrow with counter 4, and Gym one month after its
        // start with counter 1.
        assertEquals(day(1) + " 4 " + format(start) + " 1", query("(SELECT group_concat(next_date || ' ' || counter, ' ')"
                + " FROM table_automatics WHERE code<'C')", "1"));
        // After a run, the last schedule date becomes tomorrow, so a second start on the same day
        // finds nothing left to add.
        assertEquals(day(1), prefs.getString("last_schedule_date", ""));

        // After a start yesterday, the first start of today adds the operation due today, a second one nothing
        db.writeAutomatic(0, "Tea", 0, 0, 0, true, cash, "Tea", 1, "-", "", "E", day(0), day(0));
        prefs.edit().putString("last_schedule_date", day(0)).commit();
        main();
        main();
        assertEquals(1, count("E"));
        assertEquals(day(1), prefs.getString("last_schedule_date", ""));

        // A new operation started 10 days ago, 5 times daily, is backfilled at once
        db.writeAutomatic(0, "Bus", 0, 5, 0, true, cash, "Bus", 2, "-", "", "D", day(-10), day(-10));
        new Scheduler(app).runOne("D");
        assertEquals(5, count("D"));
        assertEquals("[5/5] " + day(-6), query("detail || ' ' || date", "code='D' AND detail='[5/5]'"));
    }

    @Test
    public void schedulerNextDatesForEachPeriod() {
        Scheduler scheduler = new Scheduler(app);
        Calendar now = Calendar.getInstance();
        // Each period index maps to the step that getFinalDate adds: 1, 7 or 15 days, then 1, 2, 3
        // or 6 months, then 1 year.
        int[][] steps = {{Calendar.DAY_OF_MONTH, 1}, {Calendar.DAY_OF_MONTH, 7}, {Calendar.DAY_OF_MONTH, 15},
                {Calendar.MONTH, 1}, {Calendar.MONTH, 2}, {Calendar.MONTH, 3}, {Calendar.MONTH, 6}, {Calendar.YEAR, 1}};
        for (int period = 0; period < steps.length; period++) {
            // The weekly period reads each as a weekday and the others read it as a day of the
            // month. Today's values make the next date exactly today plus one step.
            int each = period == 1 ? now.get(Calendar.DAY_OF_WEEK) : now.get(Calendar.DAY_OF_MONTH);
            Calendar next = Calendar.getInstance();
            next.add(steps[period][0], steps[period][1]);
            assertEquals("period " + period, format(next), scheduler.getFinalDate(day(0), period, each));
        }
        // Weekly on another weekday: the next one of them
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(day(2), scheduler.getFinalDate(day(0), 1, inTwoDays.get(Calendar.DAY_OF_WEEK)));
        // Occurrences up to today: all of them, at most repeat, none from a later date
        assertEquals(11, scheduler.getMatches(day(-10), 0, 0, 0));
        assertEquals(3, scheduler.getMatches(day(-10), 0, 0, 3));
        assertEquals(0, scheduler.getMatches(day(1), 0, 0, 0));
        // Monthly on the 31st, from the last day of the month a year ago: once a month, on the shorter ones' last day
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        yearAgo.set(Calendar.DAY_OF_MONTH, yearAgo.getActualMaximum(Calendar.DAY_OF_MONTH));
        boolean monthEnd = now.get(Calendar.DAY_OF_MONTH) == now.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Month ends from the same month a year ago through last month give 12 occurrences.
        // Today's month end adds a 13th only if today is that day.
        assertEquals(monthEnd ? 13 : 12, scheduler.getMatches(format(yearAgo), 3, 31, 0));
    }

    @Test
    public void theUpdateCheckFindsNothingToUpdate() {
        main();
        // No dialog shown after start offers an Install button, so no update is proposed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertNull(dialog.findViewById(R.id.buttonInstall));
        // The update check ends with an error that is written to the log under the PlayCore tag.
        assertTrue(logged("PlayCore", "AppUpdateService : onError(-9)"));
    }
}
