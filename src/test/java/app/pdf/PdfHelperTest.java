/*
 * Tests the static PDF helpers: exporting a page as a cover image fitted into a box, fit sizes per
 * fit mode, password detection and checking, and the prompt-and-open flow for a book on an FTP
 * server. The FTP tests start an Apache FtpServer on a free local port and log the app's secondary
 * FTP client in. An Ftplet holds each download until the release latch opens, so a test can act
 * while a file is still being sent. stopFtp disconnects the client and then stops the server after
 * any test that started one.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.image.FitMode;
import app.prefs.ComicItem;
import app.prefs2.PageSize;
import app.reader.AppContext;
import net.socket.FtpClientTest;

import static org.robolectric.Shadows.shadowOf;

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
        // The 200x300 page in a 100x100 box is limited by its height, at scale 1/3. Its width
        // 200/3 = 66.67 comes out as 66.
        PdfHelper.exportPage(context, 1, pdf.getPath(), null, pdf.length(), out.getPath(), "cover.jpg", 0, 100, 100);
        Bitmap cover = BitmapFactory.decodeFile(new File(out, "cover.jpg").getPath());
        assertEquals(66, cover.getWidth());
        assertEquals(100, cover.getHeight());
    }

    @Test
    public void fitSizesFollowTheMode() {
        // 600x800 into 1080x1920: the width ratio is 1.8 and the height ratio 2.4, and the smaller
        // 1.8 gives 1080x1440.
        PageSize both = PdfHelper.computeFitSize(FitMode.FIT_BOTH, 600, 800, 1080, 1920);
        assertEquals(1080, both.getWidth());
        assertEquals(1440, both.getHeight());
        // FIT_HEIGHT scales by height alone: 400/800 = 0.5 gives 300x400, whatever the 1080 width.
        PageSize height = PdfHelper.computeFitSize(FitMode.FIT_HEIGHT, 600, 800, 1080, 400);
        assertEquals(300, height.getWidth());
        assertEquals(400, height.getHeight());
        // FIT_WIDTH scales by width alone, so a container height of 0 is accepted: 300/600 = 0.5
        // gives 300x400.
        PageSize width = PdfHelper.computeFitSize(FitMode.FIT_WIDTH, 600, 800, 300, 0);
        assertEquals(300, width.getWidth());
        assertEquals(400, width.getHeight());
    }

    @Test
    public void fitBothRefusesAnEmptyContainer() {
        try {
            // The test passes only if a container height of 0 makes FIT_BOTH throw.
            PdfHelper.computeFitSize(FitMode.FIT_BOTH, 600, 800, 1080, 0);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aLockedDocumentTakesThePasswordPath() throws Exception {
        File plain = makePdf(null);
        File locked = makePdf("secret");
        // openDocument gives false for the plain file and true for the locked one.
        assertFalse(PdfHelper.openDocument(context, 1, plain.getPath(), null, plain.length()));
        assertTrue(PdfHelper.openDocument(context, 1, locked.getPath(), null, locked.length()));
        // openDocumentWithPassword gives false for a wrong password and true for the right one.
        assertFalse(PdfHelper.openDocumentWithPassword(context, 1, locked.getPath(), null, locked.length(), "wrong"));
        assertTrue(PdfHelper.openDocumentWithPassword(context, 1, locked.getPath(), null, locked.length(), "secret"));
        // validatePassword with a null password gives false for the locked file.
        assertFalse(PdfHelper.validatePassword(context, 1, locked.getPath(), null, locked.length(), null));
    }

    /**
     * It stays null until serveFtp runs, which tells stopFtp whether there is a server to stop.
     */
    private FtpServer ftp;
    /** Downloads from the FTP server wait for this; the first one counts down downloading. */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final CountDownLatch downloading = new CountDownLatch(1);

    /** An FTP server over root, which the app's second FTP session logs in to as for an FTP book. */
    private void serveFtp(File root) throws Exception {
        // release is volatile and starts at a count of 0, so downloads pass at once. A test that
        // wants to hold one swaps in a latch of 1 before calling serveFtp. The server thread waits
        // here until release opens or ten seconds pass.
        Ftplet hold = new DefaultFtplet() {
            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
                downloading.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        };
        int port;
        // Port 0 lets the system pick a free port. The socket is closed again so the FTP server
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ftp = FtpClientTest.serve(root, tmp.newFile("users.properties"), port, hold);
        // The test fails here unless the secondary client can connect and log in as reader on that
        // port.
        assertTrue(AppContext.getInstance().getSecondaryFtpClient().connect("127.0.0.1:" + port, "reader", "secret"));
    }

    @After
    public void stopFtp() throws Exception {
        // Only tests that called serveFtp have a server, and the client is disconnected before the
        // server stops.
        if (ftp != null) {
            AppContext.getInstance().getSecondaryFtpClient().disconnect();
            ftp.stop();
        }
    }

    /** Opens the FTP book of this path and size the way the reader does when its pages are not measured yet. */
    private static List<String> open(Activity activity, String path, long size) {
        ComicItem book = new ComicItem();
        book.fileName = new File(path).getName();
        book.filePath = path;
        // The file's size goes into id. The last test checks the cache under the same length.
        book.id = size;
        book.type = 3;
        // The list is synchronized because the test reads it while callbacks may be adding to it
        // from other threads.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        PdfHelper.promptPasswordIfNeeded(activity, book, new PdfHelper.Callback() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onFailure() {
                calls.add("failure");
            }
        });
        return calls;
    }

    /** The server has no such file: the progress dialog closes and the open fails. */
    @Test
    public void anFtpBookThatCannotBeFetchedFailsTheOpen() throws Exception {
        serveFtp(tmp.newFolder());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = open(activity, "/missing.pdf", 1234);
        // Polls for up to ten seconds, idling the main looper on each round so callbacks posted to
        // it can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback arrives, and it is a failure.
        assertEquals("[failure]", calls.toString());
    }

    /**
     * Back on the progress dialog while the book is still downloading: the open fails, and once the
     * file is in, its pages are not measured.
     */
    @Test
    public void backOnTheProgressDialogFailsTheOpenAndStopsTheMeasuring() throws Exception {
        File root = tmp.newFolder();
        File pdf = new File(root, "book.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 20; i++) {
                doc.addPage(new PDPage(new PDRectangle(200, 300)));
            }
            doc.save(pdf);
        }
        // A latch of 1 holds the download until release.countDown() below.
        release = new CountDownLatch(1);
        serveFtp(root);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = open(activity, "/book.pdf", pdf.length());
        // Waits until the server has begun the download and is held in the Ftplet.
        assertTrue(downloading.await(10, TimeUnit.SECONDS));
        // Finds the background thread by a TaskProgressDialog frame in its stack.
        // findFirst().get() throws if no such thread exists.
        Thread worker = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.toString(e.getValue()).contains("TaskProgressDialog")).findFirst().get().getKey();
        // Back is pressed on the latest dialog while the download is still held.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The held download is let through only now, so the worker goes on after the back press.
        release.countDown();
        // Waits up to ten seconds. The isAlive check below fails if the worker is still running.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failure]", calls.toString());
        assertFalse(worker.isAlive());
        // The book must not be cached after the back press.
        assertFalse(FileCopier.isCached(pdf.length()));
    }
}
