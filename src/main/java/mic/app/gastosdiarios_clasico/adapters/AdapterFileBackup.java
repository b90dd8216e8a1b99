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
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * A list of backups found in one place: type 0 the device, 1 the server, 2 Drive, 3 Dropbox (the
 * numbering of BackupManager.saveBackupDate). Each row shows the place's logo; server rows show the
 * creation date and where the backup was made, the others the file name, its date and its format.
 * The caller's list is shown as it is, so clearing it and notifying empties the list.
 */
public class AdapterFileBackup extends ArrayAdapter<ModelFileBackup> {

    private final static int LAYOUT_RESOURCE = R.layout.row_file_backup;

    private static final int[] TYPE_IMAGES = {R.drawable.cellphone_medium, R.drawable.server_medium,
            R.drawable.drive_medium, R.drawable.dropbox_medium};

    private final Context context;
    private final int type;

    public AdapterFileBackup(Context context, List<ModelFileBackup> items, int type) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        this.type = type;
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
        TextView textName = theme.setTextDialog(R.id.textName);
        TextView textDetail = theme.setTextDialog(R.id.textDetail);

        ModelFileBackup item = getItem(position);
        if (item != null) {
            imageIcon.setImageResource(TYPE_IMAGES[type]);
            if (type == BackupManager.SERVER) {
                textName.setText(item.getDateCreation());
                textDetail.setText(item.getCreatedIn());
            } else {
                textName.setText(item.getFileName());
                textDetail.setText((item.getFileDate() + "   " + item.getFileFormat()).trim());
            }
        }
        return view;
    }
}
