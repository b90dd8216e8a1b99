package mic.app.gastosdiarios_clasico.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

/** The steps that the job tests share: the main looper run, a bounded wait, the dialog on top, texts, the licence bought. */
final class Steps {

    private Steps() {
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for that many seconds of its clock. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps the view of that id in root (or the dialog), then runs the main looper for 2 s. */
    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle(2);
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(2);
    }

    /**
     * Runs the main looper, a step of its clock at a time, while background threads and requests go on, until done
     * holds; fails after 500 rounds (over 10 s).
     */
    static void waitFor(Duration step, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("The app did not get there");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(Duration.ZERO, done);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's view, "" while it has no such view. */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The user pays for the licence on its purchase screen; the store is set to paid by test code. */
    static void buyLicence() {
        TestPurchases.pay(PurchaseManager.ID_LICENSE, "GPA.test");
        Activity shop = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        idle();
        shop.findViewById(R.id.buttonBuy).performClick();
        idle();
        assertTrue(new PurchaseManager(shop).isLicensed());
    }
}
