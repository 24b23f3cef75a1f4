package supplied;

import access.RandomAccessSupplier;
import zip.ZipArchive;

/**
 * ZIP archive read through the sources that the supplier opens (SMB, FTP and content URIs).
 */
public class SuppliedZipArchive extends ZipArchive {
    public SuppliedZipArchive(String path, RandomAccessSupplier supplier) {
        super(path, supplier);
    }
}
