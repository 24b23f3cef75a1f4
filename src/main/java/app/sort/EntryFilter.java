package app.sort;

import app.entry.ArchiveException;
import app.entry.Entry;

public class EntryFilter implements app.entry.EntryFilter {

    public EntryFilter() {

    }

    /**
     * Accepts only entries that are directories and not hidden.
     */
    @Override
    public boolean accept(Entry item) throws ArchiveException {
        if (item.isHidden()) {
            return false;
        } else if (item.isDirectory()) {
            return true;
        }
        return false;
    }

}
