/*
 * Completion callback for the image viewer opened from VideosFragment: it ignores the boolean,
 * shows the returned message as a short toast, and then reloads that fragment's file list.
 */
package app.gallery;

import android.content.Context;
import android.widget.Toast;

import callbacks.AdCompletionListener;

class ShowToastCallback implements AdCompletionListener {
    private final VideosFragment fragment;
    private final Context context;

    ShowToastCallback(VideosFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onComplete(boolean isDeleted, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        fragment.loadFiles();
    }
}
