package mic.app.gastosdiarios_clasico;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.NotificationTools;

/**
 * The application: holds the Volley request queue shared by the server requests and the
 * analytics tracker. It also creates the reminder notification channel.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    // The app's tracking id is not part of this code
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";

    private static AppController instance;
    private RequestQueue requestQueue;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new NotificationTools(this);
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(this::localUrl));
        }
        return requestQueue;
    }

    /**
     * The one setting that points the app's requests at other servers: the preference server_url, such as
     * http://127.0.0.1:8080 for this machine's replacement servers. Empty, the default: each request goes to
     * its own host. Otherwise https://HOST/PATH goes to server_url/HOST/PATH.
     */
    public String localUrl(String url) {
        String server = new Functions(this).getSharedPreferences().getString("server_url", "");
        return server.isEmpty() ? url : url.replaceFirst("^https?://", server + "/");
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
