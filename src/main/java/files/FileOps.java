/*
 * Static helpers that hand file copying and deletion to Apache Commons IO without extra checks.
 */
package files;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File and folder copy and delete.
 */
public class FileOps {

    /**
     * A folder is copied with its contents into dst; a file is copied to the file dst.
     */
    public static void copy(File src, File dst) throws IOException {
        // The branch is chosen by what src is on disk; a missing src is not a directory and goes
        // to copyFile.
        if (src.isDirectory()) {
            FileUtils.copyDirectory(src, dst);
        } else {
            FileUtils.copyFile(src, dst);
        }
    }

    /**
     * Deletes a file, or a folder with its contents.
     */
    public static void delete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }
}
