/*
 * Describes one entry of a file list, with four kinds. Kinds 10 and 20 are directory headers with
 * drawable icons, 11 is filled from a TransferInfo record, and 21 from a file on disk plus a
 * count. For kinds 11 and 21, the image is an index file under the thumb cache, named by the
 * entry's length, when that file exists; otherwise a fallback is used. updateState later
 * recomputes isDirectory from the kind.
 */
package app.prefs;

import app.prefs2.TransferInfo;
import app.reader.AppContextHolder;
import app.reader.PathUtils;
import app.sort.VisibleFileFilter;

import java.io.File;

public class FileEntry {
    public Integer rank;
    public int kind;
    public String title, subtitle;
    public String filePath, imageUri;
    public Boolean isDirectory, isSpecial;
    public String indexPath, targetPath;

    /**
     * Set only for kind 11; ComicItem unboxes volume, chapter and pageNumber, and kind 21 sets
     * only chapter.
     */
    public Integer sourceId;
    public String label;
    public String location;
    public String author;
    public String series;
    public long timestamp;
    public Integer volume;
    public Integer chapter;
    public Integer pageNumber;


    public FileEntry(String title, int count, String filePath, String filePathNoExt, int kind, TransferInfo data) {
        this.kind = kind;
        this.title = title;
        // Computed for every kind, though only kinds 11 and 21 use it.
        String cacheRoot = PathUtils.getThumbPath(AppContextHolder.getContext());
        // A kind other than 10, 11, 20 and 21 keeps only kind and title; every other field stays
        // null or 0.
        if (kind == 10) {
            this.isSpecial = true;
            this.filePath = null;
            this.isDirectory = true;
            this.imageUri = "drawable://2131230904";
            this.subtitle = title;
        } else if (kind == 11) {
            this.isSpecial = false;
            this.filePath = data.path;
            this.isDirectory = new File(data.path).isDirectory();
            int childCount = 0;
            // Children are counted only for progress 0 with retries 1 on an existing directory;
            // listFiles returns null on an I/O error, which leaves the count at 0.
            if (data.progress == 0) {
                if (data.retries == 1) {
                    File folderFile = new File(data.path);
                    if (folderFile.isDirectory()) {
                        File[] files = folderFile.listFiles(new VisibleFileFilter());
                        if (files != null) {
                            childCount = files.length;
                        }
                    }
                }
                this.imageUri = "drawable://2131689540";
                this.targetPath = null;
                this.indexPath = null;
            } else if (data.progress == 2) {
                // Progress 2 uses the index file or else mimeType, while progress 4 also swaps in
                // a drawable for large files; unlisted progress values get a fixed drawable.
                this.imageUri = pickExistingIndex(cacheRoot, data.length, data.mimeType);
                this.targetPath = data.mimeType;
                this.indexPath = cacheRoot + "index/" + data.length;
            } else if (data.progress == 4) {
                this.imageUri = pickCoverImage(cacheRoot, data.length, data.mimeType);
                this.targetPath = data.mimeType;
                this.indexPath = cacheRoot + "index/" + data.length;
            } else {
                this.imageUri = "drawable://2131230920";
                this.targetPath = null;
                this.indexPath = null;
            }
            // Example: name Comics with 12 visible children gives Comics, a line break, then 12;
            // with none, it is just the name.
            if (childCount > 0) {
                this.subtitle = data.name + "\n" + String.valueOf(childCount);
            } else {
                this.subtitle = data.name;
            }
            this.sourceId = data.state;
            this.label = data.name;
            this.location = data.path;
            this.author = data.url;
            this.series = data.title;
            this.timestamp = data.length;
            this.volume = data.progress;
            this.chapter = data.retries;
            this.pageNumber = data.priority;
            this.rank = data.count;
        } else if (kind == 20) {
            this.isSpecial = true;
            this.filePath = null;
            this.isDirectory = true;
            this.imageUri = "drawable://2131689472";
            this.targetPath = null;
            this.indexPath = null;
            this.subtitle = title;
        } else if (kind == 21) {
            this.isSpecial = false;
            this.filePath = filePath;
            this.isDirectory = true;
            // File.length() is 0 for a missing file, so that case looks up index/0.
            File entryFile = new File(filePathNoExt);
            this.imageUri = pickCoverImage(cacheRoot, entryFile.length(), entryFile.getPath());
            this.targetPath = entryFile.getPath();
            this.indexPath = cacheRoot + "index/" + entryFile.length();
            this.subtitle = title + "\n" + String.valueOf(count);
            this.chapter = 1;
        }
    }

    /**
     * Example: with no index file, length 20000000 exceeds 10485760 and gets the drawable, while
     * length 5000 returns fallbackImage.
     */
    private String pickCoverImage(String cacheRoot, long fileLength, String fallbackImage) {
        String indexPath = cacheRoot + "index/" + fileLength;
        if (new File(indexPath).exists()) {
            return indexPath;
        }
        if (fileLength > 10485760) {
            return "drawable://2131230885";
        }
        return fallbackImage;
    }

    private String pickExistingIndex(String cacheRoot, long fileLength, String fallbackImage) {
        String indexPath = cacheRoot + "index/" + fileLength;
        if (new File(indexPath).exists()) {
            return indexPath;
        }
        return fallbackImage;
    }

    /**
     * Flag 1 recomputes isDirectory for each kind, reading the disk again for kind 11, and leaves
     * an unlisted kind as it was; any other flag leaves only kind 10 as a directory.
     */
    public void updateState(int flag) {
        if (flag == 1) {
            if (this.kind == 10) {
                this.isDirectory = true;
            } else if (this.kind == 11) {
                this.isDirectory = new File(this.filePath).isDirectory();
            } else if (this.kind == 20) {
                this.isDirectory = true;
            } else if (this.kind == 21) {
                this.isDirectory = true;
            }
        } else if (this.kind == 10) {
            this.isDirectory = true;
        } else {
            this.isDirectory = false;
        }
    }
}
