/*
 * Feeds image-and-text items to a dialog-style list. getView reuses the recycled row when one is
 * given, or else inflates row_image_text. It then styles the text through Theme and sets the
 * item's image resource and text.
 */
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
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The backup destinations (device, server, Drive, Dropbox, e-mail): each row shows the
 * destination's own logo, untinted, and its text.
 */
public class AdapterBackupOption extends ArrayAdapter<ModelImageText> {

    private final static int LAYOUT_RESOURCE = R.layout.row_image_text;

    private final Context context;

    public AdapterBackupOption(Context context, List<ModelImageText> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the row's root layout size parameters are dropped, and
            // requireNonNull throws at once if no inflater service comes back.
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        } else
            view = convertView;

        Theme theme = new Theme(context, view);
        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        TextView textItem = theme.setTextDialog(R.id.textItem);

        ModelImageText item = getItem(position);
        // A null item leaves the reused row's previous image and text in place.
        if (item != null) {
            imageIcon.setImageResource(item.getImage());
            textItem.setText(item.getText());
        }
        return view;
    }
}
