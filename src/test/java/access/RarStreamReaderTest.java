/*
 * Tests RarStreamReader against an FTP server started in this JVM for each test on a free port,
 * serving a temporary folder. One test seeks to scattered offsets and compares each read with the
 * file's bytes, then checks the end of file, closing and that the client still works; the other
 * writes a zip to the server and reads its third entry through SuppliedZipArchive.
 */
package access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.socket.FtpClient;
import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import supplied.SuppliedZipArchive;
import zip.ZipArchive;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Random access over FTP, against an FTP server in this JVM on 127.0.0.1. */
public class RarStreamReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private final FtpClient client = new FtpClient();
    private File root;

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("root");
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the FTP server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = net.socket.FtpClientTest.serve(root, tmp.newFile("users.properties"), port);
        client.connect("127.0.0.1:" + port, "reader", "secret");
    }

    @After
    public void stopServer() throws Exception {
        // The guard keeps teardown from failing when the client is not connected.
        if (client.isConnected()) client.disconnect();
        server.stop();
    }

    private static byte[] data(int length) {
        byte[] b = new byte[length];
        // (byte) (i * 31) alone repeats every 256 bytes; the i / 251 term shifts it, so offset 256
        // holds 1 where offset 0 holds 0, and a read from a wrong offset is caught.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    @Test
    public void readsRangesInAnyOrder() throws Exception {
        byte[] data = data(100000);
        Files.write(new File(root, "book.cbz").toPath(), data);
        RarStreamReader reader = new RarStreamReader(client, "/book.cbz", data.length, 4096);
        // Offsets go backwards and forwards, and 99990 ends exactly at the 100000-byte end of the
        // file.
        for (int at : new int[] {90000, 0, 10, 50000, 50016, 99990}) {
            byte[] b = new byte[10];
            reader.seek(at);
            reader.readFully(b);
            assertArrayEquals("at " + at, Arrays.copyOfRange(data, at, at + 10), b);
        }
        try {
            // The last read left the position at the end, so one more byte must throw
            // EOFException.
            reader.readFully(new byte[1]);
            fail();
        } catch (EOFException expected) {
        }
        reader.close();
        assertFalse(reader.isOpen());
        // the transfer cut short has been wound up, so the client goes on serving
        assertEquals(1, client.listFiles("/").length);
    }

    @Test
    public void aZipOnTheServerReadsThroughTheReaders() throws Exception {
        File zip = new File(root, "book.cbz");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 1; i <= 3; i++) {
            out.putNextEntry(new ZipEntry("p" + i + ".jpg"));
            out.write(data(20000 + i));
            out.closeEntry();
        }
        out.close();
        final long length = zip.length();
        // as the reader hands them out: the same reader while it is open, a new one once closed
        ZipArchive archive = new SuppliedZipArchive("/book.cbz", new RandomAccessSupplier() {
            RarStreamReader reader;

            @Override
            public RandomAccessSource open() {
                // Each open returns the cached reader unless it has been closed; length is the
                // file size taken before the archive is read.
                if (reader == null || !reader.isOpen()) reader = new RarStreamReader(client, "/book.cbz", length, 8192);
                return reader;
            }
        });
        assertEquals(3, archive.getEntries().size());
        // Entries come back in the order written, so index 2 is p3.jpg with its 20003 bytes.
        ZipInputStream in = archive.getInputStream((FileHeader) archive.getEntries().get(2));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) page.write(buffer, 0, n);
        in.close(false);
        assertArrayEquals(data(20003), page.toByteArray());
    }
}
