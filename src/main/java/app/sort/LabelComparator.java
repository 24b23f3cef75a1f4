/*
 * Sorts zip4j FileHeader entries by getFileName in natural path order, with deeper paths ahead of
 * files at the same level.
 */
package app.sort;

import net.lingala.zip4j.model.FileHeader;

import java.util.Comparator;

public class LabelComparator extends AlphanumComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareLabels((FileHeader) o1, (FileHeader) o2);
    }

    public int compareLabels(FileHeader o1, FileHeader o2) {
        return super.comparePaths(o1.getFileName(), o2.getFileName());
    }

}
