/*
 * Wraps a native RAR library for one archive file: listing entries, extracting them to files or
 * byte arrays, and remembering whether an entry list reached end of archive. Non-solid entries are
 * extracted through the handle from openHandle plus the header offset, solid ones by name alone,
 * and the optional password goes to each extraction call. Entry lists can be saved in shared
 * preferences keyed by archive size and read back sorted by offset. prepare and prepareExtract do
 * nothing here and are overridden by subclasses that must fetch bytes before native code reads
 * path.
 */
package app.rar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.reader.AppContextHolder;
import app.reader.PathUtils;

import com.veltazo.comicscreen.NdkStaticUtil;
import com.veltazo.compression.ndkrar.FileHeaderN;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class RarArchive {
    /**
     * Set by markEndArc once any list's last header carries the end-of-archive flag; never
     * cleared.
     */
    private boolean endArc;
    /**
     * Native handle from openHandle; close sets it to -1.
     */
    private long handle;
    private String path;
    private String password;
    /**
     * Limits error toasts to one per instance.
     */
    private boolean errorShown;

    public RarArchive(File file) {
        // Probes the native library before any other native call.
        loadNative();
        this.path = file.getPath();
    }

    public RarArchive(String path) {
        loadNative();
        this.path = path;
    }

    /**
     * A toast is made directly on the main thread; from any other thread it is posted to the main
     * looper through a Handler. The flag is set right away, even before a posted toast appears.
     */
    private void showErrorToast(final int errorCode) {
        if (this.errorShown) return;
        final Context ctx = AppContextHolder.getContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, getErrorMessage(ctx, errorCode), Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, getErrorMessage(ctx, errorCode), Toast.LENGTH_SHORT).show();
                }
            });
        }
        this.errorShown = true;
    }

    public void prepare() {
    }

    public void prepareExtract(FileHeaderN header, ScanListener l) throws IOException {
    }

    /**
     * Non-solid entries use the handle and header offset; solid ones are found by name.
     */
    public byte[] extractHeaderBytes(FileHeaderN header) {
        byte[] bytes;
        if (!header.isSolid()) {
            bytes = NdkStaticUtil.nExtractHeaderB(this.path, this.handle, this.password, header.getHeaderName(), header.getHeaderOffset());
        } else {
            bytes = NdkStaticUtil.nExtractSolidB(this.path, this.password, header.getHeaderName());
        }
        return bytes;
    }

    public void extract(FileHeaderN header, String outputPath, boolean useShowErrorToast) throws IOException {
        int errorCode;
        if (!header.isSolid()) {
            errorCode = NdkStaticUtil.nExtractHeaderF(this.path, this.handle, this.password, header.getHeaderName(), header.getHeaderOffset(), outputPath);
        } else {
            errorCode = NdkStaticUtil.nExtractSolidF(this.path, this.password, header.getHeaderName(), outputPath);
        }
        // Error 12 marks the partial output with modified time 0, or deletes it if the time cannot
        // be set; extractIfMissing treats a zero time as missing and extracts again.
        if (errorCode == 12) {
            File file = new File(outputPath);
            if (!file.setLastModified(0)) {
                file.delete();
            }
        }
        // A success code with no output file, or code 16, falls back to extracting into memory and
        // writing the bytes out.
        if (errorCode == 0 && !new File(outputPath).exists()) {
            extractToFile(header, outputPath);
        }
        if (errorCode == 16) {
            extractToFile(header, outputPath);
        }
        // A non-solid extract returning 101 is retried by name through the solid path.
        if (!header.isSolid() && errorCode == 101) {
            NdkStaticUtil.nExtractSolidF(this.path, this.password, header.getHeaderName(), outputPath);
        }
        // Toasts are shown only for codes 11, 12, 13 and 15, and only when the caller asks.
        if (useShowErrorToast && (errorCode == 15 || errorCode == 13 || errorCode == 12 || errorCode == 11)) {
            showErrorToast(errorCode);
        }
        // Code 12 is also raised to the caller after the file has been marked.
        if (errorCode == 12) {
            throw new IOException("ERAR_BAD_DATA: " + header.getHeaderName());
        }
    }

    /**
     * Writes the in-memory extraction to outputPath in 8192-byte chunks; null bytes leave the file
     * untouched.
     */
    private void extractToFile(FileHeaderN header, String outputPath) throws IOException {
        byte[] bytes;
        if (!header.isSolid()) {
            bytes = NdkStaticUtil.nExtractHeaderB(this.path, this.handle, this.password, header.getHeaderName(), header.getHeaderOffset());
        } else {
            bytes = NdkStaticUtil.nExtractSolidB(this.path, this.password, header.getHeaderName());
        }
        if (bytes == null) {
            return;
        }
        ByteArrayInputStream bStream = new ByteArrayInputStream(bytes);
        FileOutputStream fos = new FileOutputStream(outputPath);
        BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
        byte[] data = new byte[8192];

        try {
            while (true) {
                int byteCount = bStream.read(data);
                if (byteCount == -1) {
                    bStream.close();
                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();
                    return;
                } else {
                    bos.write(data, 0, byteCount);
                }
            }
        } finally {
            fos.close();
        }
    }

    /**
     * A non-empty file with a non-zero modified time counts as already extracted and only
     * nExtractHeaderS is called. Otherwise the entry is extracted to file with the same marking,
     * toast and exception for error 12 as extract, and toasts here do not depend on a flag.
     */
    public void extractIfMissing(FileHeaderN header, File file) throws IOException {
        if (file.exists() && file.length() != 0 && file.lastModified() != 0) {
            NdkStaticUtil.nExtractHeaderS(this.path, this.handle, this.password, header.getHeaderName(), header.getHeaderOffset());
        } else {
            int errorCode = NdkStaticUtil.nExtractHeaderF(this.path, this.handle, this.password,
                    header.getHeaderName(), header.getHeaderOffset(), file.getPath());
            if (errorCode == 12) {
                File check = new File(file.getPath());
                if (!check.setLastModified(0)) {
                    check.delete();
                }
            }
            if (errorCode == 15 || errorCode == 13 || errorCode == 12 || errorCode == 11) {
                showErrorToast(errorCode);
            }
            if (errorCode == 12) {
                throw new IOException("ERAR_BAD_DATA: " + header.getHeaderName());
            }
        }
    }

    /**
     * Codes 12 and 13 share a message; codes without a message give an empty string.
     */
    public String getErrorMessage(Context ctx, int errorCode) {
        if (errorCode == 15) {
            return ctx.getResources().getString(2131886319);
        } else if (errorCode == 13) {
            return ctx.getResources().getString(2131886327);
        } else if (errorCode == 12) {
            return ctx.getResources().getString(2131886327);
        } else if (errorCode == 11) {
            return ctx.getResources().getString(2131886323);
        } else {
            return "";
        }
    }

    /**
     * Saved headers come back from an unordered string set, so they are sorted by header offset to
     * restore archive order. A missing key gives an empty list.
     */
    protected ArrayList loadCachedHeaders(long fileSize) {
        SharedPreferences prefs = PathUtils.getRnPrefs(AppContextHolder.getContext(), fileSize);
        Set<String> set = prefs.getStringSet("head_arry_v2", new HashSet());
        ArrayList arrayList = new ArrayList();
        for (String hex : set) {
            arrayList.add(new FileHeaderN(hex));
        }
        try {
            Collections.sort(arrayList, new Comparator<FileHeaderN>() {
                @Override
                public int compare(FileHeaderN lhs, FileHeaderN rhs) {
                    return Long.compare(lhs.getHeaderOffset(), rhs.getHeaderOffset());
                }
            });
            return arrayList;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores each header's string form under the key read by loadCachedHeaders and
     * hasCachedHeaders; identical strings collapse into one entry, and apply writes
     * asynchronously.
     */
    protected void saveCachedHeaders(long fileSize, ArrayList headerList) {
        SharedPreferences prefs = PathUtils.getRnPrefs(AppContextHolder.getContext(), fileSize);
        Set<String> set = new HashSet();
        for (int i = 0; i < headerList.size(); i++) {
            FileHeaderN header = (FileHeaderN) headerList.get(i);
            set.add(header.getHeaderString());
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("head_arry_v2", set);
        editor.apply();
    }

    public ArrayList getFileHeaders() {
        ArrayList list = NdkStaticUtil.nGetFileHeaders(this.path);
        markEndArc(list);
        return list;
    }

    /**
     * Only the last header is checked; an empty list leaves the flag as it was.
     */
    public void markEndArc(ArrayList headerList) {
        if (headerList.size() > 0 && ((FileHeaderN) headerList.get(headerList.size() - 1)).isEndArc()) {
            this.endArc = true;
        }
    }

    public FileHeaderN getInitHeader() {
        return NdkStaticUtil.nGetInitHeader(this.path);
    }

    public FileHeaderN getSingleHeader(long offset) {
        return NdkStaticUtil.nGetSingleHeader(this.path, this.handle, offset);
    }

    /**
     * Calls a native function first; if it throws because the library is not linked, the library
     * is loaded.
     */
    public void loadNative() {
        try {
            NdkStaticUtil.nGetVersion();
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            System.loadLibrary("ndk_comicscreen_nt");
        }
    }

    public void openHandle() {
        this.handle = NdkStaticUtil.nOpenFileHeader(this.path);
    }

    public void close() {
        NdkStaticUtil.nCloseFileHeader(this.handle);
        this.handle = -1L;
    }

    public boolean hasCachedHeaders(long fileSize) {
        return PathUtils.getRnPrefs(AppContextHolder.getContext(), fileSize).contains("head_arry_v2");
    }

    public boolean isRar50() {
        return NdkStaticUtil.nIsFormatRar50();
    }

    /**
     * Checks only the first byte; an empty or unreadable file gives false.
     */
    public boolean isRarFile() {
        boolean z = false;
        try {
            FileInputStream fis = new FileInputStream(this.path);
            byte[] fileOne = new byte[1];
            fis.read(fileOne);
            fis.close();
            // 82 is 'R', the first byte of the RAR signature
            if (fileOne[0] == 82) {
                z = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return z;
    }

    public boolean hasEndArc() {
        return this.endArc;
    }

    /**
     * Extracts the entry by name into memory, whatever its solid flag, and reports whether bytes
     * came back.
     */
    public boolean hasData(FileHeaderN header) {
        byte[] bytes = NdkStaticUtil.nExtractSolidB(this.path, this.password, header.getHeaderName());
        return bytes != null;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
