package app.sort;

import app.archive.FileUtils;

import java.io.File;

/**
 * Keeps the entries of a search whose name holds the query, ignoring case: the folders and the
 * archive files that are not hidden.
 */
public class FileFilter implements java.io.FileFilter {

    private final String query;

    public FileFilter(String query) {
        this.query = query.toLowerCase();
    }

    @Override
    public boolean accept(File f) {
        String name = f.getName();
        if (f.isHidden() || !name.toLowerCase().contains(query)) return false;
        return f.isDirectory() || FileUtils.isArchiveFile(name);
    }
}
