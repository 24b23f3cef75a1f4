package access;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Random access to an archive on an SMB server (SMB1 or SMB2/3, by the file's context).
 */
public class DocumentAccess implements RandomAccessSource {

    private final SmbRandomAccessFile file;

    public DocumentAccess(SmbFile document, String mode) throws SmbException, MalformedURLException, UnknownHostException {
        this.file = new SmbRandomAccessFile(document, mode);
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        file.readFully(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
