/*
 * Orders java.io.File objects by where the lower-cased query first occurs in the lower-cased file
 * name.
 */
package app.sort;

import java.io.File;
import java.util.Comparator;

public class FileQueryComparator implements Comparator {

    private final String query;

    public FileQueryComparator(String query) {
        this.query = query.toLowerCase();
    }

    public int compareByQueryIndex(File f1, File f2) {
        Integer f1Index = f1.getName().toLowerCase().indexOf(query);
        // indexOf gives -1 when there is no match, so such files come first.
        Integer f2Index = f2.getName().toLowerCase().indexOf(query);
        return f1Index.compareTo(f2Index);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByQueryIndex((File) o1, (File) o2);
    }

}
