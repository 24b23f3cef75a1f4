/*
 * Wraps one SMB volume, reports its length, and opens a new StreamSource for random-access reads
 * on each createSource call.
 */
package archive.cache;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import io.SeekableSource;

/**
 * SmbFile backed by a stream SmbFile; opening its source can throw SmbException.
 */
public class StreamEntry implements ArchiveEntry {
    private final Archive archive;
    private final SmbFile volume;

    public StreamEntry(Archive archive, SmbFile volume) {
        this.archive = archive;
        this.volume = volume;
    }

    @Override
    public SeekableSource createSource() throws SmbException {
        return new StreamSource(volume);
    }

    public SmbFile getVolume() {
        return volume;
    }

    @Override
    public long getLength() {
        // An SmbException while reading the length is logged and 0 is returned instead.
        try {
            return volume.length();
        } catch (SmbException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
