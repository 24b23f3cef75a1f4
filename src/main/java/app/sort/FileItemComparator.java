/*
 * Sorts FileStatus items using getMimeType as the text key for modes 0 and 1 (ascending and
 * descending), getSize for 2 and 3, and getModified for 4 and 5. Any other mode orders by
 * getModified descending. The isSortError preference, read once in the constructor, selects
 * compareNames over comparePaths for the text modes.
 */
package app.sort;

import android.content.Context;

import app.prefs.BaseDataPrefs;
import app.prefs2.FileStatus;

import java.util.Comparator;

public class FileItemComparator extends AlphanumComparator implements Comparator {

    private int sortMode;
    private boolean ignoreCase;

    public FileItemComparator(Context c, int mode) {
        this.sortMode = mode;
        this.ignoreCase = (new BaseDataPrefs(c)).isSortError();
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFileItems((FileStatus) o1, (FileStatus) o2);
    }

    public int compareFileItems(FileStatus o1, FileStatus o2) {
        if (sortMode == 0) {
            // The text key is getMimeType, compared with the same natural order the other
            // comparators apply to names.
            String f1 = String.valueOf(o1.getMimeType());
            String f2 = String.valueOf(o2.getMimeType());
            if (!this.ignoreCase) {
                return super.comparePaths(f1, f2);
            } else {
                return super.compareNames(f1, f2);
            }
        } else if (sortMode == 1) {
            String f1 = String.valueOf(o1.getMimeType());
            String f2 = String.valueOf(o2.getMimeType());
            // Swapped arguments give the descending text order.
            if (!this.ignoreCase) {
                return super.comparePaths(f2, f1);
            } else {
                return super.compareNames(f2, f1);
            }
        } else if (sortMode == 2) {
            return super.compareLongs(o1.getSize(), o2.getSize());
        } else if (sortMode == 3) {
            return super.compareLongs(o2.getSize(), o1.getSize());
        } else if (sortMode == 4) {
            return super.compareLongs(o1.getModified(), o2.getModified());
        } else {
            return super.compareLongs(o2.getModified(), o1.getModified());
        }
    }

}
