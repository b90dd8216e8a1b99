/*
 * Binds a list of text options shown with a radio indicator. Each row reuses a recycled view when
 * one is given and is styled as dialog text by Theme. It is then marked with the radio_on or
 * radio_off drawable on the right, according to the item's checked flag.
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
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterSimpleText extends ArrayAdapter<ModelSimpleText> {

    private final static int LAYOUT_RESOURCE = R.layout.row_simple_text;

    private final Context context;

    public AdapterSimpleText(Context context, List<ModelSimpleText> items) {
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
        // Restyled on every bind, recycled rows included.
        TextView textSimple = theme.setTextDialog(R.id.textSimple);

        ModelSimpleText item = getItem(position);
        // A null item leaves the text and drawable the recycled row already had.
        if (item != null) {
            textSimple.setText(item.getText());
            // Both branches set the drawable, so a recycled row never keeps the previous item's
            // radio state.
            if (item.isChecked()) {
                textSimple.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_on, 0);
            } else {
                textSimple.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_off, 0);
            }
        }
        return view;
    }
}
