/*
 * Checks Archive against RAR 4 data that RarWriter builds in memory and that is written to
 * temporary files. The tests cover listing entries, reading and extracting a page, rebuilding
 * entries from saved header bytes, and the error types for damaged data and for a file that is not
 * RAR. Each test writes its bytes through write. It then either opens them through open, or hands
 * saved header bytes to restoreHeaders without opening.
 */
package maxZoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.rar.RarWriter;
import com.github.junrar.rarfile.FileHeader;
import exception.PhotoException;
import local.LocalFileEntryLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// A JVM loads the RAR library into one class loader only: these tests share the reader's sandbox.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Patterned page content 2000 + n bytes long, so pages differ in both length and bytes;
     * page(1) is 2001 bytes starting 1, 14, 27.
     */
    private static byte[] page(int n) {
        byte[] b = new byte[2000 + n];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 13 + n);
        return b;
    }

    private File write(byte[] bytes) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Constructs and then opens, the order the listing tests rely on; the header-restoring test
     * builds an Archive without calling open.
     */
    private static Archive open(File file) throws Exception {
        Archive archive = new Archive(new LocalFileEntryLoader(file), null);
        archive.open();
        return archive;
    }

    @Test
    public void listsEntriesAndExtractsAPage() throws Exception {
        // The arguments are name and data pairs; the folder "book" has null data and comes back as
        // the first entry, a directory.
        Archive archive = open(write(RarWriter.rar4("book", null, "book/p1.jpg", page(1), "book/p2.jpg", page(2))));
        ArrayList<FileHeader> entries = archive.getEntries();
        assertEquals(3, entries.size());
        assertTrue(entries.get(0).isDirectory());
        // RarWriter was given a forward slash but the expected name has a backslash, so names come
        // back with backslash separators.
        assertEquals("book\\p2.jpg", entries.get(2).getFileName());
        assertArrayEquals(page(1), archive.readBytes(entries.get(1)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // extract must stream the same bytes that readBytes returns, here into memory.
        archive.extract(entries.get(2), out, null, false);
        assertArrayEquals(page(2), out.toByteArray());
    }

    @Test
    public void savedHeadersAreReadInsteadOfTheSource() throws Exception {
        byte[] bytes = RarWriter.rar4("p1.jpg", page(1), "p2.jpg", page(2));
        // Header bytes saved from a normal open of the intact archive.
        byte[] headers = open(write(bytes)).getHeaderBytes();

        // the same archive with its second header wiped: only the saved copy still names p2.jpg
        byte[] wiped = bytes.clone();
        // The sum puts the second file header after a 7-byte marker block, a 13-byte main header,
        // the first file header (32 fixed bytes plus its name) and the first page's bytes; the
        // fill then clears 32 bytes plus the second name.
        int second = 7 + 13 + 32 + "p1.jpg".length() + page(1).length;
        Arrays.fill(wiped, second, second + 32 + "p2.jpg".length(), (byte) 0);
        Archive archive = new Archive(new LocalFileEntryLoader(write(wiped)), null);
        // No open here: restoreHeaders alone must supply the entries, and p2.jpg's data is still
        // read from the wiped file, whose page bytes are untouched.
        archive.restoreHeaders(headers);
        assertTrue(archive.hasHeaders());
        assertEquals("p2.jpg", archive.getEntries().get(1).getFileName());
        assertArrayEquals(page(2), archive.readBytes(archive.getEntries().get(1)));
    }

    @Test
    public void headersThatDoNotRestoreLeaveNone() throws Exception {
        Archive archive = new Archive(new LocalFileEntryLoader(write(page(3))), null);
        // Bytes that are not RAR headers must leave hasHeaders false rather than throw.
        archive.restoreHeaders(page(4));
        assertFalse(archive.hasHeaders());
    }

    @Test
    public void damagedDataIsACrcError() throws Exception {
        byte[] bytes = RarWriter.rar4("p1.jpg", page(1));
        // Flips two bits 50 bytes before the end; the test expects this byte to lie in the page
        // data, so open still succeeds and only the read reports crcError.
        bytes[bytes.length - 50] ^= 0x21;
        Archive archive = open(write(bytes));
        try {
            archive.readBytes(archive.getEntries().get(0));
            fail();
        } catch (PhotoException e) {
            assertEquals(PhotoException.ErrorType.crcError, e.getType());
        }
    }

    @Test
    public void aFileThatIsNotRarIsABadArchive() throws Exception {
        try {
            // Patterned bytes with no RAR signature must fail at open itself, as badRarArchive.
            open(write(page(5)));
            fail();
        } catch (PhotoException e) {
            assertEquals(PhotoException.ErrorType.badRarArchive, e.getType());
        }
    }
}
