package archive.cache;

import jcifs.smb.SmbFile;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

import java.net.MalformedURLException;

/**
 * Builds SmbFile-backed entries; later volumes get their names resolved from the previous entry's
 * path.
 */
public class VolumeFileEntryLoader implements EntryLoader {
    private final SmbFile file;

    public VolumeFileEntryLoader(SmbFile file) {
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
            // Creating a SmbFile from the resolved path can throw MalformedURLException, which
            // this method declares.
            SmbFile file = new SmbFile(resolved);
            return new VolumeFileEntry(archive, file);
        }
    }
}
