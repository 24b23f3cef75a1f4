/*
 * Serves a RAR archive stored on an FTP server by copying only the byte ranges it needs into a
 * local cache file, at the same offsets they have remotely, and pointing the native RAR code
 * (through the superclass path) at that cache file. prepare fetches the head and tail of a large
 * archive, or all of a small one. prepareExtract builds the entry list from the quick-open record,
 * from a list saved in preferences, or by walking headers one by one. Each extract call first
 * copies that entry's header and packed data. Remote reads go through one shared reader that is
 * opened lazily and rebuilt after a dropped connection, and the range-copy and fetch methods are
 * synchronized on this object.
 */
package app.rar;

import app.archive.FileUtils;
import app.reader.AppContext;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import net.socket.FtpClient;
import access.RarStreamReader;

import rar.RarFileHeader;
import rar.RarQuickOpenData;

import com.veltazo.comicscreen.NdkStaticUtil;
import com.veltazo.compression.ndkrar.FileHeaderN;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class CachedRarArchive extends RarArchive {
    private String fileName;
    private String cachePath;
    /**
     * Selects the FTP connection: 0 uses the primary client, any other value the secondary one.
     */
    private int mode;
    /**
     * Entry list built from the quick-open record or by scanning; while null, getFileHeaders falls
     * back to native parsing of the cache file.
     */
    private ArrayList headers;
    /**
     * Remote archive length in bytes; every fetch is clamped to it.
     */
    private long size;
    /**
     * Shared remote reader, created by getReader and replaced after connection errors.
     */
    private RarStreamReader reader;

    public CachedRarArchive(String fileName, long size, int mode) {
        // The superclass path is the cache file, so every native call reads the locally cached
        // copy rather than the remote file.
        super(buildCachePath(fileName, size));
        this.fileName = fileName;
        this.cachePath = prepareCacheFile(fileName, size);
        this.size = size;
        this.mode = mode;
    }

    @Override
    public void prepare() {
        // Archives over 10000 bytes get only their first 1000 and last 16 bytes fetched up front;
        // smaller ones are copied whole, e.g. a 6000-byte archive is cached from 0 to 6000.
        if (this.size > 10000L) {
            readBytes(0L, 1000);
            readBytes(this.size - 16L, 16);
        } else {
            cacheRange(0L, this.size);
        }
    }

    @Override
    public void prepareExtract(FileHeaderN header, ScanListener l) throws IOException {
        // Small archives were cached whole by prepare, so the native parser can list entries from
        // the cache without this step.
        if (this.size > 10000L) {
            readQuickOpen(header);
            // Saved or scanned headers are used only when no quick-open list could be read.
            if (this.headers == null) {
                loadHeaders(l);
            }
        }
    }

    @Override
    public byte[] extractHeaderBytes(FileHeaderN header) {
        // Returns null instead of throwing when the entry's bytes cannot be fetched.
        return cacheRangeQuietly(header) ? super.extractHeaderBytes(header) : null;
    }

    @Override
    public void extract(FileHeaderN header, String outputPath, boolean useShowErrorToast) throws IOException {
        // The entry's header and packed data must be in the cache before the native extractor
        // reads it.
        cacheHeaderRange(header);
        super.extract(header, outputPath, useShowErrorToast);
    }

    @Override
    public void extractIfMissing(FileHeaderN header, File file) throws IOException {
        cacheHeaderRange(header);
        super.extractIfMissing(header, file);
    }

    @Override
    public ArrayList getFileHeaders() {
        return this.headers != null ? this.headers : super.getFileHeaders();
    }

    @Override
    public boolean hasData(FileHeaderN header) {
        return cacheRangeQuietly(header) && super.hasData(header);
    }

    /**
     * Zero offsets mean absent. The quick-open block is parsed into headers, while the 48 bytes at
     * recoffset are only copied into the cache.
     */
    private void readQuickOpen(FileHeaderN header) {
        long qoffset = header.getHeaderQuickOpenOffset();
        long recoffset = header.getHeaderRecoverOffset();
        if (qoffset != 0 || recoffset != 0) {
            // Offsets outside (0, size) are ignored, so no read starts past the archive end.
            if (0 < qoffset && qoffset < this.size) {
                byte[] chunk = readBytes(qoffset, 48);
                this.headers = chunk == null ? null : parseHeaders(header, qoffset, chunk);
                if (this.headers != null) {
                    markEndArc(this.headers);
                }
            }
            if (0 < recoffset && recoffset < this.size) {
                readBytes(recoffset, 48);
            }
        }
    }

    private void loadHeaders(ScanListener l) throws IOException {
        ArrayList list;
        // Saved lists are keyed by archive size; without one the headers are walked remotely and
        // then parsed natively from the filled cache.
        if (!hasCachedHeaders(this.size)) {
            scanHeaders(l);
            list = NdkStaticUtil.nGetFileHeaders(this.cachePath);
            markEndArc(list);
            // Only a list whose last entry marks end of archive is saved, so a cancelled or
            // cut-short scan is not persisted and is redone next time.
            if (hasEndArc()) {
                saveCachedHeaders(this.size, list);
            }
        } else {
            list = loadCachedHeaders(this.size);
            markEndArc(list);
        }
        this.headers = list;
    }

    /**
     * Wraps readAndCache for callers that treat a failed fetch as null rather than an exception.
     */
    private byte[] readBytes(long offset, int count) {
        try {
            return readAndCache(offset, count);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void cacheHeaderRange(FileHeaderN header) throws IOException {
        long start = header.getHeaderOffset();
        // Covers header plus packed data; e.g. offset 2000, header 60 and packed 5000 bytes caches
        // bytes 2000 to 7060.
        long end = header.getHeaderOffset() + header.getHeaderHdSize() + header.getHeaderPackSize();
        cacheRangeSync(start, end);
    }

    private boolean cacheRangeQuietly(FileHeaderN header) {
        try {
            cacheHeaderRange(header);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void cacheRange(long start, long end) {
        try {
            cacheRangeSync(start, end);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies [offset, end) from the remote file into the cache file at the same position, in
     * 8192-byte chunks with a shorter last chunk; e.g. offset 100 and end 20000 copy 8192, 8192,
     * then 3516 bytes. An empty or negative range does nothing.
     */
    private synchronized void cacheRangeSync(long offset, long end) throws IOException {
        // Clamping to size keeps the last chunk from asking for bytes past the archive end.
        long limit = Math.min(end, this.size);
        if (offset < 0 || offset >= limit) {
            return;
        }
        RarStreamReader reader = getReader();
        File cacheFile = new File(this.cachePath);
        RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
        try {
            // seekReader may return a new reader after a reconnect, so its result replaces the
            // local variable.
            reader = seekReader(reader, offset);
            raf.seek(offset);
            long remaining = limit - offset;
            byte[] data = new byte[(int) Math.min(8192L, remaining)];
            while (remaining > 0) {
                if (remaining < data.length) {
                    data = new byte[(int) remaining];
                }
                reader.readFully(data);
                raf.write(data);
                remaining -= data.length;
            }
        } finally {
            try {
                // The reader is closed after every range; the nested finally still closes the
                // cache file if that close throws.
                reader.close();
            } finally {
                raf.close();
            }
        }
    }

    /**
     * Fetches up to count bytes at offset, writes them into the cache at the same offset and
     * returns them. The length is clamped to [0, size - offset]; e.g. size 1000, offset 900, count
     * 250 yields 100 bytes, and an offset at or past the end yields an empty array.
     */
    private synchronized byte[] readAndCache(long offset, int count) throws IOException {
        RarStreamReader reader = getReader();
        File cacheFile = new File(this.cachePath);
        RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
        byte[] data;
        try {
            reader = seekReader(reader, offset);
            raf.seek(offset);
            long available = Math.max(0L, this.size - offset);
            data = new byte[(int) Math.min((long) Math.max(count, 0), available)];
            reader.readFully(data);
            raf.write(data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            reader.close();
            raf.close();
        }
        return data;
    }

    /**
     * The 48 bytes at the quick-open offset hold the block's own header; after parsing it, the
     * buffer position gives that header's length, and dataSize more bytes after it hold the cached
     * entries. Entries with headerType 2 become FileHeaderN objects, and the last one is flagged
     * end of archive so markEndArc sets the flag.
     */
    private ArrayList parseHeaders(FileHeaderN babyHeader, long offset, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        RarFileHeader mainHeader = RarFileHeader.parse(buffer);
        int mainEnd = buffer.position();
        data = readBytes(offset + mainEnd, (int) mainHeader.dataSize);
        if (data == null) {
            return null;
        }
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List quickOpens = RarQuickOpenData.parseEntries(buffer);
        ArrayList fheaders = new ArrayList();
        for (int i = 0; i < quickOpens.size(); i++) {
            RarQuickOpenData entry = (RarQuickOpenData) quickOpens.get(i);
            RarFileHeader header = RarFileHeader.parse(ByteBuffer.wrap(entry.cachedData).order(ByteOrder.LITTLE_ENDIAN));
            if (header.headerType == 2) {
                // entry.dataOffset counts back from the quick-open offset; e.g. a block at 50000
                // with dataOffset 48000 places the header at 2000.
                FileHeaderN fheader = header.toFileHeader(babyHeader, offset - entry.dataOffset);
                fheaders.add(fheader);
            }
        }
        if (fheaders.size() > 0) {
            ((FileHeaderN) fheaders.get(fheaders.size() - 1)).setEndArc(true);
        }
        return fheaders;
    }

    /**
     * Walks the archive header by header, fetching only header bytes and skipping packed data, so
     * the native parser can later list entries from the partly filled cache. Each step fetches 250
     * bytes, parses the header there from the cache, fetches the rest if the header is longer,
     * then jumps past the packed data.
     */
    private void scanHeaders(ScanListener l) throws IOException {
        long offset = 0;
        while (l == null || !l.isCancelled()) {
            long start = offset;
            readAndCache(offset, 250);
            reportProgress(offset, this.size, l);
            // A null result means no header could be parsed at this offset, which ends the scan.
            FileHeaderN node = getSingleHeader(offset);
            if (node == null) {
                break;
            }
            if (node.getHeaderHdSize() > 250) {
                readAndCache(offset + 250, (int) node.getHeaderHdSize() - 250);
                // Reparsing after the extra fetch reads the header from complete bytes.
                node = getSingleHeader(offset);
            }
            // e.g. a header at 7 with 40 header and 9000 packed bytes moves the scan to 9047.
            offset = node.getHeaderOffset() + node.getHeaderHdSize() + node.getHeaderPackSize();
            if (offset >= this.size) {
                break;
            }
            // stop when the next header does not move forward
            if (start >= offset) {
                break;
            }
        }
        closeReader();
        // The final size, size report signals completion even after a cancel or early stop.
        reportProgress(this.size, this.size, l);
    }

    private void reportProgress(long offset, long size, ScanListener l) {
        if (l != null) {
            l.onRange(offset, size);
        }
    }

    private RarStreamReader getReader() {
        if (this.reader == null || !this.reader.isOpen()) {
            AppContext ctx = AppContext.getInstance();
            // The configured block size becomes the reader's buffer size.
            FtpClient ftp = this.mode == 0 ? ctx.getFtpClient() : ctx.getSecondaryFtpClient();
            int bufferSize = ctx.getFtpBlockSize();
            this.reader = new RarStreamReader(ftp, this.fileName, this.size, bufferSize);
        }
        return this.reader;
    }

    /**
     * On a closed FTP connection or a socket error the reader is rebuilt once and the seek
     * retried; a second failure propagates. Callers must use the returned reader.
     */
    private RarStreamReader seekReader(RarStreamReader reader, long offset) throws IOException {
        try {
            reader.seek(offset);
        } catch (FTPConnectionClosedException ex) {
            ex.printStackTrace();
            reader = reopenReader();
            reader.seek(offset);
        } catch (SocketException ex) {
            ex.printStackTrace();
            reader = reopenReader();
            reader.seek(offset);
        }
        return reader;
    }

    private RarStreamReader reopenReader() {
        this.reader = null;
        return getReader();
    }

    private void closeReader() {
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.reader = null;
        }
    }

    /**
     * Touches an existing cache file so its modified time is current, or creates an empty one; an
     * I/O error is only printed and the path is still returned.
     */
    private String prepareCacheFile(String fileName, long size) {
        String path = buildCachePath(fileName, size);
        File file = new File(path);
        try {
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
            } else {
                file.createNewFile();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return path;
    }

    public void deleteCache() {
        // The path is rebuilt from name and size, matching the one given to the superclass.
        String path = buildCachePath(this.fileName, this.size);
        File file = new File(path);
        file.delete();
    }

    private static String buildCachePath(String fileName, long size) {
        return FileUtils.buildTempPath(fileName, size);
    }
}
