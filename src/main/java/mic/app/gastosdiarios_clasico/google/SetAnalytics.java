/*
 * Reports a screen view and named events to both Google Analytics and Firebase. The constructor
 * logs the current activity's screen once and keeps the tracker and Firebase helper for later
 * setTracker calls.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mic.app.gastosdiarios_clasico.AppController;

/**
 * Set Analytics tracking
 */
public class SetAnalytics {

    private final Tracker tracker;
    private final AnalyticsFirebase analyticsFirebase;

    public SetAnalytics(Context context) {

        analyticsFirebase = new AnalyticsFirebase(context);
        // The context must be an Activity whose application is AppController, or a cast fails.
        Activity activity = (Activity) context;
        analyticsFirebase.logEvent(activity);

        AppController appController = (AppController) activity.getApplication();
        tracker = appController.getDefaultTracker();
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Log events
     * @param action description event.
     * @param category object involved.
     */
    public void setTracker(String action, String category) {

        // Each event goes to Analytics with value 1, then to Firebase with the same action and
        // category.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(1L)
                .build());
        analyticsFirebase.logEvent(action, category);
    }
}
