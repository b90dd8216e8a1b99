/*
 * Reads the theme name once in the constructor and derives a fixed set of colours from it, so a
 * theme change made later is only seen by a new Theme. Each setter looks up a view under the root,
 * passes it through the null-tolerant helpers for background, text colour or tint, and returns the
 * same view typed for the caller to keep using. The getters hand out the same derived colours and
 * resource ids for views the setters don't reach, such as settings rows and calendar cells. Some
 * getters return colour values and others resource ids, so each result must go to the matching
 * Android setter.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios_clasico.R;

/**
 * Finds views by id under a root view and styles them for the user's colour theme. A missing id
 * is passed over: the setter styles nothing and returns null.
 * The theme name is kept under the preference key "theme": "gradient_blue" (the default),
 * "solid_blue", "gradient_white" or "solid_white". The white ones show dark text on a light
 * background, the blue ones white text on blue. Dialogs, buttons and input fields look the same
 * in every theme.
 */
public class Theme {

    // Preference key of the theme name, written by the themes setting
    private static final String KEY_THEME = "theme";
    /**
     * Used when no theme has been saved yet.
     */
    private static final String DEFAULT_THEME = "gradient_blue";

    private final Context context;
    private final View root;
    /**
     * The prefix ("gradient" or not) picks the screen background; the suffix picks light or dark.
     */
    private final String color;
    /**
     * Every light-or-dark choice below branches on this one flag.
     */
    private final boolean isWhite;

    /**
     * Dark on white themes, light on blue ones; most screen texts, toolbar tints and rows use it.
     */
    private final int textColor;
    private final int commentColor;
    private final int darkTextColor;
    private final int lightTextColor;
    /**
     * Dark blue, used as text on buttons and as the title colour of white themes.
     */
    private final int headerColor;

    public Theme(Context context, View root) {
        this.context = context;
        this.root = root;
        // Any value not ending in "_white" is treated as blue, so an unknown name gives white
        // text.
        color = new Functions(context).getSharedPreferences().getString(KEY_THEME, DEFAULT_THEME);
        // For example "gradient_white" gives true and "solid_blue" false.
        isWhite = color.endsWith("_white");

        darkTextColor = getResourceColor(R.color.theme_text_dark);
        lightTextColor = getResourceColor(R.color.theme_text_light);
        headerColor = getResourceColor(R.color.theme_blue_dark);
        // The two fixed colours are kept as well, since dialogs and fields use them whatever the
        // theme.
        textColor = isWhite ? darkTextColor : lightTextColor;
        commentColor = getResourceColor(isWhite ? R.color.theme_comment_dark : R.color.theme_comment_light);
    }

    /**
     * ContextCompat resolves the resource to an ARGB value on every API level.
     */
    private int getResourceColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * The result is a drawable id for gradients and a colour id for solid themes;
     * setBackgroundResource takes either. For example "solid_white" gives R.color.theme_white, and
     * any name not starting with "gradient" gets a solid colour.
     */
    private int getScreenBackground() {
        if (color.startsWith("gradient")) {
            return isWhite ? R.drawable.theme_gradient_white : R.drawable.theme_gradient_blue;
        }
        return isWhite ? R.color.theme_white : R.color.theme_blue;
    }

    // ################ HELPERS ################ //

    private <T extends View> T setBackground(T view, int resource) {
        // A resource of 0 removes the view's background. Returning the argument with its own type
        // lets the helpers be nested, as in setButton.
        if (view != null) view.setBackgroundResource(resource);
        return view;
    }

    private <T extends TextView> T setTextColor(T view, int textColor) {
        if (view != null) view.setTextColor(textColor);
        return view;
    }

    /**
     * setColorFilter tints the whole image with a single colour.
     */
    private <T extends ImageView> T setTint(T view, int tint) {
        if (view != null) view.setColorFilter(tint);
        return view;
    }

    // ################ SCREENS ################ //

    public View setLayoutMain(int id) {
        // This and the next two differ only in name: each gives its view the screen background.
        return setBackground(root.findViewById(id), getScreenBackground());
    }

    public View setRelativeLayoutMain(int id) {
        return setBackground(root.findViewById(id), getScreenBackground());
    }

    public View setScrollMain(int id) {
        return setBackground(root.findViewById(id), getScreenBackground());
    }

    public ImageButton setToolbarImage(int id) {
        // The background is cleared so only the tinted icon shows on the toolbar.
        return setTint(setBackground(root.<ImageButton>findViewById(id), 0), textColor);
    }

    public TextView setToolbarTitle(int id) {
        return setTextColor(root.findViewById(id), textColor);
    }

    public TextView setTextView(int id) {
        return setTextColor(root.findViewById(id), textColor);
    }

    public TextView setSelector(int id) {
        // Always light text, whatever the theme.
        return setTextColor(root.findViewById(id), lightTextColor);
    }

    public Button setButton(int id) {
        // Button drawable with dark blue text, the same in every theme.
        return setTextColor(setBackground(root.<Button>findViewById(id), R.drawable.theme_button), headerColor);
    }

    public ImageButton setImageButton(int id) {
        return setTint(setBackground(root.<ImageButton>findViewById(id), 0), textColor);
    }

    /**
     * Unlike setImageButton it keeps the button drawable and tints the icon dark blue, whatever
     * the theme.
     */
    public ImageButton setImageButton2(int id) {
        return setTint(setBackground(root.<ImageButton>findViewById(id), R.drawable.theme_button), headerColor);
    }

    /**
     * A Button that looks like a drop-down field.
     */
    public Button setSpinner(int id) {
        return setTextColor(setBackground(root.<Button>findViewById(id), R.drawable.theme_field), darkTextColor);
    }

    public EditText setEditText(int id) {
        // Fields are light in every theme, so their text is always dark.
        EditText editText = setTextColor(setBackground(root.<EditText>findViewById(id), R.drawable.theme_field), darkTextColor);
        // The hint is always the dark comment colour, independent of isWhite.
        if (editText != null) editText.setHintTextColor(getResourceColor(R.color.theme_comment_dark));
        return editText;
    }

    public ListView setListView(int id) {
        ListView listView = root.findViewById(id);
        if (listView != null) {
            // setDivider takes its height from the drawable, which a ColorDrawable doesn't give,
            // so the height is set after it; the reverse order would lose the one-pixel line.
            listView.setDivider(new ColorDrawable(getResourceColor(R.color.theme_line)));
            listView.setDividerHeight(1);
        }
        return listView;
    }

    /**
     * Keeps the background of the dialog or screen it is on.
     */
    public RecyclerView setRecyclerView(int id) {
        return root.findViewById(id);
    }

    public ProgressBar setProgressDrawable(int id, int drawable) {
        ProgressBar progressBar = root.findViewById(id);
        // ContextCompat.getDrawable loads the drawable the caller names.
        if (progressBar != null) progressBar.setProgressDrawable(ContextCompat.getDrawable(context, drawable));
        return progressBar;
    }

    // ################ DIALOGS ################ //

    public TextView setTitleDialog(int id) {
        // Dark blue bar with light text, the same in every theme.
        return setTextColor(setBackground(root.<TextView>findViewById(id), R.color.theme_blue_dark), lightTextColor);
    }

    public TextView setTextDialog(int id) {
        return setTextColor(root.findViewById(id), darkTextColor);
    }

    public Button setButtonDialog(int id) {
        return setButton(id);
    }

    public CheckBox setCheckBoxDialog(int id) {
        return setTextColor(root.findViewById(id), darkTextColor);
    }

    public RadioButton setRadioButtonDialog(int id) {
        return setTextColor(root.findViewById(id), darkTextColor);
    }

    public ImageView setImageDialog(int id) {
        return root.findViewById(id);
    }

    public View setDialogLinearLayout(int id) {
        // Dialog bodies are white in every theme, which is why dialog texts use darkTextColor.
        return setBackground(root.findViewById(id), R.color.theme_white);
    }

    public View setDialogRelativeLayout(int id) {
        return setBackground(root.findViewById(id), R.color.theme_white);
    }

    public View setDialogConstraintLayout(int id) {
        return setBackground(root.findViewById(id), R.color.theme_white);
    }

    // ################ TABLES AND ROWS ################ //

    public TextView setHeaderText(int id) {
        // Same look as a dialog title; setTotalText reuses it for totals rows.
        return setTextColor(setBackground(root.<TextView>findViewById(id), R.color.theme_blue_dark), lightTextColor);
    }

    public ImageView setHeaderImage(int id) {
        return setBackground(root.findViewById(id), R.color.theme_blue_dark);
    }

    public TextView setTotalText(int id) {
        return setHeaderText(id);
    }

    public TextView setRowText(int id) {
        return setTextColor(root.findViewById(id), textColor);
    }

    /**
     * The track behind a ViewMeasurer bar.
     */
    public FrameLayout setRowFrameLayout(int id) {
        FrameLayout frameLayout = root.findViewById(id);
        // Alpha 0x33 is 51 of 255, about 20 %: a faint grey track on white themes and a faint
        // light band on blue ones.
        if (frameLayout != null) frameLayout.setBackgroundColor(ColorUtils.setAlphaComponent(textColor, 0x33));
        return frameLayout;
    }

    public TextView setCellNormal(int id) {
        // Dark blue cells in blue themes, white-theme cells otherwise, with textColor matching
        // either way.
        return setTextColor(setBackground(root.<TextView>findViewById(id), getCellNormalResource()), textColor);
    }

    public Button setCalculatorButtonNumber(int id) {
        return setTextColor(setBackground(root.<Button>findViewById(id), R.drawable.theme_field), darkTextColor);
    }

    public Button setCalculatorButtonOperator(int id) {
        return setButton(id);
    }

    // ################ VALUES ################ //

    public String getColor() {
        return color;
    }

    public int getDP(int dp) {
        // Converts dp to pixels: 8 dp at density 2.0 gives 16 px; Math.round takes the nearest
        // pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void changeDrawableColor(ImageView imageView, int color) {
        // Unlike the setters, this takes the view itself and has no null check.
        imageView.setColorFilter(color);
    }

    public int getSettingsHeaderTextColor() {
        return lightTextColor;
    }

    public int getSettingsHeaderBackground() {
        return R.color.theme_blue_dark;
    }

    public int getSettingsTitleTextColor() {
        return textColor;
    }

    public int getSettingsCommentTextColor() {
        return commentColor;
    }

    public int getTitleTextColor() {
        // White themes use the dark blue header colour, blue themes a separate light title colour.
        return isWhite ? headerColor : getResourceColor(R.color.theme_title_light);
    }

    public int getTextColor() {
        return textColor;
    }

    public int getCardviewBackground() {
        // A drawable id in white themes, a colour id in blue ones.
        return isWhite ? R.drawable.theme_field : R.color.theme_blue_dark;
    }

    public int getButtonBackground() {
        return R.drawable.theme_button;
    }

    public int getDialogTextColor() {
        return darkTextColor;
    }

    public int getCellNormalResource() {
        return isWhite ? R.color.theme_cell_white : R.color.theme_blue_dark;
    }

    public int getCellSundayResource() {
        return isWhite ? R.color.theme_sunday_white : R.color.theme_sunday_blue;
    }

    /**
     * A colour value, not a resource id, unlike the cell getters above.
     */
    public int getBackgroundColor() {
        return getResourceColor(R.color.theme_line);
    }
}
