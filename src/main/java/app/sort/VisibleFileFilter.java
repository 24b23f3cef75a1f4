/*
 * Rejects hidden entries and directories that cannot be read; all other files, readable or not,
 * pass.
 */
package app.sort;

import java.io.File;
import java.io.FileFilter;

public class VisibleFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isHidden()) {
            return false;
        } else if (f.isDirectory() && !f.canRead()) {
            return false;
        }
        return true;
    }
}
