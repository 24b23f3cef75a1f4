/*
 * SMB directory filter: hidden entries are rejected first, then only directories pass, so plain
 * files never do.
 */
package app.sort;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbException;

public class DocumentFilter implements jcifs.smb.SmbFileFilter {

    public DocumentFilter() {

    }

    @Override
    public boolean accept(SmbFile dir) throws SmbException {
        if (dir.isHidden()) {
            return false;
        }
        if (dir.isDirectory()) {
            return true;
        }
        return false;
    }

}
