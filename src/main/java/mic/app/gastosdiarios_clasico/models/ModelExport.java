/*
 * Immutable row of an export. All eleven values are fixed by the constructor and only read back
 * through getters.
 */
package mic.app.gastosdiarios_clasico.models;

import java.util.Date;

/**
 * One row of an XLS export. Each export type reads only its own columns (see FileXLS); the
 * others can be passed as "" or 0, but concept must not be null.
 */
public class ModelExport {
    /**
     * Carried as an int, with no range enforced here.
     */
    private final int period;
    /**
     * Date and time are held as two separate Date objects. The getters return these same
     * references, not copies.
     */
    private final Date date, time;
    /**
     * Any of these may be "" when the export type does not read it.
     */
    private final String account, category, detail, concept;
    /**
     * Plain doubles with no sign or range check. Unused columns are passed as 0.
     */
    private final double income, expense, amount, balance;

    /**
     * Arguments follow the field order exactly. Several have the same type, so swapped values
     * would not be caught by the compiler.
     */
    public ModelExport(int period, Date date, Date time, String account, String category,
                       String detail, String concept, double income, double expense,
                       double amount, double balance) {
        this.period = period;
        this.date = date;
        this.time = time;
        this.account = account;
        this.category = category;
        this.detail = detail;
        this.concept = concept;
        this.income = income;
        this.expense = expense;
        this.amount = amount;
        this.balance = balance;
    }

    // getters
    public int getPeriod() {
        return period;
    }

    public Date getDate() {
        return date;
    }

    public Date getTime() {
        return time;
    }

    public String getAccount() {
        return account;
    }

    public String getCategory() {
        return category;
    }

    public String getDetail() {
        return detail;
    }

    public String getConcept() {
        return concept;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }
}
