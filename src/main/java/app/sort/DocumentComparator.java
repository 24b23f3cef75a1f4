/*
 * Adapts AlphanumComparator to SmbFile lists using a sortMode set at construction. Modes 0 and 1
 * compare getName ascending and descending, 2 and 3 compare length, and 4 and 5 compare
 * lastModified. Any other value behaves as 5. In the name modes, the BaseDataPrefs isSortError
 * flag selects compareNames when true and comparePaths when false.
 */
package app.sort;

import android.content.Context;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbException;
import app.prefs.BaseDataPrefs;

import java.util.Comparator;

/**
 * Same modes as FileComparator, for SmbFile. Any SmbException falls back to the path order.
 */
public class DocumentComparator extends AlphanumComparator implements Comparator {

    private int sortMode;
    private boolean ignoreCase;

    public DocumentComparator(Context c, int mode) {
        this.sortMode = mode;
        // The preference is read once here, so a changed setting takes effect only in a newly
        // built comparator.
        this.ignoreCase = (new BaseDataPrefs(c)).isSortError();
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Throws ClassCastException if the sorted list holds anything but SmbFile.
        return compareDocuments((SmbFile) o1, (SmbFile) o2);
    }

    public int compareDocuments(SmbFile o1, SmbFile o2) {
        String f1 = null;
        String f2 = null;
        try {
            if (sortMode == 0) {
                f1 = String.valueOf(o1.getName());
                f2 = String.valueOf(o2.getName());
                if (!this.ignoreCase) {
                    return super.comparePaths(f1, f2);
                } else {
                    return super.compareNames(f1, f2);
                }
            } else if (sortMode == 1) {
                f1 = String.valueOf(o1.getName());
                f2 = String.valueOf(o2.getName());
                if (!this.ignoreCase) {
                    // Descending order comes from swapping the arguments, not from negating the
                    // result.
                    return super.comparePaths(f2, f1);
                } else {
                    return super.compareNames(f2, f1);
                }
            } else if (sortMode == 2) {
                return super.compareLongs(o1.length(), o2.length());
            } else if (sortMode == 3) {
                return super.compareLongs(o2.length(), o1.length());
            } else if (sortMode == 4) {
                return super.compareLongs(o1.lastModified(), o2.lastModified());
            } else {
                return super.compareLongs(o2.lastModified(), o1.lastModified());
            }
        } catch (SmbException e) {
            e.printStackTrace();
            return super.comparePaths(f1, f2);
        }
    }

}
