/*
 * Builds app dialogs from layout resources and styles their views through a Theme made anew by
 * each buildDialog call. The set* wrappers all go to the Theme of the most recently built dialog,
 * so they work only after buildDialog and act on that dialog. The show* methods pair buildDialog
 * with these wrappers to make message, time picker, about, category creation, permission and
 * license prompts. The permission prompts keep a per-permission show flag and counter in
 * SharedPreferences across calls. counterCompilation is kept per instance, so it carries across
 * repeated about dialogs opened from the same object.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.files.Database;

/*
 * Creates and manages dialogs
 */

public class CustomDialog {

    /**
     * Log tag used when showing a dialog throws.
     */
    private final static String TAG = "CUSTOM_DIALOG";
    private final Activity activity;
    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    /**
     * Replaced on each buildDialog call; stays null if no dialog has been built or the window was
     * null, so the set* wrappers would throw NullPointerException before then.
     */
    private Theme theme;
    /**
     * Counts taps on the about image; it is never reset, so after three taps every later tap shows
     * the build details.
     */
    private int counterCompilation;

    /**
     * Codes passed to showDialogPermission to choose which preference keys and texts it uses.
     */
    public final static int PERMISSION_STORAGE = 1000;
    public final static int PERMISSION_CAMERA = 1001;
    public final static int PERMISSION_GALLERY = 1002;
    public final static int PERMISSION_BACKUPS = 1003;
    public final static int PERMISSION_ACCOUNT = 1004;

    /**
     * The context must be an Activity, because the cast throws ClassCastException otherwise; the
     * Activity is used to check finishing state, start activities and read the package name.
     */
    public CustomDialog(Context context) {
        activity = (Activity) context;
        this.context = context;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Inflates the layout in an untitled dialog and styles the shared title and root views. It
     * shows the dialog only while the Activity is alive, and returns the dialog whether or not it
     * was shown.
     */
    public Dialog buildDialog(int layout, boolean fullWidth) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        Window window = dialog.getWindow();

        if (window != null) {
            // Phones stretch full-width dialogs to the screen width; tablets keep the default
            // window width whatever fullWidth says.
            if (!functions.isTablet()) {
                if (fullWidth) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            // The Theme looks views up in the dialog's content view, so every later set* call
            // finds ids only in this dialog.
            theme = new Theme(context, dialog.getWindow().getDecorView().
                    findViewById(android.R.id.content));

            // A layout uses only some of these ids; the calls cover layouts built on a linear,
            // relative or constraint root.
            theme.setTitleDialog(R.id.titleDialog);
            theme.setDialogLinearLayout(R.id.layoutMain);
            theme.setDialogRelativeLayout(R.id.relativeLayoutMain);
            theme.setDialogConstraintLayout(R.id.constraintLayoutMain);

            // Showing a dialog for a finishing Activity can fail, so it is skipped, and a
            // RuntimeException from show is logged instead of thrown.
            if (activity != null && !activity.isFinishing()) {
                try {
                    dialog.show();
                } catch (RuntimeException e) {
                    Log.i(TAG, "Error: " + e.getMessage());
                }
            }
        }

        return dialog;
    }

    /**
     * The set* wrappers below look up a view in the current dialog and style it through the Theme,
     * returning the view where the Theme returns one.
     */
    public TextView setTitleDialog(int id) {
        return theme.setTitleDialog(id);
    }

    public ImageView setImageDialog(int id) {
        return theme.setImageDialog(id);
    }

    public void setRadioButtonDialog(int id) {
        theme.setRadioButtonDialog(id);
    }

    public TextView setTextDialog(int id) {
        return theme.setTextDialog(id);
    }

    public EditText setEditDialog(int id) {
        return theme.setEditText(id);
    }

    public Button setButtonDialog(int id) {
        return theme.setButtonDialog(id);
    }

    public Button setSpinnerDialog(int id) {
        return theme.setSpinner(id);
    }

    public void setHeaderDialog(int id) {
        theme.setHeaderText(id);
    }

    public TextView setCellDialog(int id) {
        return theme.setCellNormal(id);
    }

    public TextView setTotalText(int id) {
        return theme.setTotalText(id);
    }

    public CheckBox setCheckBoxDialog(int id) {
        return theme.setCheckBoxDialog(id);
    }

    public ListView setListViewDialog(int id) {
        return theme.setListView(id);
    }

    public RecyclerView setRecyclerViewDialog(int id) {
        return theme.setRecyclerView(id);
    }

    public ProgressBar setProgress(int id, int color) {
        return theme.setProgressDrawable(id, color);
    }

    /**
     * Layout is the given type resource, so callers choose information, error and similar layouts
     * that share textLine1, textLine2 and buttonOk.
     */
    public void showDialog(int title, String message, int type) {
        Dialog dialog = buildDialog(type, false);
        TextView textLine1 = setTextDialog(R.id.textLine1);
        TextView textLine2 = setTextDialog(R.id.textLine2);
        Button buttonOk = setButtonDialog(R.id.buttonOk);

        textLine1.setText(title);
        textLine2.setText(message);

        // An empty message hides the second line; a null message would throw NullPointerException
        // here.
        if (message.equals("")) {
            textLine2.setVisibility(View.GONE);
        }

        // Ok button=============================================
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Opens a time picker preset from the text view's time and writes the picked time back in the
     * preferred format. The text must hold "HH:MM" in its first five characters, and in 12-hour
     * mode "am" or "pm" at positions 6 to 8, or substring or parseInt throws.
     */
    public void showDialogTime(final TextView textViewTime) {
        Dialog dialog = buildDialog(R.layout.dialog_time, false);
        TimePicker timePicker = dialog.findViewById(R.id.timePicker);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        Button buttonCancel = setButtonDialog(R.id.buttonCancel);

        // Set time format
        String timeFormat = functions.getSharedPreferences().getString(
                "time_format", "12:00 pm");

        // Get time
        int hour;
        int minute;

        // Example: "07:30 pm" gives hhStr "07" and mmStr "30", hour 7 and minute 30.
        String time = textViewTime.getText().toString();
        String hhStr = time.substring(0, 2);
        String mmStr = time.substring(3, 5);

        hour = Integer.parseInt(hhStr);
        minute = Integer.parseInt(mmStr);

        // Set hours and am/pm
        if (timeFormat.equals("24:00 hrs")) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);

            // String am pm to int value
            String ampmStr = time.substring(6, 8);
            // Converts to the picker's 0 to 23 hours: "07:30 pm" becomes 19, while "12:xx pm"
            // stays 12.
            if (ampmStr.equals("pm") && hour != 12) {
                hour += 12;
            }
        }

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        // Ok Button===========================================================
        buttonOk.setOnClickListener(v -> {
            int timePickerHour = timePicker.getCurrentHour();
            int timePickerMinute = timePicker.getCurrentMinute();

            String timeActual;

            // Converts back to 12-hour text: 19 gives "07" pm, 12 gives "12" pm, and any hour
            // below 12 keeps its value with "am".
            if (timeFormat.equals("12:00 pm")) {
                String hStr;
                String mStr;
                String amPm;

                if (timePickerHour > 12) {
                    amPm = "pm";
                    hStr = functions.doubleDigit(timePickerHour - 12);
                } else if (timePickerHour == 12) {
                    amPm = "pm";
                    hStr = functions.doubleDigit(timePickerHour);
                } else {
                    amPm = "am";
                    hStr = functions.doubleDigit(timePickerHour);
                }

                mStr = functions.doubleDigit(timePickerMinute);
                timeActual = hStr + ":" + mStr + " " + amPm;
            } else {
                // In 24-hour mode the hour is written as is, followed by the suffix
                // functions.getHrs() returns.
                String hStr = functions.doubleDigit(timePickerHour);
                String mStr = functions.doubleDigit(timePickerMinute);
                String amPm = functions.getHrs();
                timeActual = hStr + ":" + mStr + " " + amPm;
            }

            textViewTime.setText(timeActual);
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shows the app name, version with license level, and links to the manual. Hidden build
     * details open on repeated taps of the about image.
     */
    public void showDialogAbout() {
        Dialog dialog = buildDialog(R.layout.dialog_about, true);

        ImageView imageViewAbout = dialog.findViewById(R.id.imageAbout);
        ImageView imageViewPro = dialog.findViewById(R.id.imagePro);
        ImageView imageViewLogo = dialog.findViewById(R.id.imageLogo);
        TextView textViewAppName = setTextDialog(R.id.textAppName);
        TextView textViewVersion = setTextDialog(R.id.textVersion);
        TextView textViewWebSite = setTextDialog(R.id.textWebSite);
        Button buttonOk = setButtonDialog(R.id.buttonOk);

        setTextDialog(R.id.text1);
        setTextDialog(R.id.text2);
        setTextDialog(R.id.text3);
        setTextDialog(R.id.text4);
        setTextDialog(R.id.text5);

        String theme = this.theme.getColor();
        // White themes get a different logo drawable; other theme colors keep the layout's logo.
        if (theme.equals("gradient_white") || theme.equals("solid_white")) {
            imageViewLogo.setImageResource(R.drawable.encodemx_blue);
        }

        // Show compilation details===================================
        imageViewAbout.setOnClickListener(v -> {
            // Taps one to three only raise the counter from 0 to 3; the fourth and later taps open
            // an information dialog. That dialog calls buildDialog, which replaces this.theme.
            if (counterCompilation >= 3) {
                String buildDetails = "\nCompilation: google";
                showDialog(R.string.dialog_about, buildDetails, R.layout.dialog_information);
            } else {
                counterCompilation++;
            }
        });

        imageViewPro.setVisibility(View.GONE);

        // The license is read once when the dialog opens; the version text and the delayed Pro
        // badge both use this value.
        boolean isPro = new PurchaseManager(context).isLicensed();
        YoYo.with(Techniques.BounceIn).duration(1000).playOn(imageViewAbout);

        // If license is pro show Pro image after 1 second
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isPro) {
                imageViewPro.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.BounceIn).duration(500).playOn(imageViewPro);
            }
        }, 1000);

        // Show app version name
        String version = functions.getAppVersion() + " - " + (isPro ?
                context.getString(R.string.professional) :
                context.getString(R.string.free));

        textViewAppName.setText(R.string.app_folder_old);
        textViewVersion.setText(version);

        // Web site button
        textViewWebSite.setOnClickListener(v -> functions.openManual());
        // Web site logo
        imageViewLogo.setOnClickListener(v -> functions.openManual());

        // Ok button============================================================
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Asks for confirmation, then has Database create the default categories for the given
     * language and shows a toast.
     */
    public void showDialogCreateCategories(final String language) {
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = setTextDialog(R.id.textBody);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        Button buttonCancel = setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_09);

        // Ok button
        buttonOk.setOnClickListener(v -> {
            // Create category database
            Database database = new Database(context);
            database.createCategories(language);
            functions.toast(R.string.message_toast_11);

            dialog.dismiss();
        });

        // Cancel button
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shows a prompt explaining a denied permission, with a button to the app's system settings.
     * Unless the user opted out, the prompt shows on every call, and the call count is saved per
     * permission.
     */
    public void showDialogPermission(final int permission) {
        boolean show = true;
        int counter = 1;

        String title = "";
        String message = "";

        // Each case reads the show flag and counter that its dialog saves. The backups case saves
        // none, so it always starts from show = true and counter = 1.
        switch (permission) {
            case PERMISSION_STORAGE:
                show = preferences.getBoolean("permission_storage_show", true);
                counter = preferences.getInt("permission_storage_counter", 1);

                title = context.getString(R.string.message_information_07);
                message = context.getString(R.string.message_information_08);
                break;
            case PERMISSION_CAMERA:
                show = preferences.getBoolean("permission_camera_show", true);
                counter = preferences.getInt("permission_camera_counter", 1);
                title = context.getString(R.string.message_information_12);
                message = context.getString(R.string.message_information_14);
                break;
            case PERMISSION_GALLERY:
                show = preferences.getBoolean("permission_galley_show", true);
                counter = preferences.getInt("permission_galley_counter", 1);
                title = context.getString(R.string.message_information_13);
                message = context.getString(R.string.message_information_14);
                break;
            case PERMISSION_BACKUPS:
                title = context.getString(R.string.message_information_07);
                message = context.getString(R.string.message_information_08);
                break;
            case PERMISSION_ACCOUNT:
                show = preferences.getBoolean("permission_account_show", true);
                counter = preferences.getInt("permission_account_counter", 1);
                title = context.getString(R.string.message_permission_account_01);
                message = context.getString(R.string.message_permission_account_02);
                break;
        }

        // A false show flag, saved when the user ticked the checkbox, skips the dialog and leaves
        // the counter unchanged. An unknown permission code shows the dialog with empty texts and
        // saves nothing.
        if (show) {
            int finalCounter = counter;
            Dialog dialog = buildDialog(R.layout.dialog_permissions, true);
            TextView textLine1 = setTextDialog(R.id.textLine1);
            TextView textLine2 = setTextDialog(R.id.textLine2);
            CheckBox checkBox = setCheckBoxDialog(R.id.checkDontShow);
            Button buttonResolve = setButtonDialog(R.id.buttonResolve);
            Button buttonClose = setButtonDialog(R.id.buttonClose);

            textLine1.setText(title);
            textLine2.setText(message);

            // Check box
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // The flag is the inverse of the checkbox, so unticking it again restores the
                // prompt. Backups has no key and ignores the checkbox.
                switch (permission) {
                    case PERMISSION_STORAGE:
                        save("permission_storage_show", !isChecked);
                        break;
                    case PERMISSION_CAMERA:
                        save("permission_camera_show", !isChecked);
                        break;
                    case PERMISSION_GALLERY:
                        save("permission_galley_show", !isChecked);
                        break;
                    case PERMISSION_ACCOUNT:
                        save("permission_account_show", !isChecked);
                        break;
                }
            });

            // The opt-out checkbox appears only once the prompt has been shown at least twice
            // before. Counter 1 on the first show is saved as 2, 2 becomes 3, and the third show
            // reads 3 > 2.
            if (finalCounter > 2) {
                checkBox.setVisibility(View.VISIBLE);
            }

            // Resolve button==================================================
            buttonResolve.setOnClickListener(v -> {
                // Opens this app's details page in system settings, where the user can grant the
                // permission.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                dialog.dismiss();
            });

            // Close button==================================================
            buttonClose.setOnClickListener(v -> dialog.dismiss());

            // Increment counter
            counter++;
            switch (permission) {
                case PERMISSION_STORAGE:
                    save("permission_storage_counter", counter);
                    break;
                case PERMISSION_CAMERA:
                    save("permission_camera_counter", counter);
                    break;
                case PERMISSION_GALLERY:
                    save("permission_galley_counter", counter);
                    break;
                case PERMISSION_ACCOUNT:
                    save("permission_account_counter", counter);
                    break;
            }
        }
    }

    /**
     * apply writes the preference in the background and does not report failure.
     */
    private void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }


    /**
     * Tells the user that a license is required; tapping the benefits text closes the dialog and
     * opens the purchase screen.
     */
    public void showDialogLicenseRequired() {
        Dialog dialog = buildDialog(R.layout.dialog_license_require, true);

        setTextDialog(R.id.textMessage1);
        TextView textMessage2 = setTextDialog(R.id.textMessage2);
        TextView textBenefits = dialog.findViewById(R.id.textBenefits);
        TextView textWatchVideo = dialog.findViewById(R.id.textWatchVideo);
        Button buttonClose = setButtonDialog(R.id.buttonClose);

        // The layout's second message and watch-video link are always hidden here.
        textMessage2.setVisibility(View.GONE);
        textWatchVideo.setVisibility(View.GONE);

        textBenefits.setOnClickListener(view -> {
            dialog.dismiss();
            activity.startActivity(new Intent(context,
                    ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        // Ok button===================================================
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }
}
