package app.sort;

import app.archive.FileUtils;
import net.socket.FtpEntry;
import net.socket.ItemFilter;

/**
 * Keeps the pages of an FTP folder: image files whose name does not start with a dot.
 */
public class FtpDirFilter implements ItemFilter {

    @Override
    public boolean accept(FtpEntry item) {
        return item != null && item.isFile() && !item.getName().startsWith(".") && FileUtils.isImageFile(item.getName());
    }
}
