/*
 * Wraps junrar's Archive and feeds it volumes from an EntryLoader through its own VolumeManager,
 * Volume and byte channel classes. Every read junrar makes goes through SourceChannel, which
 * either records the bytes read while headers are scanned or answers reads from the ranges given
 * back to restoreHeaders. initHeaders or restoreHeaders must succeed before getEntries,
 * getMainHeader, isOldFormat or extract, because these call the junrar archive those methods
 * create. Whenever junrar opens a volume, currentEntry and source are set to it.
 */
package maxZoom;

import com.github.junrar.UnrarCallback;
import com.github.junrar.exception.BadRarArchiveException;
import com.github.junrar.exception.CorruptHeaderException;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.MainHeaderNullException;
import com.github.junrar.exception.NotRarArchiveException;
import com.github.junrar.exception.RarException;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.rarfile.MainHeader;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeManager;

import exception.PhotoException;
import io.SeekableSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A RAR archive read by junrar through the volumes that an EntryLoader gives. What the header
 * scan reads can be kept as bytes and restored later, so that an archive opened again finds its
 * headers there and reads only the entries' data from its source.
 */
public class Archive {
    private final EntryLoader entryLoader;
    private final UnrarCallback callback;
    /**
     * Null until headers are read, and again after a failed read or restore.
     */
    private com.github.junrar.Archive rar;
    private ArchiveEntry currentEntry;
    protected SeekableSource source;
    /**
     * Records of a long position, an int length and that many bytes, in the order they were read.
     */
    private byte[] headerBytes;
    /** What the header scan reads, as position, length and bytes; null outside a scan. */
    private DataOutputStream recording;
    private ByteArrayOutputStream recorded;
    /** Restored ranges, as positions and bytes; null outside a restore. */
    private ArrayList<Long> restoredAt;
    private ArrayList<byte[]> restored;

    public Archive(EntryLoader entryLoader, UnrarCallback callback) {
        this.entryLoader = entryLoader;
        this.callback = callback;
    }

    public void open() throws IOException, PhotoException {
        initHeaders();
    }

    /**
     * Reads the headers from the first volume.
     */
    public void initHeaders() throws IOException, PhotoException {
        // Recording is set up before junrar's constructor because that constructor scans the
        // headers through the channel; the finally clears it so later extraction is not recorded.
        recorded = new ByteArrayOutputStream();
        recording = new DataOutputStream(recorded);
        try {
            rar = new com.github.junrar.Archive(new EntryVolumes(), callback, null);
            // Only set once the scan succeeds; a failure keeps the previous bytes.
            headerBytes = recorded.toByteArray();
        } catch (RarException e) {
            rar = null;
            // A RarException becomes a PhotoException with a mapped type; an IOException passes
            // through unchanged.
            throw new PhotoException(typeOf(e), e);
        } finally {
            recording = null;
        }
    }

    /**
     * Reads the headers from bytes that getHeaderBytes gave; when they don't restore, the archive
     * has no headers afterwards.
     */
    public void restoreHeaders(byte[] bytes) {
        restoredAt = new ArrayList<>();
        restored = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Parses the records written by the scan; a truncated record throws and leaves the
            // archive without headers.
            while (in.available() > 0) {
                restoredAt.add(in.readLong());
                byte[] range = new byte[in.readInt()];
                in.readFully(range);
                restored.add(range);
            }
            rar = new com.github.junrar.Archive(new EntryVolumes(), callback, null);
            headerBytes = bytes;
        } catch (IOException | RarException | RuntimeException e) {
            e.printStackTrace();
            rar = null;
        } finally {
            // Cleared so that reads after the restore, such as extraction, go to the source.
            restoredAt = null;
            restored = null;
        }
    }

    public boolean hasHeaders() {
        // False also when the archive opened but lists no files.
        return rar != null && !rar.getFileHeaders().isEmpty();
    }

    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    public ArrayList<FileHeader> getEntries() {
        // A copy, so callers may change it without touching junrar's list.
        return new ArrayList<>(rar.getFileHeaders());
    }

    public MainHeader getMainHeader() {
        return rar.getMainHeader();
    }

    public boolean isOldFormat() {
        return rar.isOldFormat();
    }

    /**
     * Synchronized so calls on one archive extract one at a time; the output is closed even when
     * extraction fails, and a close error is only printed.
     */
    public synchronized void extract(BaseBlock node, OutputStream out, String filePath, boolean closeOutput) throws PhotoException {
        try {
            rar.extractFile((FileHeader) node, out);
        } catch (RarException e) {
            throw new PhotoException(typeOf(e), e);
        } finally {
            if (closeOutput) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the whole entry in memory.
     */
    public byte[] readBytes(FileHeader entry) throws PhotoException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        extract(entry, out, null, true);
        return out.toByteArray();
    }

    public ArchiveEntry getCurrentEntry() {
        return currentEntry;
    }

    public EntryLoader getEntryLoader() {
        return entryLoader;
    }

    public SeekableSource getSource() {
        return source;
    }

    /**
     * CRC failures map to crcError, header and format failures to badRarArchive, anything else to
     * unkownError.
     */
    private static PhotoException.ErrorType typeOf(RarException e) {
        if (e instanceof CrcErrorException) {
            return PhotoException.ErrorType.crcError;
        }
        if (e instanceof BadRarArchiveException || e instanceof CorruptHeaderException
                || e instanceof NotRarArchiveException || e instanceof MainHeaderNullException) {
            return PhotoException.ErrorType.badRarArchive;
        }
        return PhotoException.ErrorType.unkownError;
    }

    /**
     * Hands junrar the loader's volumes.
     */
    private class EntryVolumes implements VolumeManager {
        @Override
        public Volume nextVolume(com.github.junrar.Archive archive, Volume last) throws IOException {
            // Passes the previous volume's entry so the loader can name the next one; the cast
            // expects last to come from this manager.
            final ArchiveEntry entry = entryLoader.createEntry(Archive.this, last == null ? null : ((EntryVolume) last).entry);
            return new EntryVolume(archive, entry);
        }
    }

    private class EntryVolume implements Volume {
        private final com.github.junrar.Archive archive;
        private final ArchiveEntry entry;

        EntryVolume(com.github.junrar.Archive archive, ArchiveEntry entry) {
            this.archive = archive;
            this.entry = entry;
        }

        @Override
        public SeekableReadOnlyByteChannel getChannel() throws IOException {
            // Each channel opened gives a new source and makes it and its entry the current ones.
            currentEntry = entry;
            source = entry.createSource();
            return new SourceChannel();
        }

        @Override
        public long getLength() {
            return entry.getLength();
        }

        @Override
        public com.github.junrar.Archive getArchive() {
            return archive;
        }
    }

    /**
     * Reads the current source from its own position, through the restored ranges while there
     * are any, and records what it reads while headers are scanned.
     */
    private class SourceChannel implements SeekableReadOnlyByteChannel {
        private long position;
        /**
         * Kept so close releases the source this channel was made for.
         */
        private final SeekableSource channelSource = source;

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public void setPosition(long position) {
            this.position = position;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masks the byte to 0 to 255 so that -1 only signals no data.
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            int n = fromRestored(buffer, off, len);
            if (n < 0) {
                // Seeking before every read matters because setPosition changes only the channel's
                // position, not the source's.
                source.seek(position);
                n = source.read(buffer, off, len);
            }
            record(buffer, off, n);
            return n;
        }

        @Override
        public int readFully(byte[] buffer, int len) throws IOException {
            int n = fromRestored(buffer, 0, len);
            if (n < 0) {
                source.seek(position);
                n = source.readChunk(buffer, len);
            }
            record(buffer, 0, n);
            return n;
        }

        private int fromRestored(byte[] buffer, int off, int len) {
            if (restored == null) {
                return -1;
            }
            for (int i = 0; i < restored.size(); i++) {
                long at = restoredAt.get(i);
                byte[] range = restored.get(i);
                // Only a range holding all len bytes counts: with a range of 50 bytes at 100, a
                // 20-byte read at 120 copies from offset 20, while a 40-byte read at 120 would end
                // at 160 and goes to the source.
                if (at <= position && position + len <= at + range.length) {
                    System.arraycopy(range, (int) (position - at), buffer, off, len);
                    return len;
                }
            }
            return -1;
        }

        private void record(byte[] buffer, int off, int n) throws IOException {
            // A read of nothing or end of data leaves the position as it is and writes no record.
            if (n <= 0) {
                return;
            }
            if (recording != null) {
                recording.writeLong(position);
                recording.writeInt(n);
                recording.write(buffer, off, n);
            }
            position += n;
        }

        @Override
        public void close() throws IOException {
            channelSource.close();
        }
    }
}
