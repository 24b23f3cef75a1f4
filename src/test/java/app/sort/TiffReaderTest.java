/*
 * Checks TiffReader's width, height and MIME type on a TIFF encoded by OpenCV and on a
 * hand-written big-endian header. It also checks that the reader throws IOException for PNG data
 * and for a TIFF cut to 12 bytes.
 */
package app.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiffReaderTest {

    /** A TIFF written by OpenCV, under the library name the app loads it by. */
    private static byte[] tiff(int width, int height) {
        System.loadLibrary("ndk_comicscreen");
        // Mat takes rows then columns, so height comes before width; the fill color plays no part
        // in the size checks.
        Mat mat = new Mat(height, width, CvType.CV_8UC3, new Scalar(0, 128, 255));
        MatOfByte out = new MatOfByte();
        Imgcodecs.imencode(".tiff", mat, out);
        return out.toArray();
    }

    @Test
    public void readsTheSizeOfATiff() throws Exception {
        TiffReader tiff = new TiffReader(new ByteArrayInputStream(tiff(300, 120)));
        assertEquals(300, tiff.getWidth());
        assertEquals(120, tiff.getHeight());
        assertEquals("image/tiff", tiff.getMimeType());
    }

    @Test
    public void readsABigEndianHeaderWithLongSizes() throws Exception {
        byte[] data = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 2,
                1, 0, 0, 4, 0, 0, 0, 1, 0, 1, 0, 0,
                1, 1, 0, 4, 0, 0, 0, 1, 0, 0, 2, 0};
        // This case builds the reader from a byte array, while the first test builds it from a
        // stream.
        TiffReader tiff = new TiffReader(data);
        assertEquals(65536, tiff.getWidth());
        assertEquals(512, tiff.getHeight());
    }

    @Test
    public void rejectsDataThatIsNotATiffOrIsCutShort() {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
        byte[] cut = Arrays.copyOf(tiff(40, 30), 12);
        // fail's AssertionError is not an IOException, so a reader that accepts either array fails
        // the test with that array's length.
        for (byte[] data : new byte[][] {png, cut}) {
            try {
                new TiffReader(data);
                fail("accepted " + data.length + " bytes");
            } catch (IOException expected) {
            }
        }
    }
}
