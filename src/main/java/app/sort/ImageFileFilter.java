package app.sort;

import app.archive.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class ImageFileFilter implements FileFilter {

    /**
     * Keeps the image files that are not hidden; directories never pass.
     */
    @Override
    public boolean accept(File f) {
        return f.isFile() && !f.isHidden() && FileUtils.isImageFile(f.getName());
    }
}
