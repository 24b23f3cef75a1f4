package archive.cache;

import stream.ReadException;
import stream.Entry;
import stream.ArchiveException;
import stream.SeekableReaderV2;
import io.SeekableSource;

/**
 * Read-only adapter from the stream reader to the archive's seekable source.
 */
public class StreamSource extends SeekableReaderV2 implements SeekableSource {

    public StreamSource(Entry stream) throws ArchiveException {
        super(stream, "r");
    }

    @Override
    public long position() {
        return super.getFilePointer();
    }

    @Override
    public int readChunk(byte[] buffer, int length) throws ReadException {
        // readFully fills the whole request or throws ReadException, so returning length is
        // correct.
        super.readFully(buffer, 0, length);
        return length;
    }

    @Override
    public void seek(long position) {
        super.setFilePointer(position);
    }

    @Override
    public int read() {
        return super.read();
    }
}
