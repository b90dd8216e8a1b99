/*
 * Binds rows for a two-sided report in which each entry is either an ad banner or a summary of
 * income, expense and their difference. Ad entries get a banner row with the entry's own AdView
 * moved into it. Summary entries get a report row styled by Theme, with three lines and right-hand
 * sign drawables sized for tablet or phone. Both kinds inflate a new view on every call instead of
 * reusing convertView, so a banner row is never rebound as a summary row or the reverse.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterReportsDouble extends ArrayAdapter<ModelReportDouble> {

    private final static int LAYOUT_RESOURCE = R.layout.row_report_double;

    private final Context context;
    private final Currency currency;
    private final boolean isTablet;

    /**
     * Looked up once in the constructor and used by every getView call.
     */
    private final LayoutInflater inflater;

    public AdapterReportsDouble(Context context, Currency currency, boolean isTablet, List<ModelReportDouble> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        this.currency = currency;
        this.isTablet = isTablet;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ModelReportDouble item = getItem(position);

        if (item != null) {
            if (item.isAd()) {
                view = Objects.requireNonNull(inflater).inflate(R.layout.row_ad, null);
                FrameLayout frameAds = view.findViewById(R.id.layoutBanner);

                AdView adView = item.getAdView();
                // Empties the banner frame so it holds only this entry's AdView.
                if (frameAds.getChildCount() > 0)
                    frameAds.removeAllViews();
                // An AdView still attached to an earlier row must be detached first, because
                // ViewGroup.addView throws IllegalStateException for a child that already has a
                // parent.
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeView(adView);
                frameAds.addView(adView);

                Log.i("ITEM_BANNER", "position: " + position);

            } else {
                view = Objects.requireNonNull(inflater).inflate(R.layout.row_report_double, null);

                Theme theme = new Theme(context, view);
                TextView textTitle = theme.setHeaderText(R.id.textTitle);
                TextView textConcept1 = theme.setRowText(R.id.textConcept1);
                TextView textConcept2 = theme.setRowText(R.id.textConcept2);
                TextView textConcept3 = theme.setRowText(R.id.textConcept3);

                TextView textAmount1 = theme.setRowText(R.id.textAmount1);
                TextView textAmount2 = theme.setRowText(R.id.textAmount2);
                TextView textAmount3 = theme.setRowText(R.id.textAmount3);

                double income = item.getIncome();
                double expense = item.getExpense();
                // Net result for the third line: income 150 and expense 40 give 110, and a larger
                // expense makes it negative.
                double total = income - expense;

                if (isTablet) {
                    updateDrawable(textAmount1, R.drawable.sign_small_income);
                    updateDrawable(textAmount2, R.drawable.sign_small_expense);
                    updateDrawable(textAmount3, R.drawable.sign_small_result);
                } else {
                    updateDrawable(textAmount1, R.drawable.sign_xsmall_income);
                    updateDrawable(textAmount2, R.drawable.sign_xsmall_expense);
                    updateDrawable(textAmount3, R.drawable.sign_xsmall_result);
                }

                textTitle.setText(item.getTitle());

                textConcept1.setText(R.string.add_income);
                textConcept2.setText(R.string.add_expense);
                // The third line has no label; only its amount and the result sign drawable
                // identify it.
                textConcept3.setText("");

                textAmount1.setText(currency.format(item.getIncome()));
                textAmount2.setText(currency.format(item.getExpense()));
                textAmount3.setText(currency.format(total));
            }
        } else {
            // With no item at this position, the recycled view is handed back unchanged.
            view = convertView;
        }

        return view;
    }

    /**
     * Sets the drawable on the right of the text and clears the other three sides.
     */
    private void updateDrawable(TextView textView, @DrawableRes int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }
}
