/*
 * Checks Currency.format with the default layout (symbol first, comma grouping, two decimals) and
 * with a layout read from the shared preferences.
 */
package mic.app.gastosdiarios_clasico.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void negativeAmountsAndBlankSymbols() {
        Currency currency = new Currency(context);
        assertEquals("-$ 350.00", currency.format(-350, "USD", "$"));
        // A blank symbol makes the ISO code the prefix, with grouping every three digits and
        // 1234567.891 cut to .89.
        assertEquals("EUR 1,234,567.89", currency.format(1234567.891, "EUR", " "));
        // -0.001 rounds to zero and is shown without a minus sign.
        assertEquals("$ 0.00", currency.format(-0.001, "USD", "$"));
    }

    @Test
    public void formatChosenInTheSettingsIsUsed() {
        // commit writes synchronously, so the Currency made on the next line already reads symbol
        // position 1 and the swapped separators.
        new Functions(context).getSharedPreferences().edit()
                .putInt("currency_symbol_position", 1)
                .putString("currency_decimal_separator", ",")
                .putString("currency_grouping_separator", ".")
                .commit();
        assertEquals("1.234,50 \u20AC", new Currency(context).format(1234.5, "EUR", "\u20AC"));
    }
}
