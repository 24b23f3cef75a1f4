/*
 * Gives the RAR reader its volumes from disk, starting with the file passed in and deriving each
 * following name from the one before.
 */
package local;

import com.github.junrar.volume.VolumeHelper;

import io.SeekableSource;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import maxZoom.EntryLoader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Volumes in local files; the next volume's name follows the archive's numbering.
 */
public class LocalFileEntryLoader implements EntryLoader {
    private final File file;

    public LocalFileEntryLoader(File file) {
        this.file = file;
    }

    @Override
    public ArchiveEntry createEntry(Archive archive, ArchiveEntry entry) {
        if (entry == null) {
            return new FileVolume(file);
        }
        // Old numbering applies when the main header lacks the new-numbering flag or the archive
        // is in the old format; junrar's VolumeHelper builds the name from it.
        boolean oldNumbering = !archive.getMainHeader().isNewNumbering() || archive.isOldFormat();
        // The cast expects entry to be a volume this loader made.
        return new FileVolume(new File(VolumeHelper.nextVolumeName(((FileVolume) entry).file.getAbsolutePath(), oldNumbering)));
    }

    private static class FileVolume implements ArchiveEntry {
        private final File file;

        FileVolume(File file) {
            this.file = file;
        }

        @Override
        public SeekableSource createSource() throws IOException {
            // Each call opens its own read-only handle, which close releases.
            final RandomAccessFile raf = new RandomAccessFile(file, "r");
            return new SeekableSource() {
                @Override
                public long position() throws IOException {
                    return raf.getFilePointer();
                }

                @Override
                public void seek(long position) throws IOException {
                    raf.seek(position);
                }

                @Override
                public int read() throws IOException {
                    return raf.read();
                }

                @Override
                public int read(byte[] buffer, int off, int len) throws IOException {
                    return raf.read(buffer, off, len);
                }

                @Override
                public int readChunk(byte[] buffer, int length) throws IOException {
                    // readFully either fills length bytes or throws, so the returned count always
                    // equals length.
                    raf.readFully(buffer, 0, length);
                    return length;
                }

                @Override
                public void close() throws IOException {
                    raf.close();
                }
            };
        }

        @Override
        public long getLength() {
            // Read from the file system on each call; File.length gives 0 for a file that does not
            // exist.
            return file.length();
        }
    }
}
