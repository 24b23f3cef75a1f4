/*
 * Links an archive volume to its SmbFile, supplying VolumeFileSource readers and the volume
 * length; VolumeFileEntryLoader reads getFile to work out the next volume's name.
 */
package archive.cache;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import io.SeekableSource;

/**
 * Entry backed by a volume SmbFile; each call to createSource opens a new reader.
 */
public class VolumeFileEntry implements ArchiveEntry {
    private final SmbFile file;
    private final Archive archive;

    public VolumeFileEntry(Archive archive, SmbFile file) {
        this.archive = archive;
        this.file = file;
    }

    @Override
    public SeekableSource createSource() throws SmbException {
        return new VolumeFileSource(file);
    }

    public SmbFile getFile() {
        return file;
    }

    @Override
    public long getLength() {
        // An SmbException while reading the length is logged and 0 is returned instead.
        try {
            return file.length();
        } catch (SmbException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
