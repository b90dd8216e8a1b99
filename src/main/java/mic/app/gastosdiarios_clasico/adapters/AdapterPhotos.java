/*
 * Shows each photo name from the list as a row with its caption and its image, read from the app's
 * pictures folder that FileManager provides. getView reuses a recycled row when one is given and
 * restyles it through Theme. It then resolves the name to a File in that folder and asks
 * MediaStoreManager for a bitmap of the file's URI. A placeholder drawable is shown both when the
 * file does not exist and when no bitmap comes back, so every row ends up with some image.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.files.MediaStoreManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterPhotos extends ArrayAdapter<String> {

    private static final String TAG = "ADAPTER_PHOTOS";

    private final static int LAYOUT_RESOURCE = R.layout.row_photo;

    private final Context context;
    /**
     * Resolved once in the constructor; every item name is taken as a file name inside this
     * folder.
     */
    private final File filePictures;
    private final MediaStoreManager mediaStoreManager;

    public AdapterPhotos(Context context, List<String> items) {
        super(context, LAYOUT_RESOURCE, items);
        this.context = context;
        FileManager fileManager = new FileManager(context);
        filePictures = fileManager.getFolderPictures();

        mediaStoreManager = new MediaStoreManager(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row is not attached here; the list attaches the
            // returned view itself.
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        } else
            view = convertView;

        Theme theme = new Theme(context, view);

        TextView textPhoto = theme.setRowText(R.id.textPhoto);
        PhotoView photoView = view.findViewById(R.id.photoView);

        String photoName = getItem(position);
        textPhoto.setText(photoName);

        // A null item fails here with NullPointerException rather than building a File from a null
        // name.
        final File file = new File(filePictures, Objects.requireNonNull(photoName));
        Log.i(TAG, file.getPath());
        if (file.exists()) {
            Log.i(TAG, file.getName() + " was found!");
            Bitmap bitmap = mediaStoreManager.getBitmap(Uri.fromFile(file));
            // A null result from getBitmap gets the same placeholder as a missing file.
            if (bitmap == null)
                photoView.setImageResource(R.drawable.image_not_found);
            else
                photoView.setImageBitmap(bitmap);
        } else {
            Log.i(TAG, file.getName() + " WASN'T FOUND!");
            photoView.setImageResource(R.drawable.image_not_found);
        }

        return view;
    }
}
