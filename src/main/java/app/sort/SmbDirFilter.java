package app.sort;

import app.archive.FileUtils;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * Keeps the pages of an SMB folder: visible image files.
 */
public class SmbDirFilter implements SmbFileFilter {

    @Override
    public boolean accept(SmbFile file) throws SmbException {
        return !file.isHidden() && file.isFile() && FileUtils.isImageFile(file.getName());
    }
}
