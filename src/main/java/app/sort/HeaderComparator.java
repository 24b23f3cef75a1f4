/*
 * Orders FileMetadata by the text form of its depth field, compared through comparePaths so that
 * digit runs in it order by numeric value.
 */
package app.sort;

import app.prefs2.FileMetadata;

import java.util.Comparator;

public class HeaderComparator extends AlphanumComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareHeaders((FileMetadata) o1, (FileMetadata) o2);
    }

    public int compareHeaders(FileMetadata o1, FileMetadata o2) {
        return super.comparePaths(String.valueOf(o1.depth), String.valueOf(o2.depth));
    }
}
