/*
 * Checks ZipArchive, through FileZipArchive, on zip files that java.util.zip or zip4j write into
 * temp folders. The tests cover listing entries in archive order, reading and extracting them, and
 * the error for a file that is not a zip. They also cover decoding names with a chosen charset,
 * passwords on encrypted entries and a failure on changed data. Each test builds its file, finds
 * entries with entry and reads them with read.
 */
package zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import local.FileZipArchive;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 5000 + n patterned bytes, so each page differs in length and content.
     */
    private static byte[] page(int n) {
        byte[] b = new byte[5000 + n];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + n);
        return b;
    }

    /**
     * Name and data pairs; null data gives an empty entry, and a name ending in / is a directory.
     * Names are encoded with the given charset.
     */
    private File zip(Charset charset, Object... nameData) throws IOException {
        File file = tmp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), charset);
        for (int i = 0; i < nameData.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) nameData[i]));
            if (nameData[i + 1] != null) out.write((byte[]) nameData[i + 1]);
            out.closeEntry();
        }
        out.close();
        return file;
    }

    private static byte[] read(ZipArchive archive, FileHeader entry) throws Exception {
        ZipInputStream in = archive.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        // zip4j's close(false) does not skip its CRC check, so a damaged entry can fail here.
        in.close(false);
        return out.toByteArray();
    }

    /**
     * Searches by exact name and fails the test if none matches.
     */
    private static FileHeader entry(ZipArchive archive, String name) throws ZipException {
        for (Object o : archive.getEntries()) {
            if (((FileHeader) o).getFileName().equals(name)) return (FileHeader) o;
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void listsEntriesAndExtractsAPage() throws Exception {
        // p2 is written before p1, and getEntries is expected to keep that order.
        File file = zip(Charset.forName("UTF-8"), "book/", null, "book/p2.jpg", page(2), "book/p1.jpg", page(1));
        ZipArchive archive = new FileZipArchive(file.getPath());
        archive.setPassword(null);

        ArrayList entries = archive.getEntries();
        assertEquals(3, entries.size());
        assertTrue(((FileHeader) entries.get(0)).isDirectory());
        assertEquals("book/p2.jpg", ((FileHeader) entries.get(1)).getFileName());
        assertEquals(page(2).length, ((FileHeader) entries.get(1)).getUncompressedSize());
        assertArrayEquals(page(1), read(archive, entry(archive, "book/p1.jpg")));
        // isBusy is false for this plain archive and true for the encrypted one in another test.
        assertFalse(archive.isBusy());

        File dir = tmp.newFolder();
        // extractFile keeps the entry's folder, giving dir/book/p2.jpg; extractFileAs below writes
        // the same bytes under a new name straight into dir.
        archive.extractFile(entry(archive, "book/p2.jpg"), dir.getPath() + "/");
        assertArrayEquals(page(2), Files.readAllBytes(new File(dir, "book/p2.jpg").toPath()));
        archive.extractFileAs(entry(archive, "book/p2.jpg"), dir.getPath(), null, "cover.jpg");
        assertArrayEquals(page(2), Files.readAllBytes(new File(dir, "cover.jpg").toPath()));
    }

    @Test
    public void notAZipFileGivesTheInvalidArchiveMessage() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), page(3));
        ZipArchive archive = new FileZipArchive(file.getPath());
        // isEnabled is false for a file that is not a zip.
        assertFalse(archive.isEnabled());
        try {
            archive.getEntries();
            fail();
        } catch (ZipException e) {
            // ZipImageSource tells an invalid file from other failures by this exact message
            assertEquals("zip headers not found. probably not a zip file", e.getMessage());
        }
    }

    @Test
    public void namesAreDecodedWithTheChosenCharset() throws Exception {
        String name = "\u6f2b\u753b/\u7b2c1\u8a71.png";
        // java.util.zip sets the UTF-8 name flag only for the UTF-8 charset, so this name is
        // stored in Shift_JIS without it and reads back correctly only when that charset is
        // chosen.
        File file = zip(Charset.forName("Shift_JIS"), name, page(4));
        ZipArchive archive = new FileZipArchive(file.getPath());
        archive.setLabel("Shift_JIS");
        assertEquals(name, ((FileHeader) archive.getEntries().get(0)).getFileName());
        try {
            // An unknown charset name is refused with ZipException.
            archive.setLabel("no-such-charset");
            fail();
        } catch (ZipException expected) {
        }
    }

    @Test
    public void encryptedEntriesNeedTheRightPassword() throws Exception {
        File source = tmp.newFile("p1.jpg");
        Files.write(source.toPath(), page(5));
        File file = new File(tmp.getRoot(), "locked.zip");
        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        params.setEncryptFiles(true);
        params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        params.setPassword("secret");
        // zip4j writes p1.jpg deflated and encrypted with the standard zip method.
        new ZipFile(file).addFile(source, params);

        ZipArchive archive = new FileZipArchive(file.getPath());
        assertTrue(archive.isBusy());
        FileHeader entry = entry(archive, "p1.jpg");
        try {
            // With no password set, reading must fail.
            read(archive, entry);
            fail();
        } catch (ZipException expected) {
        }
        archive.setPassword("wrong");
        try {
            read(archive, entry);
            fail();
        } catch (Exception expected) {
            // the one-byte password check lets 1 wrong key in 256 through to the CRC or inflate
        }
        archive.setPassword("secret");
        assertArrayEquals(page(5), read(archive, entry));
    }

    @Test
    public void damagedDataFailsTheCrcCheck() throws Exception {
        File file = zip(Charset.forName("UTF-8"), "p1.jpg", page(6));
        ZipArchive archive = new FileZipArchive(file.getPath());
        FileHeader entry = entry(archive, "p1.jpg");
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // 30 is the fixed local header size, followed by the name; the offset assumes no extra
        // field, so 100 bytes further lies in the compressed data.
        long at = entry.getOffsetLocalHeader() + 30 + "p1.jpg".length() + 100;
        raf.seek(at);
        int b = raf.read();
        raf.seek(at);
        // Flips one bit; the test then expects reading to fail with an IOException.
        raf.write(b ^ 0x40);
        raf.close();
        try {
            read(archive, entry);
            fail();
        } catch (IOException expected) {
        }
    }
}
