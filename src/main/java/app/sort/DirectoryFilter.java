package app.sort;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {

    /**
     * Keeps the directories that are not hidden.
     */
    @Override
    public boolean accept(File f) {
        return f.isDirectory() && !f.isHidden();
    }
}
