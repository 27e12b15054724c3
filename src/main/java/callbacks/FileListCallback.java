/*
 * A one-method callback that receives a success flag and a raw, untyped ArrayList of files.
 */
package callbacks;

import java.util.ArrayList;

/** Receives the files that MediaFileUtils.loadFilesAsync listed, on the main thread. */
public interface FileListCallback {
    void onFilesLoaded(boolean success, ArrayList files);
}
