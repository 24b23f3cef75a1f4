package archive.cache;

import app.prefs2.ItemChooser;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

import java.io.IOException;

/**
 * Builds FTP-backed entries for the first volume and for each following volume of a multi-volume
 * archive.
 */
public class FileEntryLoader implements EntryLoader {
    private final ItemChooser source;
    private final long length;
    private final int mode;

    public FileEntryLoader(ItemChooser source, long length, int mode) {
        this.source = source;
        this.length = length;
        this.mode = mode;
    }

    @Override
    public ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) throws IOException {
        // A null entry means the first volume, which uses the given file as is.
        if (entry == null) {
            return new FileEntry(archive, source, length, mode);
        } else {
            FileEntry fileEntry = (FileEntry) entry;
            // The plus-sign replacement applies to old-format archives or to headers without new
            // numbering.
            boolean replacePlus = !archive.getMainHeader().isNewNumbering() || archive.isOldFormat();
            String resolved = com.github.junrar.volume.VolumeHelper.nextVolumeName(fileEntry.getPath(), replacePlus);
            // The next volume keeps the same provider and only swaps the path; mode is reused from
            // the first volume, the length is the volume's own.
            ItemChooser file = new ItemChooser(source.getProvider(), resolved);
            // The size is asked on the connection the last volume's transfer holds: it ends first.
            archive.getSource().close();
            return new FileEntry(archive, file, file.getEntry().getSize(), mode);
        }
    }
}
