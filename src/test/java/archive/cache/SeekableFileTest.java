/*
 * Tests SeekableFile, which reads a file on an FTP server from any offset, against an Apache
 * FtpServer started in this JVM for each test. Before each test a 100000-byte file is written to a
 * temporary root, a user whose home is that root is saved, and the client logs in. After each test
 * the client disconnects if still connected and the server stops.
 */
package archive.cache;

import net.socket.FtpClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Random access to a file on an FTP server in this JVM, as the RAR reader does it. */
public class SeekableFileTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private final FtpClient client = new FtpClient();
    private final byte[] data = new byte[100000];

    @Before
    public void startServer() throws Exception {
        // The i / 251 term shifts the pattern every 251 bytes, so a read from a wrong offset does
        // not repeat it. For i = 300 the value is 9300 + 1 = 9301, stored as its low byte, 85.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 251);
        File root = tmp.newFolder("root");
        Files.write(new File(root, "book.cbr").toPath(), data);
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(tmp.newFile("users.properties"));
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users.createUserManager());
        factory.getUserManager().save(user);
        int port;
        // Port 0 asks the system for a free port; the probe socket is closed before the listener
        // binds that number.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
        assertTrue(client.connect("127.0.0.1:" + port, "reader", "secret"));
    }

    @After
    public void stopServer() throws Exception {
        if (client.isConnected()) client.disconnect();
        server.stop();
    }

    @Test
    public void readsAtEachPositionForwardAndBack() throws Exception {
        SeekableFile file = new SeekableFile(client, "/book.cbr", data.length, 4096);
        byte[] chunk = new byte[300];

        file.seek(70000);
        // readChunk must return the full 300 and leave the position just past the chunk.
        assertEquals(300, file.readChunk(chunk, 300));
        assertArrayEquals(Arrays.copyOfRange(data, 70000, 70300), chunk);
        assertEquals(70300, file.position());
        // Going on without a seek continues the same download.
        assertEquals(data[70300] & 0xff, file.read());

        // Back to an earlier place: a new download from there.
        file.seek(12);
        assertEquals(300, file.readChunk(chunk, 300));
        assertArrayEquals(Arrays.copyOfRange(data, 12, 312), chunk);
        file.close();
        // The control connection is free for the next command.
        assertTrue(client.sendNoOp());
    }

    @Test
    public void readingPastTheEndFails() throws Exception {
        SeekableFile file = new SeekableFile(client, "/book.cbr", data.length, 0);
        file.seek(data.length - 10);
        try {
            // From data.length - 10 only 10 bytes remain, so a 20-byte chunk cannot be filled and
            // must throw rather than return a short count.
            file.readChunk(new byte[20], 20);
            fail("read past the end");
        } catch (IOException expected) {
        }
        file.close();
        try {
            // A read after close must throw as well.
            file.readChunk(new byte[1], 1);
            fail("read after close");
        } catch (IOException expected) {
        }
    }
}
