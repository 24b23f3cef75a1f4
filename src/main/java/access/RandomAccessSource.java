package access;

import java.io.IOException;

/**
 * Random access to the bytes of an archive wherever it lies: a local file, a content URI, or a
 * file on an SMB or FTP server.
 */
public interface RandomAccessSource {
    long length() throws IOException;

    void seek(long position) throws IOException;

    void readFully(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
