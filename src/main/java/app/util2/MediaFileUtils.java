/*
 * Static helpers for the app's media folders: creating them, listing a folder's files newest
 * first, querying MediaStore for files of one media type under a path, and reading the stored
 * purchase flag. loadFilesAsync ties these together on a new background thread, choosing a
 * MediaStore query for five known folders with a direct directory listing as fallback, and posts
 * the resulting list to the main thread.
 */
package app.util2;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import callbacks.FileListCallback;
import storage.StoragePaths;

public abstract class MediaFileUtils {

    /**
     * Creates each StoragePaths folder that does not yet exist; mkdirs results are not checked, so
     * a folder that cannot be created is skipped without notice.
     */
    public static void createDirectories() {
        File rootFolder = StoragePaths.rootFolder;
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
        File imagesFolder = StoragePaths.imagesFolder;
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        File videosFolder = StoragePaths.videosFolder;
        if (!videosFolder.exists()) {
            videosFolder.mkdirs();
        }
        File documentsFolder = StoragePaths.documentsFolder;
        if (!documentsFolder.exists()) {
            documentsFolder.mkdirs();
        }
        File audioFolder = StoragePaths.audioFolder;
        if (!audioFolder.exists()) {
            audioFolder.mkdirs();
        }
        File voiceNotesFolder = StoragePaths.voiceNotesFolder;
        if (!voiceNotesFolder.exists()) {
            voiceNotesFolder.mkdirs();
        }
        File statusFolder = StoragePaths.statusFolder;
        if (!statusFolder.exists()) {
            statusFolder.mkdirs();
        }
        File dataFolder = StoragePaths.dataFolder;
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    //   fetch the files from path
    public static ArrayList getMediaFiles(String folderPath) {
        // A missing path, or one that is not a directory, gives null here, and the method then
        // returns an empty list rather than null.
        File[] files = listDirectory(folderPath);
        if (files != null) {
            List sortedFiles = sortFiles(files);
            // Copies into a new ArrayList, since Arrays.asList returns a fixed-size view backed by
            // the sorted array.
            return sortedFiles != null ? new ArrayList(sortedFiles) : new ArrayList();
        }
        return new ArrayList();
    }

    private static ArrayList queryMediaFiles(Context context, String folderPath, int mediaType) {
        // The path is bound as a LIKE argument wrapped in % on both sides, so any row whose _data
        // contains folderPath anywhere matches.
        String[] selectionArgs = {"%" + folderPath + "%"};
        Log.e("MyTestLogsCR", "Started..." + selectionArgs[0]);
        String[] projection = {"_id", "date_added", "_data", "media_type"};
        Log.e("MyTestLogs_MediaType", "" + mediaType);
        String selection =
                "(" + "media_type" + "=" + mediaType + " AND " + "_data" + " LIKE ? )";
        String sortOrder = "date_added DESC";
        Cursor cursor =
                context
                        .getContentResolver()
                        .query(
                                MediaStore.Files.getContentUri("external"),
                                projection,
                                selection,
                                selectionArgs,
                                sortOrder);
        ArrayList files = new ArrayList();
        // The cursor is closed on both branches; zero rows leave the returned list empty.
        if (cursor.getCount() == 0) {
            Log.e("MyTestLogsCR", "Nothing found...");
            cursor.close();
        } else {
            while (cursor.moveToNext()) {
                String path =
                        cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                // Rows with a null _data value are skipped, so the list may be shorter than the
                // row count.
                if (path != null) {
                    files.add(new File(path));
                }
            }
            cursor.close();
        }

        return files;
    }

    private static List sortFiles(File[] array) {
        if (array == null) {
            return null;
        }
        if (array.length > 1) {
            // Sorted in place, newest first. Arrays of zero or one element are left as they are.
            Arrays.sort(array, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        }
        return Arrays.asList(array);
    }

    private static File[] listDirectory(String path) {
        File directory = new File(path);
        // listFiles can also return null, for example on an I/O error, which callers then treat
        // like a missing folder.
        return (directory.exists() && directory.isDirectory()) ? directory.listFiles() : null;
    }

    public static String getPurchaseStatus(Context context) {
        // Mode 0 is MODE_PRIVATE; an unset value reads as an empty string, so only the exact
        // string "Purchased" counts as purchased.
        return context.getSharedPreferences("check_Purchased", 0).getString("Value", "");
    }

    public static void loadFilesAsync(
            Context context, int mediaType, String folderPath, FileListCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // With a null context the thread ends without ever calling the callback.
                if (context == null) return;
                if (folderPath.equals(StoragePaths.statusFolder.getAbsolutePath())
                        || folderPath.equals(StoragePaths.imagesFolder.getAbsolutePath())
                        || folderPath.equals(StoragePaths.videosFolder.getAbsolutePath())
                        || folderPath.equals(StoragePaths.audioFolder.getAbsolutePath())
                        || folderPath.equals(StoragePaths.voiceNotesFolder.getAbsolutePath())) {
                    ArrayList mediaFiles = MediaFileUtils.queryMediaFiles(context, folderPath, mediaType);
                    // An empty MediaStore result falls back to listing the folder directly, sorted
                    // newest first by modification time.
                    ArrayList foundFiles = mediaFiles.size() != 0 ? mediaFiles :
                            MediaFileUtils.getMediaFiles(folderPath);
                    // Posting to the main looper means onFilesLoaded runs on the UI thread.
                    new Handler(Looper.getMainLooper())
                            .post(() -> deliver(callback, foundFiles));
                } else {
                    ArrayList listedFiles = MediaFileUtils.getMediaFiles(folderPath);
                    new Handler(Looper.getMainLooper())
                            .post(() -> deliver(callback, listedFiles));
                }
            }

            private static void deliver(FileListCallback callback, ArrayList files) {
                // The success flag is always true, including when the list is empty.
                callback.onFilesLoaded(true, files);
            }
        }.start();
    }
}
