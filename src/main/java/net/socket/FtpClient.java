package net.socket;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The FTP client of the browser: an FTPClient that logs in with one call, answers path
 * questions and lists FtpEntry items.
 */
public class FtpClient extends FTPClient {

    private String host;
    private int port = FTP.DEFAULT_PORT;
    private String user;
    private String password;

    /**
     * Connects to host ("name" or "name:port"), logs in, and switches to passive binary
     * transfers. False when the server refuses the connection or the login.
     */
    public boolean connect(String host, String user, String password) throws IOException {
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            this.host = host.substring(0, colon);
            this.port = Integer.parseInt(host.substring(colon + 1));
        } else {
            this.host = host;
            this.port = FTP.DEFAULT_PORT;
        }
        this.user = user;
        this.password = password;
        return login();
    }

    private boolean login() throws IOException {
        if (isConnected()) disconnect();
        connect(host, port);
        if (!FTPReply.isPositiveCompletion(getReplyCode()) || !login(user == null || user.isEmpty() ? "anonymous" : user, password == null ? "" : password)) {
            disconnect();
            return false;
        }
        enterLocalPassiveMode();
        setFileType(FTP.BINARY_FILE_TYPE);
        return true;
    }

    /**
     * Drops the connection and logs in again to the same host, back in the same folder.
     */
    public void resetConnection() throws IOException {
        String dir = isConnected() ? getWorkingDirectory() : null;
        if (login() && dir != null) changeWorkingDirectory(dir);
    }

    /**
     * The folder the session is in, or null when the server does not answer.
     */
    public String getWorkingDirectory() {
        try {
            return printWorkingDirectory();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean exists(String path) throws IOException {
        return isDirectory(path) || getEntry(path) != null;
    }

    /**
     * A path is a folder when the server lets the session change into it; the working folder
     * is kept.
     */
    public boolean isDirectory(String path) throws IOException {
        String dir = printWorkingDirectory();
        boolean ok = changeWorkingDirectory(path);
        if (ok) changeWorkingDirectory(dir);
        return ok;
    }

    /**
     * True when name is listed in parent with the size of a file, or when path lists as a file.
     */
    public boolean fileExists(String parent, String path, String name) throws IOException {
        for (FtpEntry e : listEntries(parent))
            if (name.equals(e.getName()) && e.isFile()) return true;
        FtpEntry[] self = listEntries(path);
        return self.length == 1 && self[0].isFile() && !isDirectory(path);
    }

    /**
     * The entry of one path, or null when the server knows none.
     */
    public FtpEntry getEntry(String path) throws IOException {
        FTPFile file = mlistFile(path);
        if (file == null) return null;
        FtpEntry entry = new FtpEntry(file);
        entry.setPath(path);
        return entry;
    }

    /**
     * The listing of a path; for a file, the file alone.
     */
    public FtpEntry[] getEntries(String path) throws IOException {
        return listEntries(path);
    }

    public FtpEntry[] listEntries(String path) throws IOException {
        return listFiles(path, (FTPFileFilter) null);
    }

    public FtpEntry[] listEntries(String path, FTPFileFilter filter) throws IOException {
        return listFiles(path, filter);
    }

    public FtpEntry[] listFiltered(String path, FTPFileFilter filter) throws IOException {
        return listFiles(path, filter);
    }

    public FtpEntry[] listMatching(String path, FTPFileFilter filter) throws IOException {
        return listFiles(path, filter);
    }

    /**
     * Lists path as FtpEntry items, each kept when filter (if any) accepts it.
     */
    @Override
    public FtpEntry[] listFiles(String path, FTPFileFilter filter) throws IOException {
        ArrayList<FtpEntry> list = new ArrayList<>();
        for (FTPFile file : super.listFiles(path)) {
            if (file == null) continue;
            FtpEntry entry = new FtpEntry(file);
            if (filter == null || filter.accept(entry)) list.add(entry);
        }
        return list.toArray(new FtpEntry[0]);
    }

    /**
     * A stream over the remote file, or null when the server refuses it; the caller closes it
     * and calls completeTransfer.
     */
    public InputStream openInputStream(String path) throws IOException {
        return retrieveFileStream(path);
    }

    public void downloadFile(String path, OutputStream out) throws IOException {
        if (!retrieveFile(path, out)) throw new IOException(getReplyString());
        out.flush();
    }

    public void completeTransfer() throws IOException {
        completePendingCommand();
    }

    public void abortTransfer() throws IOException {
        abort();
    }
}
