/*
 * Binds category report rows. Each ModelReportCategory gets its category icon, title and formatted
 * amount, plus an income or expense sign drawable and a ViewMeasurer built from its amount against
 * the report total. The icon comes from a Database lookup by category, sign and account, but
 * transfer rows always use the transfer icon instead. Row views are recycled when the list passes
 * one back, and Theme restyles them on every bind.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.graphics.ViewMeasurer;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterReportsByCategory extends ArrayAdapter<ModelReportCategory> {

    private final static int LAYOUT_RESOURCE = R.layout.row_report_category;

    private final Context context;
    private final Currency currency;
    private final Database database;
    /**
     * Picks the small sign drawables on tablets and the extra-small ones otherwise.
     */
    private final boolean isTablet;

    public AdapterReportsByCategory(Context context, Database database,
                                    Currency currency, boolean isTablet,
                                    List<ModelReportCategory> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        this.currency = currency;
        this.database = database;
        this.isTablet = isTablet;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        } else
            view = convertView;

        Theme theme = new Theme(context, view);

        ImageView imageCategory = theme.setHeaderImage(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        FrameLayout frameLayout = theme.setRowFrameLayout(R.id.frameLayout);
        // A new measurer view is created on every call and replaces the one a recycled row holds.
        ViewMeasurer viewMeasurer = new ViewMeasurer(context, null);

        ModelReportCategory item = getItem(position);
        // For a null item the row is returned styled but with the content the recycled view
        // already had.
        if (item != null) {
            String account = item.getAccount();
            String category = item.getCategory();
            String sign = item.getSign();

            double amount = item.getAmount();
            double total = item.getTotal();

            // The lookup runs for every row, transfers included, before the next line may replace
            // its result.
            int image = database.getCategoryIcon(category, sign, account, false);
            image = item.isTransfer() ? R.drawable.cat_transfer : image;

            // Only a sign of exactly "+" counts as income, and any other sign picks the expense
            // drawable. For example, "+" on a tablet gives sign_small_income, while "-" on a phone
            // gives sign_xsmall_expense.
            @DrawableRes int signImage = isTablet ?
                    sign.equals("+") ? R.drawable.sign_small_income : R.drawable.sign_small_expense
                    :
                    sign.equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;

            imageCategory.setImageResource(image);
            // Puts the sign drawable on the right of the amount and clears the left, top and
            // bottom drawables.
            textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signImage, 0);

            textCategory.setText(item.getTitle());
            textAmount.setText(currency.format(amount));

            viewMeasurer.setMeasurer(amount, total);
            // Clearing first keeps a recycled row from holding the previous bind's measurer next
            // to the new one.
            frameLayout.removeAllViews();
            frameLayout.addView(viewMeasurer);
        }

        return view;
    }

}
