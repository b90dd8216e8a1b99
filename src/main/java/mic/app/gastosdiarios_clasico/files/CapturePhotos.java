/*
 * Gathers receipt photos for one movement. takePhotoFromCamera asks for the camera permission when
 * needed and has the camera write into a new temporary file. takePhotoFromGallery copies the
 * picked content into such a file. Each file kept is added to tempPhotos and shown as a square
 * thumbnail in layoutPhotos, which setPhotoViews must set before any photo arrives. saveTempPhotos
 * files them under new names in the pictures folder. clearPhotos resets both lists and the
 * thumbnail row for the next movement.
 */
package mic.app.gastosdiarios_clasico.files;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

/**
 * Receipt photos of a new movement. Photos from the camera or the gallery wait in the temporary
 * folder, shown as thumbnails, until saveTempPhotos moves them into the public pictures folder;
 * getPhotoNames then gives their names, joined with ",", for the movement.
 */
public class CapturePhotos {

    private static final String TAG = "CAPTURE_PHOTOS";
    /**
     * Thumbnail edge in dp. At a density of 3.0 it becomes 192 pixels.
     */
    private static final int THUMBNAIL_DP = 64;

    private final Context context;
    private final FileManager fileManager;
    private final MediaStoreManager mediaStoreManager;
    /**
     * tempPhotos holds files still in the temporary folder. photoNames holds names already saved
     * to pictures and is kept until clearPhotos.
     */
    private final List<File> tempPhotos = new ArrayList<>();
    private final List<String> photoNames = new ArrayList<>();

    private final ActivityResultLauncher<String> permissionLauncher;
    private final ActivityResultLauncher<Uri> cameraLauncher;
    private final ActivityResultLauncher<String> galleryLauncher;

    private LinearLayout layoutPhotos;
    /**
     * The file the running capture writes to. The camera callback reads it back, so one capture at
     * a time is assumed.
     */
    private File cameraFile;

    /**
     * Must be built while the fragment is being created, because the launchers are registered
     * on it here.
     */
    public CapturePhotos(Context context, Fragment fragment) {
        this.context = context;
        fileManager = new FileManager(context);
        mediaStoreManager = new MediaStoreManager(context);

        permissionLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // When the permission is granted the camera opens right away; when it is
                    // denied, the permission dialog explains why.
                    if (granted) launchCamera();
                    else new CustomDialog(context).showDialogPermission(CustomDialog.PERMISSION_CAMERA);
                });
        cameraLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.TakePicture(), taken -> {
                    // A capture that is cancelled or fails deletes its file, so that file never
                    // reaches tempPhotos.
                    if (taken) addPhoto(cameraFile);
                    else cameraFile.delete();
                });
        galleryLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.GetContent(), this::copyFromGallery);
    }

    public void setPhotoViews(View root) {
        layoutPhotos = root.findViewById(R.id.layoutPhotos);
    }

    public void takePhotoFromCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    public void takePhotoFromGallery() {
        try {
            // With no app able to pick images, the failure is only logged and nothing else
            // happens.
            galleryLauncher.launch("image/*");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No gallery app: " + e.getMessage());
        }
    }

    private void launchCamera() {
        // Each launch gets a new file named by the current milliseconds, so consecutive shots do
        // not share a file.
        cameraFile = getTempFile();
        // The camera app receives a content URI rather than a path, and FileProvider maps that URI
        // to cameraFile.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraFile);
        try {
            cameraLauncher.launch(uri);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No camera app: " + e.getMessage());
        }
    }

    private File getTempFile() {
        return new File(fileManager.getFolderTemporary(), "photo_" + System.currentTimeMillis() + ".jpg");
    }

    private void copyFromGallery(Uri uri) {
        if (uri == null) return;
        File file = getTempFile();
        // openInputStream can throw SecurityException when read access to the URI is missing. The
        // partial copy is then deleted and the gallery permission dialog is shown.
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } catch (SecurityException e) {
            file.delete();
            new CustomDialog(context).showDialogPermission(CustomDialog.PERMISSION_GALLERY);
            return;
        } catch (IOException e) {
            file.delete();
            Log.e(TAG, "copyFromGallery(): " + e.getMessage());
            return;
        }
        addPhoto(file);
    }

    private void addPhoto(File file) {
        tempPhotos.add(file);
        // Converts dp to pixels. At density 2.0, 64 dp gives 128 px.
        int size = Math.round(THUMBNAIL_DP * context.getResources().getDisplayMetrics().density);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = getThumbnail(file, size);
        if (bitmap != null) imageView.setImageBitmap(bitmap);
        else imageView.setImageResource(R.drawable.image_not_found);
        layoutPhotos.addView(imageView);
        layoutPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the photo scaled down near the thumbnail size; null if it is not an image.
     */
    private Bitmap getThumbnail(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass decodes no pixels; it only fills outWidth and outHeight.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // For a 4000x3000 photo and size 192, 3000 / 192 = 15, which the decoder rounds down to a
        // power of two, 8, giving 500x375. For a file that is not an image the bounds are -1, so
        // the value is clamped to 1 and the second decode returns null.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Moves the waiting photos into the public pictures folder under names such as
     * "2024-03-05_19-30-12.jpg", where AdapterPhotos finds them by name.
     */
    public void saveTempPhotos() {
        for (File file : tempPhotos) {
            String name = getNewName();
            boolean saved;
            // From API 29 the file goes through MediaStore with a relative folder path ending in
            // "/"; older versions copy it to the real file and then register it.
            if (Build.VERSION.SDK_INT >= 29) {
                saved = mediaStoreManager.insert(file, fileManager.getPathFolderPictures() + "/", name);
            } else {
                saved = mediaStoreManager.copyAndInsert(file, new File(fileManager.getFolderPictures(), name));
            }
            // Only names that were saved go into photoNames. The temporary file is deleted whether
            // the save worked or not.
            if (saved) photoNames.add(name);
            else Log.e(TAG, "saveTempPhotos(): not saved " + file.getName());
            file.delete();
        }
        tempPhotos.clear();
    }

    private String getNewName() {
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        String name = date + ".jpg";
        // When the name is already in use, by a photo saved in the same second or by a file in the
        // folder, "_1", "_2" and so on are added until a free one is found.
        for (int i = 1; photoNames.contains(name) || new File(fileManager.getFolderPictures(), name).exists(); i++) {
            name = date + "_" + i + ".jpg";
        }
        return name;
    }

    public String getPhotoNames() {
        // Two saved photos give "a.jpg,b.jpg"; none gives an empty string.
        return TextUtils.join(",", photoNames);
    }

    /**
     * Forgets the photos of the last movement and deletes those never saved.
     */
    public void clearPhotos() {
        for (File file : tempPhotos) {
            file.delete();
        }
        tempPhotos.clear();
        photoNames.clear();
        // layoutPhotos must already be set by setPhotoViews, as in addPhoto.
        layoutPhotos.removeAllViews();
        layoutPhotos.setVisibility(View.GONE);
    }
}
