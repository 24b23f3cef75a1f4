/*
 * Accepts an FTP entry only when it is not null and its name equals the given name exactly, case
 * included.
 */
package app.sort;

import net.socket.FtpEntry;
import net.socket.ItemFilter;

/**
 * Keeps the FTP entries of one name.
 */
public class NameFilter implements ItemFilter {

    private final String name;

    public NameFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean accept(FtpEntry item) {
        return item != null && name.equals(item.getName());
    }
}
