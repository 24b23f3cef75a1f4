package app.pdf;

import android.content.SharedPreferences;

import com.shockwave.pdfium.util.Size;

import java.util.concurrent.atomic.AtomicBoolean;

import app.reader.AppContextHolder;
import app.reader.PathUtils;

/**
 * A PDF on a server. Measuring its pages means reading each of them over the network, so copy()
 * does it once, behind a progress dialog, and keeps the sizes in the book's pdf_ preferences
 * (named by the file size, as the book's other records); later opens take the sizes from there.
 */
public class FileCopier extends PdfCore {
    private static final String KEY_PAGES = "pages";

    public interface ProgressListener {
        void onProgress(int index);
    }

    public FileCopier(String path) {
        super(path);
    }

    /** The tag of the book is its password. */
    public void setTag(String tag) {
        setPassword(tag);
    }

    public int getCount() {
        return pageCount;
    }

    /**
     * Measures every page and reports its index; a cancel stops before the next page and leaves
     * the book uncached.
     */
    public void copy(ProgressListener listener, AtomicBoolean cancelled) {
        SharedPreferences.Editor editor = prefs(fileLength).edit();
        for (int i = 0; i < pageCount; i++) {
            if (cancelled.get()) {
                return;
            }
            Size size = super.getPageSize(i);
            editor.putInt("w" + i, size.getWidth());
            editor.putInt("h" + i, size.getHeight());
            listener.onProgress(i);
        }
        editor.putInt(KEY_PAGES, pageCount);
        editor.apply();
    }

    /** Whether the page sizes of the book of this file size are kept. */
    public static boolean isCached(long fileSize) {
        return prefs(fileSize).contains(KEY_PAGES);
    }

    @Override
    public Size getPageSize(int index) {
        SharedPreferences prefs = prefs(fileLength);
        if (index >= 0 && index < prefs.getInt(KEY_PAGES, 0)) {
            return new Size(prefs.getInt("w" + index, -1), prefs.getInt("h" + index, -1));
        }
        return super.getPageSize(index);
    }

    private static SharedPreferences prefs(long fileSize) {
        return PathUtils.getPdfPrefs(AppContextHolder.getContext(), fileSize);
    }
}
