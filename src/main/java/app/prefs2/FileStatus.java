/*
 * Immutable snapshot of one file's name, path, MIME type, size, hidden flag and modification time,
 * all fixed by the constructor.
 */
package app.prefs2;

import java.io.File;

public class FileStatus {

    private String name;
    private String path;
    private String mimeType;
    private long size;
    private boolean hidden;
    private long modified;
    
    public FileStatus(String name, String path, String mimeType, long size, boolean hidden, long modified) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.size = size;
        this.hidden = hidden;
        this.modified = modified;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getParent() {
        // Derived from path on each call; null when the path has no parent, e.g. "a.txt".
        return new File(this.path).getParent();
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public Boolean isVisible() {
        // Always the inverse of isHidden(), boxed as Boolean.
        return !hidden;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public long getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }
}
