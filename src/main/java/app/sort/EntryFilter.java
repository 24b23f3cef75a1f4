package app.sort;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class EntryFilter implements jcifs.smb.SmbFileFilter {

    public EntryFilter() {

    }

    /**
     * Accepts only entries that are directories and not hidden.
     */
    @Override
    public boolean accept(SmbFile item) throws SmbException {
        if (item.isHidden()) {
            return false;
        } else if (item.isDirectory()) {
            return true;
        }
        return false;
    }

}
