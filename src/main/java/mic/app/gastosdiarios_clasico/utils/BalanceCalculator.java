/*
 * Sums incomes ("+") and expenses ("-") across currencies through Database.getSumMultiCurrency,
 * building SQL conditions from the current date given by Functions. getTotal gives the total for
 * one sign, limited to the current month in balance modes 0 and 1. getBalancePrevious gives the
 * balance carried over from everything before the current month, plus the initial balance.
 * getTotal always adds the transfer filter from getSqlTransfer, while getSum, which
 * getBalancePrevious uses, leaves it out when all accounts are selected.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;

import mic.app.gastosdiarios_clasico.files.Database;

public class BalanceCalculator {

    /**
     * Values read from the account_selection preference; 1 is assumed when the key is unset.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    private final Database database;
    private final Functions functions;
    private final int balanceMode;
    private final SharedPreferences preferences;

    public BalanceCalculator(Context context, int balanceMode) {
        this.balanceMode = balanceMode;
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();
    }

    public double getTotal(String sign) {
        String condition = "sign='" + sign + "' ";
        String date = functions.getDate();
        int m = functions.getMonthInteger(date);
        int y = functions.getYearInteger(date);

        // Modes 0 and 1 restrict the total to the current month
        if (balanceMode == 0 || balanceMode == 1) {
            // Other modes add no date condition, so the total covers all dates.
            condition = condition + "AND month='" + m + "' AND year='" + y + "'";
        }

        // The transfer filter is appended here whatever the account selection, unlike in getSum.
        String sqlTransfers = " " + functions.getSqlTransfer("transfers_summaries");
        condition = condition + sqlTransfers;

        return database.getSumMultiCurrency(sign, condition, getClass().getSimpleName() + " (227)");
    }

    public double getBalancePrevious() {
        StringBuilder addition = new StringBuilder();
        String date = functions.getDate();
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);

        // Every year before the current one counts in full.
        double balanceIncome = getSum("+", "year<'" + year + "'");
        double balanceExpense = getSum("-", "year<'" + year + "'");

        // Collects the earlier months of this year: for month 3 this builds "month='1' OR
        // month='2' OR ", and the trailing " OR " is cut below.
        for (int i = 1; i <= 12; i++) {
            if (i < month) {
                addition.append("month='").append(i).append("' OR ");
            }
        }
        // In January no month is collected, so only earlier years and the initial balance count.
        if (addition.length() > 4) {
            addition = new StringBuilder("(" + addition.substring(0, addition.length() - 4) + ")");
            balanceIncome = balanceIncome + getSum("+", "year='" + year
                    + "' AND " + addition);
            balanceExpense = balanceExpense + getSum("-", "year='" + year
                    + "' AND " + addition);
        }
        return balanceIncome - balanceExpense + database.getInitialBalance();
    }

    public double getSum(String sign, String conditionPrevious) {
        int selectedAccounts = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        // Add the condition of transfers between accounts
        String sqlTransfer = functions.getSqlTransfer("transfers_summaries");

        // With all accounts selected the transfer filter is dropped; any other value appends it to
        // the condition.
        if (selectedAccounts == SELECTION_ALL_ACCOUNTS) {
            return database.getSumMultiCurrency(sign, conditionPrevious,
                    getClass().getSimpleName() + " (632)");
        } else {
            return database.getSumMultiCurrency(sign, conditionPrevious + " " + sqlTransfer,
                    getClass().getSimpleName() + " (634)");
        }
    }
}
