package access;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Random access to an archive on an SMB share, over SMB1 or SMB2/3 as the file's context speaks.
 */
public class DocumentAccess extends SmbRandomAccessFile implements RandomAccessSource {
    public DocumentAccess(SmbFile file, String mode) throws SmbException {
        super(file, mode);
    }
}
