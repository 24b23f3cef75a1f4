package content;

import access.RandomAccessSource;
import app.reader.AppContextHolder;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Random access to the bytes behind a content URI, through a file descriptor that the content
 * resolver opens. When the URI can't be opened, the failure shows as a NullPointerException, as
 * the archives that read through it expect.
 */
public class UriAccess implements RandomAccessSource {
    private ParcelFileDescriptor descriptor;
    private final FileInputStream stream;
    private final FileChannel channel;

    public UriAccess(Uri uri) {
        try {
            descriptor = AppContextHolder.getContext().getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        stream = new FileInputStream(descriptor.getFileDescriptor());
        channel = stream.getChannel();
    }

    @Override
    public long length() throws IOException {
        return channel.size();
    }

    @Override
    public void seek(long position) throws IOException {
        channel.position(position);
    }

    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        ByteBuffer target = ByteBuffer.wrap(buffer, offset, length);
        while (target.hasRemaining()) {
            if (channel.read(target) < 0) {
                throw new EOFException();
            }
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
        stream.close();
        descriptor.close();
    }
}
