package app.prefs2;

/**
 * The folders a list item's files go to, handed to ComicItem: the thumbnail cache
 * (storagePath), the covers (coverImagePath), the unpacked books (filesPath, per book id) and
 * the single-image thumbnails (thumbnailPath, per folder). Callers fill it from PathUtils.
 */
public class StoragePaths {
    public final String storagePath;
    public final String coverImagePath;
    public final String filesPath;
    public final String thumbnailPath;

    public StoragePaths(String storagePath, String coverImagePath, String filesPath, String thumbnailPath) {
        this.storagePath = storagePath;
        this.coverImagePath = coverImagePath;
        this.filesPath = filesPath;
        this.thumbnailPath = thumbnailPath;
    }
}
