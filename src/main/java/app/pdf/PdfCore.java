package app.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF opened through pdfium, from a local path or a content Uri. Pages are opened before they
 * are rendered and closed after; the copiers and remote sources extend it with other ways to open.
 */
public class PdfCore {
    protected String path;
    protected Uri uri;
    protected String password;
    protected long fileLength;
    protected PdfiumCore pdfiumCore;
    protected PdfDocument pdfDocument;
    protected int pageCount;
    protected List<PdfDocument.Bookmark> entries = new ArrayList<>();
    private ParcelFileDescriptor fd;
    private volatile boolean closing;
    private volatile boolean closed;

    public PdfCore(String path) {
        this.path = path;
    }

    public PdfCore(Uri uri) {
        this.uri = uri;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Opens the document; a missing or wrong password throws PdfPasswordException. The source and
     * begin arguments are for the streamed sources and are not read here.
     */
    public void open(Context context, int source, int begin) throws IOException {
        if (fd != null && pdfDocument == null) {
            fd.close();
        }
        if (uri != null) {
            fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null) {
                throw new FileNotFoundException(uri.toString());
            }
        } else {
            fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        fileLength = fd.getStatSize();
        pdfiumCore = new PdfiumCore(context);
        pdfDocument = pdfiumCore.newDocument(fd, password);
        pageCount = pdfiumCore.getPageCount(pdfDocument);
    }

    /** Reads the page count and the outline of the open document. */
    public void readEntries() {
        pageCount = pdfiumCore.getPageCount(pdfDocument);
        entries = pdfiumCore.getTableOfContents(pdfDocument);
    }

    /** The outline's entries that readEntries read. */
    public List<PdfDocument.Bookmark> getEntries() {
        return entries;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The page size, or -1 by -1 when the document is not open or has no such page. */
    public Size getPageSize(int index) {
        if (pdfDocument == null || closed || index < 0 || index >= pageCount) {
            return new Size(-1, -1);
        }
        return pdfiumCore.getPageSize(pdfDocument, index);
    }

    public boolean canOpenPage(Activity activity, int index) {
        return pdfDocument != null && !closed && index >= 0 && index < pageCount;
    }

    public synchronized void openPage(int index) {
        if (!closed) {
            pdfiumCore.openPage(pdfDocument, index);
        }
    }

    public synchronized void closePage(int index) {
        if (!closed) {
            pdfiumCore.closePage(pdfDocument, index);
        }
    }

    /** Renders the whole page scaled to the bitmap. */
    public void renderPage(int index, Bitmap bitmap) {
        renderPageBitmap(index, bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void renderPage(int index, Bitmap bitmap, int startX, int startY, int drawWidth, int drawHeight) {
        renderPageBitmap(index, bitmap, startX, startY, drawWidth, drawHeight);
    }

    /** Draws the page at drawWidth by drawHeight with its corner at startX, startY of the bitmap. */
    public synchronized void renderPageBitmap(int index, Bitmap bitmap, int startX, int startY, int drawWidth, int drawHeight) {
        if (!closed) {
            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, index, startX, startY, drawWidth, drawHeight);
        }
    }

    public List getPageLinks(int index) {
        if (closed) {
            return new ArrayList();
        }
        return pdfiumCore.getPageLinks(pdfDocument, index);
    }

    public RectF mapRectToDevice(int index, int startX, int startY, int sizeX, int sizeY, int rotate, RectF rect) {
        return pdfiumCore.mapRectToDevice(pdfDocument, index, startX, startY, sizeX, sizeY, rotate, rect);
    }

    /** Tells queued renders that the document is about to be released. */
    public void markClosing() {
        closing = true;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes the document and its file; later calls render nothing. */
    public synchronized void release() {
        if (closed) {
            return;
        }
        closed = true;
        if (pdfDocument != null) {
            pdfiumCore.closeDocument(pdfDocument);
        }
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        closing = true;
        release();
    }
}
