package archive.cache;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import io.SeekableSource;

import java.io.EOFException;

/**
 * Read-only adapter from the volume reader to the archive's seekable source.
 */
public class VolumeFileSource extends SmbRandomAccessFile implements SeekableSource {

    public VolumeFileSource(SmbFile file) {
        super(file, "r");
    }

    @Override
    public long position() {
        return super.getFilePointer();
    }

    @Override
    public int readChunk(byte[] buffer, int length) throws EOFException {
        // readFully either fills length bytes or throws EOFException, so the return value always
        // equals length.
        super.readFully(buffer, 0, length);
        return length;
    }

    @Override
    public void seek(long position) {
        super.seek(position);
    }

    @Override
    public int read() {
        return super.read();
    }
}
