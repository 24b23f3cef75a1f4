/*
 * Ranks FileStatus items by the position of a query in their lower-cased getMimeType text,
 * earliest match first.
 */
package app.sort;

import app.prefs2.FileStatus;

import java.util.Comparator;

public class FileItemQueryComparator implements Comparator {

    private final String query;

    public FileItemQueryComparator(String query) {
        this.query = query.toLowerCase();
    }

    public int compareByQueryIndex(FileStatus f1, FileStatus f2) {
        Integer f1Index = f1.getMimeType().toLowerCase().indexOf(query);
        // A missing query gives -1, placing those items before any match; equal positions compare
        // as 0.
        Integer f2Index = f2.getMimeType().toLowerCase().indexOf(query);
        return f1Index.compareTo(f2Index);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByQueryIndex((FileStatus) o1, (FileStatus) o2);
    }

}
