/*
 * FTP listing filter that passes an FtpEntry only when isDirectory returns true, rejecting files.
 */
package app.sort;

import net.socket.FtpEntry;
import net.socket.ItemFilter;

public class DirectoryFilter2 implements ItemFilter {

    public DirectoryFilter2() {

    }

    @Override
    public boolean accept(FtpEntry file) {
        if (file.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

}
