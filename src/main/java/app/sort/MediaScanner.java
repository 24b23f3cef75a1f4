package app.sort;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands a changed file or folder to the media scanner; for a folder, also the entries in it.
 */
public class MediaScanner {

    public MediaScanner(Context context, File file, boolean isDirectory) {
        File[] children = isDirectory ? file.listFiles() : null;
        int count = children == null ? 0 : children.length;
        String[] paths = new String[count + 1];
        paths[0] = file.getPath();
        for (int i = 0; i < count; i++) {
            paths[i + 1] = children[i].getPath();
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
