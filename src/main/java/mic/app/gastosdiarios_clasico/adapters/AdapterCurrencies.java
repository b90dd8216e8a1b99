package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * A currency picker: each row shows the flag, the ISO code and the symbol, with a radio drawable at
 * the end reflecting isSelected. The flag is a drawable looked up by the name stored in the
 * currency; a name without a drawable shows the plain flag.
 */
public class AdapterCurrencies extends ArrayAdapter<ModelCurrency> {

    private final static int LAYOUT_RESOURCE = R.layout.row_image_text;

    private final Context context;

    public AdapterCurrencies(Context context, List<ModelCurrency> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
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
        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        TextView textItem = theme.setTextDialog(R.id.textItem);

        ModelCurrency item = getItem(position);
        if (item != null) {
            int flag = context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName());
            imageIcon.setImageResource(flag != 0 ? flag : R.drawable.flag_unknown);
            // Some stored symbols begin with a tab.
            textItem.setText(item.getIsoCode() + "   " + item.getSymbol().trim());
            textItem.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    item.isSelected() ? R.drawable.radio_on : R.drawable.radio_off, 0);
        }
        return view;
    }
}
