/*
 * Accepts files last modified before a cutoff of now minus the given number of days; the cutoff is
 * recomputed from the current time on every call.
 */
package app.sort;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

public class OlderThanFilter implements FileFilter {

    int days;

    public OlderThanFilter(int daysThreshold) {
        days = daysThreshold;
    }

    @Override
    public boolean accept(File pathname) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 0 - days);
        if (pathname.lastModified() < cal.getTimeInMillis()) {
            return true;
        } else {
            return false;
        }
    }

}
