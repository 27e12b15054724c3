/*
 * Holds a context and the images fragment, so that when ImageViewerActivity completes, its message
 * shows as a toast and the fragment's grid reloads through loadFiles.
 */
package app.gallery;

import android.content.Context;
import android.widget.Toast;

import callbacks.AdCompletionListener;

class ToastReloadCallback implements AdCompletionListener {
    final Context context;
    final ImagesFragment fragment;

    ToastReloadCallback(ImagesFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onComplete(boolean isSuccess, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        fragment.loadFiles();
    }
}
