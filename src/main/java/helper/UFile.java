/*
 * Two shared folder paths, fixed when the class first loads: the messenger's hidden status folder,
 * under Android/media or the storage root as StoragePaths decides, and the app's status folder.
 */
package helper;

import android.os.Environment;

import java.io.File;

import storage.StoragePaths;

/**
 * The messenger's status folder and the app's status folder: MainActivity copies the statuses
 * already there once the messenger's media folder has been granted.
 */
public class UFile {
    public static File sourceDir = new File(Environment.getExternalStorageDirectory() + StoragePaths.getWhatsAppBasePath() + "/WhatsApp/Media/.Statuses");
    public static File targetDir = StoragePaths.statusFolder;
}
