package net.socket;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An FTP listing entry that also keeps the path it was listed under and the folder its
 * thumbnail is cached in.
 */
public class FtpEntry extends FTPFile {

    private String path;
    private String cacheDir;

    public FtpEntry() {
    }

    /**
     * Copies a listing entry of the client, with its permissions.
     */
    FtpEntry(FTPFile file) {
        setName(file.getName());
        setRawListing(file.getRawListing());
        setType(file.getType());
        setSize(file.getSize());
        setTimestamp(file.getTimestamp());
        setLink(file.getLink());
        setUser(file.getUser());
        setGroup(file.getGroup());
        setHardLinkCount(file.getHardLinkCount());
        for (int access = USER_ACCESS; access <= WORLD_ACCESS; access++)
            for (int perm = READ_PERMISSION; perm <= EXECUTE_PERMISSION; perm++)
                setPermission(access, perm, file.hasPermission(access, perm));
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }
}
