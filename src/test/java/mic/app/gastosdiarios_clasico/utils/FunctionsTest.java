/*
 * Checks the Functions helpers that turn user text into stored values and back: the sortable date
 * idx, reading and rounding amounts, and times in their stored 12-hour, displayed and 24-hour
 * forms. A fresh Functions built on the Robolectric application serves each test; the display
 * tests change its shared preferences first.
 */
package mic.app.gastosdiarios_clasico.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    private Functions functions;

    @Before
    public void setUp() {
        functions = new Functions(RuntimeEnvironment.getApplication());
    }

    /**
     * Movements are listed ORDER BY date_idx, and the backup reads the seconds from its end.
     */
    @Test
    public void dateIdxSortsAsTimeGoesAndEndsWithSeconds() {
        // Both "12:10 am" and "00:20 am" fall just after midnight, so midnight's hour must come
        // out as 00 either way; "12:22:22", given in 24-hour form with seconds, sorts between noon
        // and 1 pm.
        List<String> inTimeOrder = Arrays.asList(
                functions.getDateIdx("31/12/2023", "11:59 pm"),
                functions.getDateIdx("05/03/2024", "12:10 am"),
                functions.getDateIdx("05/03/2024", "00:20 am"),
                functions.getDateIdx("05/03/2024", "11:59 am"),
                functions.getDateIdx("05/03/2024", "12:00 pm"),
                functions.getDateIdx("05/03/2024", "12:22:22"),
                functions.getDateIdx("05/03/2024", "01:00 pm"),
                functions.getDateIdx("04/11/2024", "09:00 am"));
        List<String> sorted = new ArrayList<>(inTimeOrder);
        Collections.sort(sorted);
        // Plain string sorting equals time order only because the idx is year-month-day, then a
        // 24-hour time.
        assertEquals(inTimeOrder, sorted);
        assertEquals("2024-03-05 12:22:22", functions.getDateIdx("05/03/2024", "12:22:22"));
        // Without seconds in the input, the idx ends in ":00"; 07:05 pm becomes 19:05.
        assertEquals("2024-03-05 19:05:00", functions.getDateIdx("05/03/2024", "07:05 pm"));
    }

    @Test
    public void amountsAreReadWithEitherSeparatorAndOtherTextIsRejected() {
        // A comma is read as the decimal point; blank text reads as 0.
        assertEquals(1.5, functions.strToDouble("1,5"), 0);
        assertEquals(-3.25, functions.strToDouble(" -3.25 "), 0);
        assertEquals(0, functions.strToDouble(""), 0);
        // Text Java itself can parse, such as "NaN", is rejected too, as are a lone sign, a lone
        // point and a second point.
        for (String text : new String[]{"abc", "1.2.3", ".", "-", "NaN", "\u221E"}) {
            assertTrue(text, functions.isNotValidDouble(text));
        }
        assertFalse(functions.isNotValidDouble("12.50"));
        // "1,50" comes back with a point and without its trailing zero.
        assertEquals("1.5", functions.getFormattedValue("1,50"));
        // Text that is not a number reads as 0.
        assertEquals(0, functions.strToInt("user not found"));
    }

    @Test
    public void roundedAmountsReadBackAndDivisionByZeroIsRejected() {
        // 2.005 must round up to 2.01, although the double nearest 2.005 lies slightly below it.
        assertEquals("2.01", functions.roundDouble(2.005));
        // Whole values drop their decimals, and -0.001 gives "0", not "-0".
        assertEquals("15", functions.roundDouble(15.0));
        assertEquals("0", functions.roundDouble(-0.001));
        // Infinity from a division by zero must not round to text that passes as a valid amount.
        assertTrue(functions.isNotValidDouble(functions.roundDouble(1 / 0.0)));
    }

    @Test
    public void timesConvertBetweenStoredShownAnd24HourForms() {
        assertEquals("00:05", functions.time12to24("12:05 am"));
        assertEquals("12:05", functions.time12to24("12:05 pm"));
        assertEquals("19:30", functions.time12to24("07:30 pm"));
        // A "p. m." suffix and a seconds field are also accepted; the seconds are dropped.
        assertEquals("19:30", functions.time12to24("07:30:10 p. m."));

        // Switching time_format to 24 hours makes getTimeToDisplay show 24-hour time followed by
        // getHrs.
        functions.getSharedPreferences().edit().putString("time_format", "24:00 hrs").commit();
        String shown = functions.getTimeToDisplay("07:30 pm");
        assertEquals("19:30 " + functions.getHrs(), shown);
        // getTimeApp turns the displayed form back into the stored 12-hour form; a time just after
        // midnight comes back with hour 00, not 12.
        assertEquals("07:30 pm", functions.getTimeApp(shown));
        assertEquals("00:15 am", functions.getTimeApp(functions.getTimeToDisplay("12:15 am")));
    }
}
