/*
 * Sorts FtpEntry items by a mode fixed at construction. Modes 0 and 1 compare getName ascending
 * and descending, 2 and 3 compare getSize, and 4 and 5 compare getTimestamp in milliseconds. Any
 * other mode uses the descending timestamp branch. The isSortError preference, read once, picks
 * compareNames over comparePaths for the name modes.
 */
package app.sort;

import android.content.Context;

import app.prefs.BaseDataPrefs;
import net.socket.FtpEntry;

import java.util.Comparator;

public class ItemComparator extends AlphanumComparator implements Comparator {

    private int sortMode;
    private boolean ignoreCase;

    public ItemComparator(Context c, int mode) {
        this.sortMode = mode;
        this.ignoreCase = (new BaseDataPrefs(c)).isSortError();
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Elements must be FtpEntry, or the cast throws ClassCastException.
        return compareItems((FtpEntry) o1, (FtpEntry) o2);
    }

    public int compareItems(FtpEntry o1, FtpEntry o2) {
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
            if (!this.ignoreCase) {
                // Swapped arguments give descending order.
                return super.comparePaths(f2, f1);
            } else {
                return super.compareNames(f2, f1);
            }
        } else if (sortMode == 2) {
            return super.compareLongs(o1.getSize(), o2.getSize());
        } else if (sortMode == 3) {
            return super.compareLongs(o2.getSize(), o1.getSize());
        } else if (sortMode == 4) {
            // Timestamps are reduced to milliseconds with getTimeInMillis so that compareLongs can
            // order them.
            return super.compareLongs(o1.getTimestamp().getTimeInMillis(), o2.getTimestamp().getTimeInMillis());
        } else {
            return super.compareLongs(o2.getTimestamp().getTimeInMillis(), o1.getTimestamp().getTimeInMillis());
        }
    }

}
