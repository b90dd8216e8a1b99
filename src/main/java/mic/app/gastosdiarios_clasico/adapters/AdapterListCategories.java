/*
 * Builds each row of a category picker from the ModelCategories at that position. getView reuses a
 * recycled row or inflates the shared row_image_text layout, styles the text with Theme, and then
 * fills in the icon, the category name and a radio mark. isSelected is read again on each bind, so
 * changing it on the items and notifying the adapter refreshes the marks.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * A category picker: each row shows the category's icon and name, with a radio drawable at the end
 * reflecting isSelected.
 */
public class AdapterListCategories extends ArrayAdapter<ModelCategories> {

    private final static int LAYOUT_RESOURCE = R.layout.row_image_text;

    private final Context context;
    /**
     * Picks the row text size: 22sp when true, 18sp when false.
     */
    private final boolean isTablet;

    public AdapterListCategories(Context context, boolean isTablet, List<ModelCategories> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        this.isTablet = isTablet;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        // Inflation happens only when no row is handed in for reuse, and it uses no parent view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        } else
            view = convertView;

        // Styling is applied on each call, not only at inflation, so a reused row gets it too.
        Theme theme = new Theme(context, view);
        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        TextView textItem = theme.setTextDialog(R.id.textItem);
        textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 22 : 18);

        ModelCategories item = getItem(position);
        if (item != null) {
            imageIcon.setImageResource(item.getResource());
            textItem.setText(item.getCategory());
            // radio_on or radio_off is set in every case, which clears whatever mark a reused row
            // carried.
            textItem.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    item.isSelected() ? R.drawable.radio_on : R.drawable.radio_off, 0);
        }
        return view;
    }
}
