/*
 * Builds stored RAR 4 and RAR 5 archives with RarWriter, writes them to temporary files and reads
 * them through RarArchive. A shared check walks a header list holding a directory and two pages,
 * checking their offsets and end-of-archive marks, then extracts both pages by header. Other tests
 * extract a page to a file, cut an archive short, and feed in bytes that are not RAR at all.
 */
package app.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veltazo.compression.ndkrar.FileHeaderN;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// A JVM loads the RAR library into one class loader only: these tests share the reader's sandbox.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RarArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each page is 3000 + n bytes of a pattern shifted by n, so page(1) is 3001 bytes and no two
     * pages match in length or content.
     */
    private static byte[] page(int n) {
        byte[] b = new byte[3000 + n];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7 + n);
        return b;
    }

    private File write(byte[] bytes) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertPagesRead(RarArchive archive) throws IOException {
        ArrayList headers = archive.getFileHeaders();
        assertEquals(3, headers.size());
        FileHeaderN dir = (FileHeaderN) headers.get(0);
        FileHeaderN first = (FileHeaderN) headers.get(1);
        FileHeaderN second = (FileHeaderN) headers.get(2);
        assertTrue(dir.isDirectory());
        assertEquals("book/p1.jpg", first.getHeaderName());
        assertFalse(first.isDirectory());
        // each entry's header area starts where the one before it ends
        assertEquals(0, dir.getHeaderOffset());
        assertEquals(first.getHeaderOffset() + first.getHeaderHdSize() + first.getHeaderPackSize(), second.getHeaderOffset());
        // Packed size equals the page length because the writer stores data uncompressed.
        assertEquals(page(2).length, second.getHeaderPackSize());
        // The last entry reports the end block that follows it, and the archive as a whole reports
        // one too.
        assertTrue(second.isEndArc());
        assertTrue(archive.hasEndArc());

        archive.openHandle();
        // The second page is read before the first, so extraction goes by header and cannot rely
        // on reading entries in order.
        assertArrayEquals(page(2), archive.extractHeaderBytes(second));
        assertArrayEquals(page(1), archive.extractHeaderBytes(first));
        archive.close();
    }

    @Test
    public void readsAStoredRar4Archive() throws Exception {
        RarArchive archive = new RarArchive(write(RarWriter.rar4("book", null, "book/p1.jpg", page(1), "book/p2.jpg", page(2))));
        assertTrue(archive.isRarFile());
        assertPagesRead(archive);
        assertFalse(archive.isRar50());
    }

    @Test
    public void readsAStoredRar5ArchiveIntoAFile() throws Exception {
        RarArchive archive = new RarArchive(write(RarWriter.rar5("book", null, "book/p1.jpg", page(1), "book/p2.jpg", page(2))));
        assertPagesRead(archive);
        assertTrue(archive.isRar50());

        File out = new File(tmp.getRoot(), "p1.jpg");
        FileHeaderN first = (FileHeaderN) archive.getFileHeaders().get(1);
        archive.openHandle();
        archive.extract(first, out.getPath(), false);
        archive.close();
        assertArrayEquals(page(1), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void cutDataFailsAndLeavesNoValidPage() throws Exception {
        byte[] bytes = RarWriter.rar4("p1.jpg", page(3));
        // Dropping the last 1000 of the 3003 data bytes also removes the 7-byte end block, yet the
        // file header still parses; only extraction has to fail.
        RarArchive archive = new RarArchive(write(Arrays.copyOf(bytes, bytes.length - 1000)));
        FileHeaderN header = (FileHeaderN) archive.getFileHeaders().get(0);
        File out = new File(tmp.getRoot(), "p1.jpg");
        archive.openHandle();
        try {
            archive.extract(header, out.getPath(), false);
            fail();
        } catch (IOException expected) {
            // a page left behind is marked stale by a zero time, so it is extracted again
            assertTrue(!out.exists() || out.lastModified() == 0);
        } finally {
            archive.close();
        }
    }

    @Test
    public void aFileThatIsNotRarIsToldApart() throws Exception {
        // The first byte of page(4) is 4, not the marker, so the file is not taken as RAR and
        // yields an empty header list rather than an exception.
        RarArchive archive = new RarArchive(write(page(4)));
        assertFalse(archive.isRarFile());
        assertTrue(archive.getFileHeaders().isEmpty());
    }
}
