/*
 * Holds one row of a report that shows income and expense side by side, or a placeholder row that
 * carries an AdView instead of figures. The constructor used fixes isAd for good; data rows start
 * indexed by title, and setIndex changes which text getIndex returns.
 */
package mic.app.gastosdiarios_clasico.models;

import com.google.android.gms.ads.AdView;

public class ModelReportDouble {
    private final boolean isAd;
    private AdView adView;
    private String date;
    /**
     * Names the field getIndex returns: "label", "date" or "title"; anything else, including the
     * empty value ad rows get, falls back to title. Must not be null, since getIndex calls equals
     * on it.
     */
    private String indexColumn;
    private double expense, income;
    private String label, title;

    public ModelReportDouble(String title, String label, String date, double income, double expense) {
        this.title = title;
        this.label = label;
        this.date = date;
        this.income = income;
        this.expense = expense;
        this.indexColumn = "title";
        this.isAd = false;
    }

    // ad
    public ModelReportDouble(AdView adView, String date) {
        // Only the view and date are set, so title stays null and getIndex returns null for ad
        // rows.
        this.isAd = true;
        this.adView = adView;
        this.date = date;
        this.indexColumn = "";
    }

    // getters
    public String getTitle() {
        return title;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public String getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getIndex() {
        String index = title;
        if (indexColumn.equals("label")) index = label;
        if (indexColumn.equals("date")) index = date;
        if (indexColumn.equals("title")) index = title;
        return index;
    }

    public boolean isAd() {
        return this.isAd;
    }

    public AdView getAdView() {
        return this.adView;
    }

    // setters
    public void setIncome(double value) {
        income = value;
    }

    public void setExpense(double value) {
        expense = value;
    }

    public void setIndex(String value) {
        indexColumn = value;
    }

    public void setDate(String value) {
        date = value;
    }
}
