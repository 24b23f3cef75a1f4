/*
 * Serves a RAR archive read from an Android content Uri through a local cache file, copying only
 * needed byte ranges to the same offsets so the native RAR code, pointed at the cache path by the
 * superclass, can read them. It follows the same steps as CachedRarArchive: prepare fetches the
 * head and tail or the whole small archive, prepareExtract reads the quick-open list or scans or
 * loads saved headers, and every extract call first copies the entry's header and packed data.
 * Each operation opens its own ParcelFileSource on the Uri and closes it when done, so no reader
 * is kept between calls.
 */
package app.rar;

import app.archive.FileUtils;

import android.net.Uri;

import com.veltazo.comicscreen.NdkStaticUtil;
import com.veltazo.compression.ndkrar.FileHeaderN;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import rar.RarFileHeader;
import rar.RarQuickOpenData;

import archive.cache.ParcelFileSource;

public class UriRarArchive extends RarArchive {
    private String fileName;
    private String cachePath;
    private long size;
    private Uri source;
    /**
     * Entry list from the quick-open record or scanning; null means getFileHeaders parses the
     * cache natively.
     */
    private ArrayList headers;

    public UriRarArchive(String fileName, long size, Uri uri) {
        super(buildCachePath(fileName, size));
        this.fileName = fileName;
        this.cachePath = prepareCacheFile(fileName, size);
        this.size = size;
        this.source = uri;
    }

    @Override
    public void prepare() {
        try {
            ParcelFileSource reader = new ParcelFileSource(this.source);
            try {
                // The choice uses the source's reported length while the reads use size; archives
                // over 10000 bytes get their first 1000 and last 16 bytes, smaller ones are read
                // whole.
                if (reader.length() > 10000) {
                    readBytes(reader, 0L, 1000);
                    readBytes(reader, this.size - 16, 16);
                } else {
                    readBytes(reader, 0L, (int) this.size);
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void prepareExtract(FileHeaderN header, ScanListener l) throws IOException {
        // Small archives were cached whole by prepare, so no header list is needed here.
        if (this.size > 10000L) {
            readQuickOpen(header);
            if (this.headers == null) {
                loadHeaders(l);
            }
        }
    }

    @Override
    public byte[] extractHeaderBytes(FileHeaderN header) {
        return cacheRangeQuietly(header) ? super.extractHeaderBytes(header) : null;
    }

    @Override
    public void extract(FileHeaderN header, String outputPath, boolean useShowErrorToast) throws IOException {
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

    private void readQuickOpen(FileHeaderN header) throws IOException {
        long qoffset = header.getHeaderQuickOpenOffset();
        long recoffset = header.getHeaderRecoverOffset();
        // Zero offsets mean absent; one stream serves both reads and is closed afterwards, and
        // offsets outside (0, size) are skipped.
        if (qoffset != 0 || recoffset != 0) {
            ParcelFileSource stream = new ParcelFileSource(this.source);
            try {
                if (0 < qoffset && qoffset < getSize()) {
                    byte[] chunk = readBytesSync(stream, qoffset, 48);
                    // parseHeaders reads the block's entry data through the same stream.
                    this.headers = parseHeaders(header, stream, qoffset, chunk);
                    markEndArc(this.headers);
                }
                if (0 < recoffset && recoffset < getSize()) {
                    readBytes(stream, recoffset, 48);
                }
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Uses saved headers for this size if present, otherwise scans and parses the cache natively;
     * the list is saved only when its last entry marks end of archive. Any failure, including I/O,
     * is rethrown unchecked.
     */
    private void loadHeaders(ScanListener l) {
        try {
            ArrayList list;
            if (!hasCachedHeaders(this.size)) {
                scanHeaders(l);
                list = NdkStaticUtil.nGetFileHeaders(this.cachePath);
                markEndArc(list);
                if (hasEndArc()) {
                    saveCachedHeaders(this.size, list);
                }
            } else {
                list = loadCachedHeaders(this.size);
                markEndArc(list);
            }
            this.headers = list;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Turns an I/O failure into a null result.
     */
    private byte[] readBytes(ParcelFileSource reader, long offset, int count) {
        try {
            return readBytesSync(reader, offset, count);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void cacheHeaderRange(FileHeaderN header) throws IOException {
        long start = header.getHeaderOffset();
        // Covers header and packed data; e.g. offset 2000, header 60 and packed 5000 bytes caches
        // 2000 to 7060.
        long end = header.getHeaderOffset() + header.getHeaderHdSize() + header.getHeaderPackSize();
        cacheRange(start, end);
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

    /**
     * Serializes range copies on this object; readBytesSync holds the same lock.
     */
    private synchronized void cacheRange(long start, long end) throws IOException {
        cacheRangeSync(start, end);
    }

    /**
     * Opens a fresh source and copies [offset, min(end, size)) into the cache at the same offset
     * in 8192-byte chunks with a shorter last chunk; e.g. 100 to 20000 copies 8192, 8192, then
     * 3516 bytes. An empty or negative range returns without opening anything.
     */
    private void cacheRangeSync(long offset, long end) throws IOException {
        long limit = Math.min(end, getSize());
        if (offset < 0 || offset >= limit) {
            return;
        }
        ParcelFileSource reader = new ParcelFileSource(this.source);
        try {
            File cacheFile = new File(this.cachePath);
            RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
            try {
                reader.seek(offset);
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
                raf.close();
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Seeks the given source, copies up to count bytes into the cache at the same offset and
     * returns them; the caller owns and closes the source. Length is clamped to [0, length -
     * offset], e.g. length 1000, offset 900, count 250 gives 100 bytes.
     */
    private synchronized byte[] readBytesSync(ParcelFileSource reader, long offset, int count) throws IOException {
        File cacheFile = new File(this.cachePath);
        RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
        byte[] data;
        try {
            reader.seek(offset);
            raf.seek(offset);
            long available = Math.max(0L, reader.length() - offset);
            data = new byte[(int) Math.min((long) Math.max(count, 0), available)];
            reader.readFully(data);
            raf.write(data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            raf.close();
        }
        return data;
    }

    /**
     * Parses the quick-open block's header from the first 48 bytes, reads dataSize bytes after it,
     * and turns each cached entry of headerType 2 into a FileHeaderN whose offset is offset minus
     * the entry's dataOffset, e.g. 50000 minus 48000 gives 2000; the last entry is flagged end of
     * archive.
     */
    private ArrayList parseHeaders(FileHeaderN babyHeader, ParcelFileSource reader, long offset, byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        RarFileHeader mainHeader = RarFileHeader.parse(buffer);
        int mainEnd = buffer.position();
        data = readBytesSync(reader, offset + mainEnd, (int) mainHeader.dataSize);
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List quickOpens = RarQuickOpenData.parseEntries(buffer);
        ArrayList fheaders = new ArrayList();
        for (int i = 0; i < quickOpens.size(); i++) {
            RarQuickOpenData entry = (RarQuickOpenData) quickOpens.get(i);
            RarFileHeader header = RarFileHeader.parse(ByteBuffer.wrap(entry.cachedData).order(ByteOrder.LITTLE_ENDIAN));
            if (header.headerType == 2) {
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
     * Walks headers from offset 0 over one source, fetching 250 bytes per step plus any longer
     * header remainder and skipping packed data, until the parser finds no header, the end is
     * reached, the offset fails to advance, or the listener cancels.
     */
    private void scanHeaders(ScanListener l) throws IOException {
        long offset = 0;
        ParcelFileSource reader = new ParcelFileSource(this.source);
        try {
            while (l == null || !l.isCancelled()) {
                long start = offset;
                readBytesSync(reader, offset, 250);
                reportProgress(offset, getSize(), l);
                FileHeaderN node = getSingleHeader(offset);
                if (node == null) {
                    break;
                }
                if (node.getHeaderHdSize() > 250) {
                    readBytesSync(reader, offset + 250, (int) node.getHeaderHdSize() - 250);
                    node = getSingleHeader(offset);
                }
                // e.g. a header at 7 with 40 header and 9000 packed bytes moves the scan to 9047.
                offset = node.getHeaderOffset() + node.getHeaderHdSize() + node.getHeaderPackSize();
                if (offset >= getSize()) {
                    break;
                }
                // stop when the next header does not move forward
                if (start >= offset) {
                    break;
                }
            }
        } finally {
            reader.close();
        }
        // A final size, size report marks completion after any stop.
        reportProgress(getSize(), getSize(), l);
    }

    private void reportProgress(long offset, long size, ScanListener l) {
        if (l != null) {
            l.onRange(offset, size);
        }
    }

    public long getSize() {
        return this.size;
    }

    public void deleteCache() {
        String path = buildCachePath(this.fileName, this.size);
        File file = new File(path);
        file.delete();
    }

    /**
     * Keys the cache file by name and size, so the superclass path and deleteCache agree.
     */
    private static String buildCachePath(String fileName, long size) {
        return FileUtils.buildTempPath(fileName, size);
    }

    /**
     * Refreshes an existing cache file's modified time or creates an empty one; failures are only
     * printed and the path is still returned.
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
}
