package archive.cache;

import volume.Document;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

import java.net.MalformedURLException;

/**
 * Builds Document-backed entries; later volumes get their names resolved from the previous entry's
 * path.
 */
public class VolumeFileEntryLoader implements EntryLoader {
    private final Document file;

    public VolumeFileEntryLoader(Document file) {
        this.file = file;
    }

    @Override
    public ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) throws MalformedURLException {
        if (entry == null) {
            return new VolumeFileEntry(archive, file);
        } else {
            VolumeFileEntry fileEntry = (VolumeFileEntry) entry;
            // Same numbering rule as the FTP loader: plus signs are replaced for old format or for
            // headers without new numbering.
            boolean replacePlus = !archive.getMainHeader().isNewNumbering() || archive.isOldFormat();
            String resolved = com.github.junrar.volume.VolumeHelper.nextVolumeName(fileEntry.getFile().getPath(), replacePlus);
            // Creating a Document from the resolved path can throw MalformedURLException, which
            // this method declares.
            Document file = new Document(resolved);
            return new VolumeFileEntry(archive, file);
        }
    }
}
