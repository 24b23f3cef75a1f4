package app.sort;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * Keeps what an SMB folder shows in the browser: every entry that is not hidden.
 */
public class WebListFilter implements SmbFileFilter {

    @Override
    public boolean accept(SmbFile file) throws SmbException {
        return !file.isHidden();
    }
}
