/*
 * Binds one remote path to an FtpClient and answers questions about it by delegating each call to
 * that client. The constructor splits the path once into parent directory and file name, which
 * existence checks and name-filtered listings pass alongside the full path. The boolean methods
 * turn IOException into false; the others let it propagate.
 */
package app.prefs2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.sort.NameFilter;
import net.socket.FtpClient;
import net.socket.FtpEntry;

public class ItemChooser {

    final FtpClient provider;
    final String path;
    final String parentPath;
    final String fileName;

    public ItemChooser(FtpClient vfp, String path) {
        this.provider = vfp;
        this.path = path;
        File f = new File(path);
        // For "/pub/a.txt" parentPath is "/pub" and fileName "a.txt"; a path with no separator
        // gives a null parentPath.
        this.parentPath = f.getParent();
        this.fileName = f.getName();
    }

    public FtpEntry getEntry() throws IOException {
        // A direct lookup comes first; only a null result falls back to scanning the parent
        // directory by name.
        FtpEntry item = provider.getEntry(getPath());
        if(item != null) return item;
        return findFirstEntry();
    }

    public String getFileName() {
        return fileName;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getPath() {
        return path;
    }

    public FtpClient getProvider() {
        return provider;
    }

    public boolean isAccessible() {
        try {
            if (provider.isDirectory(getPath())) return true;
            if (provider.fileExists(getParentPath(), getPath(), getFileName())) return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isDirectory() {
        try {
            if (provider.isDirectory(getPath())) return true;
        } catch (IOException ignore) {

        }
        return false;
    }

    public FtpEntry[] listEntries() throws IOException {
        return provider.listEntries(getPath());
    }

    public void remove() throws IOException {
        provider.deleteFile(getPath());
    }

    public boolean ensureExists() {
        try {
            if (provider.fileExists(getParentPath(), getPath(), getFileName())) return true;
            // When the existence check fails, opening a stream is the second test; the stream is
            // closed, then the transfer completed and the connection reset, before reporting true.
            InputStream i = provider.openInputStream(getPath());
            if(i != null) {i.close(); provider.completeTransfer(); provider.resetConnection(); return true;}
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public boolean renameTo(String newname) {
        try {
            return provider.rename(getPath(), newname);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private FtpEntry findFirstEntry() throws IOException {
        FtpEntry[] result = provider.listMatching(getParentPath(), new NameFilter(getFileName()));
        if (result.length > 0) return result[0];
        // With no name match an empty FtpEntry is returned rather than null.
        return new FtpEntry();
    }

}
