package mic.app.gastosdiarios_clasico.models;

/**
 * One currency of the currency picker. icon is the name of the flag drawable, as stored in
 * table_currencies.
 */
public class ModelCurrency {
    private final String isoCode, symbol, icon;
    private final boolean isSelected;

    public ModelCurrency(String isoCode, String symbol, String icon, boolean isSelected) {
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.icon = icon;
        this.isSelected = isSelected;
    }

    // getters
    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
