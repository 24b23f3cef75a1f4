/*
 * Produces UriEntry objects for a single Uri; when asked for a following volume it returns a copy
 * of the previous entry with the same Uri and length, not a different file.
 */
package archive.cache;

import android.net.Uri;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

public class UriEntryLoader implements EntryLoader {
    private final Uri uri;
    private final long length;

    public UriEntryLoader(Uri uri, long length) {
        this.uri = uri;
        this.length = length;
    }

    @Override
    public ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) {
        if (entry == null) {
            return new UriEntry(archive, uri, length);
        } else {
            // The previous entry must be a UriEntry, or this cast throws ClassCastException.
            UriEntry uriEntry = (UriEntry) entry;
            return new UriEntry(archive, uriEntry.getUri(), uriEntry.getLength());
        }
    }
}
