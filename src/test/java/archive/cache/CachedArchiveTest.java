/*
 * Reads a page back whole from a two-volume RAR4 book served over FTP, where the page's bytes are
 * split across the volumes. The volumes go into a temporary folder and an FTP server is started on
 * a free port through FtpClientTest.serve. The shared AppContext FTP client connects before
 * CachedArchive opens the first volume by its path and size.
 */
package archive.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.prefs2.ItemChooser;
import app.rar.RarWriter;
import app.reader.AppContext;
import net.socket.FtpClient;
import net.socket.FtpClientTest;
import org.apache.ftpserver.FtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

// A JVM loads the RAR library into one class loader only: these tests share the reader's sandbox.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachedArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A page split over the two volumes of a book on FTP, the second volume the larger, reads whole. */
    @Test
    public void aPageSplitOverFtpVolumesOfDifferentSizesReadsWhole() throws Exception {
        byte[] page = new byte[5000];
        // i * 13 cast to a byte wraps, so i = 20 gives 260, stored as 4; the varying bytes keep a
        // misplaced or repeated block from comparing equal.
        for (int i = 0; i < page.length; i++) page[i] = (byte) (i * 13);
        byte[][] volumes = RarWriter.rar4Volumes("p1.jpg", page, 100);
        File root = tmp.newFolder("root");
        Files.write(new File(root, "book.part1.rar").toPath(), volumes[0]);
        Files.write(new File(root, "book.part2.rar").toPath(), volumes[1]);
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        FtpServer server = FtpClientTest.serve(root, tmp.newFile("users.properties"), port);
        FtpClient client = AppContext.getInstance().getFtpClient();
        // The client is the AppContext singleton, so it is disconnected and the server stopped
        // even when an assertion fails.
        try {
            assertTrue(client.connect("127.0.0.1:" + port, "reader", "secret"));
            CachedArchive archive = new CachedArchive(new ItemChooser(client, "/book.part1.rar"), volumes[0].length, 0);
            archive.open();
            assertArrayEquals(page, archive.readBytes(archive.getEntries().get(0)));
        } finally {
            client.disconnect();
            server.stop();
        }
    }
}
