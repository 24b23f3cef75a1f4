package access;

import net.socket.FtpClient;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random access to a file on an FTP server. Reads that follow each other go on in one transfer; a
 * read elsewhere ends it and starts another at the new offset. A transfer holds the client's
 * control connection until it ends, so one client serves one reader at a time.
 */
public class RarStreamReader implements RandomAccessSource {
    private final FtpClient client;
    private final String path;
    private final long length;
    private final int bufferSize;
    private InputStream stream;
    private long streamPosition;
    private long pointer;
    private boolean open = true;

    public RarStreamReader(FtpClient client, String path, long length, int bufferSize) {
        this.client = client;
        this.path = path;
        this.length = length;
        this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isValid() {
        return open && client.isConnected();
    }

    public long getFilePointer() {
        return pointer;
    }

    public void setFilePointer(long position) {
        pointer = position;
    }

    /**
     * Only moves the pointer: the next read starts the transfer there, and fails if it can't.
     */
    @Override
    public void seek(long position) throws IOException {
        pointer = position;
    }

    @Override
    public long length() {
        return length;
    }

    /**
     * The next byte, or -1 at the end of the file or when the transfer fails.
     */
    public int read() {
        byte[] one = new byte[1];
        try {
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int read(byte[] buffer, int off, int len) throws IOException {
        if (pointer >= length) {
            return -1;
        }
        if (stream == null || streamPosition != pointer) {
            restart();
        }
        int n = stream.read(buffer, off, (int) Math.min(len, length - pointer));
        if (n < 0) {
            throw new EOFException(path);
        }
        pointer += n;
        streamPosition += n;
        return n;
    }

    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public void readFully(byte[] buffer, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(buffer, off, len);
            if (n < 0) {
                throw new EOFException(path);
            }
            off += n;
            len -= n;
        }
    }

    private void restart() throws IOException {
        endTransfer();
        client.setRestartOffset(pointer);
        InputStream in = client.retrieveFileStream(path);
        if (in == null) {
            throw new IOException("transfer refused: " + client.getReplyString());
        }
        stream = new BufferedInputStream(in, bufferSize);
        streamPosition = pointer;
    }

    private void endTransfer() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
            // the server answers a transfer cut short too; that answer is read and let go
            client.completePendingCommand();
        }
    }

    @Override
    public void close() throws IOException {
        open = false;
        endTransfer();
    }
}
