package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.image.FitMode;
import app.prefs2.PageSize;

@RunWith(RobolectricTestRunner.class)
public class PdfHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** One page of 200x300 points, locked with the user password when one is given. */
    private File makePdf(String password) throws Exception {
        File file = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(200, 300)));
            if (password != null) {
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void exportPageWritesTheCoverFittedInBothSides() throws Exception {
        File pdf = makePdf(null);
        File out = tmp.newFolder();
        PdfHelper.exportPage(context, 1, pdf.getPath(), null, pdf.length(), out.getPath(), "cover.jpg", 0, 100, 100);
        Bitmap cover = BitmapFactory.decodeFile(new File(out, "cover.jpg").getPath());
        assertEquals(66, cover.getWidth());
        assertEquals(100, cover.getHeight());
    }

    @Test
    public void fitSizesFollowTheMode() {
        PageSize both = PdfHelper.computeFitSize(FitMode.FIT_BOTH, 600, 800, 1080, 1920);
        assertEquals(1080, both.getWidth());
        assertEquals(1440, both.getHeight());
        PageSize height = PdfHelper.computeFitSize(FitMode.FIT_HEIGHT, 600, 800, 1080, 400);
        assertEquals(300, height.getWidth());
        assertEquals(400, height.getHeight());
        PageSize width = PdfHelper.computeFitSize(FitMode.FIT_WIDTH, 600, 800, 300, 0);
        assertEquals(300, width.getWidth());
        assertEquals(400, width.getHeight());
    }

    @Test
    public void fitBothRefusesAnEmptyContainer() {
        try {
            PdfHelper.computeFitSize(FitMode.FIT_BOTH, 600, 800, 1080, 0);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aLockedDocumentTakesThePasswordPath() throws Exception {
        File plain = makePdf(null);
        File locked = makePdf("secret");
        assertFalse(PdfHelper.openDocument(context, 1, plain.getPath(), null, plain.length()));
        assertTrue(PdfHelper.openDocument(context, 1, locked.getPath(), null, locked.length()));
        assertFalse(PdfHelper.openDocumentWithPassword(context, 1, locked.getPath(), null, locked.length(), "wrong"));
        assertTrue(PdfHelper.openDocumentWithPassword(context, 1, locked.getPath(), null, locked.length(), "secret"));
        assertFalse(PdfHelper.validatePassword(context, 1, locked.getPath(), null, locked.length(), null));
    }
}
