package app.sort;

import app.archive.FileUtils;
import net.socket.FtpEntry;
import net.socket.ItemFilter;

/**
 * Search in an FTP folder: folders and archives whose name holds the query, in any case, and
 * does not start with a dot.
 */
public class FtpFilter implements ItemFilter {

    private final String query;

    public FtpFilter(String query) {
        this.query = query.toLowerCase();
    }

    @Override
    public boolean accept(FtpEntry item) {
        if (item == null || item.getName().startsWith(".") || !item.getName().toLowerCase().contains(query)) return false;
        return item.isDirectory() || FileUtils.isArchiveFile(item.getName());
    }
}
