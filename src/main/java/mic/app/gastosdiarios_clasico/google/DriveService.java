package mic.app.gastosdiarios_clasico.google;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs Google Drive REST calls on a background executor and returns them as Tasks.
 */
class DriveService {

  private static final String TAG = "DRIVE_API_REST";
  /**
   * A single thread runs every Drive call one at a time in submission order, so a delete queued
   * before a download finishes first.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();
  private final Drive driveClient;

  DriveService(Drive driveClient) {
    this.driveClient = driveClient;
  }

  /** Returns the plain text files inside the given folder. */
  Task<FileList> queryFiles(String idDir) {
    // Matches text/plain files whose parents include idDir. idDir is inserted between single
    // quotes as given, and the "drive" space keeps appDataFolder out of the results.
    return Tasks.call(executor, () -> driveClient.files().list()
        .setQ("mimeType='text/plain' and '" + idDir + "' in parents")
        .setSpaces("drive")
        .execute());
  }

  /** Returns the folders visible in the user's Drive. */
  Task<FileList> queryFolders() {
    // There is no parent filter or page token, so this returns only the first page of folders from
    // anywhere the user can see.
    return Tasks.call(executor, () -> driveClient.files().list()
        .setQ("mimeType='application/vnd.google-apps.folder'")
        .execute());
  }

  /** Creates a folder in the root of the user's My Drive and returns its file ID. */
  Task<String> createFolder(String name) {
    return Tasks.call(executor, () -> {
      // "root" is Drive's alias for the top of the user's My Drive.
      File metadata = new File()
          .setParents(Collections.singletonList("root"))
          .setMimeType("application/vnd.google-apps.folder")
          .setName(name);

      File file = driveClient.files().create(metadata).execute();

      // The null check turns an empty create response into a failed task instead of a null ID.
      if (file == null) {
        throw new IOException("Null result when requesting file creation.");
      }

      return file.getId();
    });
  }

  /** Uploads a local file into the given folder and returns its ID, or null if the local file is missing. */
  Task<String> createFile(String name, String path, String idDirectory) {
    return Tasks.call(executor, () -> {

      File metadata = new File()
          .setParents(Collections.singletonList(idDirectory))
          .setMimeType("text/plain")
          .setName(name);

      java.io.File file = new java.io.File(path);

      // A missing local file resolves the task with null rather than failing, so callers must
      // check for null.
      if (!file.exists()) {
        Log.i(TAG, "File not found: " + file);
        return null;
      }

      FileContent fileContent = new FileContent("text/plain", file);
      File googleFile = driveClient.files().create(metadata, fileContent).execute();
      return googleFile.getId();
    });
  }

  /** Renames a folder and returns its ID. */
  Task<String> renameFolder(String folderId, String name) {
    return Tasks.call(executor, () -> {

      File metadata = new File()
          .setMimeType("application/vnd.google-apps.folder")
          .setName(name);

      // Only the fields set in this metadata change, and the folder's parents stay as they are.
      File googleFile = driveClient.files().update(folderId, metadata).execute();
      return googleFile.getId();
    });
  }

  /** Replaces an existing file by deleting it and uploading the local file again. */
  Task<String> overwriteFile(final String name, final String path, final String idDirectory, final String driveId) {
    // A missing local file returns null and keeps the Drive copy; otherwise the copy is deleted
    // and the upload gets a new ID, not driveId.
    return Tasks.call(executor, () -> {
      // create file
      final File file = new File()
          .setParents(Collections.singletonList(idDirectory))
          .setMimeType("text/plain")
          .setName(name);

      final java.io.File fileLocal = new java.io.File(path);

      if (!fileLocal.exists()) {
        Log.i(TAG, "File not found: " + fileLocal);
        return null;
      }

      // delete file
      driveClient.files().delete(driveId).execute();

      final FileContent fileContent = new FileContent("text/plain", fileLocal);
      File googleFile = driveClient.files().create(file, fileContent).execute();
      return googleFile.getId();
    });
  }

  /** Downloads the content of a Drive file into the given local file. */
  Task<Void> downloadFile(final java.io.File file, String resourceId) {
    return Tasks.call(executor, () -> {

      // An existing local file is truncated first, and the stream is closed even if the download
      // throws.
      try (OutputStream outputStream = new FileOutputStream(file)) {
        driveClient.files().get(resourceId).executeMediaAndDownloadTo(outputStream);
      }

      return null;
    });
  }

  /** Deletes a file from the user's Drive. */
  Task<Void> deleteFile(String resourceId) {
    return Tasks.call(executor, () -> {
      driveClient.files().delete(resourceId).execute();
      return null;
    });
  }

}
