package app.sort;

import app.tree.Node;

import java.util.Comparator;

/**
 * Orders nodes by their whole path, so at the same depth directories come before their sibling
 * leaves.
 */
public class PathComparator extends AlphanumComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareNodes((Node) o1, (Node) o2);
    }

    public int compareNodes(Node o1, Node o2) {
        return super.comparePaths(o1.getPath(), o2.getPath());
    }

}
