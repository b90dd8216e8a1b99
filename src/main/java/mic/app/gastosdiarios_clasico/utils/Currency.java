package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Formats amounts for display with a currency symbol, as set in the currency format screen:
 * symbol before or after the amount, number of decimals, decimal and grouping separators. One
 * instance is shared by the rows of a list, so symbol lookups are kept.
 */
public class Currency {

    // Preference keys written by the currency format screen: symbol position (int, 0 before the
    // amount, 1 after), decimals (int, default 2), decimal separator (String, default ".") and
    // grouping separator (String, default ",", "" for none)
    private static final String KEY_SYMBOL_POSITION = "currency_symbol_position";
    private static final String KEY_DECIMALS = "currency_decimals";
    private static final String KEY_DECIMAL_SEPARATOR = "currency_decimal_separator";
    private static final String KEY_GROUPING_SEPARATOR = "currency_grouping_separator";
    private static final int SYMBOL_AFTER = 1;

    private final Database database;
    private final DecimalFormat decimalFormat;
    private final boolean symbolAfter;
    private final Map<String, String> symbols = new HashMap<>();
    private String appIsoCode;
    private String isoCode;

    public Currency(Context context) {
        database = new Database(context);
        SharedPreferences preferences = new Functions(context).getSharedPreferences();
        symbolAfter = preferences.getInt(KEY_SYMBOL_POSITION, 0) == SYMBOL_AFTER;
        int decimals = preferences.getInt(KEY_DECIMALS, 2);

        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
        formatSymbols.setDecimalSeparator(preferences.getString(KEY_DECIMAL_SEPARATOR, ".").charAt(0));
        // An empty grouping separator means no grouping
        String grouping = preferences.getString(KEY_GROUPING_SEPARATOR, ",");
        if (!grouping.isEmpty()) formatSymbols.setGroupingSeparator(grouping.charAt(0));
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) pattern.append('.');
        for (int i = 0; i < decimals; i++) pattern.append('0');
        decimalFormat = new DecimalFormat(pattern.toString(), formatSymbols);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setGroupingUsed(!grouping.isEmpty());
    }

    /**
     * The currency of the following format(double) calls; null or empty means the app currency.
     */
    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String format(double value) {
        String iso = isoCode;
        if (iso == null || iso.isEmpty()) {
            if (appIsoCode == null) appIsoCode = database.getISOCode();
            iso = appIsoCode;
        }
        String symbol = symbols.get(iso);
        if (symbol == null) {
            symbol = database.getSymbolFromIsoCode(iso);
            symbols.put(iso, symbol);
        }
        return format(value, iso, symbol);
    }

    /**
     * A blank symbol falls back to the ISO code. The minus sign goes first, e.g. "-$ 350.00", and
     * an amount that rounds to zero has none.
     */
    public String format(double value, String isoCode, String symbol) {
        String text = symbol == null || symbol.trim().isEmpty() ? isoCode : symbol.trim();
        String number = decimalFormat.format(Math.abs(value));
        String sign = value < 0 && !number.equals(decimalFormat.format(0)) ? "-" : "";
        return symbolAfter ? sign + number + " " + text : sign + text + " " + number;
    }
}
