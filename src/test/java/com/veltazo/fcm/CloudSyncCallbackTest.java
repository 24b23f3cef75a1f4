/*
 * Checks CloudSyncCallback against a local DriveServer. An upload followed by a full sync restores
 * a file byte for byte with its modification time and removes local files that Drive lacks. A
 * second upload of one name replaces the first instead of adding another file. Token files are
 * listed once per name, deleting by name spares other files, and a connection test fails once the
 * server stops. Before each test the server URL is published, the local sync folder is created,
 * and the client signs in silently, which must report success before signInSilently returns.
 */
package com.veltazo.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.reader.PathUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncCallbackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DriveServer server;
    private Context context;
    private CloudSyncCallback sync;

    @Before
    public void signIn() throws Exception {
        server = new DriveServer();
        System.setProperty("comicscreen.drive.rootUrl", server.rootUrl());
        context = RuntimeEnvironment.getApplication();
        // PathUtils.init makes the app's folders when the list starts; these tests start no list.
        new File(PathUtils.getCloudSyncPath(context)).mkdirs();
        sync = new CloudSyncCallback(context);
        // The user consented to Drive access once, as the sign-in in the settings records it.
        N1.c_2.a(context).e(new android.content.Intent());
        boolean[] signedIn = new boolean[1];
        sync.signInSilently(new CloudSyncCallback.SyncCallback() {
            @Override
            public void onSuccess() {
                signedIn[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        assertTrue(signedIn[0]);
    }

    @After
    public void stop() {
        System.clearProperty("comicscreen.drive.rootUrl");
        server.stop();
    }

    /**
     * Writes a file in the JUnit temporary folder with the given text and modification time, the
     * time a sync is expected to carry back.
     */
    private File positionFile(String name, String content, long modified) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void uploadedPositionComesBackOnAFreshSync() throws Exception {
        // One hour ago, with the milliseconds dropped: 1234567 becomes 1234000, so the exact time
        // comparison below has whole seconds to match.
        long modified = (System.currentTimeMillis() - 3_600_000L) / 1000 * 1000;
        File book = positionFile("book1.xml", "<map><int name=\"page\" value=\"12\"/></map>", modified);
        sync.uploadFile(book);

        File local = new File(PathUtils.getCloudSyncPath(context));
        // A local file that is not on Drive; the sync must remove it.
        File stale = new File(local, "gone.xml");
        Files.write(stale.toPath(), new byte[]{1});
        sync.syncFromDrive();

        File fetched = new File(local, "book1.xml");
        assertArrayEquals(Files.readAllBytes(book.toPath()), Files.readAllBytes(fetched.toPath()));
        assertEquals(modified, fetched.lastModified());
        assertFalse(stale.exists());
        // No download is left behind under a tmp_ prefix.
        assertFalse(new File(local, "tmp_book1.xml").exists());
    }

    @Test
    public void uploadReplacesTheFileOfTheSameName() throws Exception {
        long now = System.currentTimeMillis();
        // The apostrophe checks that names containing quote characters are still found by
        // findFileId.
        sync.uploadFile(positionFile("it's.xml", "old", now - 7_200_000L));
        sync.uploadFile(positionFile("it's.xml", "new", now - 3_600_000L));

        String id = sync.findFileId("it's.xml");
        assertNotNull(id);
        // One delete leaves the name unfound, which shows that the two uploads left a single file.
        sync.deleteFile(id);
        assertEquals(null, sync.findFileId("it's.xml"));
    }

    @Test
    public void tokenListHoldsEachNameOnce() throws Exception {
        String folder = sync.getTokenListFolderId();
        sync.createTextFile(folder, "token-a");
        sync.createTextFile(folder, "token-a");
        sync.createTextFile(folder, "token-b");

        assertEquals(new HashSet<>(List.of("token-a", "token-b")), sync.listFileNames());
        // The folder id stays the same across calls; no second folder is made.
        assertEquals(folder, sync.getTokenListFolderId());
    }

    @Test
    public void deleteByNamesLeavesOtherFiles() throws Exception {
        long now = System.currentTimeMillis();
        sync.uploadFile(positionFile("a.xml", "a", now));
        sync.uploadFile(positionFile("b.xml", "b", now));
        sync.deleteFilesByNames(new HashSet<>(List.of("a.xml")));

        assertEquals(null, sync.findFileId("a.xml"));
        assertNotNull(sync.findFileId("b.xml"));
    }

    @Test
    public void connectionTestFailsWhenDriveIsUnreachable() {
        assertTrue(sync.testConnection("token"));
        // The same call against a stopped server returns false instead of throwing.
        server.stop();
        assertFalse(sync.testConnection("token"));
    }
}
