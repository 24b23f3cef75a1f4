/*
 * Adapts RarStreamReader, built from an FTP client, path, length and retry value, to
 * SeekableSource by mapping position and seek onto its file pointer.
 */
package archive.cache;

import net.socket.FtpClient;
import io.SeekableSource;
import access.RarStreamReader;

import java.io.IOException;

public class SeekableFile extends RarStreamReader implements SeekableSource {

    public SeekableFile(FtpClient client, String path, long length, int retry) {
        super(client, path, length, retry);
    }

    @Override
    public long position() {
        return super.getFilePointer();
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public int readChunk(byte[] buffer, int length) throws IOException {
        // Returns the requested length and relies on readFully to fill the whole range.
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
