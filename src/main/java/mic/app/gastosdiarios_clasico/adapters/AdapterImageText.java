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
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * A dialog menu: each row shows its icon and its text, and a checked item also shows the radio
 * drawable at the end. Monochrome menu icons are tinted with the dialog text colour when tintIcon
 * is true; coloured logos are passed with false.
 */
public class AdapterImageText extends ArrayAdapter<ModelImageText> {

    private final static int LAYOUT_RESOURCE = R.layout.row_image_text;

    private final Context context;
    private final boolean isTablet;
    private final boolean tintIcon;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> items,
                            boolean tintIcon) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        this.isTablet = isTablet;
        this.tintIcon = tintIcon;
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
        textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 22 : 18);

        ModelImageText item = getItem(position);
        if (item != null) {
            imageIcon.setImageResource(item.getImage());
            if (tintIcon) {
                theme.changeDrawableColor(imageIcon, theme.getDialogTextColor());
            }
            // Items built from plain text have no string resource.
            if (item.getText() != null) {
                textItem.setText(item.getText());
            } else {
                textItem.setText(item.getString());
            }
            // Both branches set the drawable, so a recycled row never keeps another row's check.
            textItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isChecked() ? R.drawable.radio_on : 0, 0);
        }
        return view;
    }
}
