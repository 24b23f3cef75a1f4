/*
 * Sorts SmbFile entries by the mode passed in. Modes 0 and 1 order by name ascending and
 * descending, 2 and 3 by length, and 4 and 5 by lastModified. Anything else falls to the
 * last-modified descending branch. For modes 0 and 1, a true isSortError from BaseDataPrefs
 * selects compareNames and false selects comparePaths.
 */
package app.sort;

import android.content.Context;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import app.prefs.BaseDataPrefs;

import java.util.Comparator;

/**
 * Same modes as FileComparator, for SmbFile. An SmbException falls back to the path order of the
 * names read so far.
 */
public class EntryComparator extends AlphanumComparator implements Comparator {

    private int sortMode;
    private boolean ignoreCase;

    public EntryComparator(Context c, int mode) {
        this.sortMode = mode;
        // Captured at construction, so later preference changes do not reach an existing instance.
        this.ignoreCase = (new BaseDataPrefs(c)).isSortError();
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The cast fails with ClassCastException for elements other than SmbFile.
        return compareEntries((SmbFile) o1, (SmbFile) o2);
    }

    public int compareEntries(SmbFile o1, SmbFile o2) {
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
                    // The arguments are swapped to reverse the order.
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
