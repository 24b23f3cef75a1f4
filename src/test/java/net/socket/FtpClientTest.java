/*
 * Runs FtpClient against an Apache FtpServer that is started before each test on a free local
 * port. The server serves a temp folder holding comics/a.cbz, a sub folder and a .hidden folder.
 * Tests log on as the one user, then list, read, download and probe paths, some of them through
 * ItemChooser and the browser filters. stopServer disconnects a client that is still connected and
 * stops the server after each test. The public static serve methods take the root, the users file,
 * the port and an optional ftplet.
 */
package net.socket;

import app.prefs2.ItemChooser;
import app.sort.DirectoryFilter2;
import app.sort.ItemFilter;
import org.apache.ftpserver.FtpServer;
import java.util.HashMap;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import static org.junit.Assert.*;

/** FtpClient against an FTP server in this JVM on 127.0.0.1, over a temp folder. */
public class FtpClientTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private String host;
    /**
     * JUnit 4 makes a new test instance for each test, so each test gets a fresh client and no
     * connection carries over.
     */
    private final FtpClient client = new FtpClient();

    @Before
    public void startServer() throws Exception {
        File root = tmp.newFolder("root");
        new File(root, "comics/sub").mkdirs();
        new File(root, "comics/.hidden").mkdirs();
        // Eight ASCII bytes, the size one test checks.
        Files.write(new File(root, "comics/a.cbz").toPath(), "PK-bytes".getBytes(StandardCharsets.US_ASCII));

        int port;
        // Port 0 lets the system pick a free port; the socket is closed before the server binds
        // that number.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = serve(root, tmp.newFile("users.properties"), port);
        host = "127.0.0.1:" + port;
    }

    /** An FTP server on 127.0.0.1 at the port, whose user "reader" ("secret") may write in root. */
    public static FtpServer serve(File root, File usersFile, int port) throws Exception {
        return serve(root, usersFile, port, null);
    }

    /** The same server, with the given ftplet (when not null) seeing each request. */
    public static FtpServer serve(File root, File usersFile, int port, Ftplet ftplet) throws Exception {
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The user manager keeps its users in this properties file; saving the user below writes
        // it there.
        users.setFile(usersFile);
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        // WritePermission lets the user write in its home folder, the root.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users.createUserManager());
        factory.getUserManager().save(user);
        // The ftplet is registered under the name "test"; with a null ftplet the factory keeps its
        // defaults.
        if (ftplet != null) factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("test", ftplet)));
        ListenerFactory listener = new ListenerFactory();
        // Listens on loopback only, matching the host string the tests connect to.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @After
    public void stopServer() throws Exception {
        // A failed logon leaves the client unconnected, so disconnect is skipped in that case.
        if (client.isConnected()) client.disconnect();
        server.stop();
    }

    /**
     * A sorted set of names, so listings compare without regard to the order the server sends.
     */
    private static TreeSet<String> names(FtpEntry[] entries) {
        TreeSet<String> set = new TreeSet<>();
        for (FtpEntry e : entries) set.add(e.getName());
        return set;
    }

    @Test
    public void listsAFolderThroughTheBrowserFilters() throws Exception {
        assertTrue(client.connect(host, "reader", "secret"));
        // Hidden listing is turned on first, so .hidden shows in the raw listing; the filtered
        // listings below show which filter still drops it.
        client.setListHiddenFiles(true);
        assertTrue(names(client.listEntries("/comics")).contains(".hidden"));
        ItemChooser folder = new ItemChooser(client, "/comics");
        assertTrue(folder.isAccessible());
        assertTrue(folder.isDirectory());
        // ItemFilter keeps the file and the plain folder and drops .hidden; DirectoryFilter2 keeps
        // both folders, .hidden included, and drops a.cbz.
        assertEquals(new TreeSet<>(Arrays.asList("a.cbz", "sub")), names(client.listFiles(folder.getPath(), new ItemFilter())));
        assertEquals(new TreeSet<>(Arrays.asList(".hidden", "sub")), names(client.listFiles(folder.getPath(), new DirectoryFilter2())));
    }

    @Test
    public void readsAFileBackAndTakesTheNextCommand() throws Exception {
        assertTrue(client.connect(host, "reader", "secret"));
        byte[] data;
        try (InputStream in = client.openInputStream("/comics/a.cbz")) {
            data = in.readAllBytes();
        }
        // The try has already closed the stream; completeTransfer then ends the transfer, so the
        // listing below can run on the same connection.
        client.completeTransfer();
        assertEquals("PK-bytes", new String(data, StandardCharsets.US_ASCII));
        assertEquals(new TreeSet<>(Arrays.asList("a.cbz", "sub")), names(client.listEntries("/comics")));
    }

    @Test
    public void aWrongPasswordFailsTheConnect() throws Exception {
        assertFalse(client.connect(host, "reader", "wrong"));
        assertFalse(client.isConnected());
    }

    @Test
    public void aFileIsAccessibleAndAMissingPathIsNot() throws Exception {
        assertTrue(client.connect(host, "reader", "secret"));
        ItemChooser file = new ItemChooser(client, "/comics/a.cbz");
        assertTrue(file.isAccessible());
        assertFalse(file.isDirectory());
        // 8 is the length of "PK-bytes".
        assertEquals(8, file.getEntry().getSize());
        assertFalse(new ItemChooser(client, "/comics/none.cbz").isAccessible());
        assertFalse(client.exists("/comics/none.cbz"));
    }

    @Test
    public void aResetConnectionLogsOnAgainInTheSameFolder() throws Exception {
        assertTrue(client.connect(host, "reader", "secret"));
        assertTrue(client.changeWorkingDirectory("/comics"));
        // A relative name, resolved against /comics.
        InputStream in = client.openInputStream("a.cbz");
        in.close();
        client.completeTransfer();
        // After the reset the client must be back in /comics, so a listing of "." still finds
        // a.cbz.
        client.resetConnection();
        assertEquals("/comics", client.printWorkingDirectory());
        assertTrue(names(client.listEntries(".")).contains("a.cbz"));
    }

    @Test
    public void aRefusedDownloadIsReportedAsAFailure() throws Exception {
        assertTrue(client.connect(host, "reader", "secret"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The missing file must throw and write nothing; the next download on the same client must
        // still succeed.
        assertThrows(IOException.class, () -> client.downloadFile("/comics/none.cbz", out));
        assertEquals(0, out.size());
        client.downloadFile("/comics/a.cbz", out);
        assertEquals("PK-bytes", out.toString(StandardCharsets.US_ASCII));
    }

    @Test
    public void aFolderHoldingOneFileIsNotAFile() throws Exception {
        // sub now holds a single file, 001.jpg.
        Files.write(new File(tmp.getRoot(), "root/comics/sub/001.jpg").toPath(), new byte[] {1, 2, 3});
        assertTrue(client.connect(host, "reader", "secret"));
        // A folder with one entry must not count as a file, while the file inside it does.
        assertFalse(client.fileExists("/comics", "/comics/sub", "sub"));
        assertTrue(client.fileExists("/comics/sub", "/comics/sub/001.jpg", "001.jpg"));
    }
}
