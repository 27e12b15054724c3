/*
 * Reacts to media-scanner scan requests for files in WhatsApp media folders and copies or moves
 * each file into the app's own image, video, document or audio folder. onReceive first starts the
 * NewfileReciever service and reads five on/off settings from separate preference files. It then
 * picks a target folder by matching folder names in the file's canonical path. The save-checkbox
 * setting chooses between moveMediaFile, which deletes the source after copying, and
 * copyMediaFile, which keeps it. Both helpers copy on an AsyncTask, so onReceive returns before
 * any bytes move, and both end by sending scan requests for the result.
 */
package com.brarifen.BroadcastClasses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.brarifen.BackgroundService.NewfileReciever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import storage.StoragePaths;

import app.util2.AppUtils;
import app.util2.MediaFileUtils;

public class My_B_Receiver extends BroadcastReceiver {
    /**
     * These are held as fields but are only read inside onReceive, where each one is reassigned on
     * every broadcast.
     */
    SharedPreferences imagePrefs;
    SharedPreferences videoPrefs;
    SharedPreferences audioPrefs;
    SharedPreferences documentPrefs;
    SharedPreferences checkboxPrefs;

    // Resolves "..", "." and symbolic links so that the folder check applies to the real location.
    private static String canonicalPath(Uri data) throws IOException {
        // A Uri without a path gives a null path, and the File constructor then throws
        // NullPointerException, which is caught and logged in onReceive.
        return new File(data.getPath()).getCanonicalPath();
    }

    // Copies the file to the new folder, deletes the original and rescans both paths.
    private void moveMediaFile(final Context context, final String oldPath, final String fileName, final String newPath) {
        // doInBackground runs off the main thread, so the caller returns at once and any failure
        // shows up only in the log.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // On Android 10 and later the source is first opened through a document Uri
                    // built by AppUtils; any failure there is only logged and leaves inputStream
                    // null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String documentUri = AppUtils.toDocumentUri(oldPath);
                            Log.e("MyTestLogs11Tree", documentUri);
                            Uri treeUri = Uri.parse(documentUri);
                            inputStream = context.getContentResolver().openInputStream(treeUri);

                        } catch (Exception ex) {
                            Log.e("MyTestLogs11E", ex.toString());
                        }
                    }
                    // This is the fallback for older releases and for a failed document Uri, so
                    // the file is always opened one way or the other before copying starts.
                    if (inputStream == null) inputStream = new FileInputStream(oldPath);
                    // FileOutputStream truncates any file of the same name already in the target
                    // folder, so that file is overwritten.
                    outputStream = new FileOutputStream(newPath + "/" + fileName);

                    int length;
                    // Copies in 1 KB chunks and writes only the bytes read, e.g. a 2500-byte file
                    // takes chunks of 1024, 1024 and 452 before read returns -1.
                    byte[] buffer = new byte[1024];
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    // Nulling the stream after a clean close stops the catch block from deleting
                    // the finished copy if the delete or a broadcast fails later.
                    outputStream = null;
                    // The source is removed only after the copy closed without error; the result
                    // of delete is ignored, so a failed delete leaves both files in place.
                    new File(oldPath).delete();

                    // A scan request goes out for the old path as well as the new one, so the
                    // media scanner looks at both locations.
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(oldPath));
                    intent.setData(uri);
                    context.sendBroadcast(intent);

                    // The same Intent object is reused with the new path, and the next broadcast
                    // after it sends a second request for that same path.
                    intent.setData(Uri.fromFile(new File(newPath + "/" + fileName)));
                    context.sendBroadcast(intent);

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(newPath + "/" + fileName))));

                } catch (FileNotFoundException e) {
                    Log.e("tag", e.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.toString());
                    // outputStream is still set only when the copy stopped midway: its partial file goes.
                    if (outputStream != null) new File(newPath + "/" + fileName).delete();
                } finally {
                    // Covers the paths where an exception skipped the explicit closes;
                    // closeQuietly ignores null streams and already closed ones.
                    IOUtils.closeQuietly(inputStream, outputStream);
                }
                return null;
            }
        }.execute();

    }

    // Copies the file to the new folder and rescans the copy.
    private void copyMediaFile(final Context context, final String oldPath, final String fileName, final String newPath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // Opens the source the same way moveMediaFile does: through a document Uri on
                    // Android 10 and later, or as a plain file otherwise or when that fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String documentUri = AppUtils.toDocumentUri(oldPath);
                            Log.e("MyTestLogs11Tree", documentUri);
                            Uri treeUri = Uri.parse(documentUri);
                            inputStream = context.getContentResolver().openInputStream(treeUri);

                        } catch (Exception ex) {
                            Log.e("MyTestLogs11E", ex.toString());
                        }
                    }
                    if (inputStream == null) inputStream = new FileInputStream(oldPath);

                    // Any file of the same name already in the target folder is overwritten.
                    outputStream = new FileOutputStream(newPath + "/" + fileName);

                    int length;
                    byte[] buffer = new byte[1024];
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    // Cleared so the catch block keeps the finished copy if a broadcast fails
                    // afterwards.
                    outputStream = null;

                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                    // As in moveMediaFile, the new path is announced twice, once through this
                    // reused Intent and once through a fresh one.
                    intent.setData(Uri.fromFile(new File(newPath + "/" + fileName)));
                    context.sendBroadcast(intent);

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(newPath + "/" + fileName))));

                } catch (Exception e) {
                    Log.e("tag", e.toString());
                    // outputStream is still set only when the copy stopped midway: its partial file goes.
                    if (outputStream != null) new File(newPath + "/" + fileName).delete();
                } finally {
                    IOUtils.closeQuietly(inputStream, outputStream);
                }
                return null;
            }
        }.execute();

    }

    /**
     * Any exception, including a null action or null data, is caught at the end and only logged,
     * so a bad intent never propagates out of the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // From Android 8 on, a service started from the background must be started with
            // startForegroundService, which also requires the service to call startForeground soon
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, NewfileReciever.class));
            } else {
                context.startService(new Intent(context, NewfileReciever.class));
            }

            // Each flag lives in its own preferences file. The four media types default to on and
            // the save checkbox to off, so with nothing saved every matched file is copied and its
            // original kept.
            imagePrefs = context.getSharedPreferences("btnimage", Context.MODE_PRIVATE);
            boolean isImageEnabled = imagePrefs.getBoolean("checked1", true);

            videoPrefs = context.getSharedPreferences("btnvideo", Context.MODE_PRIVATE);
            boolean isVideoEnabled = videoPrefs.getBoolean("checked2", true);

            audioPrefs = context.getSharedPreferences("btnaudio", Context.MODE_PRIVATE);
            boolean isAudioEnabled = audioPrefs.getBoolean("checked3", true);

            documentPrefs = context.getSharedPreferences("btndocument", Context.MODE_PRIVATE);
            boolean isDocumentEnabled = documentPrefs.getBoolean("checked4", true);

            checkboxPrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
            boolean isSaveCheckBoxEnabled = checkboxPrefs.getBoolean("checked7", false);

            // This runs for every broadcast, before the action is checked.
            MediaFileUtils.createDirectories();

            // Only media-scanner scan requests are handled; a null action throws here and ends in
            // the catch below.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {

                MediaFileUtils.createDirectories();

                String filePath = canonicalPath(intent.getData());

                // Branches are tested in order and the first match wins. Each branch also needs
                // its own type's flag, so a path in a disabled type falls through to the later
                // tests, e.g. a WhatsApp Images path with images off matches nothing.
                if ((filePath.contains("WhatsApp Business Images") || filePath.contains("WhatsApp Images")) && isImageEnabled) {

                    // Takes the text after the last slash, e.g. IMG-1.jpg from .../WhatsApp
                    // Images/IMG-1.jpg; a path with no slash yields the whole string, because
                    // lastIndexOf returns -1.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    if (isSaveCheckBoxEnabled) {
                        moveMediaFile(context, filePath, fileName, StoragePaths.imagesFolder.getPath());
                    } else {
                        copyMediaFile(context, filePath, fileName, StoragePaths.imagesFolder.getPath());
                    }
                } else if ((filePath.contains("WhatsApp Business Video") || filePath.contains("WhatsApp Video") || filePath.contains("WhatsApp Animated Gifs")) && isVideoEnabled) {

                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    if (isSaveCheckBoxEnabled) {
                        moveMediaFile(context, filePath, fileName, StoragePaths.videosFolder.getPath());


                    } else {
                        copyMediaFile(context, filePath, fileName, StoragePaths.videosFolder.getPath());


                    }
                } else if ((filePath.contains("WhatsApp Business Documents") || filePath.contains("WhatsApp Documents")) && isDocumentEnabled) {
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                    if (isSaveCheckBoxEnabled) {
                        moveMediaFile(context, filePath, fileName, StoragePaths.documentsFolder.getPath());
                    } else {
                        copyMediaFile(context, filePath, fileName, StoragePaths.documentsFolder.getPath());
                    }
                } else if ((filePath.contains("WhatsApp Business Audio") || filePath.contains("WhatsApp Audio")) && isAudioEnabled) {
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    if (isSaveCheckBoxEnabled) {
                        moveMediaFile(context, filePath, fileName, StoragePaths.audioFolder.getPath());
                    } else {
                        copyMediaFile(context, filePath, fileName, StoragePaths.audioFolder.getPath());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }
}
