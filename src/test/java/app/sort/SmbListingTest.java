/*
 * Runs the SMB browsing filters and a file read against a Samba server started by a shell script,
 * once with "SMB1" and once with "SMB311". The class setup starts the server on a free port in a
 * temporary directory and lays out a folder, a dot-folder and a book. Each test saves the printed
 * host through HostConnectionDao and asks AppContext for a session by the saved row id. The class
 * teardown stops the server for the same directory.
 */
package app.sort;

import app.archive.HostConnectionDao;
import app.prefs2.Options;
import app.reader.AppContext;
import jcifs.CIFSContext;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import static org.junit.Assert.*;

/**
 * The SMB listing filters over a share of Debian's Samba, which build/smbd.sh starts on this
 * machine; the host it prints is saved as a host, and AppContext selects its SMB v1 or v2 session.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbListingTest {

    private static File dir;
    private static String host;

    /** Runs build/smbd.sh with the arguments; answers the first line it prints. */
    public static String smbd(String... args) throws Exception {
        // The command is bash, the script, then the caller's arguments. Stderr goes to the test's
        // own, and only the first line of stdout is kept. A non-zero exit fails the test with the
        // subcommand in the message.
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = "build/smbd.sh";
        System.arraycopy(args, 0, cmd, 2, args.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals("build/smbd.sh " + args[0], 0, p.waitFor());
        return out;
    }

    @BeforeClass
    public static void startSamba() throws Exception {
        dir = Files.createTempDirectory("smbd").toFile();
        int port;
        // Port 0 lets the system pick a free port; the probe socket is closed before the script is
        // handed the number.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        host = smbd("start", dir.getPath(), String.valueOf(port));
        // The files are made after the server starts, and the tests expect them under the comics
        // share; .hidden is there for the filters to leave out.
        File share = new File(dir, "share");
        new File(share, "sub").mkdirs();
        new File(share, ".hidden").mkdirs();
        Files.write(new File(share, "a.cbz").toPath(), "PK-bytes".getBytes(StandardCharsets.US_ASCII));
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        smbd("stop", dir.getPath());
    }

    /** Saves the host as the list's server form does and lets AppContext select its session. */
    private static CIFSContext select(String version, String password) {
        Options saved = new Options();
        saved.pageIndex = version.equals("SMB1") ? 2 : 5;
        saved.label = "nas";
        saved.tag = host;
        saved.lastError = "reader";
        saved.sourceId = password;
        HostConnectionDao dao = HostConnectionDao.open(RuntimeEnvironment.getApplication(), true);
        // insertHost returns the new row id, cast to the int the select methods take; the DAO is
        // closed before a session is selected.
        int seq = (int) dao.insertHost(saved);
        dao.close();
        AppContext session = AppContext.getInstance();
        return version.equals("SMB1") ? session.selectSmbServer(seq) : session.selectSmb2Server(seq);
    }

    private static TreeSet<String> names(SmbFile[] files) {
        TreeSet<String> set = new TreeSet<>();
        // A set makes the checks independent of listing order; jcifs names folders with a trailing
        // slash, so the folder appears as sub/.
        for (SmbFile f : files) set.add(f.getName());
        return set;
    }

    private void listsAndReads(String version) throws Exception {
        CIFSContext ctx = select(version, "secret");
        SmbFile folder = new SmbFile("smb://" + host + "/comics/", ctx);
        // WebListFilter keeps the book and the folder but not .hidden. DocumentFilter keeps only
        // the folder, and EntryFilter must give that same set.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("a.cbz", "sub/")), names(folder.listFiles(new WebListFilter())));
        assertEquals(new TreeSet<>(java.util.Collections.singletonList("sub/")), names(folder.listFiles(new DocumentFilter())));
        assertEquals(names(folder.listFiles(new DocumentFilter())), names(folder.listFiles(new EntryFilter())));
        try (InputStream in = new SmbFile("smb://" + host + "/comics/a.cbz", ctx).getInputStream()) {
            assertEquals("PK-bytes", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void aShareListsAndReadsOverSmb1() throws Exception {
        listsAndReads("SMB1");
    }

    @Test
    public void aShareListsAndReadsOverSmb2() throws Exception {
        listsAndReads("SMB311");
    }

    @Test
    public void aWrongPasswordIsALogonFailure() throws Exception {
        try {
            new SmbFile("smb://" + host + "/comics/", select("SMB311", "wrong")).listFiles(new WebListFilter());
            // fail throws AssertionError, which the catch below does not take, so a listing that
            // succeeds with the wrong password fails the test.
            fail();
        } catch (SmbException e) {
            // the browser shows this message as it is (ListActivity.loadSmbDirectory)
            assertTrue(e.getMessage(), e.getMessage().startsWith("Logon failure"));
        }
    }
}
