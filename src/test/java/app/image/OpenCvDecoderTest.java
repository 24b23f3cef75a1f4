package app.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.veltazo.comicscreen.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenCvDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OpenCvDecoder decoder = new OpenCvDecoder(false);

    private ImageDecodingInfo request(File file, int targetWidth, int targetHeight, DisplayImageOptions options) {
        String uri = "file://" + file.getPath();
        // The same URI serves as the loader's key, its URI and its original URI, and the ImageSize
        // sets the target that sampling aims at.
        return new ImageDecodingInfo(uri, uri, uri, new ImageSize(targetWidth, targetHeight), ViewScaleType.FIT_INSIDE,
                new FileImageFetcher(RuntimeEnvironment.getApplication()), options);
    }

    /** A TIFF written by OpenCV: red on its left half, blue on its right. */
    private File tiff(int width, int height) {
        // A second call for a library already loaded does nothing, so each test may call this.
        System.loadLibrary("ndk_comicscreen");
        // OpenCV keeps channels as BGR, so Scalar(255, 0, 0) fills the page blue and the left half
        // is then set to (0, 0, 255), which is red.
        Mat mat = new Mat(height, width, CvType.CV_8UC3, new Scalar(255, 0, 0));
        mat.submat(new Rect(0, 0, width / 2, height)).setTo(new Scalar(0, 0, 255));
        File file = new File(tmp.getRoot(), "page.tiff");
        // imwrite picks the TIFF format from the .tiff extension.
        Imgcodecs.imwrite(file.getPath(), mat);
        return file;
    }

    @Test
    public void decodesATiffThroughOpenCv() throws Exception {
        // NONE asks for no scaling, so the full 40x30 comes back.
        DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).build();
        Bitmap bitmap = decoder.decode(request(tiff(40, 30), 40, 30, options));
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        // On a 40 px wide page, x 5 lies in the red left half and x 35 in the blue right half.
        // These checks therefore catch channels left in BGR order.
        assertEquals(Color.RED, bitmap.getPixel(5, 15));
        assertEquals(Color.BLUE, bitmap.getPixel(35, 15));
    }

    @Test
    public void aLargeTiffIsSampledToTheView() throws Exception {
        DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // 400x300 down to 100x75 is a whole factor of 4 on both sides, which IN_SAMPLE_INT allows
        // exactly.
        Bitmap bitmap = decoder.decode(request(tiff(400, 300), 100, 75, options));
        assertEquals(100, bitmap.getWidth());
        assertEquals(75, bitmap.getHeight());
    }

    @Test
    public void theSampleSizeReachesTheViewThePageIsLoadedFor() throws Exception {
        File png = tmp.newFile("page.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The ImageViewAware in the downloader extra is how this view is reached by the decoder
        // that sets its tag.
        DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .extraForDownloader(new ImageViewAware(view)).build();
        Bitmap bitmap = decoder.decode(request(png, 40, 40, options));
        // From 200 px toward 40 with powers of two: 2 gives 100 and 4 gives 50, while 8 would give
        // 25, below 40. So 4 is used, the bitmap is 50 wide, and 4 is stored under tag_cache_size.
        assertEquals(50, bitmap.getWidth());
        assertEquals(4, view.getTag(R.id.tag_cache_size));
    }
}
