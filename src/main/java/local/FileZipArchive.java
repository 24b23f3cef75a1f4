/*
 * Reads a ZIP archive from a local path through read-only RandomAccessFile sources.
 */
package local;

import access.RandomAccessSource;
import access.RandomAccessSupplier;
import zip.ZipArchive;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * ZIP archive in a local file.
 */
public class FileZipArchive extends ZipArchive {
    public FileZipArchive(final String path) {
        super(path, new RandomAccessSupplier() {
            @Override
            public RandomAccessSource open() {
                try {
                    // Each call opens a new handle; a missing file is printed and gives null
                    // instead of an exception.
                    return new FileSource(path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }

    /**
     * Adds nothing, so RandomAccessFile's own methods serve as the source's.
     */
    private static class FileSource extends RandomAccessFile implements RandomAccessSource {
        FileSource(String path) throws FileNotFoundException {
            super(path, "r");
        }
    }
}
