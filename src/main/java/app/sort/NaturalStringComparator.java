/*
 * Comparator for String elements that applies the inherited comparePaths natural order; the
 * override only forwards to the parent.
 */
package app.sort;

import java.util.Comparator;

public class NaturalStringComparator extends AlphanumComparator implements Comparator {

    @Override
    public int comparePaths(String a, String b) {
        return super.comparePaths(a, b);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return comparePaths((String) o1, (String) o2);
    }

}
