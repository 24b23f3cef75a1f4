/*
 * Orders junrar FileHeader entries by getFileName using comparePaths, so at each level a path that
 * continues deeper precedes one that ends.
 */
package app.sort;

import com.github.junrar.rarfile.FileHeader;

import java.util.Comparator;

public class PathComparator extends AlphanumComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareNodes((FileHeader) o1, (FileHeader) o2);
    }

    public int compareNodes(FileHeader o1, FileHeader o2) {
        return super.comparePaths(o1.getFileName(), o2.getFileName());
    }

}
