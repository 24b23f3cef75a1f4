/*
 * Sorts java.io.File objects by a mode fixed at construction. Modes 0 and 1 give name order
 * ascending and descending, 2 and 3 length, and 4 and 5 lastModified; any other mode is treated
 * like 5. For the name modes, the isSortError preference chooses compareNames when true and
 * comparePaths when false.
 */
package app.sort;

import android.content.Context;

import app.prefs.BaseDataPrefs;

import java.io.File;
import java.util.Comparator;

public class FileComparator extends AlphanumComparator implements Comparator {

    private int sortMode;
    private boolean ignoreCase;

    public FileComparator(Context c, int mode) {
        this.sortMode = mode;
        // Read once, so the comparator keeps the setting it was built with.
        this.ignoreCase = (new BaseDataPrefs(c)).isSortError();
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }

    public int compareFiles(File o1, File o2) {
        if (sortMode == 0) {
            String f1 = String.valueOf(o1.getName());
            String f2 = String.valueOf(o2.getName());
            if (!this.ignoreCase) {
                return super.comparePaths(f1, f2);
            } else {
                return super.compareNames(f1, f2);
            }
        } else if (sortMode == 1) {
            String f1 = String.valueOf(o1.getName());
            String f2 = String.valueOf(o2.getName());
            // Swapping f1 and f2 reverses the name order.
            if (!this.ignoreCase) {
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
    }

}
