/*
 * Unpacks a local ZIP book with ArchiveDownloader and checks the outcome through its listener.
 * Pages land in the book's download folder and nested archives are skipped. An entry whose path
 * leads out of the folder cancels the job and leaves neither the folder nor its .part sibling. The
 * looper is paused, so main-thread callbacks run only when the test idles it.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ArchiveDownloaderTest {

    private Activity activity;
    /**
     * Collects the listener's callbacks in order, so a test can assert that exactly one of
     * complete or cancel was heard.
     */
    private final StringBuilder heard = new StringBuilder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private File zip(String... names) throws IOException {
        File file = new File(activity.getCacheDir(), "book.cbz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as UTF-8 bytes, so reading a file back shows which
                // entry was written there.
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    private void download(File book, long id) throws InterruptedException {
        new ArchiveDownloader(activity, book.getParent(), 1, id, book.getPath(), null, book.getName(), null,
                new ArchiveDownloader.Listener() {
                    @Override
                    public void onComplete() {
                        heard.append("complete");
                    }

                    @Override
                    public void onCancel() {
                        heard.append("cancel");
                    }
                });
        // Up to 500 rounds of 10 ms (about five seconds) of sleeping and running posted
        // main-thread work, stopping once either callback appends.
        for (int i = 0; i < 500 && heard.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void localBookIsUnpackedIntoItsDownloadFolderWithoutNestedArchives() throws Exception {
        download(zip("001.jpg", "sub/002.png", "extra.zip"), 1234L);

        assertEquals("complete", heard.toString());
        File dir = new File(ArchiveDownloader.getDownloadPath(activity, 1234L));
        assertEquals("001.jpg", new String(Files.readAllBytes(new File(dir, "001.jpg").toPath()), "UTF-8"));
        assertEquals("sub/002.png", new String(Files.readAllBytes(new File(dir, "sub/002.png").toPath()), "UTF-8"));
        // extra.zip is an entry of the book yet must not appear in the download folder.
        assertFalse(new File(dir, "extra.zip").exists());
    }

    @Test
    public void anEntryLeavingTheFolderCancelsAndLeavesNoDownloadFolder() throws Exception {
        download(zip("001.jpg", "../../evil.jpg"), 99L);

        assertEquals("cancel", heard.toString());
        assertFalse(new File(ArchiveDownloader.getDownloadPath(activity, 99L)).exists());
        assertFalse(new File(ArchiveDownloader.getDownloadPath(activity, 99L) + ".part").exists());
    }
}
