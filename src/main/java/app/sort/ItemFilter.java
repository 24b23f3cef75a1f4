/*
 * FTP listing filter that rejects null entries and dot-prefixed names. Non-directories then pass,
 * while directories pass only with a null or empty getLink or a true hasPermission(0, 0).
 */
package app.sort;

import net.socket.FtpEntry;

public class ItemFilter implements net.socket.ItemFilter {

    @Override
    public boolean accept(FtpEntry item) {
        if (item == null) {
            return false;
        }
        if (item.getName().startsWith(".")) {
            return false;
        }
        if (item.isDirectory()) {
            if (item.getLink() == null || item.getLink().isEmpty() || item.hasPermission(0, 0)) {
                return true;
            }
            return false;
        }
        return true;
    }

}
