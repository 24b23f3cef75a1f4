package archive.cache;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import io.SeekableSource;


/**
 * Read-only adapter from the volume reader to the archive's seekable source.
 */
public class VolumeFileSource extends SmbRandomAccessFile implements SeekableSource {

    public VolumeFileSource(SmbFile file) throws SmbException {
        super(file, "r");
    }

    @Override
    public long position() {
        return super.getFilePointer();
    }

    @Override
    public int readChunk(byte[] buffer, int length) throws SmbException {
        // readFully either fills length bytes or throws (SmbEndOfFileException at the end), so the
        // return value always equals length.
        super.readFully(buffer, 0, length);
        return length;
    }

    @Override
    public void seek(long position) {
        super.seek(position);
    }

    @Override
    public int read() throws SmbException {
        return super.read();
    }
}
