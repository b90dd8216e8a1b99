package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import mic.app.gastosdiarios_clasico.R;

/**
 * Offers a file of the temporary folder to the apps that can send it (mail, chat, drives), when
 * the server could not mail it.
 */
public class AppChooser {

    private final Context context;

    public AppChooser(Context context) {
        this.context = context;
    }

    public void open(String fileName) {
        File file = new File(new FileManager(context).getFolderTemporary(), fileName);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }
}
