/*
 * Builds a new FileStatus array that drops every entry whose getMimeType text starts with a dot
 * and keeps the others in their original order.
 */
package app.sort;

import app.prefs2.FileStatus;

import java.util.ArrayList;
import java.util.Arrays;

public class HiddenFilter {

    private boolean isVisible(FileStatus subject) {
        if (subject.getMimeType().startsWith(".")) {
            return false;
        } else {
            return true;
        }
    }

    public FileStatus[] filterVisible(FileStatus[] all) {
        ArrayList allArrayList = new ArrayList(Arrays.asList(all));
        // Iterates from the last index down so removals never shift elements not yet visited.
        for (int i = allArrayList.size() - 1; i >= 0; i--) {
            FileStatus subject = (FileStatus) allArrayList.get(i);
            if (!isVisible(subject)) {
                allArrayList.remove(subject);
            }
        }
        return (FileStatus[]) allArrayList.toArray(new FileStatus[allArrayList.size()]);
    }

}
