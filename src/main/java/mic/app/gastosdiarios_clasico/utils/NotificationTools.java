/*
 * Registers the app's notification channel as a side effect of construction. On Android 8 (API 26)
 * and later it creates one default-importance channel with lights, vibration and private
 * lock-screen visibility under CHANNEL_ID. On older versions it only fetches the notification
 * manager.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import mic.app.gastosdiarios_clasico.R;

public class NotificationTools extends ContextWrapper {

    /**
     * NotificationReceiver builds its notifications with this id, so the two must match for posts
     * to appear on Android 8+.
     */
    public static final String CHANNEL_ID = "mic.app.gastosdiarios_clasico";
    private final NotificationManager manager;

    public NotificationTools(Context base) {
        super(base);

        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createChannel();
    }

    /**
     *  Method to create notification channel
     */
    private void createChannel() {
        // Channels exist only from API 26. Re-creating an existing id updates its name and
        // description but keeps settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.BLUE);
            // Private visibility hides the notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            manager.createNotificationChannel(channel);
        }
    }
}
