/*
 * Runs FcmUtil's Drive work against a local DriveServer. whenReady hands a signed-in
 * CloudSyncCallback to a block through FcmUtil.runWhenReady and waits up to thirty seconds on a
 * latch. It then rethrows on the test thread any failure from the block, since an assertion thrown
 * on the worker would otherwise be lost. One test checks that updating and flushing a token leaves
 * it as the only name listed on Drive, saves it in preferences, and pulls an uploaded position
 * into the local sync folder. The other checks that saveAndNotify deletes the named positions from
 * Drive.
 */
package com.veltazo.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.prefs.BaseDataPrefs;
import app.reader.PathUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class FcmUtilTest {

    private DriveServer server;
    private Context context;

    @Before
    public void start() throws Exception {
        server = new DriveServer();
        System.setProperty("comicscreen.drive.rootUrl", server.rootUrl());
        context = RuntimeEnvironment.getApplication();
        // PathUtils.init makes the app's folders when the list starts; these tests start no list.
        new File(PathUtils.getCloudSyncPath(context)).mkdirs();
        // The user consented to Drive access once, as the sign-in in the settings records it.
        N1.c_2.a(context).e(new android.content.Intent());
    }

    @After
    public void stop() {
        System.clearProperty("comicscreen.drive.rootUrl");
        server.stop();
    }

    private void whenReady(java.util.function.Consumer<CloudSyncCallback> work) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Holds a failure from the worker so it can be rethrown after the latch opens.
        Throwable[] failure = new Throwable[1];
        FcmUtil.runWhenReady(context, callback -> {
            try {
                work.accept(callback);
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                // In finally so the latch opens even when the block throws, letting the real
                // failure surface instead of a timeout.
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    @Test
    public void turningSyncOnRegistersTheTokenAndPullsPositions() throws Exception {
        // Uploaded to Drive but never placed in the local sync folder, so its later presence there
        // shows it was pulled from Drive.
        File elsewhere = Files.createTempFile("book", ".xml").toFile();
        Files.write(elsewhere.toPath(), "<map/>".getBytes());
        whenReady(callback -> {
            try {
                callback.uploadFile(elsewhere);
                FcmUtil.updateToken(context, callback, "token-1");
                FcmUtil.flushStore(callback);
                assertEquals(new HashSet<>(List.of("token-1")), callback.listFileNames());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(new BaseDataPrefs(context).getFirebaseTokenList().contains("token-1"));
        assertTrue(new File(PathUtils.getCloudSyncPath(context), elsewhere.getName()).exists());
    }

    @Test
    public void deletedPositionsLeaveDrive() throws Exception {
        File book = Files.createTempFile("gone", ".xml").toFile();
        whenReady(callback -> {
            try {
                callback.uploadFile(book);
                // Called with null as the first argument; the set names the files to delete from
                // Drive.
                FcmUtil.saveAndNotify(null, callback, new HashSet<>(List.of(book.getName())));
                assertEquals(null, callback.findFileId(book.getName()));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
