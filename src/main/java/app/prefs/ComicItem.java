/*
 * Builds comic list rows from three sources (FileInfo records, FileEntry objects and FileMetadata)
 * and puts display text, cover and cache paths, page progress and view visibilities into one flat
 * object. Each constructor branches on type. Type 2 is a container whose reading progress comes
 * either from the record or from a PageIndexer lookup keyed by id. Other types get -1 page fields
 * and a cache path from resolveCachePath or the thumbnail directory. Items can be written to and
 * rebuilt from a Parcel, and applyProgress and applyPageInfo refresh their progress later.
 */
package app.prefs;

import app.prefs2.FileInfo;
import app.prefs2.FileMetadata;
import app.prefs2.StoragePaths;

import app.sort.ItemViewParams;

import app.archive.FileUtils;
import app.archive.PageIndexer;
import app.archive.UriUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * 漫画列表项数据类。
 */
public class ComicItem implements Cloneable, Parcelable {
    public String fileName;
    public String filePath;
    public boolean available;
    public String category;
    public String folder;
    /**
     * Serves both as the size passed to formatFileSize and as the key in the cover, folder and
     * cache paths and in PageIndexer lookups.
     */
    public long id;
    /**
     * 2 marks a container with page progress; the FileMetadata constructor also tells apart 0, 1,
     * 4, 5 and 6.
     */
    public int type;
    /**
     * Sources 1 and 4 send non-container items through resolveCachePath, and source 1 also gets an
     * on-disk existence check in the FileInfo constructor.
     */
    public int source;
    public int status;
    public boolean hasIcon;
    public boolean isContainer;
    /**
     * -1 when no progress is known; buildProgressText shows a [start-current] range only when this
     * is above 0.
     */
    public int startPage;
    public String pageText;
    public int currentPage;
    public int totalPages;
    public int pageIndex;
    public int rating;
    public float progress;
    public String summary;
    public String detailText;
    public String coverPath;
    public String folderPath;
    public String cachePath;
    public int iconRes;
    public int position;
    public int visibility;
    public boolean exists;
    public int menuVisibility;
    public int progressVisibility;
    public int placeholderRes;
    public boolean selected;
    public String tag;
    public int viewMode;

    /** 归档类型：0=未知, 1=ZIP, 2=RAR, 3=PDF, 4=7Z */
    public int archiveType;

    public ComicItem() {
        // 默认构造函数
    }

    /** 从 FileInfo 构造 */
    public ComicItem(FileInfo fileInfo, ItemViewParams itemViewParams, StoragePaths pathArgs, Context context) {
        String storagePath = pathArgs.storagePath;
        String filesPath = pathArgs.filesPath;
        String thumbnailPath = pathArgs.thumbnailPath;

        // The mapping is positional: title, author, url, thumbnail, size, width, height and
        // duration fill the name, path, category, folder, id, type, source and position slots.
        this.fileName = fileInfo.title;
        this.filePath = fileInfo.author;
        this.available = true;
        this.category = fileInfo.url;
        this.folder = fileInfo.thumbnail;
        this.id = fileInfo.size;
        this.type = fileInfo.width;
        this.source = fileInfo.height;
        this.status = 0;
        this.position = fileInfo.duration;

        // Runs after fileName and type are set, since it reads both.
        detectArchiveType();

        if (this.type == 2) {
            this.hasIcon = true;
            this.isContainer = true;
            // Progress comes straight from the record here, with no PageIndexer lookup.
            this.startPage = fileInfo.frames;
            this.pageText = fileInfo.codec;
            this.currentPage = fileInfo.bitrate;
            this.totalPages = fileInfo.channels;
            this.pageIndex = fileInfo.sampleRate;
            this.rating = fileInfo.volume;
            this.progress = fileInfo.ratio;
            // DateFormat.format accepts a Number as epoch milliseconds, so the boxed timestamp
            // formats directly; a new formatter is made per item, so no SimpleDateFormat instance
            // is shared.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd   HH:mm");
            this.summary = timeFormat.format(Long.valueOf(fileInfo.timestamp));
            // Must follow the page field assignments above, because buildProgressText reads
            // pageIndex, totalPages, startPage and currentPage.
            this.detailText = this.buildProgressText(context);
            this.coverPath = fileInfo.extra2;
            // Example: filesPath /f/, id 42 and name a.cbz give /f/42/a.cbz/.
            this.folderPath = filesPath + this.id + "/" + this.fileName + "/";
            this.cachePath = getThumbPath(context, this.id, storagePath, itemViewParams.thumbSize);
        } else {
            this.hasIcon = true;
            this.isContainer = false;
            this.startPage = -1;
            this.pageText = null;
            this.currentPage = -1;
            this.totalPages = -1;
            this.pageIndex = -1;
            this.rating = fileInfo.volume;
            this.progress = fileInfo.ratio;
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd   HH:mm");
            this.summary = timeFormat.format(Long.valueOf(fileInfo.timestamp));
            this.detailText = FileUtils.formatFileSize(context, this.id);
            this.coverPath = null;
            int localId = this.source;
            // Sources 1 and 4 look for a cached copy first; other sources build the path from the
            // category's thumbnail directory, so id 42 and name a.jpg give that directory plus
            // 42_a.jpg.
            if (localId == 1 || localId == 4) {
                this.folderPath = null;
                this.cachePath = resolveCachePath(context, localId, this.id, this.fileName, storagePath, itemViewParams.thumbSize, this.filePath, this.folder);
            } else {
                this.folderPath = FileUtils.buildThumbnailDir(thumbnailPath, this.category);
                this.cachePath = this.folderPath + this.id + "_" + this.fileName;
            }
        }

        this.menuVisibility = View.VISIBLE;
        if (this.type == 2) {
            this.progressVisibility = View.VISIBLE;
        } else {
            // INVISIBLE keeps the progress view's space in the layout, unlike the GONE used by the
            // FileMetadata constructor.
            this.progressVisibility = View.INVISIBLE;
        }
        this.visibility = View.VISIBLE;

        // Only source 1 is checked on disk; every other source is treated as present.
        if (this.source == 1) {
            File file = new File(this.filePath);
            this.exists = file.exists();
        } else {
            this.exists = true;
        }
        this.placeholderRes = 2131231035;
        this.sortOrder = fileInfo.type;
    }

    /** 从 FileEntry 构造 */
    public ComicItem(FileEntry entry, ItemViewParams itemViewParams, StoragePaths pathArgs, Context context) {
        // volume, chapter and pageNumber are unboxed into int fields, so the entry must have all
        // three set; FileEntry sets all three only for kind 11. Visibilities, exists,
        // placeholderRes and sortOrder are never assigned here, so they keep 0 (the value of
        // View.VISIBLE), false and 0.
        String storagePath = pathArgs.storagePath;
        String coverImagePath = pathArgs.coverImagePath;
        String filesPath = pathArgs.filesPath;
        String thumbnailPath = pathArgs.thumbnailPath;

        this.fileName = entry.label;
        this.filePath = entry.location;
        this.folder = entry.series;
        this.available = true;
        this.category = entry.author;
        this.id = entry.timestamp;
        this.type = entry.volume;
        this.source = entry.chapter;
        this.status = -1;
        this.position = entry.pageNumber;

        detectArchiveType();

        if (this.type == 2) {
            this.hasIcon = true;
            this.isContainer = true;
            // Progress is looked up by id in the progress database; when nothing loads, every page
            // field falls back to -1 or null and detailText stays null either way.
            PageIndexer indexer = new PageIndexer(context, itemViewParams.progressDb, this.id);
            if (indexer.isLoaded()) {
                this.startPage = indexer.chapterNo;
                this.pageText = indexer.chapterName;
                this.currentPage = indexer.viewPage;
                this.totalPages = indexer.fullPage;
                this.pageIndex = indexer.infoPage;
                this.rating = indexer.spread;
                this.progress = indexer.pageOffset;
                this.summary = indexer.viewday;
                this.detailText = null;
            } else {
                this.startPage = -1;
                this.pageText = null;
                this.currentPage = -1;
                this.totalPages = -1;
                this.pageIndex = -1;
                this.rating = -1;
                this.progress = -1;
                this.summary = null;
                this.detailText = null;
            }
            this.coverPath = coverImagePath + this.id;
            this.folderPath = filesPath + this.id + "/" + this.fileName + "/";
            this.cachePath = getThumbPath(context, this.id, storagePath, itemViewParams.thumbSize);
            // Set only when isFromNewStore() is true; applyProgress clears it again.
            if (indexer.isFromNewStore()) {
                this.updated = true;
            }
        } else if (this.type == 4) {
            this.hasIcon = true;
            this.isContainer = false;
            this.startPage = -1;
            this.pageText = null;
            this.currentPage = -1;
            this.totalPages = -1;
            this.pageIndex = -1;
            this.rating = -1;
            this.progress = -1;
            this.summary = null;
            this.detailText = null;
            this.coverPath = null;
            int localId = this.source;
            if (localId == 1 || localId == 4) {
                this.folderPath = null;
                this.cachePath = resolveCachePath(context, localId, this.id, this.fileName, storagePath, itemViewParams.thumbSize, this.filePath, this.folder);
            } else {
                this.folderPath = FileUtils.buildThumbnailDir(thumbnailPath, this.category);
                this.cachePath = this.folderPath + this.id + "_" + this.fileName;
            }
        } else {
            // Any other type gets no icon, no text and no paths.
            this.hasIcon = false;
            this.isContainer = false;
            this.startPage = -1;
            this.pageText = null;
            this.currentPage = -1;
            this.totalPages = -1;
            this.pageIndex = -1;
            this.rating = -1;
            this.progress = -1;
            this.summary = null;
            this.detailText = null;
            this.coverPath = null;
            this.folderPath = null;
            this.cachePath = null;
        }
    }

    /** 从 FileMetadata 构造 */
    public ComicItem(FileMetadata fileDirItem, boolean isFromTime, Context context, ItemViewParams itemViewParams, StoragePaths pathArgs) {
        String storagePath = pathArgs.storagePath;
        String coverImagePath = pathArgs.coverImagePath;
        String filesPath = pathArgs.filesPath;
        String thumbnailPath = pathArgs.thumbnailPath;

        this.fileName = fileDirItem.getName();
        this.filePath = fileDirItem.getPath();
        // available is taken from isHidden() as it stands and decides below whether any text or
        // paths are filled at all.
        this.available = fileDirItem.isHidden();
        this.category = fileDirItem.getMimeType();
        this.folder = fileDirItem.getChecksum();
        this.id = fileDirItem.getLastModified();
        this.type = fileDirItem.getDepth();
        this.source = fileDirItem.getKind();
        this.status = fileDirItem.getRank();
        // position comes from the view params here, not from the metadata.
        this.position = itemViewParams.hostKey;
        this.hasIcon = true;
        this.isContainer = false;

        // Only type 2 becomes a container; type 6 and any unlisted type get no icon.
        if (this.type == 0) {
            this.iconRes = 2131230910;
        } else if (this.type == 2) {
            this.iconRes = 2131230919;
            this.isContainer = true;
        } else if (this.type == 4) {
            this.iconRes = 2131230922;
        } else if (this.type == 6) {
            this.iconRes = 2131230920;
            this.hasIcon = false;
        } else {
            this.iconRes = 2131689517;
            this.hasIcon = false;
        }

        detectArchiveType();

        // Progress is read only for available containers when isFromTime is true. An available
        // container without isFromTime falls to the next branch and is handled like a plain file.
        if (this.available && this.isContainer && isFromTime) {
            PageIndexer indexer = new PageIndexer(context, itemViewParams.progressDb, this.id);
            if (indexer.isLoaded()) {
                this.startPage = indexer.chapterNo;
                this.pageText = indexer.chapterName;
                this.currentPage = indexer.viewPage;
                this.totalPages = indexer.fullPage;
                this.pageIndex = indexer.infoPage;
                this.rating = indexer.spread;
                this.progress = indexer.pageOffset;
                this.summary = indexer.viewday;
                // Loaded progress gets the full progress text; without it only the formatted size
                // is shown.
                this.detailText = buildProgressText(context);
            } else {
                this.startPage = -1;
                this.pageText = null;
                this.currentPage = -1;
                this.totalPages = -1;
                this.pageIndex = -1;
                this.rating = -1;
                this.progress = -1;
                this.summary = null;
                this.detailText = FileUtils.formatFileSize(context, this.id);
            }
            this.coverPath = coverImagePath + this.id;
            this.folderPath = filesPath + this.id + "/" + this.fileName + "/";
            this.cachePath = getThumbPath(context, this.id, storagePath, itemViewParams.thumbSize);
            if (indexer.isFromNewStore()) {
                this.updated = true;
            }
        } else if (this.available) {
            this.startPage = -1;
            this.pageText = null;
            this.currentPage = -1;
            this.totalPages = -1;
            this.pageIndex = -1;
            this.rating = -1;
            this.progress = -1;
            this.summary = null;
            this.detailText = FileUtils.formatFileSize(context, this.id);
            this.coverPath = null;
            int localId = this.source;
            if (localId == 1 || localId == 4) {
                this.folderPath = null;
                this.cachePath = resolveCachePath(context, localId, this.id, this.fileName, storagePath, itemViewParams.thumbSize, this.filePath, this.folder);
            } else {
                this.folderPath = FileUtils.buildThumbnailDir(thumbnailPath, this.category);
                this.cachePath = this.folderPath + this.id + "_" + this.fileName;
            }
        } else {
            this.startPage = -1;
            this.pageText = null;
            this.currentPage = -1;
            this.totalPages = -1;
            this.pageIndex = -1;
            this.rating = -1;
            this.progress = -1;
            this.summary = null;
            this.detailText = null;
            this.coverPath = null;
            this.folderPath = null;
            this.cachePath = null;
        }

        // Types 1 and 5 hide the row and mark it missing; every other type, unlisted ones
        // included, is visible and present.
        if (this.type == 0) {
            this.visibility = View.VISIBLE;
            this.exists = true;
        } else if (this.type == 1) {
            this.visibility = View.INVISIBLE;
            this.exists = false;
        } else if (this.type == 2) {
            this.visibility = View.VISIBLE;
            this.exists = true;
        } else if (this.type == 4) {
            this.visibility = View.VISIBLE;
            this.exists = true;
        } else if (this.type == 5) {
            this.visibility = View.INVISIBLE;
            this.exists = false;
        } else {
            this.visibility = View.VISIBLE;
            this.exists = true;
        }

        this.menuVisibility = View.VISIBLE;
        // Only the loaded-indexer branch assigns summary, so the progress view can show only for
        // containers with stored progress; GONE removes it from the layout.
        if (this.type == 2 && this.summary != null) {
            this.progressVisibility = View.VISIBLE;
        } else {
            this.progressVisibility = View.GONE;
        }

        // In layout mode 2 the menu of types 2, 4 and 5 is hidden unless showMenu is set, and
        // placeholderRes stays 0; other modes keep every menu visible and set the placeholder
        // resource.
        if (itemViewParams.layoutMode == 2) {
            if (this.type == 2 || this.type == 4 || this.type == 5) {
                if (itemViewParams.showMenu) {
                    // 保持可见
                } else {
                    this.menuVisibility = View.GONE;
                }
            }
        } else {
            this.placeholderRes = 2131231035;
        }
    }

    /** 检测归档文件类型，仅对压缩包（type=2）生效 */
    private void detectArchiveType() {
        // fileName is lowercased before the type check, so it must be non-null for every type.
        // Matching is by suffix: Vol1.CBZ gives 1, and a name with no match leaves archiveType
        // unchanged (0 on a new item).
        String lower = this.fileName.toLowerCase();
        if (this.type != 2) return;
        if (lower.endsWith(".zip") || lower.endsWith(".cbz")) {
            this.archiveType = 1;
        } else if (lower.endsWith(".rar") || lower.endsWith(".cbr")) {
            this.archiveType = 2;
        } else if (lower.endsWith(".pdf")) {
            this.archiveType = 3;
        } else if (lower.endsWith(".7z") || lower.endsWith(".cb7")) {
            this.archiveType = 4;
        }
    }

    /**
     * Reads the page fields, so callers set them first. Example: startPage 3, currentPage 7,
     * pageIndex 4 and totalPages 20 give the size, the percent, [3-7] and 5/20 on separate lines;
     * with startPage -1 the last line is 7/20.
     */
    private String buildProgressText(Context context) {
        String result = FileUtils.formatFileSize(context, this.id);
        result = result + "\n" + FileUtils.getProgressPercent(this.pageIndex, this.totalPages) + "%";
        if (this.startPage > 0) {
            result = result + "\n[" + this.startPage + "-" + this.currentPage + "]\n" + (this.pageIndex + 1) + "/" + this.totalPages;
        } else {
            result = result + "\n" + this.currentPage + "/" + this.totalPages;
        }
        return result;
    }

    // ---- 静态工具方法 ----

    /** 检查缓存目录，不存在则回退到原始路径 */
    public static String resolveCachePath(Context context, int sourceId, long timestamp, String title, String cacheBase, int cacheType, String filePath, String uriStr) {
        // Example: cacheBase /c/, cacheType 2, timestamp 1700 and title a.zip give
        // /c/2/1700_a.zip; if that file exists, it wins over every fallback.
        String cachePath = cacheBase + cacheType + "/" + timestamp + "_" + title;
        File cacheFile = new File(cachePath);
        if (cacheFile.exists()) {
            return cachePath;
        }
        // Source 4 prefers the stored URI string while it still resolves, then a document URI
        // built from filePath, then an empty string; other sources return filePath unchanged.
        if (sourceId == 4) {
            if (uriStr != null && !UriUtils.isUriBroken(context, Uri.parse(uriStr))) {
                return uriStr;
            } else {
                Uri uri = UriUtils.getDocumentUri(new File(filePath));
                if (uri != null) {
                    return uri.toString();
                }
                return "";
            }
        } else {
            return filePath;
        }
    }

    public static String getThumbPath(Context context, long timestamp, String cacheBase, int cacheType) {
        // getDimension returns pixels as a float, and the cast truncates it.
        int baseSize = (int) context.getResources().getDimension(2131165271);
        String path1 = cacheBase + "zip/" + timestamp;        // 原图
        String path2 = cacheBase + "zip/" + timestamp + "_s"; // 小图
        File file2 = new File(path2);
        // The _s image is used only when cacheType is at most the base size and that file exists.
        // For example, with base 120 and an existing _s file, cacheType 100 gives path2 and
        // cacheType 200 gives path1.
        return (cacheType > baseSize || !file2.exists()) ? path1 : path2;
    }

    // ---- 字段 ----
    public boolean updated;       // 进度/页码信息更新标记
    /**
     * Copied from FileInfo.type in the FileInfo constructor; the other constructors leave it 0
     * unless it is restored from a Parcel.
     */
    public int sortOrder;

    // ---- Cloneable ----
    @Override
    public ComicItem clone() throws CloneNotSupportedException {
        // Makes a shallow copy in which Strings are shared. The class is Cloneable, so super.clone
        // does not throw here even though the signature declares it.
        return (ComicItem) super.clone();
    }

    // ---- Parcelable 实现 ----
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel exactly, since a Parcel is read back by position;
        // booleans go out as bytes 1 or 0. selected, viewMode and updated are not written, so a
        // rebuilt item has them false or 0.
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeString(category);
        dest.writeString(folder);
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(archiveType);
        dest.writeInt(source);
        dest.writeInt(status);
        dest.writeInt(position);
        dest.writeByte((byte) (hasIcon ? 1 : 0));
        dest.writeByte((byte) (isContainer ? 1 : 0));
        dest.writeInt(iconRes);
        dest.writeInt(startPage);
        dest.writeString(pageText);
        dest.writeInt(currentPage);
        dest.writeInt(totalPages);
        dest.writeInt(pageIndex);
        dest.writeInt(rating);
        dest.writeFloat(progress);
        dest.writeString(summary);
        dest.writeString(detailText);
        dest.writeString(coverPath);
        dest.writeString(folderPath);
        dest.writeString(cachePath);
        dest.writeInt(menuVisibility);
        dest.writeInt(progressVisibility);
        dest.writeInt(visibility);
        dest.writeByte((byte) (exists ? 1 : 0));
        dest.writeInt(placeholderRes);
        dest.writeString(tag);
        dest.writeInt(sortOrder);
    }

    /**
     * Android looks up this static field to rebuild items, and arrays of them, from a Parcel.
     */
    public static final Creator<ComicItem> CREATOR = new Creator<ComicItem>() {
        @Override
        public ComicItem createFromParcel(Parcel in) {
            return new ComicItem(in);
        }

        @Override
        public ComicItem[] newArray(int size) {
            return new ComicItem[size];
        }
    };

    // ---- Parcelable 反序列化构造函数 ----
    public ComicItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Public, so an existing item can be refilled in place; it overwrites every parceled field and
     * leaves the rest as they were.
     */
    public void readFromParcel(Parcel in) {
        this.fileName = in.readString();
        this.filePath = in.readString();
        this.available = in.readByte() != 0;
        this.category = in.readString();
        this.folder = in.readString();
        this.id = in.readLong();
        this.type = in.readInt();
        this.archiveType = in.readInt();
        this.source = in.readInt();
        this.status = in.readInt();
        this.position = in.readInt();
        this.hasIcon = in.readByte() != 0;
        this.isContainer = in.readByte() != 0;
        this.iconRes = in.readInt();
        this.startPage = in.readInt();
        this.pageText = in.readString();
        this.currentPage = in.readInt();
        this.totalPages = in.readInt();
        this.pageIndex = in.readInt();
        this.rating = in.readInt();
        this.progress = in.readFloat();
        this.summary = in.readString();
        this.detailText = in.readString();
        this.coverPath = in.readString();
        this.folderPath = in.readString();
        this.cachePath = in.readString();
        this.menuVisibility = in.readInt();
        this.progressVisibility = in.readInt();
        this.visibility = in.readInt();
        this.exists = in.readByte() != 0;
        this.placeholderRes = in.readInt();
        this.tag = in.readString();
        this.sortOrder = in.readInt();
    }

    public void applyProgress(Context context, FileInfo fileInfo) {
        // Applies only when the record's size equals this item's id, the same key the FileInfo
        // constructor stores; otherwise nothing changes. Here summary takes extra1 rather than a
        // formatted timestamp.
        if (this.id == fileInfo.size) {
            this.startPage = fileInfo.frames;
            this.pageText = fileInfo.codec;
            this.currentPage = fileInfo.bitrate;
            this.totalPages = fileInfo.channels;
            this.pageIndex = fileInfo.sampleRate;
            this.rating = fileInfo.volume;
            this.progress = fileInfo.ratio;
            this.summary = fileInfo.extra1;
            // Rebuilt after the page fields so the text reflects the new values.
            this.detailText = this.buildProgressText(context);
            // 0 is the value of View.VISIBLE.
            this.progressVisibility = 0;
            this.updated = false;
        }
    }

    /**
     * No id check is made, so callers pass an indexer for this item's id. detailText,
     * progressVisibility and updated keep their earlier values.
     */
    public void applyPageInfo(Context context, PageIndexer indexer) {
        this.startPage = indexer.chapterNo;
        this.pageText = indexer.chapterName;
        this.currentPage = indexer.viewPage;
        this.totalPages = indexer.fullPage;
        this.pageIndex = indexer.infoPage;
        this.rating = indexer.spread;
        this.progress = indexer.pageOffset;
        this.summary = indexer.viewday;
    }
}
