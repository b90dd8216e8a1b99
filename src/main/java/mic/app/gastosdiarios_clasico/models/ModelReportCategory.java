package mic.app.gastosdiarios_clasico.models;

/**
 * One row of the report by category: the shown title, the category, account and sign its icon is
 * looked up by, its amount and the total the amount is measured against.
 */
public class ModelReportCategory {
    private final String title, category, account, sign;
    private final double amount, total;
    private final boolean isTransfer;

    public ModelReportCategory(String title, String category, String account, String sign,
                               double amount, double total, boolean isTransfer) {
        this.title = title;
        this.category = category;
        this.account = account;
        this.sign = sign;
        this.amount = amount;
        this.total = total;
        this.isTransfer = isTransfer;
    }

    // getters
    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getAccount() {
        return account;
    }

    public String getSign() {
        return sign;
    }

    public double getAmount() {
        return amount;
    }

    public double getTotal() {
        return total;
    }

    public boolean isTransfer() {
        return isTransfer;
    }
}
