package archive.cache;

import volume.DocumentException;
import volume.Document;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import io.SeekableSource;

/**
 * Entry backed by a volume Document; each call to createSource opens a new reader.
 */
public class VolumeFileEntry implements ArchiveEntry {
    private final Document file;
    private final Archive archive;

    public VolumeFileEntry(Archive archive, Document file) {
        this.archive = archive;
        this.file = file;
    }

    @Override
    public SeekableSource createSource() {
        return new VolumeFileSource(file);
    }

    public Document getFile() {
        return file;
    }

    @Override
    public long getLength() {
        // A failed length lookup is logged and reported as 0 rather than thrown.
        try {
            return file.length();
        } catch (DocumentException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
