package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.MainActivity;
import com.brarifen.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import androidx.documentfile.provider.DocumentFile;
import org.apache.commons.io.FileUtils;

import callbacks.AdCompletionListener;
import storage.StoragePaths;

/**
 * Abstract with only static members, so it cannot be instantiated directly and every helper is
 * called on the class itself.
 */
public abstract class AppUtils {

    /**
     * Removing the .nomedia markers lets media scanners index these three folders again; a missing
     * marker is harmless because deleteFileSafe catches the failure.
     */
    public static void deleteNoMediaFiles(Context context) {
        File mediaNoMedia = new File(StoragePaths.mediaDir + "/.nomedia");
        File voiceNotesNoMedia = new File(StoragePaths.voiceNotesFolder + "/.nomedia");
        File statusNoMedia = new File(StoragePaths.statusFolder + "/.nomedia");
        AppUtils.deleteFileSafe(mediaNoMedia, context);
        AppUtils.deleteFileSafe(voiceNotesNoMedia, context);
        AppUtils.deleteFileSafe(statusNoMedia, context);
    }

    private static void scanMediaFile(Context ctx, File file) {
        // The MIME type is passed as null, so the scanner infers it from the file extension; the
        // completion callback does nothing, so the scan is fire-and-forget.
        MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    public static void saveCustomJson(Context context, String customADData) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a read right after this call already sees the new value; the same holds for every setter
        // below.
        context.getSharedPreferences("CUSTOMADJSONPrefs", Context.MODE_PRIVATE).edit().putString("CUSTOMADJSON", customADData).apply();
    }

    public static void saveBackupUri(Context context, String uri) {
        // Shares the preference file with the first-time flag; getBackupUri and getBackupFolder
        // read this key back.
        context.getSharedPreferences("ALKBWDELETEPRO", Context.MODE_PRIVATE).edit().putString("DBBACKUPURI", uri).apply();
    }

    public static void saveDisplayWidth(Activity activity) {
        // Stores the width measured at this moment, so it reflects the orientation the activity
        // had when called.
        activity.getSharedPreferences("DisplayMetrics", Context.MODE_PRIVATE).edit().putInt("DISPLAYWIDTH", getDisplayWidth(activity)).apply();
    }

    public static void setNotFirstTime(Context context) {
        context.getSharedPreferences("ALKBWDELETEPRO", Context.MODE_PRIVATE).edit().putBoolean("ISFIRSTTIME", false).apply();
    }

    public static void setPermissionSkipped(Context context, boolean skipped) {
        // The same preference file also holds the per-directory URIs written by saveDirPref, so an
        // option name equal to this key would overwrite the flag with a string.
        context.getSharedPreferences("WADirPermPrefs", Context.MODE_PRIVATE).edit().putBoolean("HASSKIPPED", skipped).apply();
    }

    public static void setLocked(Context context, boolean locked) {
        context.getSharedPreferences("LockScreenPrefs", Context.MODE_PRIVATE).edit().putBoolean("ISLOCKED", locked).apply();
    }

    public static void setPrivacyRequired(Context context, boolean required) {
        context.getSharedPreferences("PRIVACYOPTIONSREQUIRED", Context.MODE_PRIVATE).edit().putBoolean("ISREQUIRED", required).apply();
    }

    public static void saveDirPref(Context context, String uri, String optionName) {
        // The option name is the key, so each directory kind needs its own name, and getDirPref
        // must be given the same one to read it back.
        context.getSharedPreferences("WADirPermPrefs", Context.MODE_PRIVATE).edit().putString(optionName, uri).apply();
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument it receives.
     */
    public static void showDialog(Context context, String title, String messageText, String positiveText, String negativeText, boolean isTwoButtons, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle(title);
        builder.setMessage(messageText).setPositiveButton(positiveText, listener);
        if (isTwoButtons) {
            // negativeText is read only here, so it is ignored when isTwoButtons is false.
            builder.setNegativeButton(negativeText, listener);
        }
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        // The window is styled before show(), so the background color applies from the first
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.dialog_bg_color)));
        dialog.show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The unit is scaled pixels, so the user's font size setting applies; the result is truncated,
     * e.g. 14sp at scale 3.0 gives 42.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Runs on a plain background thread in this fixed order; moveFolder catches its own
     * IOException, so one failed pair does not stop the rest.
     */
    public static void moveOldFolders() {
        new Thread() {
            public void run() {
                AppUtils.moveFolder(StoragePaths.imagesFolder, StoragePaths.oldImagesFolder);
                AppUtils.moveFolder(StoragePaths.videosFolder, StoragePaths.oldVideosFolder);
                AppUtils.moveFolder(StoragePaths.statusFolder, StoragePaths.oldStatusFolder);
                AppUtils.moveFolder(StoragePaths.voiceNotesFolder, StoragePaths.oldVoiceNotesFolder);
                AppUtils.moveFolder(StoragePaths.audioFolder, StoragePaths.oldAudioFolder);
                AppUtils.moveFolder(StoragePaths.documentsFolder, StoragePaths.oldDocumentsFolder);
            }
        }.start();
    }

    /**
     * Each entry of the raw list must be a File, since the background loop casts it; any other
     * element type throws during the run.
     */
    public static void deleteFiles(final Context context, final ArrayList files, final AdCompletionListener adCompletionListener) {
        new AsyncTask<Void, Integer, Void>() {
            final int fileCount;
            ProgressDialog progressDialog;
            String textPrefix = "Deleted ";

            {
                // The count is fixed when the task is built, so items added to the list afterwards
                // are not processed.
                this.fileCount = files.size();
            }

            public void finishDeleting(Void result) {
                super.onPostExecute(result);
                this.progressDialog.dismiss();
                // The listener always gets true and the same message once the loop ends;
                // individual delete results are not passed on.
                adCompletionListener.onComplete(true, "Files Deleted Successfully!");
            }

            public void updateProgress(Integer... values) {
                super.onProgressUpdate(values);
                int index = values[0];
                // The bar switches from indeterminate to determinate on the first update, with its
                // max set to the file count.
                this.progressDialog.setMessage(this.textPrefix + index + "/" + this.fileCount);
                this.progressDialog.setIndeterminate(false);
                this.progressDialog.setMax(this.fileCount);
                this.progressDialog.setProgress(index);
            }

            public Void deleteInBackground(Void... params) {
                for (int i = 0; i < this.fileCount; i++) {
                    File file = (File) files.get(i);
                    if (file.exists()) {
                        // The scan after deleting lets the media index update its entry for the
                        // removed path; files that do not exist are skipped but still counted in
                        // the progress.
                        file.delete();
                        AppUtils.scanMediaFile(context, file);
                    }
                    publishProgress(i);
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The overrides below only forward to the named methods, so the AsyncTask thread
                // rules apply to them: this one runs off the UI thread, the other two on it.
                return deleteInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                finishDeleting(result);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }

            // Runs on the UI thread before the background work; the bar is horizontal, and the
            // dialog cannot be cancelled while files are removed.
            public void onPreExecute() {
                super.onPreExecute();
                this.progressDialog = new ProgressDialog(context, R.style.DialogTheme);
                this.progressDialog.setTitle("Deleting..");
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }.execute();
    }

    public static float dpToPx(Context context, float dp) {
        // Unlike spToPx, this ignores the font scale and keeps the fraction, e.g. 16dp at density
        // 2.0 gives 32.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable hands back its own bitmap object, so drawing on the result also changes
        // what the drawable shows.
        if ((drawable instanceof BitmapDrawable) && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as plain color drawables, report -1, so they
        // get a 1x1 bitmap instead of a failing createBitmap call.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds to the canvas size, which stays on the drawable after this
        // method returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void backupDatabase(Context context, boolean flag) {
        // Creates an empty placeholder in the public Downloads folder before anything else; the
        // copy itself goes to the folder chosen through the storage access framework, not to that
        // placeholder.
        ensureBackupFile();
        File databasePath = context.getDatabasePath("WhatsDelete.db");
        if (!databasePath.exists()) {
            Toast.makeText(context, "Messages database file not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Toasts are shown directly, so this method must run on a thread with a Looper, normally
        // the main thread; restoreDatabase has the same rule.
        DocumentFile backupDir = getBackupFolder(context);
        if (backupDir == null || !backupDir.isDirectory()) {
            Toast.makeText(context, "Invalid directory!", Toast.LENGTH_SHORT).show();
            return;
        }
        DocumentFile backupFile = backupDir.findFile("wdelete_chat_backup.db");
        if (backupFile == null) {
            // The file is created only when missing, so repeated backups overwrite the same
            // document instead of adding numbered copies.
            backupFile = backupDir.createFile("application/octet-stream", "wdelete_chat_backup.db");
        }
        if (backupFile == null || !backupFile.isFile()) {
            Toast.makeText(context, "Unable to access or create the target file!", Toast.LENGTH_SHORT).show();
            return;
        }
        try (FileInputStream fileInputStream = new FileInputStream(databasePath);
             OutputStream outputStream = context.getContentResolver().openOutputStream(backupFile.getUri(), "wt")) {

            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                // read() returns -1 at end of stream, which ends the copy loop.
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            Toast.makeText(context, "Messages backup successful!", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Messages backup Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    public static void deleteFileSafe(File targetFile, Context context) {
        try {
            Log.e("MyTestLogsMove", targetFile.getAbsolutePath());
            // forceDelete removes directories recursively and throws an IOException when the file
            // is missing or cannot be removed, which sends control to the fallback.
            FileUtils.forceDelete(targetFile);
        } catch (IOException e) {
            try {
                Log.e("MyTestLogsMove", targetFile.getAbsolutePath());
                // The document route is tried only while the file still exists, so a missing file
                // ends here without further work.
                if (targetFile.exists()) {
                    // Fall back to deleting through the storage access framework
                    Uri uri = Uri.parse(toDocumentUri(String.valueOf(targetFile)));
                    try {
                        DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static String getCurrentTime() {
        Date time = Calendar.getInstance().getTime();
        // "HH" counts hours 0 to 23, so five past midnight formats as "00:05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        // Uses the device's default time zone.
        return simpleDateFormat.format(time);
    }

    public static String getBackupUri(Context context) {
        return context.getSharedPreferences("ALKBWDELETEPRO", Context.MODE_PRIVATE).getString("DBBACKUPURI", "");
    }

    /**
     * Null when no folder is kept: fromTreeUri refuses the empty URI, and the callers then show
     * "Invalid directory!".
     */
    private static DocumentFile getBackupFolder(Context context) {
        try {
            return DocumentFile.fromTreeUri(context, Uri.parse(getBackupUri(context)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int getDisplayWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getSavedDisplayWidth(Context context) {
        Activity activity = (Activity) context;
        // The context must be an Activity, since it is cast; the live width is measured even when
        // a saved value exists, and it is used only when saveDisplayWidth has never run.
        return context.getSharedPreferences("DisplayMetrics", Context.MODE_PRIVATE).getInt("DISPLAYWIDTH", getDisplayWidth(activity));
    }

    public static String formatDate(String dateText, String outputPattern) {
        try {
            // Two input layouts are tried, dashes and then spaces between day, month and year,
            // with a 12-hour clock and AM/PM marker; month names and the marker are parsed in the
            // default locale.
            return new SimpleDateFormat(outputPattern).format(new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aaa").parse(dateText));
        } catch (Exception e) {
            try {
                return new SimpleDateFormat(outputPattern).format(new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa").parse(dateText));
            } catch (Exception e1) {
                // When neither layout parses, the input text is returned unchanged, so callers
                // always get a string back.
                return dateText;
            }
        }
    }

    public static boolean isDirPermissionSkipped(Context context) {
        // Below Android 10 (API 29) the answer is true whatever was saved, so the folder
        // permission step only applies from Android 10 on.
        if (context.getSharedPreferences("WADirPermPrefs", Context.MODE_PRIVATE).getBoolean("HASSKIPPED", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return false;
    }

    public static boolean isLocked(Context context) {
        return context.getSharedPreferences("LockScreenPrefs", Context.MODE_PRIVATE).getBoolean("ISLOCKED", false);
    }

    public static String getShareText() {
        // Two lines: the app title, then its store link.
        return "WhatsDelete: Recover Deleted Messages of WhatsApp" + "\n" + "https://play.google.com/store/apps/details?id=com.example.chatrestore";
    }

    // Builds a document URI for a file inside the WhatsApp media folder
    public static String toDocumentUri(String path) {
        String basedir;

        File file = new File(path);
        // The same test picks both the tree prefix and the document prefix, so the two parts of
        // the URI always name the same package folder.
        if (path.contains("com.whatsapp.w4b")) {
            basedir = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp%2FMedia";
        } else {
            basedir = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia";
        }

        // Only the file's immediate parent folder is kept, so the path is assumed to sit one level
        // below the Media folder, except for the voice-notes case handled next.
        String parentName = new File(file.getParent()).getName();
        if (file.getAbsolutePath().contains("Voice Notes")) {
            // Voice-note files sit one level deeper, so the encoded voice-notes folder and %2F (an
            // encoded slash) are put before the parent name.
            parentName = "WhatsApp%20Voice%20Notes%2F" + parentName;
        }

        String documentName = file.getName();

        basedir += path.contains("com.whatsapp.w4b") ?
                "/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp%2FMedia%2F" :
                "/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F";

        // For a file named "a b.jpg" in a folder named "Photos", this appends "Photos%2Fa b.jpg",
        // and the next line turns the space into %20.
        basedir += parentName + "%2F" + documentName;
        // replaceAll takes a regular expression, but a single space has no special meaning there,
        // so every space is replaced literally.
        basedir = basedir.replaceAll(" ", "%20");

        return basedir;
    }

    public static String getDirPref(Context context, String dirType) {
        // Returns an empty string when no URI was saved under this key.
        return context.getSharedPreferences("WADirPermPrefs", Context.MODE_PRIVATE).getString(dirType, "");
    }

    public static void restoreDatabase(Context context) {
        DocumentFile backupDir = getBackupFolder(context);
        if (backupDir == null || !backupDir.isDirectory()) {
            Toast.makeText(context, "Invalid directory!", Toast.LENGTH_SHORT).show();
            return;
        }
        DocumentFile backupFile = backupDir.findFile("wdelete_chat_backup.db");
        if (backupFile == null || !backupFile.isFile()) {
            Toast.makeText(context, "Database file not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        File databasePath = context.getDatabasePath("WhatsDelete.db");
        try (InputStream inputStream = context.getContentResolver().openInputStream(backupFile.getUri());
             FileOutputStream fileOutputStream = new FileOutputStream(databasePath)) {

            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    Toast.makeText(context, "Messages backup restored successfully!", Toast.LENGTH_SHORT).show();
                    // The dialog has a single OK button and cannot be cancelled, so the user
                    // leaves it only through restartApp.
                    showDialog(context, "Backup restored successfully!", "Restart the app to load the backup.", "OK", "", false, false, (dialogInterface, which) -> AppUtils.restartApp(context, dialogInterface, which));
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Messages backup restore failed!", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean ensureBackupFile() {
        // The Downloads path is fixed and independent of the saved backup URI.
        File backupFile = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WDeleteProChatBackUp"), "wdelete_chat_backup.db");
        if (!backupFile.getParentFile().exists()) {
            backupFile.getParentFile().mkdirs();
        }
        boolean fileExisted = backupFile.exists();
        if (!fileExisted) {
            try {
                backupFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns whether the file existed before this call, not whether creation succeeded; a
        // failed mkdirs or createNewFile only prints a stack trace.
        return fileExisted;
    }

    public static boolean isFirstTime(Context context) {
        // Defaults to true until setNotFirstTime has run once.
        return context.getSharedPreferences("ALKBWDELETEPRO", Context.MODE_PRIVATE).getBoolean("ISFIRSTTIME", true);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 request only basic package info; NameNotFoundException is the only signal of
            // absence.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPrivacyRequired(Context context) {
        return context.getSharedPreferences("PRIVACYOPTIONSREQUIRED", Context.MODE_PRIVATE).getBoolean("ISREQUIRED", false);
    }

    /**
     * The dialog and button arguments are unused; they are there only so the method fits the
     * dialog listener shape.
     */
    private static void restartApp(Context context, DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(context, MainActivity.class);
        // New task, clearing the existing one
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // Copies a non-empty source into the destination, then deletes the source
    private static void moveFolder(File targetDir, File sourceDir) {
        try {
            // A missing folder is skipped, and an existing but empty one is deleted without
            // copying.
            if (!sourceDir.exists() || FileUtils.sizeOfDirectory(sourceDir) <= 0) {
                if (sourceDir.exists()) {
                    Log.e("MyLastLog", "Deleted");
                    FileUtils.deleteDirectory(sourceDir);
                }
            } else {
                Log.e("MyLastLog", sourceDir.getAbsolutePath() + " .If. " + FileUtils.sizeOfDirectory(sourceDir));
                // The third argument keeps the original file dates on the copies; files already in
                // the target with the same name are overwritten.
                FileUtils.copyDirectory(sourceDir, targetDir, true);
                FileUtils.deleteDirectory(sourceDir);
            }
        } catch (IOException e) {
            // An IOException ends this pair only; it is printed and the source may be left partly
            // copied.
            e.printStackTrace();
        }
    }

    public static void setViewVisible(int count, TextView view) {
        // The view shows only when the count is 0, as the label of an empty list.
        if (count == 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the view from layout, so it takes no space while the list has
            // items.
            view.setVisibility(View.GONE);
        }
    }
}
