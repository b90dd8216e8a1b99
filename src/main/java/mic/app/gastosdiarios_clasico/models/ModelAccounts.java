package mic.app.gastosdiarios_clasico.models;

/**
 * Either a total per currency (total, isoCode, symbol) or an entry of an account picker (account,
 * icon, isSelected); each constructor leaves the other kind's fields unset.
 */
public class ModelAccounts {
    private String account, isoCode, symbol;
    private int resource;
    private boolean isSelected;
    private double total;

    // total per currency
    public ModelAccounts(double total, String isoCode, String symbol) {
        this.total = total;
        this.isoCode = isoCode;
        this.symbol = symbol;
    }

    // picker row
    public ModelAccounts(String account, int resource, boolean isSelected) {
        this.account = account;
        this.resource = resource;
        this.isSelected = isSelected;
    }

    // getters
    public double getTotal() {
        return total;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getAccount() {
        return account;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return isSelected;
    }

    // setters
    public void setTotal(double value) {
        total = value;
    }
}
