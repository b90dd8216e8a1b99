package mic.app.gastosdiarios_clasico.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import servers.Servers;

/** What the jobs that reach the replacement servers share: the servers, the app pointed at them, the user's taps. */
abstract class ServerJobs {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = new Functions(app).getSharedPreferences();
    Servers servers;

    @Before
    public void startServers() throws Exception {
        FileProviderRoots.forget();
        servers = new Servers(new File(app.getCacheDir(), "servers"));
        preferences.edit().putString("server_url", servers.getUrl()).commit();
        new Database(app).createAccounts(false);
    }

    @After
    public void stopServers() {
        servers.stop();
        TestPurchases.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's calls go on in the background, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("The app did not get there");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static ActivityDatabase openDatabase() {
        ActivityDatabase screen = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        idle();
        return screen;
    }

    /** Taps Create or Search on the database screen, then that row of the options it shows. */
    static void choose(Activity screen, int button, int option) {
        // The buttons come back 3 s after a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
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

    /** The user pays for the licence on its purchase screen. */
    static void buyLicence() {
        TestPurchases.pay(PurchaseManager.ID_LICENSE, "GPA.test");
        Activity shop = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        idle();
        shop.findViewById(R.id.buttonBuy).performClick();
        idle();
        assertTrue(new PurchaseManager(shop).isLicensed());
    }
}
