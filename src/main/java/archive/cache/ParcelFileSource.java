/*
 * Random-access reader over a content Uri: the constructor opens a file descriptor through the
 * ContentResolver, using the mode UriUtils picks, and wraps it in a FileInputStream whose
 * FileChannel does all reads. Position, seek and length all go to that channel, so every read
 * continues from the channel's current position. close releases the channel, then the stream, then
 * the descriptor.
 */
package archive.cache;

import app.archive.UriUtils;
import app.reader.AppContextHolder;
import io.SeekableSource;
import access.RandomAccessSource;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ParcelFileSource implements SeekableSource, RandomAccessSource {
    private FileInputStream stream;
    private FileChannel channel;
    private ParcelFileDescriptor descriptor;

    @Override
    public int read() {
        // Single-byte reads are not supported; callers must use the array methods.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        // Like FileChannel.read, this may return fewer than len bytes, or -1 at end of file.
        ByteBuffer buf = ByteBuffer.wrap(buffer, off, len);
        return channel.read(buf);
    }

    public ParcelFileSource(Uri uri) {
        Context context = AppContextHolder.getContext();
        ContentResolver resolver = context.getContentResolver();
        try {
            descriptor = resolver.openFileDescriptor(uri, UriUtils.getOpenMode(context, uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        stream = new FileInputStream(descriptor.getFileDescriptor());
        channel = stream.getChannel();
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    public void readInto(byte[] buffer, int off, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(buffer, off, length);
        // Unlike readFully, a short read is ignored here and the rest of the range keeps its old
        // contents.
        channel.read(buf);
    }

    @Override
    public void close() throws IOException {
        channel.close();
        stream.close();
        descriptor.close();
    }

    @Override
    public int readChunk(byte[] buffer, int length) throws IOException {
        // readFully fills the whole request or throws EOFException, so returning length is correct.
        readFully(buffer, 0, length);
        return length;
    }

    @Override
    public void seek(long position) throws IOException {
        channel.position(position);
    }

    @Override
    public long length() throws IOException {
        // Size of the underlying file as the channel reports it, independent of the current
        // position.
        return channel.size();
    }

    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public void readFully(byte[] buffer, int off, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(buffer, off, length);
        // Loops because one channel read may return fewer bytes than remain; for example, 100
        // requested can arrive as 60 and then 40.
        while (buf.hasRemaining()) {
            if (channel.read(buf) < 0) {
                throw new EOFException();
            }
        }
    }
}
