/*
 * Universal Image Loader decoder that sniffs the first bytes of each image to choose how to decode
 * it. AVIF data goes through AvifHelper, then is scaled down and rotated by its EXIF orientation;
 * TIFF data is read with OpenCV after its native library is loaded. Anything else, or a source
 * whose stream cannot be opened, falls to the base decoder. Every path takes its sample size from
 * the base class's decoding options, so the requested target size is honoured whichever decoder
 * runs.
 */
package app.image;

import com.veltazo.comicscreen.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import app.archive.FileUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import app.reader.AppContextHolder;

public class OpenCvDecoder extends BaseImageDecoder {
    /**
     * Set after the first failed native-library load so the warning toast is posted only once per
     * decoder; it is read and written only inside the synchronized loadNativeLibrary.
     */
    private boolean toastShown;

    public OpenCvDecoder(boolean legacyMode) {
        super(legacyMode);
    }

    @Override
    public Bitmap decode(ImageDecodingInfo request) throws IOException {
        // readHeader closes its own stream, so each decode path opens a fresh one through
        // getImageStream.
        byte[] header = readHeader(request);
        if (header == null) {
            return super.decode(request);
        } else if (isDecodableBytes(header)) {
            Bitmap bitmap = decodeStream(request);
            // On API 31 and later a failed AVIF decode falls back to the base decoder; on older
            // versions the null bitmap is returned to the loader.
            if (bitmap == null && Build.VERSION.SDK_INT >= 31) {
                return super.decode(request);
            }
            return bitmap;
        } else if (isTiff(header)) {
            return decodeMat(request);
        }
        Bitmap bitmap = super.decode(request);
        // Only this generic path records the sample size on the target view under tag_cache_size;
        // the AVIF and TIFF paths leave that tag untouched.
        if (getTarget(request) != null && getTarget(request).getWrappedView() != null) {
            getTarget(request).getWrappedView().setTag(R.id.tag_cache_size, request.getDecodingOptions().inSampleSize);
        }
        return bitmap;
    }

    /**
     * The view a page is decoded for: the reader's page loads hand it to the loader as the extra
     * of their options (the fetcher's target); other loads have none.
     */
    private static ImageAware getTarget(ImageDecodingInfo request) {
        Object extra = request.getExtraForDownloader();
        return extra instanceof ImageAware ? (ImageAware) extra : null;
    }

    /**
     * Reads up to 64 bytes and closes the stream, or returns null when no stream is available. The
     * array is always 64 long, so a short file leaves zeros at the end and the four-byte TIFF
     * check never indexes past it.
     */
    private byte[] readHeader(ImageDecodingInfo request) throws IOException {
        InputStream inputStream = getImageStream(request);
        if (inputStream != null) {
            int len = inputStream.available();
            if (len != -1) {
                byte[] bytes = new byte[64];
                inputStream.read(bytes);
                inputStream.close();
                return bytes;
            }
        }
        return null;
    }

    /**
     * Only the header bytes are checked for an AVIF signature; true routes decode to decodeStream.
     */
    private boolean isDecodableBytes(byte[] data) throws IOException {
        InputStream inputStream = new ByteArrayInputStream(data);
        boolean isAvif = AvifHelper.isAvifStream(inputStream);
        inputStream.close();
        return isAvif;
    }

    /**
     * Matches the two TIFF byte-order marks, big-endian MM and little-endian II, each followed by
     * the value 42 written in that byte order.
     */
    private boolean isTiff(byte[] data) {
        return (data[0] == 'M' && data[1] == 'M' && data[2] == 0 && data[3] == 42)
                || (data[0] == 'I' && data[1] == 'I' && data[2] == 42 && data[3] == 0);
    }

    /**
     * Decodes at full size first and uses the base options only to learn the sample size. Example:
     * a 4000x3000 image with inSampleSize 4 is scaled to 1000x750, then rotated if its EXIF data
     * asks for it.
     */
    private Bitmap decodeStream(ImageDecodingInfo request) throws IOException {
        InputStream inputStream = getImageStream(request);
        byte[] bytes = new byte[inputStream.available()];
        inputStream.read(bytes);
        inputStream.close();
        Bitmap bitmap = AvifHelper.decodeBitmap(bytes);
        if (bitmap == null) {
            return null;
        }
        ImageSize imageSize = new ImageSize(bitmap.getWidth(), bitmap.getHeight());
        BitmapFactory.Options options = super.prepareDecodingOptions(imageSize, request);
        if (options.inSampleSize > 1) {
            bitmap = scaleBitmap(bitmap, options.inSampleSize);
        }
        int orientation = AvifHelper.getExifRotation(bytes);
        if (orientation != 0) {
            return ImageSizeReader.rotateBitmap(bitmap, orientation);
        }
        return bitmap;
    }

    /**
     * File URIs are read by path directly in OpenCV; other schemes are copied into a heap buffer
     * sized by available() and decoded from memory.
     */
    private Bitmap decodeMat(ImageDecodingInfo request) throws IOException {
        loadNativeLibrary();
        Mat mt;
        if (Scheme.ofUri(request.getImageUri()) == Scheme.FILE) {
            String path = Scheme.FILE.crop(request.getImageUri());
            mt = readFileMat(path);
        } else {
            InputStream inputStream = getImageStream(request);
            try {
                ByteBuffer buffer = ByteBuffer.allocate(inputStream.available());
                ReadableByteChannel readization = Channels.newChannel(inputStream);
                readization.read(buffer);
                mt = readBufferMat(buffer);
            } finally {
                inputStream.close();
            }
        }
        ImageSize imageSize = new ImageSize(mt.width(), mt.height());
        int inSampleSize = super.prepareDecodingOptions(imageSize, request).inSampleSize;
        if (inSampleSize > 1) {
            resizeMat(mt, inSampleSize);
        }
        try {
            // The possibly reduced Mat is copied into an ARGB_8888 bitmap and released; the base
            // class then applies exact scaling with rotation 0 and no horizontal flip.
            Bitmap result = FileUtils.newBitmap(mt.width(), mt.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mt, result);
            mt.release();
            return considerExactScaleAndOrientatiton(result, request, 0, false);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads once unchanged to inspect the depth; any depth above 0, which is OpenCV's 8-bit
     * unsigned type, triggers a second read with IMREAD_COLOR, which returns 8-bit data.
     */
    private Mat readFileMat(String path) {
        Mat rgbaMat;
        Mat colorMat = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
        if (colorMat.depth() > 0) {
            rgbaMat = Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
            colorMat.release();
        } else {
            rgbaMat = colorMat;
        }
        Imgproc.cvtColor(rgbaMat, rgbaMat, Imgproc.COLOR_BGRA2RGBA);
        return rgbaMat;
    }

    /**
     * Uses the same depth check as readFileMat, decoding the in-memory bytes twice when a re-read
     * is needed.
     */
    private Mat readBufferMat(ByteBuffer buffer) {
        MatOfByte matOfByte = new MatOfByte(buffer.array());
        Mat rgbaMat;
        Mat colorMat = Imgcodecs.imdecode(matOfByte, Imgcodecs.IMREAD_UNCHANGED);
        if (colorMat.depth() > 0) {
            rgbaMat = Imgcodecs.imdecode(matOfByte, Imgcodecs.IMREAD_COLOR);
            colorMat.release();
        } else {
            rgbaMat = colorMat;
        }
        Imgproc.cvtColor(rgbaMat, rgbaMat, Imgproc.COLOR_BGRA2RGBA);
        return rgbaMat;
    }

    /**
     * Integer division drops fractions: 1001x750 with sample size 2 gives 500x375, filtered
     * bilinearly.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int sampleSize) {
        int dstWidth = bitmap.getWidth() / sampleSize;
        int dstHeight = bitmap.getHeight() / sampleSize;
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
    }

    /**
     * Resizes in place with bicubic interpolation; if it fails the error is logged and the Mat
     * keeps its full size, giving a full-size bitmap.
     */
    private void resizeMat(Mat mat, int sampleSize) {
        try {
            int width = mat.width();
            int height = mat.height();
            int dstWidth = width / sampleSize;
            int dstHeight = height / sampleSize;
            Imgproc.resize(mat, mat, new Size(dstWidth, dstHeight),
                    0, 0, Imgproc.INTER_CUBIC);
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes OpenCV with getBuildInformation; when that fails, the app's bundled native library is
     * loaded. A second failure is logged and a toast is posted to the main thread, since Toast
     * must be shown from the UI thread.
     */
    private synchronized void loadNativeLibrary() {
        try {
            Core.getBuildInformation();
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            try {
                System.loadLibrary("ndk_comicscreen");
            } catch (Exception | UnsatisfiedLinkError ex) {
                ex.printStackTrace();
                if (!toastShown) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppContextHolder.getContext(), R.string.native_not_support, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                toastShown = true;
            }
        }
    }
}
