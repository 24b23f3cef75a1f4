/*
 * Checks how ChoiceDialog.showChoice sorts a 7z file by its bytes into three outcomes: open at
 * once, ask for a password, or refuse as broken. sevenZip builds a minimal file by hand. choose
 * calls showChoice with a callback and returns what that callback received. The slot starts at 99,
 * so every passing assertion also shows that the callback ran before showChoice returned.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChoiceDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 7z file: start header pointing at the given end header, after four bytes of packed data. */
    private File sevenZip(String name, byte[] endHeader, int declaredLength) throws IOException {
        // The end header starts at byte 36, which is the 32-byte start header plus the next-header
        // offset of 4 written at byte 12.
        byte[] data = new byte[32 + 4 + endHeader.length];
        // These are the six 7z signature bytes followed by format version 0.4.
        byte[] sig = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4};
        System.arraycopy(sig, 0, data, 0, sig.length);
        data[12] = 4;                       // next header offset
        // Only the low byte of the size field is set, so declared lengths up to 255 can be
        // expressed.
        data[20] = (byte) declaredLength;   // next header size
        System.arraycopy(endHeader, 0, data, 36, endHeader.length);
        return write(name, data);
    }

    private File write(String name, byte[] data) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private int choose(int source, File file) {
        final int[] choice = {99};
        // The callback writes into a one-element array because a lambda can only capture
        // effectively final locals.
        ChoiceDialog.showChoice(source, file.getPath(), file.getParent(), file.length(), c -> choice[0] = c);
        return choice[0];
    }

    @Test
    public void plainSevenZipOpensAtOnce() throws IOException {
        // Header, MainStreamsInfo ... with an LZMA coder (03 01 01)
        byte[] header = {0x01, 0x04, 0x06, 0x00, 0x0B, 0x01, 0x00, 0x03, 0x03, 0x01, 0x01, 0x00};
        assertEquals(ChoiceDialog.CHOICE_OPEN, choose(ChoiceDialog.SOURCE_LOCAL, sevenZip("a.7z", header, header.length)));
    }

    @Test
    public void encryptedSevenZipAsksForThePassword() throws IOException {
        // EncodedHeader whose folder has the AES coder (06 F1 07 01)
        byte[] header = {0x17, 0x06, 0x00, 0x0B, 0x01, 0x00, 0x24, 0x06, (byte) 0xF1, 0x07, 0x01, 0x00};
        assertEquals(ChoiceDialog.CHOICE_PASSWORD, choose(ChoiceDialog.SOURCE_LOCAL, sevenZip("b.7z", header, header.length)));
    }

    @Test
    public void brokenOrOtherFilesAreRefused() throws IOException {
        byte[] header = {0x01, 0x00};
        // cut.7z declares a 40-byte end header but holds only 2 bytes of it. c.7z is 40 zero bytes
        // with no signature, d.7z is shorter than a start header, and none.7z does not exist.
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, sevenZip("cut.7z", header, 40)));
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, write("c.7z", new byte[40])));
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, write("d.7z", new byte[] {'7', 'z'})));
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, new File(folder.getRoot(), "none.7z")));
    }
}
