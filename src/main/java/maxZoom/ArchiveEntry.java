package maxZoom;

import io.SeekableSource;

import java.io.IOException;

/**
 * One volume of a RAR archive.
 */
public interface ArchiveEntry {
    SeekableSource createSource() throws IOException;

    long getLength();
}
