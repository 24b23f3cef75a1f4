package app.prefs2;

/**
 * One step of a copy or move job. type 0 is a folder to create, 1 a file to copy from srcPath to
 * dstPath, and 2 the selected folder itself.
 */
public class FileEntry {
    public int type;
    public String name;
    public String srcPath;
    public String dstPath;

    public FileEntry(int type, String name, String srcPath, String dstPath) {
        this.type = type;
        this.name = name;
        this.srcPath = srcPath;
        this.dstPath = dstPath;
    }
}
