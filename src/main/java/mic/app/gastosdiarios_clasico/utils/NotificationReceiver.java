/*
 * Posts a daily reminder notification when an alarm broadcast arrives, cycling through ten stored
 * messages, then schedules the next alarm. Each onReceive reads the saved message index and builds
 * the notification with that message. It then advances the index with wrap-around and re-arms the
 * alarm at the saved hour and minute. The context and preferences fields are assigned at the start
 * of onReceive and read by getListMessages and setRepeating, so those helpers only work after
 * onReceive has set them.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM_RECEIVER = "NOTIFICATION_ALARM";
    /**
     * Null until onReceive runs; both this and preferences are overwritten on every broadcast.
     */
    private Context context;
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        Functions functions = new Functions(context);

        this.context = context;
        preferences = functions.getSharedPreferences();

        // The index into the message list starts at 0 on first run and stays within 0..9 because
        // of the wrap below.
        int notificationMessage = preferences.getInt("notification_message", 0);
        List<String> listMessages = getListMessages();

        Bitmap bmLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notifications);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        PendingIntent pendingIntent;

        Intent intentActivityMain = new Intent(context, ActivityMain.class);
        // Tapping the notification fires this pending intent, which opens ActivityMain.
        pendingIntent = functions.getPendingIntent(intentActivityMain, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the channel NotificationTools registers. On Android 8 and
        // later the channel's own settings govern sound, vibration and lights, while the builder's
        // vibrate pattern (alternating off/on milliseconds), red light (3000 ms on, 3000 ms off)
        // and sound take effect on older versions.
        Notification notification = new NotificationCompat.Builder(context, NotificationTools.CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(listMessages.get(notificationMessage))
                .setLargeIcon(bmLargeIcon)
                .setSmallIcon(R.drawable.icon_notifications)
                .setVibrate(new long[] {1000,1000,1000,1000,1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(sound)
                .build();

        // Assigning rather than OR-ing leaves auto-cancel as the only flag, so the notification
        // disappears once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every post uses id 0, so a new reminder replaces the previous one instead of stacking.
        if (notificationManager != null)
            notificationManager.notify(0, notification);

        notificationMessage += 1;
        // Wraps after the tenth message, for example 9 becomes 10, fails the < 10 test and resets
        // to 0, while 3 simply becomes 4. The bound must match the ten entries in getListMessages.
        notificationMessage = (notificationMessage < 10) ? notificationMessage : 0;
        preferences.edit().putInt("notification_message", notificationMessage).apply();

        // Schedule the next notification
        setRepeating();
    }

    /**
     * The list order defines which message each stored index selects, and it always holds exactly
     * ten entries.
     */
    private List<String> getListMessages() {

        List<String> listMessages = new ArrayList<>();

        listMessages.add(context.getString(R.string.notification_message_01));
        listMessages.add(context.getString(R.string.notification_message_02));
        listMessages.add(context.getString(R.string.notification_message_03));
        listMessages.add(context.getString(R.string.notification_message_04));
        listMessages.add(context.getString(R.string.notification_message_05));
        listMessages.add(context.getString(R.string.notification_message_06));
        listMessages.add(context.getString(R.string.notification_message_07));
        listMessages.add(context.getString(R.string.notification_message_08));
        listMessages.add(context.getString(R.string.notification_message_09));
        listMessages.add(context.getString(R.string.notification_message_10));

        return listMessages;
    }

    /**
     * The saved time defaults to 20:30 when the user never chose one.
     */
    private void setRepeating() {

        int hours = preferences.getInt("notification_hours", 20);
        int minutes = preferences.getInt("notification_minutes", 30);

        AlarmNotification alarmNotification = new AlarmNotification(context, false);
        alarmNotification.set(hours, minutes);
    }
}
