package app.sort;

import app.archive.FileUtils;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * Search in an SMB folder: visible folders and archives whose name holds the query, in any
 * case.
 */
public class SmbFilter2 implements SmbFileFilter {

    private final String query;

    public SmbFilter2(String query) {
        this.query = query.toLowerCase();
    }

    @Override
    public boolean accept(SmbFile file) throws SmbException {
        String name = file.getName();
        if (file.isHidden() || !name.toLowerCase().contains(query)) return false;
        return file.isDirectory() || FileUtils.isArchiveFile(name);
    }
}
