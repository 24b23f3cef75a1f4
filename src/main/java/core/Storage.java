package core;

import android.content.Context;

import java.io.File;

import app.archive.ScreenUtils;
import app.reader.PathUtils;

/** Where the reader keeps a remote book's copy, and whether it shows pages two at a time. */
public class Storage {

    /**
     * Two pages are shown side by side only when asked for and the orientation mode is not the
     * portrait one (mode 1). Every file type follows the same rule.
     */
    public static boolean resolveDualPage(Context context, int fileType, boolean dualPage, int orientationMode) {
        return dualPage && !ScreenUtils.isFirstMode(orientationMode);
    }

    /** A remote book is cached once in the cache folder, named by its size. */
    public static File getCacheFile(Context context, long fileSize) {
        return new File(PathUtils.getCachePath(context), String.valueOf(fileSize));
    }
}
