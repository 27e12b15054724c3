/*
 * Copies status files from both messengers' hidden status folders into StoragePaths.statusFolder
 * on an AsyncTask, after checking a stored switch on the calling thread. The source paths are
 * built once per call from the storage root and each messenger's base path, so an Android/media
 * folder is used when it exists. Existing copies are never overwritten. A copy that fails is
 * logged and skipped, and the remaining files are still copied.
 */
package loader;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import storage.StoragePaths;

/**
 * Loads the statuses the messengers hold right now into the app's status folder, so statuses
 * that arrived while the folder watcher was not running are kept too. It follows the status
 * switch (btnstatus/checked6) and copies only files the status folder does not have yet.
 */
public class StatusLoader {
    private final Activity activity;

    public StatusLoader(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        // The switch defaults to true, so a fresh install with no stored value loads statuses;
        // only an explicit false stops the load.
        if (!activity.getSharedPreferences("btnstatus", Context.MODE_PRIVATE).getBoolean("checked6", true))
            return;
        final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Both folders are always tried; a messenger that is not present only yields a null
        // listing below.
        final File[] sources = {
                new File(root + StoragePaths.getWhatsAppBasePath() + "/WhatsApp/Media/.Statuses"),
                new File(root + StoragePaths.getBusinessBasePath() + "/WhatsApp Business/Media/.Statuses")};
        final File target = StoragePaths.statusFolder;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (File source : sources) {
                    // listFiles returns null when the folder is missing or cannot be read, so that
                    // messenger is skipped.
                    File[] files = source.listFiles();
                    if (files == null)
                        continue;
                    for (File file : files) {
                        // The .nomedia marker and sub-folders are not statuses.
                        if (!file.isFile() || file.getName().toLowerCase().contains(".nomedia"))
                            continue;
                        // Matching is by name only: a file already in the status folder is left as
                        // it is, so calling load again copies only names that are not there yet.
                        File copy = new File(target, file.getName());
                        if (copy.exists())
                            continue;
                        try {
                            FileUtils.copyFile(file, copy);
                        } catch (IOException e) {
                            // String.valueOf turns a null exception message into the text "null",
                            // because Log.e does not accept a null message.
                            Log.e("StatusLoader", String.valueOf(e.getMessage()));
                        }
                    }
                }
                return null;
            }
        }.execute();
    }
}
