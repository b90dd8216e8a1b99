/*
 * Registers JPEG images in the shared Images collection of Android's MediaStore, copies their
 * bytes into new entries, deletes entries by id, by name or by folder, and loads bitmaps scaled so
 * the longer side is 2000 pixels. Inserts split on SDK 29. Below it, an entry is tied to a file
 * path through the DATA column. From 29 on, it is placed by RELATIVE_PATH and the bytes are
 * streamed into the returned content URI. The bulk methods all start from queryFolder, whose
 * cursor rows feed delete by _ID or the insert methods. Every byte copy passes through
 * writeOutputStream.
 */
package mic.app.gastosdiarios_clasico.files;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreManager {
    /**
     * resizeBitmap uses both limits as targets, not just caps: the longer side of every scaled
     * bitmap comes out at exactly this size, so smaller images are enlarged.
     */
    private static final int BITMAP_WIDTH_MAX = 2000;
    private static final int BITMAP_HEIGHT_MAX = 2000;
    private static final String TAG = "MEDIA_STORE_MANAGER";
    private final ContentResolver contentResolver;

    public MediaStoreManager(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Inserts a row into the Images collection that carries only a RELATIVE_PATH below Pictures
     * and IS_PENDING false, e.g. "Receipts" becomes "Pictures/Receipts". The returned URI is
     * ignored, and failures are not caught here.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void insertFolderOnPictures(String relativePath) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + relativePath); //name of the folder
        cv.put(MediaStore.MediaColumns.IS_PENDING, false);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    /**
     * Below SDK 29 this only registers the existing file: DATA points at its absolute path and no
     * bytes are written. TITLE and DISPLAY_NAME both take the file name, and the MIME type is
     * image/jpeg whatever the content. Returns true once insert returns without throwing, and
     * false on a thrown error or on SDK 29 and up.
     */
    public boolean insert(final File file) { //insert a file in the MediaStore
        //attention: this method will insert an image in all devices, except in new devices (Build.VERSION.SDK_INT >= 29)
        //attention: for new devices, insert(final File original, String path, String name)
        if (Build.VERSION.SDK_INT < 29) {
            Log.i(TAG, "insert(): " + file.getAbsolutePath());
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.TITLE, file.getName());
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            try {
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "insert(): " + t.getMessage());
            }
        } else {
            Log.e(TAG, "insert(): CALLED FROM WRONG API!");
        }
        return false;
    }

    /**
     * On SDK 29 and up, creates a row named name and placed by RELATIVE_PATH, then copies source's
     * bytes into the new entry's URI. Any Throwable from the insert or the copy is logged and
     * becomes false; a row already inserted stays in place when the copy fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public boolean insert(final File source, String relativePath, String name) {
        Log.i(TAG, "insert(): " + relativePath + name);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.TITLE, name);
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        try {
            writeOutputStream(source, contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv));
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "insert(): " + t.getMessage());
        }
        return false;
    }

    /**
     * Below SDK 29, registers target's absolute path in DATA and then writes original's bytes
     * through the URI the insert returned, not by opening target directly; the title and display
     * name come from target.
     */
    public boolean copyAndInsert(final File original, final File target) {
        if (Build.VERSION.SDK_INT < 29) {
            Log.i(TAG, "copyAndInsert(): " + original.getAbsolutePath() + " -> " + target.getAbsolutePath());
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.TITLE, target.getName());
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, target.getName());
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
            try {
                writeOutputStream(original, contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv));
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "copyAndInsert(): " + t.getMessage());
            }
        } else {
            Log.e(TAG, "copyAndInsert(): CALLED FROM WRONG API!");
        }
        return false;
    }

    /**
     * Uses the same ContentResolver write path as the MediaStore copies, but through a file URI
     * built from target, so no MediaStore row is created. Returns true only if both the read and
     * the write finish.
     */
    public boolean copyFile(final File source, final File target) {
        try {
            writeOutputStream(source, Uri.fromFile(target));
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "copyFile(): " + t.getMessage());
        }
        return false;
    }

    /**
     * Reads the whole file into memory, before the target is opened, and sends it in a single
     * write. Exceptions go to the caller.
     */
    private void writeOutputStream(final File file, final Uri uri) throws IOException {
        byte[] bytes = getBytes(file);
        // try-with-resources closes the stream even when write throws; the exception still reaches
        // the caller, whose catch turns it into false.
        try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
            outputStream.write(bytes);
        }
    }

    private byte[] getBytes(File file) throws IOException {
        // A file that can't be opened or read throws, so a missing source writes nothing.
        byte[] bytes;
        try (FileInputStream fis = new FileInputStream(file)) {
            // The array is sized from available() and filled by a single read call.
            bytes = new byte[fis.available()];
            fis.read(bytes);
        } catch (IOException e) {
            // Logs and rethrows, so the caller's catch still decides the result.
            Log.i(TAG, "error: " + e.getMessage());
            throw e;
        }
        return bytes;
    }

    /**
     * Appends the row id to the Images collection URI, e.g. id 42 adds "/42". Returns true
     * whenever delete does not throw, even if no row matched, because the count it returns is
     * ignored.
     */
    public boolean delete(long id) { //delete a file in the MediaStore
        try {
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            Log.i(TAG, "delete(): " + contentUri);
            contentResolver.delete(contentUri, null, null);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "delete(): " + t.getMessage());
        }
        return false;
    }

    /**
     * Reads DATA from the first row for the URI and closes the cursor on both the row and no-row
     * branches. When the query yields no cursor or no rows, the result is an empty string, not
     * null.
     */
    public String getPath(Uri contentUri) { //get the file path from the content uri
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
                return path;
            } else {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Deletes every row in the folder whose DISPLAY_NAME equals name exactly, case included, so
     * duplicates of one name all go. The folder match is queryFolder's, so below SDK 29 it is a
     * substring match on the path. A RuntimeException, including one from a null cursor, is logged
     * and ends the scan.
     */
    public void queryAndDelete(String name, String relativePath) { //deletes matching images from the MediaStore
        Log.i(TAG, "queryAndDelete(): " + relativePath);
        try {
            @SuppressLint("Recycle") Cursor c = queryFolder(relativePath);
            Log.i(TAG, "count: " + c.getCount());
            if (c.moveToFirst()) {
                do {
                    //check if the given name is the name of the image in the MediaStore
                    String fileName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    if (name.equals(fileName)) {
                        long id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        if (delete(id)) {
                            Log.i(TAG, "deleted: " + relativePath + name);
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "queryAndDelete(): " + e.getMessage());
        }
    }

    //Query the MediaStore and return a Cursor
    public Cursor queryFolder(String relativePath) {
        // From SDK 29 on, the folder must equal RELATIVE_PATH exactly, so images in subfolders are
        // not returned.
        if (Build.VERSION.SDK_INT >= 29) {
            return contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, //define which store the app must query
                    null,  //columns to return. Using null will return all columns
                    MediaStore.MediaColumns.RELATIVE_PATH + "=?", //where clause
                    new String[]{relativePath}, //values of ? in the where clause
                    null //order
            );
        }
        // Before SDK 29 there is no RELATIVE_PATH column, so DATA is matched with LIKE and % on
        // both sides. Any image whose absolute path contains relativePath anywhere is returned,
        // including deeper folders. The caller must close the cursor and handle a null one.
        return contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.DATA + " LIKE ? ",
                new String[]{"%" + relativePath + "%"},
                null
        );
    }

    //Delete all images from a folder in the MediaStore
    public void cleanFolder(String relativePath) {
        Log.i(TAG, "cleanFolder(): " + relativePath);
        try {
            // Deletes every row queryFolder returns, whatever its name; below SDK 29 that includes
            // images under any path containing relativePath.
            Cursor cursor = queryFolder(relativePath);
            Log.i(TAG, "count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    if (delete(id)) {
                        Log.i(TAG, "deleted: " + relativePath + fileName);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "cleanFolder(): " + e.getMessage());
        }
    }

    //Delete from the MediaStore those images that exists on Pictures folder
    public void deleteImagesIfExistsOnPicturesFolder(final String relatedPath, final File path) {
        // For each row, checks whether a file with the same display name exists on disk in path.
        // If so, queryAndDelete runs a second query and removes every row of that name, not just
        // the current one. Nothing is caught here, so a null cursor throws to the caller.
        Cursor cursor = queryFolder(relatedPath);
        if (cursor.moveToFirst()) {
            do {
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)); //name with file extension
                File fileToCheck = new File(path, fileName);
                if (fileToCheck.exists()) {
                    queryAndDelete(fileName, relatedPath);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    //Insert images on Pictures folder
    public void insertImagesToPicturesFolder(final String relatedPath, final String sourcePath, final File path) {
        Log.i(TAG, "insertImagesToPicturesFolder()");
        try {
            // Rows are selected by sourcePath, but stale entries are removed from relatedPath.
            // Each source image whose name already exists as a file in path first has its
            // relatedPath rows deleted, and then a fresh copy is inserted.
            @SuppressLint("Recycle") Cursor c = queryFolder(sourcePath);
            Log.i(TAG, "count: " + c.getCount());
            if (c.moveToFirst()) {
                do {
                    // DATA holds the absolute file path, and its last component names both the new
                    // entry and the target file, e.g. ".../Camera/a.jpg" gives "a.jpg".
                    final String source = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                    final File original = new File(source); //original image on the MediaStore
                    final String fileName = original.getName();
                    File target = new File(path, fileName);
                    if (target.exists()) {
                        //delete from the MediaStore if already exists on Pictures folder
                        queryAndDelete(original.getName(), relatedPath);
                    }
                    //insert onto the MediaStore the images from source path
                    if (original.exists()) {
                        // SDK 29 and up write into a new entry under relatedPath; older versions
                        // copy into path/fileName through copyAndInsert. Either way, a failure
                        // only comes back as a false result, which is ignored here.
                        if (Build.VERSION.SDK_INT >= 29) {
                            insert(original, relatedPath, fileName);
                        } else {
                            copyAndInsert(original, target);
                        }
                    } else {
                        Log.e(TAG, "FILE NOT FOUND: " + original.getAbsolutePath());
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "insertImagesToPicturesFolder(): " + e.getMessage());
        }
    }

    /**
     * Loads the full image for the URI and then scales it; returns null when loading throws
     * IOException.
     */
    public Bitmap getBitmap(final Uri contentUri) {
        try {
            return resizeBitmap(MediaStore.Images.Media.getBitmap(contentResolver, contentUri));
        } catch (IOException e) {
            Log.e(TAG, "error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the aspect ratio width/height. Example: 1500x3000 gives ratio 0.5, a portrait, so
     * width (int)(2000*0.5)=1000 and height 2000. 4000x2000 gives ratio 2, so width 2000 and
     * height 1000. A square goes to 2000x2000. A RuntimeException, such as the one from a null
     * bitmap, returns the input as it was.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap) {
        try {
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            int width;
            int height;
            if (1.0F > ratio) {
                width = (int) (BITMAP_WIDTH_MAX * ratio);
                height = BITMAP_HEIGHT_MAX;
            } else {
                width = BITMAP_WIDTH_MAX;
                height = (int) (BITMAP_HEIGHT_MAX / ratio);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (RuntimeException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Looks up each name from getListNames in a fixed folder under the external storage root and
     * inserts those that exist, by relatedPath on SDK 29 and up or as destinationFolder/fileName
     * below it. Missing files are skipped silently, and a missing folder is only logged.
     */
    public void insertImagesToDCIMFolder(final String relatedPath, final File destinationFolder) {
        Log.i(TAG, "insertImagesToDCIMFolder()");
        final File sourceFolder = new File(Environment.getExternalStorageDirectory(), "BBVA");
        if (sourceFolder.exists()) {
            List<String> listNames = getListNames();
            for (String fileName : listNames) {
                final File original = new File(sourceFolder, fileName);
                if (original.exists()) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        insert(original, relatedPath, fileName);
                    } else {
                        final File target = new File(destinationFolder, fileName);
                        copyAndInsert(original, target);
                    }
                }
            }
        } else {
            Log.e(TAG, "FOLDER NOT FOUND: " + sourceFolder.getAbsolutePath());
        }
    }

    /**
     * Scans every image row and logs the DATA path of those whose display name is in getListNames;
     * nothing is changed, and DATA is read only for matching rows.
     */
    public void queryMediaStore() {
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            List<String> listNames = getListNames();
            do {
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                if (listNames.contains(displayName)) {
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    Log.i(TAG, data);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Builds a new list of fixed JPEG file names on each call, so a caller can change its copy
     * without affecting later calls; contains checks against it are linear scans.
     */
    private List<String> getListNames() {
        List<String> listNames = new ArrayList<>();
        listNames.add("2021-04-26_07-12-30.jpg");
        listNames.add("2021-04-30_09-55-00.jpg");
        listNames.add("2021-05-12_08-55-19.jpg");
        listNames.add("2021-05-18_05-07-16.jpg");
        listNames.add("2021-05-18_05-07-56.jpg");
        listNames.add("2021-05-18_05-18-13.jpg");
        listNames.add("2021-05-18_05-19-07.jpg");
        listNames.add("2021-05-18_09-45-42.jpg");
        listNames.add("2021-05-29_09-47-37.jpg");
        listNames.add("2021-05-31_11-04-07.jpg");
        listNames.add("2021-06-01_02-19-20.jpg");
        listNames.add("2021-06-02_02-11-02.jpg");
        listNames.add("2021-06-07_09-52-09.jpg");
        listNames.add("2021-06-12_03-13-18.jpg");
        listNames.add("2021-06-14_09-25-32.jpg");
        listNames.add("2021-06-21_06-01-22.jpg");
        listNames.add("2021-06-29_10-07-38.jpg");
        listNames.add("2021-07-01_09-29-01.jpg");
        listNames.add("2021-07-05_02-05-13.jpg");
        listNames.add("2021-07-11_09-07-22.jpg");
        listNames.add("2021-07-14_09-08-19.jpg");
        listNames.add("2021-07-16_07-50-47.jpg");
        listNames.add("2021-07-18_05-48-21.jpg");
        listNames.add("2021-07-23_12-31-17.jpg");
        listNames.add("2021-07-24_09-52-03.jpg");
        listNames.add("2021-07-31_04-41-01.jpg");
        listNames.add("2021-07-31_04-41-40.jpg");
        listNames.add("2021-07-31_04-44-26.jpg");
        listNames.add("2021-08-06_12-10-39.jpg");
        listNames.add("2021-08-07_06-35-24.jpg");
        listNames.add("2021-08-16_01-27-49.jpg");
        listNames.add("2021-08-21_10-44-21.jpg");
        return listNames;
    }
}
