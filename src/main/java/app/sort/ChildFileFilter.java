package app.sort;

import app.archive.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class ChildFileFilter implements FileFilter {

    /**
     * Keeps the archive files that are not hidden: the books of a folder, one after the other.
     */
    @Override
    public boolean accept(File f) {
        return f.isFile() && !f.isHidden() && FileUtils.isArchiveFile(f.getName());
    }
}
