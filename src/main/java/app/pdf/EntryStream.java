package app.pdf;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a document on an SMB server in order, for pdfium. The server is asked for blocks of
 * 64 KiB; readAhead more blocks are buffered at once when the whole document is to be walked.
 */
public class EntryStream extends InputStream {
    private static final int BLOCK = 64 * 1024;
    private final InputStream in;

    public EntryStream(SmbFile entry, int readAhead) throws SmbException {
        in = new BufferedInputStream(entry.openInputStream(), BLOCK * (1 + Math.max(0, readAhead)));
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    /** Closes the server file; a failure is only logged, the document is done with either way. */
    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
