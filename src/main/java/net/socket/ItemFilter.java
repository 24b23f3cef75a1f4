package net.socket;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 * A filter over the entries of FtpClient listings; it can be handed to any FTPClient listing.
 */
public interface ItemFilter extends FTPFileFilter {

    boolean accept(FtpEntry item);

    @Override
    default boolean accept(FTPFile file) {
        return accept(file == null || file instanceof FtpEntry ? (FtpEntry) file : new FtpEntry(file));
    }
}
