/*
 * Tests the copier that opens a PDF, walks its pages while reporting each index, and marks the
 * book cached under the file's length once the walk completes. After a full copy, page sizes stay
 * readable even with the document closed. A copy stopped through its AtomicBoolean reports one
 * page, leaves the book uncached and has no sizes to give. setUp stores the application context in
 * AppContextHolder before each test.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class FileCopierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextHolder.setContext(context);
    }

    /** Three pages: 200x300, 400x250 and 100x100 points. */
    private File makePdf() throws Exception {
        File file = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(200, 300)));
            doc.addPage(new PDPage(new PDRectangle(400, 250)));
            doc.addPage(new PDPage(new PDRectangle(100, 100)));
            doc.save(file);
        }
        return file;
    }

    @Test
    public void copyKeepsThePageSizesForLaterOpens() throws Exception {
        File file = makePdf();
        FileCopier copier = new FileCopier(file.getPath());
        copier.open(context, 1, 2);
        assertEquals(3, copier.getCount());
        // Opening alone does not mark the book cached.
        assertFalse(FileCopier.isCached(file.length()));
        final List<Integer> progress = new ArrayList<>();
        // The listener collects each reported page index. The new AtomicBoolean passed as the
        // second argument stays false, so this copy is never stopped.
        copier.copy(new FileCopier.ProgressListener() {
            @Override
            public void onProgress(int index) {
                progress.add(index);
            }
        }, new AtomicBoolean());
        copier.close();
        // Each of the three pages is reported once, in order from 0.
        assertEquals("[0, 1, 2]", progress.toString());
        assertTrue(FileCopier.isCached(file.length()));
        // Closed, the document measures nothing; the kept sizes still answer.
        Size second = copier.getPageSize(1);
        // Page 1 is the 400x250 point page, and its size is answered after close from what the
        // copy kept.
        assertEquals(400, second.getWidth());
        assertEquals(250, second.getHeight());
    }

    @Test
    public void aCancelledCopyLeavesTheBookUncached() throws Exception {
        File file = makePdf();
        FileCopier copier = new FileCopier(file.getPath());
        copier.open(context, 1, 2);
        final AtomicBoolean cancelled = new AtomicBoolean();
        final List<Integer> progress = new ArrayList<>();
        copier.copy(new FileCopier.ProgressListener() {
            @Override
            public void onProgress(int index) {
                progress.add(index);
                // The flag is raised during the first report, and only [0] comes out. The flag is
                // therefore checked between pages, and the copy stops before page 1.
                cancelled.set(true);
            }
        }, cancelled);
        copier.close();
        assertEquals("[0]", progress.toString());
        assertFalse(FileCopier.isCached(file.length()));
        // Without a finished copy, the closed copier has no kept size and answers -1.
        assertEquals(-1, copier.getPageSize(1).getWidth());
    }
}
