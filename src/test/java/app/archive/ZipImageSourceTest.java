/*
 * Drives ZipImageSource over archives built on the fly in a temporary folder. openSession takes
 * the archive path, its length and a cache folder, and returns 0 when it succeeds or a string
 * resource id when it fails. extractFirstImage, findEntry and updateEntry then work on the opened
 * archive. The put helper writes one zip entry; with null data it leaves the entry empty, which is
 * how the folder entry is made.
 */
package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.prefs.EntryList;
import com.veltazo.comicscreen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ZipImageSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        if (data != null) {
            zip.write(data);
        }
        zip.closeEntry();
    }

    @Test
    public void pagesComeInLabelOrderWithoutFoldersAndResourceForks() throws Exception {
        File book = tmp.newFile("book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            // Entries are written out of order, with p10 before p2, plus a __MACOSX resource-fork
            // entry and a folder. The extracted cover is p2's byte, so p2 sorts before p10 (2
            // before 10, not plain text order), and neither the fork entry nor the folder counts
            // as a page.
            put(zip, "p10.jpg", new byte[]{10});
            put(zip, "__MACOSX/._p1.jpg", new byte[]{-1});
            put(zip, "extra/", null);
            put(zip, "p2.jpg", new byte[]{2});
        }
        ZipImageSource source = new ZipImageSource();
        File cache = tmp.newFolder("cache");
        assertEquals(0, source.openSession(1, book.getPath(), null, book.length(), cache.getPath(), null, 0, false, null));

        // extractFirstImage writes the first page into the cache under the given name, and its
        // single byte shows which entry came first.
        source.extractFirstImage(book.getPath(), cache.getPath(), "cover.jpg", 1);
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(cache, "cover.jpg").toPath()));
    }

    @Test
    public void aFileThatIsNoZipTakesTheInvalidArchivePath() throws Exception {
        File book = tmp.newFile("book.cbz");
        // A plain text file with a .cbz name makes openSession return msg_invalid_zip_file instead
        // of 0.
        Files.write(book.toPath(), "not a zip at all".getBytes());
        assertEquals(R.string.msg_invalid_zip_file,
                new ZipImageSource().openSession(1, book.getPath(), null, book.length(), tmp.getRoot().getPath(), null, 0, false, null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmptyCacheFileIsMeasuredFromTheArchive() throws Exception {
        // a 40x20 GIF: header, screen descriptor, one image, trailer
        byte[] wide = {'G', 'I', 'F', '8', '9', 'a', 40, 0, 20, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255,
                0x2c, 0, 0, 0, 0, 40, 0, 20, 0, 0, 2, 2, 0x4c, 0x01, 0, 0x3b};
        // The GIF is 40 wide and 20 tall, and the NATIVE graphics mode lets Robolectric really
        // decode its bounds.
        File book = tmp.newFile("book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            put(zip, "p1.gif", wide);
        }
        File cache = tmp.newFolder("cache");
        // left empty by an extraction that was cancelled
        new File(cache, "p1.gif").createNewFile();
        ZipImageSource source = new ZipImageSource();
        // Here the cache path ends in a slash, so the empty p1.gif it holds sits where the page's
        // cached copy is looked for; the width check shows the size still comes from the archive
        // entry.
        source.openSession(1, book.getPath(), null, book.length(), cache.getPath() + "/", null, 0, false, null);

        // findEntry("") returns the entry list, and updateEntry then measures the page at index 0
        // in it.
        EntryList pages = source.findEntry("");
        source.updateEntry(pages, 0, 1, false);
        // 2 marks a page wider than it is tall
        assertEquals(2, pages.get(0).width);
    }
}
