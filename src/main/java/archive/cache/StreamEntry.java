package archive.cache;

import stream.ArchiveException;
import stream.Entry;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import io.SeekableSource;

/**
 * Entry backed by a stream Entry; opening its source can throw ArchiveException.
 */
public class StreamEntry implements ArchiveEntry {
    private final Archive archive;
    private final Entry volume;

    public StreamEntry(Archive archive, Entry volume) {
        this.archive = archive;
        this.volume = volume;
    }

    @Override
    public SeekableSource createSource() throws ArchiveException {
        return new StreamSource(volume);
    }

    public Entry getVolume() {
        return volume;
    }

    @Override
    public long getLength() {
        // Length errors are logged and reported as 0, which callers cannot tell apart from an
        // empty volume.
        try {
            return volume.length();
        } catch (ArchiveException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
