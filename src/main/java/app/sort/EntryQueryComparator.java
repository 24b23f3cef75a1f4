/*
 * Ranks SmbFile entries by how early a query, lower-cased once in the constructor, occurs in their
 * lower-cased name.
 */
package app.sort;

import jcifs.smb.SmbFile;

import java.util.Comparator;

public class EntryQueryComparator implements Comparator {

    private final String query;

    public EntryQueryComparator(String query) {
        this.query = query.toLowerCase();
    }

    public int compareByQueryIndex(SmbFile f1, SmbFile f2) {
        Integer f1Index = f1.getName().toLowerCase().indexOf(query);
        // indexOf returns -1 for no match, which sorts before index 0.
        Integer f2Index = f2.getName().toLowerCase().indexOf(query);
        return f1Index.compareTo(f2Index);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByQueryIndex((SmbFile) o1, (SmbFile) o2);
    }

}
