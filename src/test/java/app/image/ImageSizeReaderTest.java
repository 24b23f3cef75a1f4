/*
 * Checks that getFileBounds reads an image's size from its file and returns three ints: a type
 * code, then width, then height. PNG and GIF are expected to give type 1, and JPEG and WEBP type
 * 2. A file that is not an image gives {0, -1, -1}. The PNG, JPEG and WEBP files come from
 * Android's encoder in native graphics mode, and the GIF is built from raw bytes.
 */
package app.image;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSizeReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The bitmap is blank, since only its size is checked. The quality of 90 matters only for the
     * lossy formats.
     */
    private File write(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = tmp.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** A one-colour GIF of the given size: header, screen descriptor, one image, trailer. */
    private File gif(String name, int width, int height) throws Exception {
        // Width and height are each written as two bytes, low byte first, in both places they
        // appear. Sizes up to 65535 fit, and larger values lose their high bits.
        byte[] data = {'G', 'I', 'F', '8', '9', 'a', (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
                (byte) 0x80, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255,
                0x2c, 0, 0, 0, 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 0,
                2, 2, 0x4c, 0x01, 0, 0x3b};
        File file = tmp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void readsTheSizesOfPngJpegGifAndWebp() throws Exception {
        assertArrayEquals(new int[] {1, 30, 40}, ImageSizeReader.getFileBounds(write("a.png", 30, 40, Bitmap.CompressFormat.PNG)));
        assertArrayEquals(new int[] {2, 50, 20}, ImageSizeReader.getFileBounds(write("b.jpg", 50, 20, Bitmap.CompressFormat.JPEG)));
        assertArrayEquals(new int[] {1, 12, 12}, ImageSizeReader.getFileBounds(gif("c.gif", 12, 12)));
        assertArrayEquals(new int[] {2, 64, 16}, ImageSizeReader.getFileBounds(write("d.webp", 64, 16, Bitmap.CompressFormat.WEBP)));
    }

    @Test
    public void aFileThatIsNoImageHasNoPageType() throws Exception {
        // A .png name over text content shows that the type is judged from the bytes, not from the
        // extension.
        File file = tmp.newFile("notes.png");
        Files.write(file.toPath(), "not an image".getBytes("UTF-8"));
        assertArrayEquals(new int[] {0, -1, -1}, ImageSizeReader.getFileBounds(file));
    }
}
