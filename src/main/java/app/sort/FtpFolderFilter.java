package app.sort;

import net.socket.FtpEntry;
import net.socket.ItemFilter;

/**
 * Keeps the subfolders of an FTP folder whose name does not start with a dot.
 */
public class FtpFolderFilter implements ItemFilter {

    @Override
    public boolean accept(FtpEntry item) {
        return item != null && item.isDirectory() && !item.getName().startsWith(".");
    }
}
