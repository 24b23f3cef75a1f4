package archive.cache;

import stream.Entry;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

import java.net.MalformedURLException;

/**
 * Builds stream-backed entries; the first volume uses the given Entry and later ones resolve
 * sibling names.
 */
public class StreamEntryLoader implements EntryLoader {
    private final Entry volume;

    public StreamEntryLoader(Entry volume) {
        this.volume = volume;
    }

    @Override
    public ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) throws MalformedURLException {
        if (entry == null) {
            return new StreamEntry(archive, volume);
        } else {
            StreamEntry streamEntry = (StreamEntry) entry;
            // Plus signs are replaced for old-format archives or for headers without new
            // numbering.
            boolean replacePlus = !archive.getMainHeader().isNewNumbering() || archive.isOldFormat();
            String resolved = com.github.junrar.volume.VolumeHelper.nextVolumeName(streamEntry.getVolume().getPath(), replacePlus);
            Entry volume = new Entry(resolved);
            return new StreamEntry(archive, volume);
        }
    }
}
