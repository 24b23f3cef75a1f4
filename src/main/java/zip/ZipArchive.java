/*
 * Reads the archive lazily: the first getIndex opens a source from the supplier, finds the end
 * record, parses the central directory into zip4j FileHeaders and caches the model until setLabel
 * changes the name charset. Each getInputStream opens another source, checks the entry's local
 * header and wraps an EntryStream, which reads exactly the entry's packed bytes, undoes ZipCrypto
 * when the entry is encrypted, inflates deflated data and checks the CRC at end of data.
 * extractFileAs copies such a stream into a file that must lie inside the target folder.
 */
package zip;

import access.RandomAccessSource;
import access.RandomAccessSupplier;

import net.lingala.zip4j.crypto.StandardDecrypter;
import net.lingala.zip4j.crypto.engine.ZipCryptoEngine;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.BaseInputStream;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.CentralDirectory;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.util.Zip4jUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A ZIP archive read through a random-access source, so that a local file and a remote one read
 * alike and only the parts needed are fetched. The headers, entry streams and the standard
 * decryption are zip4j's; entries are stored or deflated, and AES and ZIP64 are not read.
 */
public class ZipArchive {
    /**
     * Signatures of the end of central directory record, a central directory header and a local
     * file header, compared against little-endian words read by int32.
     */
    private static final int END_SIG = 0x06054b50;
    private static final int CEN_SIG = 0x02014b50;
    private static final int LOC_SIG = 0x04034b50;

    private final String path;
    private final RandomAccessSupplier supplier;
    private String charset;
    /**
     * Null when no password is set, which makes opening an encrypted entry fail.
     */
    private char[] password;
    /**
     * Cached model; null until first read and again after setLabel, so the next getIndex parses
     * the headers anew.
     */
    private ZipModel index;

    protected ZipArchive(String path, RandomAccessSupplier supplier) {
        this.path = path;
        this.supplier = supplier;
    }

    public void setPassword(String password) {
        // An empty password counts as none.
        this.password = password == null || password.isEmpty() ? null : password.toCharArray();
    }

    /**
     * Sets the charset of the entry names that are not flagged as UTF-8; the headers are read
     * again with it.
     */
    public void setLabel(String charset) throws ZipException {
        if (!Zip4jUtil.isSupportedCharset(charset)) {
            throw new ZipException("unsupported charset: " + charset);
        }
        this.charset = charset;
        // Dropping the cache makes the next getIndex decode the names again with this charset.
        this.index = null;
    }

    public ZipModel getIndex() throws ZipException {
        if (index == null) {
            index = readIndex();
        }
        return index;
    }

    public ArrayList getEntries() throws ZipException {
        // A raw list whose items are FileHeader objects, in central directory order.
        return getIndex().getCentralDirectory().getFileHeaders();
    }

    /**
     * Whether any entry is encrypted.
     */
    public boolean isBusy() throws ZipException {
        // Reads the index first when needed, so an unreadable archive throws here instead of
        // answering false.
        for (Object entry : getEntries()) {
            if (((FileHeader) entry).isEncrypted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the headers can be read.
     */
    public boolean isEnabled() {
        try {
            // A successful read stays cached for later calls; only a ZipException counts as
            // failure.
            getIndex();
            return true;
        } catch (ZipException e) {
            return false;
        }
    }

    public void extractFile(FileHeader entry, String dir) throws ZipException {
        // No new name and no parameters: the entry is written under its stored name.
        extractFileAs(entry, dir, null, null);
    }

    /**
     * Writes the entry under dir, by its own name or by name when one is given.
     */
    public void extractFileAs(FileHeader entry, String dir, UnzipParameters params, String name) throws ZipException {
        File file = new File(dir, name != null ? name : entry.getFileName());
        boolean inside;
        try {
            String root = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Both paths are made canonical and the root gets a trailing separator before the
            // prefix test, so dir /data/out accepts /data/out/a.jpg but rejects
            // /data/outside/a.jpg and an entry named ../a.jpg, which resolves to /data/a.jpg.
            inside = target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            throw new ZipException(e);
        }
        if (!inside) {
            throw new ZipException("entry is outside the target folder: " + entry.getFileName());
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // Folders named in the entry path are created first.
            parent.mkdirs();
        }
        ZipInputStream in = getInputStream(entry);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // A complete copy closes normally; EntryStream has already compared the CRC when it
            // returned -1.
            in.close(false);
        } catch (IOException e) {
            try {
                // On a read or write failure the stream is closed asking zip4j to skip its CRC
                // check, the partly written file is deleted and the error is rethrown as a
                // ZipException.
                in.close(true);
            } catch (IOException ignored) {
            }
            file.delete();
            throw new ZipException(e);
        }
    }

    public ZipInputStream getInputStream(FileHeader entry) throws ZipException {
        // Each call opens its own source, which the returned stream owns and closes; it is closed
        // here only when setup fails.
        RandomAccessSource source = supplier.open();
        try {
            byte[] local = new byte[30];
            source.seek(entry.getOffsetLocalHeader());
            // The local header's fixed 30 bytes are read because its name and extra field lengths
            // can differ from those in the central directory.
            source.readFully(local, 0, 30);
            if (int32(local, 0) != LOC_SIG) {
                throw new ZipException("invalid local header: " + entry.getFileName());
            }
            // Data starts after the fixed header, the name and the extra field: offset 1000 with a
            // 10-byte name and no extra field gives 1040.
            long start = entry.getOffsetLocalHeader() + 30 + int16(local, 26) + int16(local, 28);
            EntryStream stream = new EntryStream(source, entry, start);
            if (entry.isEncrypted()) {
                // Decryption is set up before any data is read, consuming the 12-byte encryption
                // header.
                stream.decrypt(password);
            }
            return new ZipInputStream(stream);
        } catch (IOException e) {
            // Either kind of failure closes the source before rethrowing, so nothing stays open.
            closeQuietly(source);
            throw new ZipException(e);
        } catch (ZipException e) {
            closeQuietly(source);
            throw e;
        }
    }

    private ZipModel readIndex() throws ZipException {
        RandomAccessSource source = supplier.open();
        try {
            long length = source.length();
            // The end record is 22 bytes plus a comment of at most 0xffff bytes, so only that much
            // of the tail is read; a 1000-byte file is read whole, from offset 0.
            int tail = (int) Math.min(length, 22 + 0xffff);
            byte[] buffer = new byte[tail];
            source.seek(length - tail);
            source.readFully(buffer, 0, tail);
            // The scan runs backwards from the last place a whole record fits, so the match
            // nearest the end is used.
            int end = tail - 22;
            while (end >= 0 && int32(buffer, end) != END_SIG) {
                end--;
            }
            if (end < 0) {
                throw new ZipException("zip headers not found. probably not a zip file");
            }
            // Entry count, directory size and directory offset come from the end record, the size
            // and offset masked to unsigned.
            int count = int16(buffer, end + 10);
            // A size above Integer.MAX_VALUE turns negative in the cast; the allocation below then
            // throws NegativeArraySizeException, reported as an invalid header.
            int size = (int) (int32(buffer, end + 12) & 0xffffffffL);
            long offset = int32(buffer, end + 16) & 0xffffffffL;
            byte[] central = new byte[size];
            source.seek(offset);
            source.readFully(central, 0, size);

            ArrayList entries = new ArrayList();
            int p = 0;
            for (int i = 0; i < count; i++) {
                // Each header must fit in the directory bytes and start with its signature before
                // its fields are read.
                if (p + 46 > size || int32(central, p) != CEN_SIG) {
                    throw new ZipException("invalid central directory header");
                }
                int flags = int16(central, p + 8);
                int nameLength = int16(central, p + 28);
                int extraLength = int16(central, p + 30);
                int commentLength = int16(central, p + 32);
                // The name must fit too; the extra field and comment are only skipped, so their
                // lengths are checked only through the next header's bounds test.
                if (p + 46 + nameLength > size) {
                    throw new ZipException("invalid central directory header");
                }
                byte[] name = new byte[nameLength];
                System.arraycopy(central, p + 46, name, 0, nameLength);

                FileHeader entry = new FileHeader();
                // Bit 11 of the flags marks a UTF-8 name; other names use the charset from
                // setLabel, or zip4j's decoding when none is set.
                entry.setFileNameUTF8Encoded((flags & 0x800) != 0);
                entry.setFileName(decodeName(name, entry.isFileNameUTF8Encoded()));
                // Names ending in a slash or backslash are folders.
                entry.setDirectory(entry.getFileName().endsWith("/") || entry.getFileName().endsWith("\\"));
                // Bit 0 marks an encrypted entry; both flag bytes are kept for the data-descriptor
                // test in decrypt.
                entry.setEncrypted((flags & 1) != 0);
                entry.setGeneralPurposeFlag(new byte[] {central[p + 8], central[p + 9]});
                entry.setCompressionMethod(int16(central, p + 10));
                // Time and date are kept together as one 32-bit word, the time in the low half.
                entry.setLastModFileTime(int32(central, p + 12));
                // CRC and sizes are masked so values above 0x7fffffff stay positive longs.
                entry.setCrc32(int32(central, p + 16) & 0xffffffffL);
                entry.setCrcBuff(new byte[] {central[p + 16], central[p + 17], central[p + 18], central[p + 19]});
                entry.setCompressedSize(int32(central, p + 20) & 0xffffffffL);
                entry.setUncompressedSize(int32(central, p + 24) & 0xffffffffL);
                entry.setFileNameLength(nameLength);
                entry.setExtraFieldLength(extraLength);
                entry.setOffsetLocalHeader(int32(central, p + 42) & 0xffffffffL);
                entries.add(entry);
                // The next header follows this one's fixed part, name, extra field and comment.
                p += 46 + nameLength + extraLength + commentLength;
            }

            ZipModel model = new ZipModel();
            CentralDirectory directory = new CentralDirectory();
            directory.setFileHeaders(entries);
            model.setCentralDirectory(directory);
            model.setZipFile(path);
            model.setFileNameCharset(charset);
            return model;
        } catch (IOException e) {
            throw new ZipException(e);
        } catch (NegativeArraySizeException e) {
            throw new ZipException("invalid central directory header");
        } finally {
            closeQuietly(source);
        }
    }

    private String decodeName(byte[] name, boolean utf8) throws ZipException {
        // UTF-8 names and names with no charset chosen go through zip4j; otherwise the chosen
        // charset decodes the raw bytes.
        if (utf8 || charset == null) {
            return Zip4jUtil.decodeFileName(name, utf8);
        }
        try {
            return new String(name, charset);
        } catch (UnsupportedEncodingException e) {
            throw new ZipException(e);
        }
    }

    private static int int16(byte[] b, int p) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    private static int int32(byte[] b, int p) {
        // The high half shifted by 16 can set the sign bit, so callers mask with 0xffffffffL
        // wherever an unsigned value is needed.
        return int16(b, p) | int16(b, p + 2) << 16;
    }

    private static void closeQuietly(RandomAccessSource source) {
        try {
            if (source != null) {
                source.close();
            }
        } catch (IOException e) {
            // A close failure is only printed, so it cannot replace the exception already being
            // thrown.
            e.printStackTrace();
        }
    }

    /**
     * The data of one entry: its packed bytes read from the source, decrypted and inflated as
     * the header says, and checked against its CRC at the end.
     */
    private static class EntryStream extends BaseInputStream {
        private final RandomAccessSource source;
        private final FileHeader entry;
        /**
         * Computed over the bytes handed to the caller, after decryption and inflation.
         */
        private final CRC32 crc = new CRC32();
        private final InputStream data;
        /**
         * Next source offset and packed bytes left; together they keep every read inside this
         * entry.
         */
        private long position;
        private long remaining;
        /**
         * Null for unencrypted entries and while the encryption header itself is read.
         */
        private StandardDecrypter decrypter;

        EntryStream(RandomAccessSource source, FileHeader entry, long start) throws ZipException {
            this.source = source;
            this.entry = entry;
            this.position = start;
            this.remaining = entry.getCompressedSize();
            // Lets the inflater pull packed bytes through readPacked.
            InputStream packed = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return readPacked(b, off, len);
                }
            };
            if (entry.getCompressionMethod() == 0) {
                data = packed;
            } else if (entry.getCompressionMethod() == 8) {
                // A raw-deflate Inflater, since ZIP entries carry no zlib wrapper; method 0 is
                // stored data read as is.
                data = new InflaterInputStream(packed, new Inflater(true), 8192);
            } else {
                throw new ZipException("unsupported compression method: " + entry.getCompressionMethod());
            }
        }

        void decrypt(char[] password) throws IOException, ZipException {
            // Method 99 marks AES, which is not read.
            if (entry.getCompressionMethod() == 99 || entry.getEncryptionMethod() == 99) {
                throw new ZipException("unsupported encryption: " + entry.getFileName());
            }
            if (password == null) {
                throw new ZipException("no password for encrypted entry: " + entry.getFileName());
            }
            byte[] header = new byte[12];
            // Read before a decrypter exists, so these bytes come in raw, and they count against
            // the compressed size.
            if (readPacked(header, 0, 12) != 12) {
                throw new ZipException("invalid encryption header: " + entry.getFileName());
            }
            // The last byte of the decrypted header checks the password: the high byte of the CRC,
            // or of the time when the sizes and CRC follow the data.
            ZipCryptoEngine check = new ZipCryptoEngine();
            check.initKeys(password);
            int last = 0;
            for (byte b : header) {
                last = (b ^ check.decryptByte()) & 0xff;
                check.updateKeys((byte) last);
            }
            boolean descriptor = (entry.getGeneralPurposeFlag()[0] & 8) != 0;
            if (last != (descriptor ? (entry.getLastModFileTime() >> 8) & 0xff : (int) (entry.getCrc32() >>> 24))) {
                throw new ZipException("Wrong password!");
            }
            // The password is put on the entry before StandardDecrypter is built from the entry
            // and these header bytes.
            entry.setPassword(password);
            decrypter = new StandardDecrypter(entry, header);
        }

        private int readPacked(byte[] b, int off, int len) throws IOException {
            // Stops at the compressed size, so the inflater never reads into the next entry's
            // header.
            if (remaining <= 0) {
                return -1;
            }
            // A request is cut to what is left: with 100 bytes remaining an 8192-byte read returns
            // 100 and the next returns -1.
            int n = (int) Math.min(len, remaining);
            // Seeks every time because the position is kept here, not in the source.
            source.seek(position);
            source.readFully(b, off, n);
            position += n;
            remaining -= n;
            if (decrypter != null) {
                try {
                    // Decrypts in place, in the order the bytes arrive.
                    decrypter.decryptData(b, off, n);
                } catch (ZipException e) {
                    throw new IOException(e);
                }
            }
            return n;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = data.read(b, off, len);
            if (n == -1) {
                // The CRC is compared only at end of data; a reader that stops early never reaches
                // the check.
                if (crc.getValue() != entry.getCrc32()) {
                    throw new IOException("crc mismatch: " + entry.getFileName());
                }
                return -1;
            }
            crc.update(b, off, n);
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closes the source opened by getInputStream.
            source.close();
        }
    }
}
