/*
 * Sorts FileHeaderN archive entries by the natural path order of getFileNameAuto, placing deeper
 * entries ahead of files at the same level.
 */
package app.sort;

import com.veltazo.compression.ndkrar.FileHeaderN;

import java.util.Comparator;

public class ArchiveEntryComparator extends AlphanumComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareHeaders((FileHeaderN) o1, (FileHeaderN) o2);
    }

    public int compareHeaders(FileHeaderN o1, FileHeaderN o2) {
        return super.comparePaths(o1.getFileNameAuto(), o2.getFileNameAuto());
    }

}
