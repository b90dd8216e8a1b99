/*
 * Shows FragmentDevelopment under a themed toolbar, where tapping the toolbar image goes back.
 * Theme receives the content view and applies styling to the main layout and the toolbar image and
 * title.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentDevelopment;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityDevelopment extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run ahead of setContentView; requesting a window feature after content is added
        // is not allowed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_development);

        // Button
        ImageButton imageTitle = findViewById(R.id.imageTitle);
        imageTitle.setOnClickListener(v -> onBackPressed());

        // Theme
        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        // Add Development Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameContainer, new FragmentDevelopment())
                .commitAllowingStateLoss();

    }

    // Events
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key through onBackPressed so the slide animation matches the toolbar
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

}
