/*
 * Exercises the PDF core on small files built with PDFBox. Covered are opening from a path or a
 * Uri, page count and sizes in points, rendering a whole page or an offset region into a bitmap,
 * reading a link and mapping its bounds to bitmap pixels, password handling, and sizes after
 * close. Rendering in these tests runs open, then openPage for the page, then the render call. A
 * page not opened renders nothing. Each test closes the core itself.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Page 0 is 200x300 points, black in its top half, with a link to page 1 (400x250 points). */
    private File makePdf(String password) throws Exception {
        File file = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(200, 300));
            PDPage second = new PDPage(new PDRectangle(400, 250));
            doc.addPage(first);
            doc.addPage(second);
            try (PDPageContentStream cs = new PDPageContentStream(doc, first)) {
                cs.setNonStrokingColor(0f, 0f, 0f);
                // PDF space has y going up, so the rectangle from y 150 to 300 is the top half of
                // the 300-point page.
                cs.addRect(0, 150, 200, 150);
                cs.fill();
            }
            PDAnnotationLink link = new PDAnnotationLink();
            // PDRectangle takes x, y, width and height, so the link covers x 20..80 and y 30..70,
            // near the page's bottom left.
            link.setRectangle(new PDRectangle(20, 30, 60, 40));
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(second);
            PDActionGoTo action = new PDActionGoTo();
            action.setDestination(dest);
            link.setAction(action);
            first.getAnnotations().add(link);
            if (password != null) {
                // The owner password is fixed, and the given one becomes the user password, which
                // is what opening needs.
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void opensMeasuresAndRendersAPage() throws Exception {
        PdfCore core = new PdfCore(makePdf(null).getPath());
        core.open(context, 1, 0);
        try {
            assertEquals(2, core.getPageCount());
            Size first = core.getPageSize(0);
            Size second = core.getPageSize(1);
            assertEquals(200, first.getWidth());
            assertEquals(300, first.getHeight());
            assertEquals(400, second.getWidth());
            assertEquals(250, second.getHeight());

            // 100x150 is the 200x300 page at half scale, so each bitmap pixel covers two points
            // each way.
            Bitmap bitmap = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
            core.openPage(0);
            core.renderPage(0, bitmap);
            core.closePage(0);
            // Bitmap rows run downward, and row 75 is the midpoint. Row 30 falls in the black top
            // half and row 120 in the white bottom half.
            assertEquals(Color.BLACK, bitmap.getPixel(50, 30));
            assertEquals(Color.WHITE, bitmap.getPixel(50, 120));
        } finally {
            core.close();
        }
    }

    @Test
    public void opensFromAUri() throws Exception {
        PdfCore core = new PdfCore(Uri.fromFile(makePdf(null)));
        core.open(context, 4, 0);
        assertEquals(2, core.getPageCount());
        assertEquals(250, core.getPageSize(1).getHeight());
        core.close();
    }

    @Test
    public void aPageThatIsNotOpenRendersNothing() throws Exception {
        PdfCore core = new PdfCore(makePdf(null).getPath());
        core.open(context, 1, 0);
        Bitmap bitmap = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
        // openPage was not called, so the bitmap keeps its initial transparent value of 0.
        core.renderPage(0, bitmap);
        core.close();
        assertEquals(0, bitmap.getPixel(50, 30));
    }

    @Test
    public void renderingARegionDrawsThePageOffset() throws Exception {
        PdfCore core = new PdfCore(makePdf(null).getPath());
        core.open(context, 1, 0);
        // The page drawn at 200x300 and moved up by 100: rows 0-49 are black, the rest white.
        Bitmap tile = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        core.openPage(0);
        core.renderPageBitmap(0, tile, 0, -100, 200, 300);
        core.close();
        // Shifted up by 100, bitmap row 40 shows page row 140, inside the black rows 0..149. Row
        // 60 shows page row 160, which is white.
        assertEquals(Color.BLACK, tile.getPixel(10, 40));
        assertEquals(Color.WHITE, tile.getPixel(10, 60));
    }

    @Test
    public void linksPointAtTheirPageAndMapToTheBitmap() throws Exception {
        PdfCore core = new PdfCore(makePdf(null).getPath());
        core.open(context, 1, 0);
        // The list comes back without a type, so its item is cast to a link.
        List links = core.getPageLinks(0);
        assertEquals(1, links.size());
        PdfDocument.Link link = (PdfDocument.Link) links.get(0);
        // Index 1 is the second page, and a GoTo link has no URI.
        assertEquals(Integer.valueOf(1), link.getDestPageIdx());
        assertNull(link.getUri());
        // Points 20..80 by 30..70 (y up) on a 200x300 page drawn at 100x150.
        RectF rect = core.mapRectToDevice(0, 0, 0, 100, 150, 0, link.getBounds());
        core.close();
        // At scale 0.5 with y flipped: left 20*0.5 = 10, right 80*0.5 = 40, top (300-70)*0.5 =
        // 115, bottom (300-30)*0.5 = 135.
        assertEquals(10f, rect.left, 0.01f);
        assertEquals(40f, rect.right, 0.01f);
        assertEquals(115f, rect.top, 0.01f);
        assertEquals(135f, rect.bottom, 0.01f);
    }

    @Test
    public void aProtectedDocumentNeedsItsPassword() throws Exception {
        String path = makePdf("secret").getPath();
        PdfCore core = new PdfCore(path);
        try {
            // With no password set, open must throw PdfPasswordException. close still runs in
            // finally after the failed open.
            core.open(context, 1, 0);
            fail("opened without the password");
        } catch (PdfPasswordException expected) {
        } finally {
            core.close();
        }
        // Each attempt uses a new core rather than the one whose open failed.
        core = new PdfCore(path);
        core.setPassword("wrong");
        try {
            core.open(context, 1, 0);
            fail("opened with a wrong password");
        } catch (PdfPasswordException expected) {
        } finally {
            core.close();
        }
        core = new PdfCore(path);
        core.setPassword("secret");
        // With the user password set before open, the document opens.
        core.open(context, 1, 0);
        assertEquals(2, core.getPageCount());
        core.close();
    }

    @Test
    public void aReleasedDocumentReportsUnknownSizes() throws Exception {
        PdfCore core = new PdfCore(makePdf(null).getPath());
        core.open(context, 1, 0);
        core.close();
        assertTrue(core.isClosed());
        assertEquals(-1, core.getPageSize(0).getWidth());
        // Index 2 is past the last of the two pages, yet the closed core still answers -1 rather
        // than failing.
        assertEquals(-1, core.getPageSize(2).getHeight());
    }
}
