package mic.app.gastosdiarios_clasico.utils;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mic.app.gastosdiarios_clasico.BuildConfig;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelImageText;

/**
 * Shared helpers. Dates are kept as "dd/MM/yyyy", times as "hh:mm am" / "hh:mm pm" and amounts as
 * plain text with a '.' decimal separator; all of them are built with ASCII digits whatever the
 * device locale, because they are parsed back by position and pasted into SQL.
 */
public class Functions {

    private static final String TAG = "FUNCTIONS";
    private static final String PREFERENCES = "store_values";
    private static final String DATE_FORMAT = "dd/MM/yyyy";

    // Preference keys read here. time_format holds "12:00 pm" or "24:00 hrs", date_format a
    // SimpleDateFormat pattern for the displayed date, screen_pro the PRO-screen flag.
    private static final String KEY_TIME_FORMAT = "time_format";
    private static final String KEY_DATE_FORMAT = "date_format";
    private static final String KEY_SCREEN_PRO = "screen_pro";
    private static final String TIME_FORMAT_24 = "24:00 hrs";

    /**
     * The separately installed license app. Its package name is not part of this code, so the
     * checks look for this name on the device and find nothing unless that app is installed.
     */
    private static final String LICENSE_PACKAGE = BuildConfig.APPLICATION_ID + ".license";

    private final Context context;

    public Functions(Context context) {
        this.context = context;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void toast(int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // ################ NUMBERS ################ //

    public String doubleDigit(int number) {
        return String.format(Locale.US, "%02d", number);
    }

    /**
     * 0 for null, empty or unreadable text.
     */
    public int strToInt(String text) {
        if (text == null) return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads an amount with '.' or ',' as the decimal separator and an optional leading '-'.
     * Returns null when the text is not such a number (for example "1.2.3", ".", "NaN" or "∞").
     */
    private Double parseAmount(String text) {
        if (text == null) return null;
        String value = text.trim().replace(',', '.');
        if (!value.matches("-?[0-9]*\\.?[0-9]*") || !value.matches(".*[0-9].*")) return null;
        return Double.parseDouble(value);
    }

    /**
     * 0 for null, empty or unreadable text. The calculator passes "" for an expression that ends
     * in an operator.
     */
    public double strToDouble(String text) {
        Double value = parseAmount(text);
        return value == null ? 0 : value;
    }

    public boolean isNotValidDouble(String text) {
        return parseAmount(text) == null;
    }

    /**
     * Rounded to 2 decimals (half up) without trailing zeros, e.g. 2.005 gives "2.01" and 15.0
     * gives "15". A division by zero gives "Infinity" or "NaN", which isNotValidDouble rejects.
     */
    public String roundDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * The stored form of an amount typed by the user: "1,5" gives "1.5".
     */
    public String getFormattedValue(String amount) {
        return roundDouble(strToDouble(amount));
    }

    // ################ DATES ################ //

    public String getDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private int getDatePart(String date, int start, int end) {
        return date != null && date.length() >= end ? strToInt(date.substring(start, end)) : 0;
    }

    public int getDayInteger(String date) {
        return getDatePart(date, 0, 2);
    }

    public int getMonthInteger(String date) {
        return getDatePart(date, 3, 5);
    }

    public int getYearInteger(String date) {
        return getDatePart(date, 6, 10);
    }

    private Calendar toCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
        return calendar;
    }

    /**
     * The week stored with every movement (Database.writeMovement uses this same method).
     */
    public int getWeekInteger(String date) {
        return toCalendar(date).get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Display only: the stored date in the pattern chosen in the settings.
     */
    public String getDateToDisplay(String date) {
        String pattern = getSharedPreferences().getString(KEY_DATE_FORMAT, DATE_FORMAT);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(toCalendar(date).getTime());
    }

    public String getCompleteDate(String date) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(toCalendar(date).getTime());
    }

    // ################ TIMES ################ //

    /**
     * Reads "hh:mm am|pm", "HH:mm hrs", "HH:mm:ss" and the old "hh:mm:ss p. m." into 24-hour
     * {hour, minute, second}. Unreadable parts count as 0, so it never throws.
     */
    private int[] parseTime(String time) {
        String text = time == null ? "" : time.trim().toLowerCase(Locale.ROOT);
        int hour = text.length() >= 2 ? strToInt(text.substring(0, 2)) : 0;
        int minute = text.length() >= 5 ? strToInt(text.substring(3, 5)) : 0;
        int second = text.length() >= 8 && text.charAt(5) == ':' ? strToInt(text.substring(6, 8)) : 0;
        String suffix = text.replace(".", "").replace(" ", "");
        if (suffix.endsWith("pm") && hour < 12) {
            hour += 12;
        } else if (suffix.endsWith("am") && hour == 12) {
            hour = 0;
        }
        return new int[]{hour, minute, second};
    }

    /**
     * The stored form, built as CustomDialog.showDialogTime builds it: hour 0 is "00 am", 12 is
     * "12 pm" and 13 to 23 become 01 to 11 pm.
     */
    private String toStoredTime(int hour, int minute) {
        String amPm = hour >= 12 ? "pm" : "am";
        int hour12 = hour > 12 ? hour - 12 : hour;
        return doubleDigit(hour12) + ":" + doubleDigit(minute) + " " + amPm;
    }

    public String getTime() {
        Calendar calendar = Calendar.getInstance();
        return toStoredTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public String getHrs() {
        return context.getString(R.string.hrs);
    }

    /**
     * The stored time as the spinners show it: unchanged in 12-hour mode, "HH:mm hrs" in 24-hour
     * mode. CustomDialog.showDialogTime reads it back by position.
     */
    public String getTimeToDisplay(String time) {
        int[] parts = parseTime(time);
        if (getSharedPreferences().getString(KEY_TIME_FORMAT, "12:00 pm").equals(TIME_FORMAT_24)) {
            return doubleDigit(parts[0]) + ":" + doubleDigit(parts[1]) + " " + getHrs();
        }
        return toStoredTime(parts[0], parts[1]);
    }

    /**
     * The inverse of getTimeToDisplay: the spinner text in either form to the stored form.
     */
    public String getTimeApp(String time) {
        int[] parts = parseTime(time);
        return toStoredTime(parts[0], parts[1]);
    }

    public String time12to24(String time) {
        int[] parts = parseTime(time);
        return doubleDigit(parts[0]) + ":" + doubleDigit(parts[1]);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss": sorts as the movements happened, and the last two characters are the
     * seconds (00 for a stored 12-hour time).
     */
    public String getDateIdx(String date, String time) {
        int[] parts = parseTime(time);
        return getYearInteger(date) + "-" + doubleDigit(getMonthInteger(date)) + "-"
                + doubleDigit(getDayInteger(date)) + " " + doubleDigit(parts[0]) + ":"
                + doubleDigit(parts[1]) + ":" + doubleDigit(parts[2]);
    }

    public String createCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ################ LICENSE ################ //

    public boolean existPackageLicence() {
        try {
            context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean licenseVersion(String version) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
            return version.equals(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True while a date-limited PRO grant is in force. The window of such a grant is not part of
     * this code and nothing here grants one, so no date is valid.
     */
    public boolean isValidDate() {
        return false;
    }

    /**
     * Set only after the license server finds a license for the user.
     */
    public boolean isScreenPRO() {
        return getSharedPreferences().getBoolean(KEY_SCREEN_PRO, false);
    }

    public void setScreenPRO(boolean isPro) {
        getSharedPreferences().edit().putBoolean(KEY_SCREEN_PRO, isPro).apply();
    }

    // ################ DEVICE AND APP ################ //

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    /**
     * Callers put "market://" or "http://play.google.com/store/apps/" in front.
     */
    public String getPackageApp() {
        return "details?id=" + context.getPackageName();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public String getAppNameAndVersion() {
        return context.getString(R.string.app_name) + " " + getAppVersion();
    }

    public String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "App: " + getAppNameAndVersion() + "\n"
                + "Language: " + Locale.getDefault();
    }

    public void openManual() {
        openLink(context.getString(R.string.url_manual));
    }

    public void openFAQ() {
        openLink(context.getString(R.string.url_faq));
    }

    private void openLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    public PendingIntent getPendingIntent(Intent intent, int flag) {
        return PendingIntent.getActivity(context, 0, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The delete animation's length, so a list reloads after a row has slid out.
     */
    public long getAnimationDelay() {
        return AnimationUtils.loadAnimation(context, R.anim.delete).getDuration();
    }

    // ################ LISTS AND TEXT ################ //

    /**
     * A new list of edit and delete, plus details when asked; callers append their own rows.
     */
    public List<ModelImageText> getListActions(boolean withDetails) {
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.option_edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.option_delete));
        if (withDetails) {
            list.add(new ModelImageText(R.drawable.option_details, R.string.option_details));
        }
        return list;
    }

    public List<String> getListFromResource(int array) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(array)));
    }

    /**
     * The texts offered for a translation suggestion.
     */
    public List<String> getListStrings() {
        return getListFromResource(R.array.strings_to_translate);
    }

    public String trimEnd(String text) {
        return text.replaceAll("\\s+$", "");
    }

    /**
     * Splits the photo names of a movement, joined with "," by CapturePhotos.getPhotoNames.
     */
    public List<String> stringToList(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String name : text.split(",")) {
                if (!name.trim().isEmpty()) list.add(name.trim());
            }
        }
        return list;
    }

    /**
     * Transfers (transfer='1') count in the summaries only when the setting key is on.
     */
    public String getSqlTransfer(String key) {
        return getSharedPreferences().getBoolean(key, false) ? "" : "AND transfer<>'1'";
    }

    public String getSelectedAccounts(Database database) {
        return TextUtils.join(", ", database.getListSelectedAccounts());
    }

    /**
     * Enables the button while the text is not blank.
     */
    public TextWatcher getWatcher(EditText editText, Button button) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(!s.toString().trim().isEmpty());
            }
        };
    }
}
