/*
 * Creates the entries that walk a multi-volume archive over SMB, one StreamEntry per volume, each
 * following on from the one before it.
 */
package archive.cache;

import jcifs.smb.SmbFile;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

import java.net.MalformedURLException;

/**
 * Builds stream-backed entries; the first volume uses the given SmbFile and later ones resolve
 * sibling names.
 */
public class StreamEntryLoader implements EntryLoader {
    private final SmbFile volume;

    public StreamEntryLoader(SmbFile volume) {
        this.volume = volume;
    }

    @Override
    public ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) throws MalformedURLException {
        if (entry == null) {
            return new StreamEntry(archive, volume);
        } else {
            // The previous entry must be a StreamEntry; any other type makes this cast throw
            // ClassCastException.
            StreamEntry streamEntry = (StreamEntry) entry;
            // Plus-sign replacement is requested when the main header lacks new volume numbering
            // or the archive is in the old format.
            boolean replacePlus = !archive.getMainHeader().isNewNumbering() || archive.isOldFormat();
            String resolved = com.github.junrar.volume.VolumeHelper.nextVolumeName(streamEntry.getVolume().getPath(), replacePlus);
            SmbFile volume = new SmbFile(resolved);
            return new StreamEntry(archive, volume);
        }
    }
}
