/*
 * Orders FtpEntry items by the earliest position of the query in their lower-cased name.
 */
package app.sort;

import net.socket.FtpEntry;

import java.util.Comparator;

public class ItemQueryComparator implements Comparator {

    private final String query;

    public ItemQueryComparator(String query) {
        this.query = query.toLowerCase();
    }

    public int compareByQueryIndex(FtpEntry f1, FtpEntry f2) {
        Integer f1Index = f1.getName().toLowerCase().indexOf(query);
        // Entries whose names lack the query get -1 and so sort ahead of every entry that contains
        // it.
        Integer f2Index = f2.getName().toLowerCase().indexOf(query);
        return f1Index.compareTo(f2Index);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByQueryIndex((FtpEntry) o1, (FtpEntry) o2);
    }

}
