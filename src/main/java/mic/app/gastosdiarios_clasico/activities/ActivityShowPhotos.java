/*
 * Lists photos in a ListView: the "photos" string extra is turned into a list by
 * Functions.stringToList and handed to AdapterPhotos. Leaving through the toolbar image or the
 * back key plays a slide-right transition.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterPhotos;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityShowPhotos extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos);

        ImageButton imageButton = findViewById(R.id.imageTitle);
        imageButton.setOnClickListener(view -> onBackPressed());

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        Functions functions = new Functions(this);
        // requireNonNull throws NullPointerException when the intent has no extras; the list
        // contents depend on how stringToList splits the string.
        List<String> items = functions.stringToList(Objects.requireNonNull(getIntent().getExtras()).getString("photos"));

        ListView listView = findViewById(R.id.listPhotos);
        listView.setAdapter(new AdapterPhotos(this, items));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key through onBackPressed so the slide transition plays. The method
        // returns false for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return false;
    }
}
