package access;

import net.socket.FtpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random access to a file on an FTP server: each read goes on from a download started at the file
 * pointer (REST), and a move of the pointer starts a new download from there.
 */
public class RarStreamReader implements RandomAccessSource {

    private final FtpClient client;
    private final String path;
    private final long length;
    private final int bufferSize;
    private InputStream stream;
    private long streamPos;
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

    @Override
    public long length() {
        return length;
    }

    public long getFilePointer() {
        return pointer;
    }

    /** Moves the pointer only; the download starts from it at the next read. */
    public void setFilePointer(long position) {
        pointer = position;
    }

    /** Moves the pointer and starts the download from it at once, so a lost connection shows here. */
    @Override
    public void seek(long position) throws IOException {
        pointer = position;
        ensureStream();
    }

    /** The next byte, or -1 at the end of the file or when the server can't be read. */
    public int read() {
        try {
            ensureStream();
            int b = stream.read();
            if (b >= 0) {
                pointer++;
                streamPos++;
            }
            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Up to count bytes, as many as the download gives at once; -1 at the end of the file. */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        ensureStream();
        int n = stream.read(buffer, offset, count);
        if (n > 0) {
            pointer += n;
            streamPos += n;
        }
        return n;
    }

    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int count) throws IOException {
        ensureStream();
        int done = 0;
        while (done < count) {
            int n = stream.read(buffer, offset + done, count - done);
            if (n < 0) {
                throw new IOException("end of " + path + " at " + pointer);
            }
            done += n;
            pointer += n;
            streamPos += n;
        }
    }

    @Override
    public void close() throws IOException {
        open = false;
        closeStream();
    }

    private void ensureStream() throws IOException {
        if (!open) {
            throw new IOException(path + " is closed");
        }
        if (stream != null && streamPos == pointer) {
            return;
        }
        closeStream();
        client.setRestartOffset(pointer);
        InputStream in = client.retrieveFileStream(path);
        if (in == null) {
            throw new IOException("RETR " + path + ": " + client.getReplyString());
        }
        stream = new BufferedInputStream(in, bufferSize);
        streamPos = pointer;
    }

    private void closeStream() throws IOException {
        if (stream != null) {
            InputStream in = stream;
            stream = null;
            in.close();
            // A download left before its end is answered with an error reply; either way the
            // control connection is free again.
            client.completePendingCommand();
        }
    }
}
