/*
 * Hosts FragmentCurrencyFormat inside a themed screen whose toolbar image also works as the back
 * button. Both that image and the device back key leave with a right slide transition.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentCurrencyFormat;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The configuration data is set to format the currency display.
 */
public class ActivityCurrencyFormat extends FragmentActivity {

    /**
     * Using Activity life cycle onCreate().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_format);
        // Initialize
        ImageButton buttonBack = findViewById(R.id.imageTitle);
        // Listener
        buttonBack.setOnClickListener(v -> onBackPressed());
        // The root content view is handed to Theme so it can find the main layout and toolbar
        // views by id.
        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        // Theme
        Theme theme = new Theme(this, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        // Fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace puts a new fragment in frameContainer on every onCreate, swapping out any
        // fragment already there.
        transaction.replace(R.id.frameContainer, new FragmentCurrencyFormat());
        // Lets the commit go through even if the activity state was already saved; in that case
        // the saved state may not record this change.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Goes back with the right slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Device back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        // Back is sent to onBackPressed so the slide animation plays; every key returns false.
        return false;
    }
}
