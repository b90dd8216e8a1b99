package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;
import servers.Servers;

/** What the jobs that reach the replacement servers share: the servers, the app pointed at them, the user's taps. */
abstract class ServerJobs {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = new Functions(app).getSharedPreferences();
    /** The servers' files: their mails sent, uploads and stores. */
    File folder;
    Servers servers;

    @Before
    public void startServers() throws Exception {
        FileProviderRoots.forget();
        folder = new File(app.getCacheDir(), "servers");
        servers = new Servers(folder);
        preferences.edit().putString("server_url", servers.getUrl()).commit();
        new Database(app).createAccounts(false);
    }

    @After
    public void stopServers() {
        servers.stop();
        TestPurchases.clear();
    }

    static ActivityDatabase openDatabase() {
        ActivityDatabase screen = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        idle();
        return screen;
    }

    /** Taps Create or Search on the database screen, then that row of the options it shows. */
    static void choose(Activity screen, int button, int option) {
        // The buttons come back 3 s after a tap
        idle(3);
        screen.findViewById(button).performClick();
        ((ListView) dialog().findViewById(R.id.listBackups)).performItemClick(null, option, option);
        idle();
    }

    /** Taps a menu of the database screen (period, destination, connection), then that row of it. */
    static void pick(Activity screen, int spinner, int row) {
        screen.findViewById(spinner).performClick();
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, row, row);
        idle();
    }
}
