package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;

/**
 * Locates and creates the app's private folders under getExternalFilesDir (backups, documents,
 * temporary, insert-images) and its public Pictures folder. It also moves files from older
 * locations into them.
 */
public class FileManager {

    // Carpetas de almacenamiento de la applicación: backups, documents, temporary and insert-images

    private static final String TAG = "FILE_MANAGER";
    private final Context context;

    private final String folderAppName;
    private final File folderPictures;
    private final MediaStoreManager mediaStoreManager;

    public FileManager(Context context) {
        this.context = context;
        folderAppName = context.getString(R.string.app_name);
        folderPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        mediaStoreManager = new MediaStoreManager(context);

        // Crear carpetas privadas
        createFolder(getFolderStorage(), "backups");
        createFolder(getFolderStorage(), "documents");
        createFolder(getFolderStorage(), "temporary");
        createFolder(getFolderStorage(), "insert-images");

        // Crear carpeta pública
        createFolderPictures();
    }

    private File getRootDirectory(){
        return Environment.getExternalStorageDirectory();
    }

    private File getFolderStorage() { // Carpeta de archivos privada de la app
        return context.getExternalFilesDir(null);
    }

    public File getFolderBackups(){
        return new File(getFolderStorage(), "/backups");
    }

    public File getFolderDocuments(){
        return new File(getFolderStorage(), "/documents");
    }

    public File getFolderTemporary(){
        return new File(getFolderStorage(), "/temporary");
    }

    public File getFolderInsertImages(){
        return new File(getFolderStorage(), "/insert-images");
    }

    public File getFolderPictures(){ // Carpeta de imágenes pública
        return new File(folderPictures, "/" + folderAppName);
    }

    /**
     * Relative form "Pictures/<app name>" used as the destination path for MediaStore.
     * getFolderPictures gives the absolute File of the same folder.
     */
    public String getPathFolderPictures(){
        return Environment.DIRECTORY_PICTURES + "/" + folderAppName;
    }

    public void createFolderPictures(){
        // The existence check uses the absolute path on every API level. Only the creation differs
        // by version.
        if (!getFolderPictures().exists()) {
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29 (Android 10) o superior
                mediaStoreManager.insertFolderOnPictures(folderAppName);
            } else {
                // API inferior a 29
                createFolder(folderPictures, folderAppName);
            }
        }
    }

    // Subrutina para mover archivos de carpetas antiguas a carpetas autorizadas
    public void moveToAuthorizedFolders() {
        Log.i(TAG,"moveToAuthorizedFolders()");
        // Cargar nombre carpeta
        String folderName = context.getString(R.string.app_folder_old);
        String dirDCIM = Environment.DIRECTORY_DCIM + "/" + folderName + "/";

        File folderDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File oldFolderDCIM = new File(folderDCIM, folderName);
        File forigen = new File(getRootDirectory(), folderName);

        // Migración de carpeta raíz a carpeta privada
        if(forigen.exists()) {// RAÍZ
            moveFromRoot2Private(forigen, folderName);
        }

        if(oldFolderDCIM.exists()) {// DCIM
            moveToFolderPictures(oldFolderDCIM, dirDCIM);
        }

        // Migración de imágenes de la carpeta privada a la carpeta de imágenes pública
        File folderInsertImages = getFolderInsertImages();
        if (folderInsertImages.exists()) { // Carpeta de almacenamiento privada
            // getListFiles also lists subdirectories, so any entry at all triggers the move.
            List<String> taskList = getListFiles(folderInsertImages);
            if (!taskList.isEmpty()) {
                String sourceDir = getFolderStorage().getPath() + "/insert-images/"; // Ruta de la carpeta origen
                movePictures(taskList, folderInsertImages, sourceDir);
            }
        } // END if folderInsertImages exists
    } // END moveToAuthorizedFolders()

    // Subrutina para mover carpeta+archivos desde raíz hacia carpeta privada de almacenamiento
    private void moveFromRoot2Private(File folder, String folderName){
        Log.i(TAG, "moveFromRoot2Private()");

        // Eliminar carpeta temporal
        File folderTemp  = new File(getRootDirectory(), folderName + "/temp");
        // The temp contents are deleted first because File.delete only removes an empty directory.
        File[] listTemp = folderTemp.listFiles();

        if (listTemp != null) {
            for (File file : listTemp) {
                file.delete();
            }
        }
        if(folderTemp.exists()){
            folderTemp.delete();
        }

        // Indicar carpeta imágenes
        File folderImages = new File(folder, "/images");

        List<String> listImages = getListFiles(folderImages);
        if (!listImages.isEmpty()) {// Si no está vacía la carpeta
            // Copiar imágenes
            String source = context.getString(R.string.app_folder_old) + "/images/"; // Ruta de la carpeta origen
            movePictures(listImages, folderImages, source);
        }

        // listImages was taken before the move, so a folder that had images is not deleted in this
        // run.
        if (listImages.isEmpty()) {// Si está vacía la carpeta
            folderImages.delete();// Eliminar carpeta imágenes
        } // END if listImages is empty

        // Copiar backups y eliminar carpeta origen
        ArrayList<String> listNameDB = new ArrayList<>();
        ArrayList<String> listNameFIL = new ArrayList<>();
        // Recorrer archivos en la carpeta
        File[] listFiles = folder.listFiles();

        if (listFiles != null) {
            for (File f : listFiles) {
                String fname = f.getName();
                // Revisar archivos
                if (f.isFile()) {
                    // This is a substring match, so names such as "a.db-journal" or "b.sqlite.bak"
                    // also go to backups. Subdirectories fall into neither list and stay behind.
                    if (fname.contains(".db") || fname.contains(".sqlite")) {
                        listNameDB.add(fname);
                    } else {
                        listNameFIL.add(fname);
                    }
                }
            }
        }

        if (!listNameDB.isEmpty()) {
            moveFiles(listNameDB, folderName, "backups");
        }

        if (!listNameFIL.isEmpty()) {
            moveFiles(listNameFIL, folderName, "documents");
        }


        // The origin folder is removed only when it held no regular files. File.delete leaves a
        // directory in place while it still has entries, such as a remaining images folder.
        if (listNameDB.isEmpty() && listNameFIL.isEmpty()) {
            folder.delete();// Eliminar carpeta origen
        }

    }

    // Subrutina para mover imágenes de la carpeta antigua en DCIM a la carpeta de imágenes pública
    private void moveToFolderPictures(File oldFolder, String oldSubFolder){
        List<String> listFilesDCIM = getListFiles(oldFolder);
        Log.i(TAG, "moveToFolderPictures(): "+listFilesDCIM.size());

        // Copiar imágenes si existen en listFilesDCIM
        if (!listFilesDCIM.isEmpty()) {
            String targetDir = getPathFolderPictures() + "/"; // Ruta de la carpeta destino
            // Borrar en galería y luego copiar imágenes a la carpeta de destino (getFolderPictures)
            mediaStoreManager.deleteImagesIfExistsOnPicturesFolder(oldSubFolder, getFolderPictures()); // De DCIM a Pictures
            mediaStoreManager.insertImagesToPicturesFolder(targetDir, oldSubFolder, getFolderPictures()); // De DCIM a Pictures
            // Borrar carpetas de origen vacías
            Cursor left = mediaStoreManager.queryFolder(oldSubFolder);
            if (left.getCount() == 0) {
                mediaStoreManager.cleanFolder(oldSubFolder);
            }
            left.close();
        } // END if not empty

        // Si no hay imágenes
        if (listFilesDCIM.isEmpty()) {
            // Runs only when the folder had no entries at all.
            oldFolder.delete(); // Eliminar carpeta de la app en DCIM
        } // END if isEmpty

    } // END moveToFolderPictures

    private List<String> getListFiles(File folder){
        List<String> listFiles = new ArrayList<>();

        // Recorrer archivos en la carpeta
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or is not a directory. The result is
        // then an empty list, never null.
        if (files != null) {
            for (File f : files) {
                listFiles.add(f.getName());
            }
        } // END if files != null

        return listFiles;
    } // END getListFiles

    // Subrutina para mover backups y archivos desde raíz
    private void moveFiles(List<String> listFiles, String oldFolder, String newFolder){
        Log.i(TAG, "moveFiles() -> " + newFolder);

        for (String fname : listFiles) {// Recorrer lista de nombres de archivos
            File fileSource = new File(getRootDirectory(), oldFolder+"/"+fname);
            File fileTarget = new File(getFolderStorage(), newFolder +"/"+fname);
            // Copiar archivos
            boolean isCopied = copyFile(fileSource, fileTarget);
            // A source is deleted only after a successful copy. Because copyFile returns false for
            // an existing target, a name already present in the destination folder stays at the
            // source.
            if(isCopied) {
                fileSource.delete(); // Eliminar archivo después de ser copiado
            }
        }
    } // END moveFiles

    // Subrutina para mover archivos de imágenes a la carpeta de imágenes pública
    private void movePictures(List<String> taskList, File folderTask, String albumSource){
        Log.i(TAG, "movePictures()");

        // Sorts the caller's list in place.
        Collections.sort(taskList);// Ordenar lista de archivos
        String targetDir = getPathFolderPictures() + "/"; // Ruta de la carpeta destino

        for (String task : taskList) {
            File imgSource = new File(folderTask, task);
            if (imgSource.exists()) {
                if (Build.VERSION.SDK_INT >= 29) { // API 29 (Android 10) o superior

                    // The source file and its entry under albumSource are removed only when the
                    // insert succeeds.
                    boolean inserted = mediaStoreManager.insert(imgSource, targetDir, task);
                    if (inserted) {
                        mediaStoreManager.queryAndDelete(task, albumSource); // Borrar de albumSource
                        if (imgSource.exists()) imgSource.delete(); // Borrar imagen de origen
                    }
                } else { // API inferior a 29

                    if (folderTask.exists()) {
                        File imgTarget = new File(getFolderPictures(), task);
                        // The media record of an existing target with the same name is removed
                        // before copying over it.
                        if (imgTarget.exists()) {
                            mediaStoreManager.queryAndDelete(task, targetDir); // BD borrar de targetDir
                        }
                        // Copiar a imgTarget y agregar a BD
                        boolean inserted = mediaStoreManager.copyAndInsert(imgSource, imgTarget);
                        if (inserted) {
                            mediaStoreManager.queryAndDelete(task, folderTask.getAbsolutePath());
                            if (imgSource.exists()) imgSource.delete(); // Borrar imagen de origen
                        }
                    } else {
                        Log.i(TAG, "folder not found: "+folderTask.getAbsolutePath());
                    } // END if folder exists
                } // END if API

            } else {
                Log.i(TAG, "fileSource not found: "+imgSource.getAbsolutePath());
            } // END if exists
        } // END for each

    } // END movePictures

    private void createFolder(File root,String subFolder){
        File folder = new File(root, subFolder);
        if (!folder.exists()){
            // mkdir creates only the last path segment, so the parent folder must already exist.
            if (folder.mkdir()) {
                Log.i(TAG, subFolder+" was created successfully!");
            } else {
                Log.i(TAG, subFolder+" folder could not be created!");
            }
        } // END if isn't exists
    } // END createFolder()

    public boolean copyFile(File fileSource, File fileTarget){
        Log.i(TAG, "copyFile(): "+fileSource.getAbsolutePath()+" -> "+fileTarget.getAbsolutePath());
        try{
            // Returns true only when the target did not exist beforehand. An existing target is
            // never overwritten, and any exception also yields false.
            if (!fileTarget.exists()){ // Si no existe el destino
                fileTarget.createNewFile();
                // Copiar contenido de fileSource a fileTarget; the channels close either way, and a
                // failed copy leaves no target behind
                try (FileChannel canalInicio = new FileInputStream(fileSource).getChannel();
                     FileChannel canalFinal = new FileOutputStream(fileTarget).getChannel()) {
                    canalFinal.transferFrom(canalInicio, 0, canalInicio.size());
                } catch (Exception e) {
                    fileTarget.delete();
                    throw e;
                }
                return true;
            }
        } catch (Exception e){// Errores
            Log.e(TAG, "error: "+e.getMessage());
            Log.e(TAG, "source: "+ fileSource.getAbsolutePath() + " -> target: " + fileTarget.getAbsolutePath());
        } // END copy file try
        return false;
    } // END copyFile

    public File[] sortFilesByDate(final File[] FILES) {
        if (FILES != null && FILES.length > 0) {
            // Sorts newest first: arg1 is compared to arg0, so a larger lastModified comes
            // earlier. The array is sorted in place and the same array is returned. Null and empty
            // arrays pass through unchanged.
            Arrays.sort(FILES, (arg0, arg1) -> Long.compare(arg1.lastModified(), arg0.lastModified()));
        }
        return FILES;
    }

    public void cleanFolderBackups(){
        Log.i(TAG, "cleanFolderBackup()");
        if (getFolderBackups().exists()) {
            File[] files = sortFilesByDate(getFolderBackups().listFiles());
            if (files != null && files.length > 0) {
                List<File> listFiles = new ArrayList<>();
                for (File file : files) {
                    // Only names of 20 or more characters take part in the rotation. A shorter
                    // file in the backups folder is never counted or deleted.
                    if(file.getName().length() >= 20) {
                        listFiles.add(file);
                    }
                }
                for (int i=0; i<listFiles.size(); i++){
                    // Files are sorted newest first, so indices 0 to 7 survive. The eight newest
                    // backups whose names have at least 20 characters are kept, and every older
                    // one is deleted.
                    if(i > 7){
                        File file = listFiles.get(i);
                        file.delete();
                    }
                }

            } // END if files is empty
        } // END if folder exists
    } // END cleanFolderBackup

    public void cleanFolderTemporary(){
        Log.i(TAG, "cleanFolderTemp()");
        if (getFolderTemporary().exists()) {
            try {
                File[] files = sortFilesByDate(getFolderTemporary().listFiles());
                if (files != null && files.length > 0) {
                    // The sorted array only serves to check for content, and the folder is listed
                    // again here. If the folder disappears, requireNonNull throws, and the catch
                    // below handles it. Only regular files are deleted; subfolders stay.
                    for (File file : Objects.requireNonNull(getFolderTemporary().listFiles())) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }

                }
            } catch (Exception e) {
                Log.i(TAG, "error: " + e.getMessage());
            }
        } // END if tempFolder exists
    } // END cleanFolderTemp

} // END class
