/*
 * Orders FileEntry records by one text field chosen in the constructor: title when the flag is
 * true, kind otherwise. Both use the natural path order of AlphanumComparator.
 */
package app.sort;

import app.prefs.FileEntry;

import java.util.Comparator;

public class EntryFieldComparator extends AlphanumComparator implements Comparator {

    /**
     * Fixed at construction: true compares title, false compares kind.
     */
    boolean byFirstField;

    public EntryFieldComparator(boolean sortByFirstField) {
        byFirstField = sortByFirstField;
    }

    private int compareFirstField(FileEntry e1, FileEntry e2) {
        String f1 = String.valueOf(e1.title);
        String f2 = String.valueOf(e2.title);
        return super.comparePaths(f1, f2);
    }

    private int compareSecondField(FileEntry e1, FileEntry e2) {
        String f1 = String.valueOf(e1.kind);
        String f2 = String.valueOf(e2.kind);
        // kind is compared as text through comparePaths, so digit runs in it order by value.
        return super.comparePaths(f1, f2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((FileEntry) o1, (FileEntry) o2);
    }

    public int compareEntries(FileEntry e1, FileEntry e2) {
        if (byFirstField) {
            return compareFirstField(e1, e2);
        } else {
            return compareSecondField(e1, e2);
        }

    }

}
