/*
 * Builds a new FileStatus array containing, in original order, only the entries whose getMimeType
 * text does not start with a dot and whose isVisible returns true.
 */
package app.sort;

import app.prefs2.FileStatus;

import java.util.ArrayList;
import java.util.Arrays;

public class VisiblePartFilter {

    private boolean isVisible(FileStatus subject) {
        if (subject.getMimeType().startsWith(".")) {
            return false;
        } else if (subject.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    public FileStatus[] filterVisible(FileStatus[] all) {
        ArrayList allArrayList = new ArrayList(Arrays.asList(all));
        // Going from the end backwards keeps the remaining indices valid while elements are
        // removed.
        for (int i = allArrayList.size() - 1; i >= 0; i--) {
            FileStatus subject = (FileStatus) allArrayList.get(i);
            if (!isVisible(subject)) {
                allArrayList.remove(subject);
            }
        }
        return (FileStatus[]) allArrayList.toArray(new FileStatus[allArrayList.size()]);
    }

}
