package app.sort;

import app.label.Label;

import java.util.Comparator;

/**
 * Orders labels by name in natural path order.
 */
public class LabelComparator extends AlphanumComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareLabels((Label) o1, (Label) o2);
    }

    public int compareLabels(Label o1, Label o2) {
        return super.comparePaths(o1.getName(), o2.getName());
    }

}
