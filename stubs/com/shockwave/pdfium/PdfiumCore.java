// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfiumCore (its pdfium natives are not served
// for the JVM): opens, measures, renders and reads the links of PDF pages, and the outline, with
// Apache PDFBox.
// Sizes are in PDF points; a page renders only while it is open, as with pdfium.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Reads the document from the descriptor, which stays open and belongs to the caller. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        return load(new RandomAccessReadBuffer(in), password);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return load(new RandomAccessReadBuffer(data), password);
    }

    /**
     * Reads the document through a stream of the given length (a file on a server); pdfium's
     * custom loader reads blocks of it on demand, here PDFBox takes the whole stream. Like that
     * native loader it declares nothing and throws its IOException (PdfPasswordException for a
     * missing or wrong password) undeclared.
     */
    public PdfDocument newDocumentStream(InputStream in, String password, long length) {
        try {
            return load(new RandomAccessReadBuffer(in), password);
        } catch (IOException e) {
            throw PdfiumCore.<RuntimeException>undeclared(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T undeclared(Throwable e) throws T {
        throw (T) e;
    }

    private PdfDocument load(RandomAccessRead source, String password) throws IOException {
        try {
            return new PdfDocument(Loader.loadPDF(source, password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        synchronized (doc) {
            doc.openPages.add(pageIndex);
        }
        return pageIndex;
    }

    public void closePage(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            doc.openPages.remove(pageIndex);
        }
    }

    /** The page's crop box in points, turned as the page is shown. */
    public Size getPageSize(PdfDocument doc, int pageIndex) {
        PDPage page = doc.document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        int w = Math.round(box.getWidth());
        int h = Math.round(box.getHeight());
        return page.getRotation() % 180 == 0 ? new Size(w, h) : new Size(h, w);
    }

    /**
     * Draws the open page scaled to drawSizeX by drawSizeY with its top left corner at startX,
     * startY of the bitmap; what falls outside the bitmap is cut off.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.setBackground(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.translate(startX, startY);
        synchronized (doc) {
            if (!doc.openPages.contains(pageIndex)) {
                g.dispose();
                return;
            }
            Size size = getPageSize(doc, pageIndex);
            try {
                doc.renderer.renderPageToGraphics(pageIndex, g, (float) drawSizeX / size.getWidth(),
                        (float) drawSizeY / size.getHeight());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.dispose();
        int[] pixels = new int[w * h];
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** The page's links, their bounds in page coordinates (left, top, right, bottom; y grows up). */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        try {
            for (PDAnnotation annotation : doc.document.getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                RectF bounds = new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
                PDAction action = link.getAction();
                PDDestination dest = link.getDestination();
                if (action instanceof PDActionGoTo) {
                    dest = ((PDActionGoTo) action).getDestination();
                }
                if (dest instanceof PDNamedDestination) {
                    dest = doc.document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
                }
                Integer page = null;
                if (dest instanceof PDPageDestination) {
                    int index = ((PDPageDestination) dest).retrievePageNumber();
                    page = index < 0 ? null : index;
                }
                String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                links.add(new PdfDocument.Link(bounds, page, uri));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return links;
    }

    /** The document's outline, nested as in the file; an entry without a page points at page 0. */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> top = new ArrayList<>();
        PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addBookmarks(doc, outline, top);
        }
        return top;
    }

    private void addBookmarks(PdfDocument doc, PDOutlineNode node, List<PdfDocument.Bookmark> into) {
        for (PDOutlineItem item : node.children()) {
            int page = -1;
            try {
                PDPage target = item.findDestinationPage(doc.document);
                page = target == null ? -1 : doc.document.getPages().indexOf(target);
            } catch (IOException e) {
                e.printStackTrace();
            }
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark(item.getTitle(), Math.max(page, 0));
            addBookmarks(doc, item, bookmark.children);
            into.add(bookmark);
        }
    }

    /** Maps a rectangle in page coordinates to the bitmap where the page is drawn at start and size. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        PDRectangle box = doc.document.getPage(pageIndex).getCropBox();
        float sx = sizeX / box.getWidth();
        float sy = sizeY / box.getHeight();
        return new RectF(startX + (coords.left - box.getLowerLeftX()) * sx,
                startY + (box.getUpperRightY() - coords.top) * sy,
                startX + (coords.right - box.getLowerLeftX()) * sx,
                startY + (box.getUpperRightY() - coords.bottom) * sy);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
