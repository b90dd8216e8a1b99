/*
 * Shows contributions as single text rows. getView reuses the given row or inflates
 * row_simple_text, applies the row text style through Theme, and writes the item's text.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelContribution;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The contributors list: one line of text per contribution.
 */
public class AdapterContribution extends ArrayAdapter<ModelContribution> {

    private final static int LAYOUT_RESOURCE = R.layout.row_simple_text;

    private final Context context;

    public AdapterContribution(Context context, List<ModelContribution> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null root means the inflated row's root layout size parameters are ignored, and
            // requireNonNull fails fast if no inflater service is returned.
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        } else
            view = convertView;

        // Theme is built on every call, so each bound row, new or reused, gets the row text style.
        Theme theme = new Theme(context, view);
        TextView textSimple = theme.setRowText(R.id.textSimple);

        ModelContribution item = getItem(position);
        // With a null item, the text stays as whatever a reused row last showed.
        if (item != null) {
            textSimple.setText(item.getText());
        }
        return view;
    }
}
