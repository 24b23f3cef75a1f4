/*
 * Read-only SmbRandomAccessFile used as a SeekableSource, with position mapped to the file pointer
 * and seek and read passed straight through.
 */
package archive.cache;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import io.SeekableSource;

public class StreamSource extends SmbRandomAccessFile implements SeekableSource {

    public StreamSource(SmbFile stream) throws SmbException {
        // Opened in mode "r", so this source only supports reading.
        super(stream, "r");
    }

    @Override
    public long position() {
        return super.getFilePointer();
    }

    @Override
    public int readChunk(byte[] buffer, int length) throws SmbException {
        // readFully fills the whole request or throws SmbException, so returning length is
        // correct.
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
