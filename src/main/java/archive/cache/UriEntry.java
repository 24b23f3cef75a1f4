/*
 * Holds a content Uri and its length; each createSource call opens a new ParcelFileSource for that
 * Uri.
 */
package archive.cache;

import android.net.Uri;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import io.SeekableSource;

public class UriEntry implements ArchiveEntry {
    private final Uri uri;
    private final Archive archive;
    /**
     * Set at construction and read only by getLength.
     */
    private long length;

    public UriEntry(Archive archive, Uri uri, long length) {
        this.archive = archive;
        this.uri = uri;
        this.length = length;
    }

    @Override
    public SeekableSource createSource() {
        return new ParcelFileSource(uri);
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public long getLength() {
        return length;
    }
}
