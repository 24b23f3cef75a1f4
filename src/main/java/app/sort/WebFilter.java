package app.sort;

import app.archive.FileUtils;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * Keeps the visible archives of an SMB folder.
 */
public class WebFilter implements SmbFileFilter {

    @Override
    public boolean accept(SmbFile file) throws SmbException {
        return !file.isHidden() && file.isFile() && FileUtils.isArchiveFile(file.getName());
    }
}
