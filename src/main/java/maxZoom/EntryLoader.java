package maxZoom;

import java.io.IOException;

/**
 * Gives the volumes of an archive: the first when entry is null, else the one after entry.
 */
public interface EntryLoader {
    ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) throws IOException;
}
