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

    private File write(String name, byte[] data) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private int choose(int source, File file, long size) {
        final int[] choice = {99};
        ChoiceDialog.showChoice(source, file.getPath(), file.getParent(), size, c -> choice[0] = c);
        return choice[0];
    }

    @Test
    public void smallLocalSevenZipOpensAtOnce() throws IOException {
        File book = write("a.7z", new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4});
        assertEquals(ChoiceDialog.CHOICE_OPEN, choose(ChoiceDialog.SOURCE_LOCAL, book, book.length()));
    }

    @Test
    public void largeOrRemoteBookAsksFirst() throws IOException {
        File book = write("b.7z", new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C});
        assertEquals(ChoiceDialog.CHOICE_ASK, choose(ChoiceDialog.SOURCE_LOCAL, book, ChoiceDialog.ASK_SIZE + 1));
        assertEquals(ChoiceDialog.CHOICE_ASK, choose(2, book, 10));
    }

    @Test
    public void brokenOrMissingBookIsRefused() throws IOException {
        File zip = write("c.7z", new byte[] {'P', 'K', 3, 4, 0, 0, 0, 0});
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, zip, zip.length()));
        File shortFile = write("d.7z", new byte[] {'7', 'z'});
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, shortFile, 2));
        assertEquals(ChoiceDialog.CHOICE_BROKEN, choose(ChoiceDialog.SOURCE_LOCAL, new File(folder.getRoot(), "none.7z"), 0));
    }
}
