/*
 * Presents a remote archive, opened over SMB1, to the inherited RAR code, which is built on a
 * local cache file; before bytes are needed they are copied from the remote file to the same
 * offset in that cache. prepare seeds the cache with the start and end of the file. prepareExtract
 * builds the entry list from the quick-open block, or else by walking from header to header. The
 * extract and query overrides copy one entry's header and packed data before delegating. Cache
 * writes go through two methods that are synchronized on the instance.
 */
package app.rar;

import app.reader.AppContext;

import jcifs.smb.SmbRandomAccessFile;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import app.archive.FileUtils;

import com.veltazo.comicscreen.NdkStaticUtil;
import com.veltazo.compression.ndkrar.FileHeaderN;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import rar.RarFileHeader;
import rar.RarQuickOpenData;

/**
 * Archive backed by a remote file; every byte range that is read is mirrored
 * into a local cache file at the same offset.
 */
public class RarCachedArchive extends RarArchive {
    /**
     * Remote path; every remote read opens a new SmbFile on it with the SMB1 context.
     */
    private String archivePath;
    private String cachePath;
    /**
     * Size given by the caller; it bounds the copied ranges and the scan instead of a length asked
     * from the server.
     */
    private long archiveSize;
    /**
     * Null until the quick-open block or loadHeaders supplies a list; getFileHeaders prefers it to
     * the base list.
     */
    private ArrayList<FileHeaderN> cachedHeaders;

    public RarCachedArchive(String archivePath, long totalSize) {
        // The base archive gets the local cache path, so inherited code works on the bytes already
        // copied there.
        super(cacheFileName(archivePath, totalSize));
        this.archivePath = archivePath;
        this.cachePath = prepareCacheFile(archivePath, totalSize);
        this.archiveSize = totalSize;
    }

    private static String cacheFileName(String archivePath, long archiveSize) {
        return FileUtils.buildTempPath(archivePath, archiveSize);
    }

    /**
     * Refreshes the modification time of an existing cache file or creates an empty one; an
     * IOException is only printed and the path is still returned.
     */
    private String prepareCacheFile(String archivePath, long totalSize) {
        String name = cacheFileName(archivePath, totalSize);
        File f = new File(name);
        try {
            if (f.exists()) {
                f.setLastModified(System.currentTimeMillis());
            } else {
                f.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Covers the entry's header and packed data: offset 1000, header size 50 and packed size 2000
     * give the range 1000 to 3050.
     */
    private void cacheHeaderRange(FileHeaderN f) throws IOException {
        long start = f.getHeaderOffset();
        long stop = f.getHeaderOffset() + f.getHeaderHdSize() + f.getHeaderPackSize();
        copyRangeToCache(start, stop);
    }

    /**
     * Same copy, but it prints a failure and returns false, for callers that cannot throw.
     */
    private boolean cacheRangeQuietly(FileHeaderN f) {
        try {
            cacheHeaderRange(f);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clamps the end to archiveSize, so with archiveSize 3000 the range 1000 to 3050 copies 2000
     * bytes; an empty range or a negative start copies nothing.
     */
    private synchronized void copyRangeToCache(long start, long stop) throws IOException {
        stop = Math.min(stop, archiveSize);
        if (start < 0 || stop <= start) {
            return;
        }
        // The data goes through one byte array indexed by int, so longer ranges are refused.
        if (stop - start > Integer.MAX_VALUE) {
            throw new IOException("Range too large: " + start + "-" + stop);
        }
        // Opens a fresh remote handle on each call; it is closed in the outer finally, after the
        // cache file.
        SmbFile document = new SmbFile(archivePath, AppContext.getInstance().getSmb1Context());
        SmbRandomAccessFile reader = new SmbRandomAccessFile(document, "r");
        try {
            File cacheFile = new File(cachePath);
            RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
            try {
                reader.seek(start);
                int arrSize = (int) (stop - start);
                raf.seek(start);
                byte[] data = new byte[arrSize];
                reader.readFully(data);
                raf.write(data);
            } finally {
                raf.close();
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Parses the quick-open block at offset; header holds up to 48 bytes from there. The data area
     * after the block header is read and split into entries, and each entry's cached bytes are
     * parsed as an archive header. Returns null only when the data read fails, and otherwise a
     * list of file headers, possibly empty.
     */
    private ArrayList<FileHeaderN> parseQuickOpenBlock(FileHeaderN mainHeader, SmbRandomAccessFile reader, long offset, byte[] header) {
        ByteBuffer buf = ByteBuffer.wrap(header);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        RarFileHeader qoHeader = RarFileHeader.parse(buf);
        // The buffer position after parsing is the length of the block header, which is where the
        // data area begins.
        long dataOffset = buf.position();
        header = readChunk(reader, dataOffset + offset, (int) qoHeader.dataSize);
        if (header == null) {
            return null;
        }
        List<RarQuickOpenData> rr = RarQuickOpenData.parseEntries(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN));
        ArrayList<FileHeaderN> res = new ArrayList<>();
        RarFileHeader curHeader;
        for (int i = 0; i < rr.size(); i++) {
            RarQuickOpenData d = rr.get(i);
            ByteBuffer bbb = ByteBuffer.wrap(d.cachedData);
            bbb.order(ByteOrder.LITTLE_ENDIAN);
            curHeader = RarFileHeader.parse(bbb);
            // only file headers are kept
            if (curHeader.headerType == 2L) {
                // The second argument is the block offset minus the entry's dataOffset; for
                // example 50000 minus 49000 gives 1000.
                FileHeaderN fileHeader = curHeader.toFileHeader(mainHeader, offset - d.dataOffset);
                res.add(fileHeader);
            }
        }
        // The last kept entry is marked as the end of the archive; an empty list gets no mark.
        if (res.size() > 0) {
            res.get(res.size() - 1).setEndArc(true);
        }
        return res;
    }

    /**
     * Fills cachedHeaders when the quick-open block gave nothing. A list the base class holds for
     * this size is reused; otherwise the archive is scanned and the cache file is parsed natively.
     * Any failure is rethrown unchecked.
     */
    private void loadHeaders(ScanListener listener) {
        try {
            ArrayList<FileHeaderN> headers;
            if (!hasCachedHeaders(archiveSize)) {
                scanArchive(listener);
                // By now the cache file holds the scanned header bytes at their original offsets.
                headers = NdkStaticUtil.nGetFileHeaders(cachePath);
                markEndArc(headers);
                // The list is saved only when hasEndArc is true after markEndArc; otherwise the
                // next call scans again.
                if (hasEndArc()) {
                    saveCachedHeaders(archiveSize, headers);
                }
            } else {
                headers = loadCachedHeaders(archiveSize);
                markEndArc(headers);
            }
            cachedHeaders = headers;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the archive header by header, copying only header bytes into the cache and skipping
     * each entry's packed data. It stops on cancellation, on a header it cannot parse, at the end
     * of the archive, or when the offset fails to advance.
     */
    private void scanArchive(ScanListener listener) throws IOException {
        SmbFile doc = new SmbFile(archivePath, AppContext.getInstance().getSmb1Context());
        SmbRandomAccessFile reader = new SmbRandomAccessFile(doc, "r");
        try {
            long offset = 0;
            while (true) {
                if (listener != null && listener.isCancelled()) {
                    break;
                }
                // 250 bytes are copied before getSingleHeader is asked for the header at this
                // offset.
                readChunkLocked(reader, offset, 250);
                notifyRange(offset, archiveSize, listener);
                FileHeaderN file = getSingleHeader(offset);
                if (file == null) {
                    break;
                }
                // A header longer than 250 bytes, for example 300, gets its remaining 50 bytes
                // copied and is parsed again.
                if (file.getHeaderHdSize() > 250) {
                    readChunkLocked(reader, offset + 250, (int) file.getHeaderHdSize() - 250);
                    file = getSingleHeader(offset);
                }
                // For example, a header at 0 with size 40 and 1000 packed bytes puts the next
                // header at 1040.
                long newOffset = file.getHeaderOffset() + file.getHeaderHdSize() + file.getHeaderPackSize();
                // The second test ends the loop when newOffset is not past the current offset,
                // which would otherwise repeat the same header forever.
                if (newOffset >= archiveSize || offset >= newOffset) {
                    break;
                }
                offset = newOffset;
            }
        } finally {
            reader.close();
        }
        // Completion is reported even when the loop ended early.
        notifyRange(archiveSize, archiveSize, listener);
    }

    private void notifyRange(long start, long end, ScanListener listener) {
        if (listener != null) {
            listener.onRange(start, end);
        }
    }

    /**
     * Reads at the quick-open and recovery offsets from the given header; when both are zero there
     * is nothing to read. Each offset is used only when it lies strictly inside the archive.
     */
    private void cacheQuickOpenData(FileHeaderN f) throws SmbException, MalformedURLException {
        long scanOffset1 = f.getHeaderQuickOpenOffset();
        long scanOffset2 = f.getHeaderRecoverOffset();
        if (scanOffset1 == 0 && scanOffset1 == scanOffset2) {
            return;
        }
        SmbFile doc = new SmbFile(archivePath, AppContext.getInstance().getSmb1Context());
        SmbRandomAccessFile reader = new SmbRandomAccessFile(doc, "r");
        try {
            long MAX_HEADER_SIZE = 48;
            if (0 < scanOffset1 && scanOffset1 < archiveSize) {
                byte[] header = readChunk(reader, scanOffset1, (int) MAX_HEADER_SIZE);
                // On success the parsed list, even an empty one, becomes cachedHeaders, so
                // prepareExtract then skips loadHeaders.
                ArrayList<FileHeaderN> headers = header == null ? null : parseQuickOpenBlock(f, reader, scanOffset1, header);
                if (headers != null) {
                    cachedHeaders = headers;
                    markEndArc(headers);
                }
            }
            if (0 < scanOffset2 && scanOffset2 < archiveSize) {
                // only mirrors the recovery record header into the cache
                readChunk(reader, scanOffset2, (int) MAX_HEADER_SIZE);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Wraps readChunkLocked; an IOException is printed and null is returned instead.
     */
    private byte[] readChunk(SmbRandomAccessFile reader, long offset, int length) {
        try {
            return readChunkLocked(reader, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies up to length bytes from the remote file into the cache at the same offset and returns
     * them. The length is clamped to the remote length: 1000 bytes asked at 9500 of a 10000-byte
     * file give 500, and an offset past the end gives an empty array.
     */
    private synchronized byte[] readChunkLocked(SmbRandomAccessFile reader, long offset, int length) throws IOException {
        File cFile = new File(cachePath);
        RandomAccessFile raf = new RandomAccessFile(cFile, "rw");
        byte[] data;
        try {
            reader.seek(offset);
            raf.seek(offset);
            int arrSize = length;
            if (reader.length() - offset < arrSize) {
                arrSize = (int) (reader.length() - offset);
            }
            if (arrSize < 0) {
                arrSize = 0;
            }
            data = new byte[arrSize];
            reader.readFully(data);
            raf.write(data);
        } finally {
            raf.close();
        }
        return data;
    }

    @Override
    public byte[] extractHeaderBytes(FileHeaderN f) {
        // Copies the entry's range first; if that fails it returns null without asking the base
        // class.
        return cacheRangeQuietly(f) ? super.extractHeaderBytes(f) : null;
    }

    @Override
    public void extract(FileHeaderN f, String destinationPath, boolean overwrite) throws IOException {
        // The base class sits on the cache file, so the entry's bytes are copied first; a copy
        // failure is thrown before any extraction.
        cacheHeaderRange(f);
        super.extract(f, destinationPath, overwrite);
    }

    @Override
    public void extractIfMissing(FileHeaderN f, File dst) throws IOException {
        // Same order as extract: copy, then delegate.
        cacheHeaderRange(f);
        super.extractIfMissing(f, dst);
    }

    @Override
    public ArrayList<FileHeaderN> getFileHeaders() {
        // The list from the quick-open block or loadHeaders wins; until one is set, the base
        // class's list is used.
        if (cachedHeaders != null)
            return cachedHeaders;
        return super.getFileHeaders();
    }

    @Override
    public boolean hasData(FileHeaderN f) {
        // A failed copy gives false without calling the base check.
        return cacheRangeQuietly(f) && super.hasData(f);
    }

    @Override
    public void prepareExtract(FileHeaderN f, ScanListener progressListener) throws SmbException, MalformedURLException {
        // Archives of 10000 bytes or less get no header preparation. The quick-open block is tried
        // first, and the header walk runs only when it set no list.
        if (archiveSize > 10000) {
            cacheQuickOpenData(f);
            if (cachedHeaders == null) {
                loadHeaders(progressListener);
            }
        }
    }

    @Override
    public void prepare() {
        try {
            SmbFile d = new SmbFile(archivePath, AppContext.getInstance().getSmb1Context());
            SmbRandomAccessFile r = new SmbRandomAccessFile(d, "r");
            try {
                // Large files get their first 1000 and last 16 bytes copied. The size test uses
                // the server's length, while the reads use archiveSize.
                if (d.length() > 10000) {
                    readChunk(r, 0, 1000);
                    readChunk(r, archiveSize - 16, 16);
                } else {
                    // Smaller files are copied whole in one read.
                    readChunk(r, 0, (int) archiveSize);
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the cache file at the path rebuilt from the remote path and size; the result of
     * delete is ignored.
     */
    public void deleteCache() {
        String name = cacheFileName(archivePath, archiveSize);
        File f = new File(name);
        f.delete();
    }
}
