/*
 * Holds one row of a single-amount report (concept, label, date, sign and amount, with optional
 * detail, account and currency code), or a placeholder row that carries an AdView. The constructor
 * chosen sets isAd for good; data rows start indexed by concept, and setIndex switches getIndex to
 * label or date.
 */
package mic.app.gastosdiarios_clasico.models;

import com.google.android.gms.ads.AdView;

public class ModelReportSimple {
    private final boolean isAd;
    private AdView adView;
    private String date;
    /**
     * Selects what getIndex returns: "label", "date" or "concept"; anything else, such as the
     * empty value of ad rows, falls back to concept. Must not be null, as getIndex calls equals on
     * it.
     */
    private String indexColumn;
    private String label, concept, sign, detail, account, isoCode;
    private double amount;

    /**
     * Short form: detail becomes an empty string while account and isoCode stay null.
     */
    public ModelReportSimple(String concept, String label, String date, String sign, double amount) {
        this.label = label;
        this.date = date;
        this.concept = concept;
        this.sign = sign;
        this.amount = amount;
        this.detail = "";
        this.indexColumn = "concept";
        this.isAd = false;
    }

    /**
     * Full form used when the row also needs its detail text, account and ISO currency code.
     */
    public ModelReportSimple(String concept, String label, String date, String sign, double amount,
                             String detail, String account, String isoCode) {
        this.label = label;
        this.date = date;
        this.concept = concept;
        this.sign = sign;
        this.amount = amount;
        this.detail = detail;
        this.account = account;
        this.isoCode = isoCode;
        this.indexColumn = "concept";
        this.isAd = false;
    }

    // ad
    public ModelReportSimple(AdView adView, String date) {
        // Only the view and date are set, so concept, and with it getIndex, is null for ad rows,
        // and amount stays zero.
        this.isAd = true;
        this.adView = adView;
        this.date = date;
        this.indexColumn = "";
    }

    // getters
    public String getDate() {
        return date;
    }

    public String getConcept() {
        return concept;
    }

    public String getIndex() {
        String index = concept;
        if (indexColumn.equals("label")) index = label;
        if (indexColumn.equals("date")) index = date;
        if (indexColumn.equals("concept")) index = concept;
        return index;
    }

    public String getSign() {
        return sign;
    }

    public double getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public String getAccount() {
        return account;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public boolean isAd() {
        return this.isAd;
    }

    public AdView getAdView() {
        return this.adView;
    }

    // setters
    public void setSign(String value) {
        sign = value;
    }

    public void setAmount(double value) {
        amount = value;
    }

    public void setDetail(String value) {
        detail = value;
    }

    public void setIndex(String value) {
        indexColumn = value;
    }

    public void setDate(String value) {
        date = value;
    }
}
