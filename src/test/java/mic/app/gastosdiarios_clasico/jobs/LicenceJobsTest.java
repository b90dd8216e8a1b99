/*
 * Drives the licence purchase, the start-up reconciliation with the store, the licence-server
 * client and the licence-required prompt through the real screens under Robolectric. Each test
 * starts with an emptied TestPurchases store and a new Servers instance whose URL is written as
 * the app's server_url preference. tearDown clears the store again and stops that server. buy()
 * sets the store to paid before opening a purchase screen and tapping its buy button, and
 * startMain() runs ActivityMain so its start-up checks compare the preferences with what the store
 * holds. Results are read back through PurchaseManager and the raw keys of the "store_values"
 * preferences.
 */
package mic.app.gastosdiarios_clasico.jobs;

import static mic.app.gastosdiarios_clasico.jobs.Steps.dialog;
import static mic.app.gastosdiarios_clasico.jobs.Steps.idle;
import static mic.app.gastosdiarios_clasico.jobs.Steps.tap;
import static mic.app.gastosdiarios_clasico.jobs.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;
import servers.Servers;

/**
 * The licence and the packs reconciled at start, the licence state, the licence-server
 * client against its replacement (which refuses) and the licence-required prompt. The store
 * answers unpaid unless a test sets it to paid.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

    /**
     * Stored as user_email by the reconciliation tests and sent to the licence server by the
     * client test; reconcile_skipsTheLicenceWithoutAnEmail never stores it.
     */
    private static final String EMAIL = "ana@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so values written here are what the screens see and
     * the app's writes can be asserted directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    /**
     * Replaced in each setUp, so every test talks to its own server and tearDown stops only that
     * one.
     */
    private Servers servers;

    @Before
    public void setUp() throws Exception {
        // TestPurchases is driven through static calls, so its purchases would outlive a test;
        // clearing here and in tearDown keeps each test's store empty until the test fills it.
        TestPurchases.clear();
        servers = new Servers(new File("target/servers"));
        // commit() writes synchronously, so both values are stored before the first activity is
        // built and reads them.
        prefs.edit().putString("server_url", servers.getUrl()).putBoolean("privacy_policy_accepted", true).commit();
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
        servers.stop();
    }

    /** Buys a product as a user does, on its screen; the store is set to paid by test code. */
    private void buy(Class<? extends Activity> screen, String productId, int position) {
        // Must come before the screen is built, so the purchase started by the tap finds the
        // product paid; the order id is "GPA." plus the product id, which licenceState asserts
        // back.
        TestPurchases.pay(productId, "GPA." + productId);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        idle(2);
        View root = activity.getWindow().getDecorView();
        // A negative position means the screen has a single buy button, as on the licence screen;
        // zero or more picks that row of the store's pack list, e.g. position 0 taps the buy
        // button of the first pack.
        if (position >= 0) {
            androidx.recyclerview.widget.RecyclerView packs = activity.findViewById(R.id.recyclerView);
            // findViewHolderForAdapterPosition gives null for a row not laid out yet, which is why
            // idle(2) runs before this lookup.
            root = packs.findViewHolderForAdapterPosition(position).itemView;
        }
        tap(root, R.id.buttonBuy);
    }

    private void startMain() {
        Robolectric.buildActivity(ActivityMain.class).setup();
        idle(2);
    }

    @Test
    public void reconcileAtStart_unpaidStoreTakesBackLicenceAndPacks() {
        prefs.edit().putString("user_email", EMAIL).commit();
        buy(ActivityLicensePurchase.class, PurchaseManager.ID_LICENSE, -1);
        buy(ActivityStore.class, "icon_pack_streaming", 0);
        assertTrue(new PurchaseManager(app).isLicensed());
        assertTrue(prefs.getBoolean("icon_pack_streaming", false));

        // The store no longer holds them (refunded): the start takes them back
        TestPurchases.clear();
        startMain();
        // The reconciliation is expected to undo both purchases because the store was emptied just
        // before startMain().
        assertFalse(new PurchaseManager(app).isLicensed());
        assertFalse(prefs.getBoolean("icon_pack_streaming", true));
        // The default true makes these asserts pass only if the key was actually written as false,
        // not merely absent; the travel pack was never bought, so the start writes every pack's
        // flag.
        assertFalse(prefs.getBoolean("icon_pack_travel", true));
        assertFalse(prefs.getBoolean("has_icons", true));
        // The default "?" separates an order id cleared to "" from a key that was never written.
        assertEquals("", prefs.getString("order_id", "?"));
        assertFalse(prefs.getBoolean("in_app_license", true));
    }

    @Test
    public void reconcile_ownedPacksAreKept_ownedLicenceNeedsTheServerWhichRefuses() throws Exception {
        prefs.edit().putString("user_email", EMAIL).commit();
        TestPurchases.own("icon_pack_travel", "GPA.7");
        TestPurchases.own(PurchaseManager.ID_LICENSE, "GPA.8");
        startMain();
        // The licence-server answer arrives asynchronously; saved_on_server is written only once
        // it has come back, so waiting for the key is waiting for the answer.
        waitFor(Duration.ofSeconds(2), () -> prefs.contains("saved_on_server"));
        assertTrue(prefs.getBoolean("icon_pack_travel", false));
        assertTrue(prefs.getBoolean("has_icons", false));
        // bought_once is set from the owned licence even though the refusing server leaves the app
        // unlicensed.
        assertTrue(prefs.getBoolean("bought_once", false));
        // The licence server finds no licence and refuses to register it
        assertFalse(prefs.getBoolean("saved_on_server", true));
        assertFalse(new PurchaseManager(app).isLicensed());
    }

    @Test
    public void reconcile_skipsTheLicenceWithoutAnEmail() {
        buy(ActivityLicensePurchase.class, PurchaseManager.ID_LICENSE, -1);
        TestPurchases.clear();
        // No user_email was stored, so the start leaves the licence alone even though the store no
        // longer holds it.
        startMain();
        assertTrue(new PurchaseManager(app).isLicensed());
        // has_icons is still written false, so the pack part of the reconciliation ran even though
        // the licence was skipped.
        assertFalse(prefs.getBoolean("has_icons", true));
    }

    @Test
    public void licenceState() {
        PurchaseManager purchaseManager = new PurchaseManager(app);
        assertFalse(purchaseManager.isLicensed());
        buy(ActivityLicensePurchase.class, PurchaseManager.ID_LICENSE, -1);
        // No date-limited grant is in force, so both flags follow the licence
        assertTrue(prefs.getBoolean("is_pro", false));
        assertTrue(prefs.getBoolean(PurchaseManager.ID_LICENSE, false));
        assertTrue(purchaseManager.isLicensed());
        assertEquals("GPA." + PurchaseManager.ID_LICENSE, purchaseManager.getOrderId());
        assertTrue(purchaseManager.isInAppLicense());
        assertTrue(purchaseManager.boughtLicenseOnce());

        // Clearing the licence also clears is_pro, as the next assert shows.
        purchaseManager.setLicense(false);
        assertFalse(prefs.getBoolean("is_pro", true));
        assertFalse(purchaseManager.isLicensed());
    }

    @Test
    public void licenceServerClient_refuses() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle(2);
        List<Boolean> results = new ArrayList<>();
        // search shows a progress dialog holding the email and reports one Boolean through the
        // callback once the server answers.
        new RequestLicense(activity, true).search(EMAIL, results::add);
        Dialog progress = dialog();
        assertEquals(EMAIL, ((TextView) progress.findViewById(R.id.textEmail)).getText().toString());
        waitFor(Duration.ofSeconds(2), () -> results.size() == 1);
        assertFalse(results.get(0));
        // The progress dialog is dismissed once the answer arrives, even when it is a refusal.
        assertFalse(progress.isShowing());
        assertFalse(new PurchaseManager(app).isLicensed());

        // Each call adds one result to the same list, so waiting for sizes 2 and then 3 waits for
        // each call's own answer in turn.
        new RequestLicense(activity, false).insert(EMAIL, "1", "GPA.9", results::add);
        waitFor(Duration.ofSeconds(2), () -> results.size() == 2);
        new RequestLicense(activity, false).refund(EMAIL, results::add);
        waitFor(Duration.ofSeconds(2), () -> results.size() == 3);
        assertEquals(List.of(false, false, false), results);
    }

    @Test
    public void licenceRequiredPrompt_leadsToThePurchase_unpaidCancels() {
        Activity database = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        idle(2);
        tap(database.getWindow().getDecorView(), R.id.buttonCreate);
        // A backup anywhere but on the device needs the licence
        ListView options = dialog().findViewById(R.id.listBackups);
        // performItemClick needs the row's view, so it is built from the adapter; row 1 is a
        // destination other than the device.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        idle(2);
        Dialog prompt = dialog();
        // The prompt offers no video, leaving the benefits row as the way on.
        assertEquals(View.GONE, prompt.findViewById(R.id.textWatchVideo).getVisibility());
        tap(prompt.getWindow().getDecorView(), R.id.textBenefits);
        assertFalse(prompt.isShowing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLicensePurchase.class.getName(), intent.getComponent().getClassName());

        // The purchase screen is started with the very intent the prompt issued, so any extras it
        // set are kept.
        Activity purchase = Robolectric.buildActivity(ActivityLicensePurchase.class, intent).setup().get();
        idle(2);
        tap(purchase.getWindow().getDecorView(), R.id.buttonBuy);
        // The store was never set to paid, so the purchase fails with message_purchase_01 and the
        // licence stays off.
        assertEquals(app.getString(R.string.message_purchase_01), ShadowToast.getTextOfLatestToast());
        assertFalse(new PurchaseManager(app).isLicensed());
    }
}
