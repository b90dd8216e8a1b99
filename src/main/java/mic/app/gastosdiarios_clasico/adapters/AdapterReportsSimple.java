/*
 * Binds a single-column report in which each entry is either an ad banner or a line with a
 * concept, an amount and an optional detail. Both kinds are inflated fresh on every call. For an
 * ad entry, its AdView is moved out of any former parent into the new banner frame. For a report
 * line, the shared Currency is switched to the entry's ISO code before formatting, so amounts in
 * different currencies can sit in one list.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.Gravity;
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
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterReportsSimple extends ArrayAdapter<ModelReportSimple> {

    private final static int LAYOUT_RESOURCE = R.layout.row_report_simple;

    private final Context context;
    private final Currency currency;
    /**
     * Gravity given by the caller for the concept text; BOTTOM is always added to it at bind time.
     */
    private final int gravity;
    private final boolean isTablet;

    private final LayoutInflater inflater;

    public AdapterReportsSimple(Context context, Currency currency, boolean isTablet,
                                List<ModelReportSimple> items, int gravity) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        this.currency = currency;
        this.gravity = gravity;
        this.isTablet = isTablet;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ModelReportSimple item = getItem(position);

        if (item != null) {
            if (item.isAd()) {
                view = Objects.requireNonNull(inflater).inflate(R.layout.row_ad, null);
                FrameLayout frameAds = view.findViewById(R.id.layoutBanner);

                AdView adView = item.getAdView();
                // Empties the new frame so it ends up holding just this entry's AdView.
                if (frameAds.getChildCount() > 0)
                    frameAds.removeAllViews();
                // Detaching from a previous row first avoids the IllegalStateException that
                // addView throws for a child that already has a parent.
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeView(adView);
                frameAds.addView(item.getAdView());
            } else {
                view = Objects.requireNonNull(inflater).inflate(R.layout.row_report_simple, null);
                Theme theme = new Theme(context, view);
                TextView textConcept = theme.setRowText(R.id.textConcept);
                TextView textAmount = theme.setRowText(R.id.textAmount);
                TextView textDetail = theme.setRowText(R.id.textDetail);

                // Only a sign of exactly "+" is income; every other value shows the expense
                // drawable.
                boolean income = item.getSign().equals("+");

                if (isTablet) {
                    updateDrawable(textAmount, income ? R.drawable.sign_small_income : R.drawable.sign_small_expense);
                } else {
                    updateDrawable(textAmount, income ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense);
                }

                // Changes the Currency object the caller passed in, so after getView it stays on
                // the last bound row's code. It must run before the format call below.
                currency.setIsoCode(item.getIsoCode());

                // Title
                textConcept.setText(item.getConcept());
                // For example, Gravity.END from the caller yields END | BOTTOM, keeping the
                // concept at the bottom right of its cell.
                textConcept.setGravity(gravity | Gravity.BOTTOM);
                // Amount
                textAmount.setText(currency.format(item.getAmount()));
                // Details
                textDetail.setText(item.getDetail());
                // An empty detail uses GONE, so the hidden line takes no space in the row.
                textDetail.setVisibility(item.getDetail().isEmpty() ? View.GONE : View.VISIBLE);
            }
        } else {
            view = convertView;
        }

        return view;
    }

    private void updateDrawable(TextView textView, @DrawableRes int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }
}
