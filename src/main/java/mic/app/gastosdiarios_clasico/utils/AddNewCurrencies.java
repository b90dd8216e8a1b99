/*
 * Makes sure the currency table holds a base set plus six extra currencies each time an instance
 * is built. An empty table is first filled by createCurrencies. Then each of BHD, EGP, KWD, KZT,
 * RWF and TND is written only if no row with its ISO code exists, so repeated construction adds no
 * duplicates.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.database.Cursor;

import mic.app.gastosdiarios_clasico.files.Database;

public class AddNewCurrencies {
    private final Database database;

    public AddNewCurrencies(Context context) {
        database = new Database(context);
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
        }
        if (notExistCurrency("BHD")) {
            database.writeCurrency(0, "BHD", "\t.\u062F.\u0628","flag_bhd");
        }
        if (notExistCurrency("EGP")) {
            database.writeCurrency(0, "EGP", "\u062C.\u0645","flag_egp");
        }
        if (notExistCurrency("KWD")) {
            database.writeCurrency(0, "KWD", "\t\u062F.\u0643","flag_kwd");
        }
        if (notExistCurrency("KZT")) {
            database.writeCurrency(0, "KZT", "T","flag_kzt");
        }
        if (notExistCurrency("RWF")) {
            database.writeCurrency(0, "RWF", "R\u20A3","flag_rwf");
        }
        if (notExistCurrency("TND")) {
            database.writeCurrency(0, "TND", "\u062F.\u062A","flag_tnd");
        }
    }

    /**
     * Queries table_currencies for rows with this iso_code. moveToFirst is false only when none
     * matched, so a missing code returns true. The cursor is closed before returning.
     */
    private boolean notExistCurrency(String isoCode) {
        Cursor query = database.getCursorWhere(
                "table_currencies",
                "iso_code",
                "iso_code='" + isoCode + "'",
                "");
        boolean exist = query.moveToFirst();
        query.close();
        return !exist;
    }
}
