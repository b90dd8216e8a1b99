/*
 * Settings screen that turns Dropbox backup off or on and picks the backup folder, storing every
 * choice in shared preferences. Two themed text views act as a toggle whose highlight comes from
 * updateSelectors, and a radio group selects the folder through saveFolder. onCreate restores both
 * controls from the "dropbox" and "dropbox_folder_position" preferences, and enabling the backup
 * hands over to the Dropbox login screen.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityDropboxSettings extends Activity {

    /**
     * Values stored under the "dropbox" preference key; an absent key reads as DROPBOX_DISABLED.
     */
    private static final int DROPBOX_DISABLED = 0;
    private static final int DROPBOX_ENABLED = 1;

    private SharedPreferences preferences;
    /**
     * Toggle views kept as fields so that updateSelectors can swap their backgrounds.
     */
    private TextView textDisabled, textEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dropbox_settings);

        Functions functions = new Functions(this);
        preferences = functions.getSharedPreferences();

        // Button
        ImageButton imageTitle = findViewById(R.id.imageTitle);
        imageTitle.setOnClickListener(v -> onBackPressed());

        // Theme
        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setTextView(R.id.textMessage01);
        theme.setTextView(R.id.textMessage02);
        theme.setTextView(R.id.textMessage03);
        theme.setTextView(R.id.textFolder);

        // Layout Dropbox
        LinearLayout layoutDropbox = findViewById(R.id.layoutDropbox);
        // A fixed dark background for the Dropbox block, set outside the theme calls.
        layoutDropbox.setBackgroundResource(R.color.grey_800);

        // Selectors
        textDisabled = theme.setSelector(R.id.textDisabled);
        textEnabled = theme.setSelector(R.id.textEnabled);

        // Radio Dropbox
        RadioGroup radioDropbox = findViewById(R.id.radioDropbox);

        // Button OnClicks
        textDisabled.setOnClickListener(v -> {
            updateSelectors(DROPBOX_DISABLED);
            preferences.edit().putInt("dropbox", DROPBOX_DISABLED).apply();
            // Turning the backup off also removes the stored ACCESS_KEY.
            preferences.edit().remove("ACCESS_KEY").apply();
        });
        textEnabled.setOnClickListener(v -> {
            updateSelectors(DROPBOX_ENABLED);
            preferences.edit().putInt("dropbox", DROPBOX_ENABLED).apply();
            // Turning it on sets the pending action to a backup upload and a show-message flag
            // before the login screen opens.
            preferences.edit().putInt("dropbox_action", DropboxV2.UPLOAD_BACKUP).apply();
            preferences.edit().putBoolean("dropbox_show_message", true).apply();
            startActivity(new Intent(this, ActivityDropboxLogin.class));
        });

        // The listener is registered before updateRadioFolder, so restoring the saved button also
        // calls saveFolder and rewrites the same position and folder name.
        radioDropbox.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioFolderApp:
                    saveFolder(DropboxV2.FOLDER_V3, R.string.app_folder_v3);
                    break;
                case R.id.radioFolderIOS:
                    saveFolder(DropboxV2.FOLDER_IOS, R.string.app_folder_ios);
                    break;
                case R.id.radioFolderV2:
                    saveFolder(DropboxV2.FOLDER_V2, R.string.app_name);
                    break;
            }
        });

        // Set Dropbox
        updateSelectors(preferences.getInt("dropbox", DROPBOX_DISABLED));

        // Update Radio Folder
        updateRadioFolder(radioDropbox);

    }

    // Update Radio Folder
    private void updateRadioFolder(RadioGroup radioDropbox) {
        // A missing key reads as 0, and any value matching none of the three folder constants
        // leaves the group unchecked.
        switch (preferences.getInt("dropbox_folder_position", 0)) {
            case DropboxV2.FOLDER_V2: radioDropbox.check(R.id.radioFolderV2); break;
            case DropboxV2.FOLDER_V3: radioDropbox.check(R.id.radioFolderApp); break;
            case DropboxV2.FOLDER_IOS: radioDropbox.check(R.id.radioFolderIOS); break;
        }
    }

    // Update selectors
    private void updateSelectors(int type) {
        if (type == DROPBOX_ENABLED) {
            // A background resource of 0 clears the highlight from the inactive selector.
            textDisabled.setBackgroundResource(0);
            textEnabled.setBackgroundResource(R.drawable.button_gradient_blue);
        } else {
            textDisabled.setBackgroundResource(R.drawable.button_gradient_blue);
            textEnabled.setBackgroundResource(0);
        }
    }

    // Save folder
    private void saveFolder(int type, int resName) {
        // Stores both the numeric folder position and the folder's display name, taken from a
        // string resource.
        preferences.edit().putInt("dropbox_folder_position", type).apply();
        preferences.edit().putString("dropbox_folder_name", getString(resName)).apply();
    }

    // Events
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so the right-slide transition plays; the method
        // returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

}
