/*
 * Sends select-content events to Firebase Analytics through one instance obtained at construction.
 * Both overloads fill the same three bundle fields and differ only in their values.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class AnalyticsFirebase {

  private final FirebaseAnalytics firebaseAnalytics;

  AnalyticsFirebase(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  /**
   * Uses the activity's simple class name as both item id and item name, so each screen is logged
   * under its class name.
   */
  void logEvent(Activity activity) {
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.getClass().getSimpleName());
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, activity.getClass().getSimpleName());
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
  }

  void logEvent(String itemName, String contentType) {
    Bundle bundle = new Bundle();
    // The id is fixed, so these events are told apart only by itemName and contentType.
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "event");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
  }

}
