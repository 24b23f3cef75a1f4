/*
 * Decodes page images on a pool of four daemon threads and shows them in an ImageView. load queues
 * a task that picks one of two decode paths. When isValidImage finds an AVIF stream, the whole
 * source is read into memory and AvifHelper builds the drawable. Otherwise the platform
 * ImageDecoder decodes it with a sample size from SampleSizeCalculator. Both paths ask the
 * Renderer for a crop region, then pass the result to drawBitmap or drawAnimated, and the drawable
 * is set and the LoadCallback fired on the main thread.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.PostProcessor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.aomedia.avif.android.avis.AvisSequenceDrawable;

import app.archive.FileUtils;
import app.archive.UriUtils;
import app.prefs2.ImageRegion;
import app.prefs2.PageSize;
import app.reader.AppContextHolder;

public class AsyncImageLoader {
    private final ExecutorService executor;
    /**
     * The Renderer shared by every load; all three of its methods are called from pool threads,
     * not from the main thread.
     */
    private final Renderer callback;
    private final SampleSizeCalculator calculator = new SampleSizeCalculator();
    /**
     * A hook for processing the image data after it's decoded into a Bitmap or a drawable.
     */
    public interface Renderer {
        /**
         * Receives the full image size from the header or drawable before any sampling; the
         * ImageDecoder path passes the chosen sample size, the AVIF path always passes 1.
         */
        ImageRegion computeCrop(int imageWidth, int imageHeight, String imageUrl, int sampleSize);

        /**
         * Gets every decoded result that is not Animatable, already cast to BitmapDrawable; the
         * returned drawable is what the view shows.
         */
        Drawable drawBitmap(ImageView imageView, BitmapDrawable bitmapDrawable);
        Drawable drawAnimated(ImageView imageView, Drawable drawable);
    }

    public AsyncImageLoader(Renderer callback) {
        this.callback = callback;
        this.executor = createExecutor();
    }

    /**
     * Fills each zero dimension of size from size2; if either is still zero, both come from the
     * screen. Example: 0x1200 with 800x0 gives 800x1200, while 0x0 with 0x900 gives 0x900, so the
     * screen size replaces both.
     */
    private PageSize resolveSize(PageSize size, PageSize size2) {
        int width = size.getWidth();
        int height = size.getHeight();
        if (width == 0) {
            width = size2.getWidth();
        }
        if (height == 0) {
            height = size2.getHeight();
        }
        if (width == 0 || height == 0) {
            PageSize sizeScreenSize = FileUtils.getScreenSize(AppContextHolder.getContext());
            width = sizeScreenSize.getWidth();
            height = sizeScreenSize.getHeight();
        }
        return new PageSize(width, height);
    }
    /**
     * Content URIs are opened through the ContentResolver and any other string is treated as a
     * file path. decodeDrawable yields an AnimatedImageDrawable for animated formats and a
     * BitmapDrawable otherwise, which loadInto's Animatable check relies on.
     */
    private Drawable decodeWithImageDecoder(
            final Context context,
            final String url,
            final PageSize pageSize,
            final PageSize defaultSize,
            final FitMode fitMode,
            final int rotation) throws IOException {
        ImageDecoder.Source source;
        if (UriUtils.isContentUri(url)) {
            source = ImageDecoder.createSource(context.getContentResolver(), Uri.parse(url));
        } else {
            source = ImageDecoder.createSource(new File(url));
        }
        return ImageDecoder.decodeDrawable(source, new Decoder(url, pageSize, defaultSize, fitMode, rotation));
    }
    /**
     * Holds the request parameters because the header callback receives only the decoder, image
     * info and source.
     */
    class Decoder implements ImageDecoder.OnHeaderDecodedListener {
        String url;
        PageSize pageSize;
        PageSize defaultSize;
        FitMode fitMode;
        int rotation;

        public Decoder(String url, PageSize pageSize, PageSize defaultSize, FitMode fitMode, int rotation) {
            this.url = url;
            this.pageSize = pageSize;
            this.defaultSize = defaultSize;
            this.fitMode = fitMode;
            this.rotation = rotation;
        }
        @Override
        public void onHeaderDecoded(ImageDecoder Imagedecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
            Imagedecoder.setPostProcessor(new PostProcessor() {
                @Override
                public int onPostProcess(Canvas canvas) {
                    // Report the decoded image as translucent.
                    return PixelFormat.TRANSLUCENT;
                }
            });
            // The sample size is chosen from the header dimensions before pixels are decoded, and
            // pixels are allocated in software memory rather than as a hardware bitmap.
            int sampleSize = computeSampleSize(imageInfo, pageSize, defaultSize, fitMode, rotation);
            Imagedecoder.setTargetSampleSize(sampleSize);
            Imagedecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            int originWidth = imageInfo.getSize().getWidth();
            int originHeight = imageInfo.getSize().getHeight();
            ImageRegion region = callback.computeCrop(originWidth, originHeight, url, sampleSize);
            // A crop is applied only when the region reports one; otherwise the whole sampled
            // image is kept.
            if (region.hasCrop()) {
                Imagedecoder.setCrop(region.getCropRect());
            }
        }
    }
    /**
     * No sampling is applied on this path, which is why computeCrop receives a sample size of 1.
     */
    private Drawable decodeBytes(
            final Context context,
            final String url,
            final PageSize pageSize,
            final PageSize defaultSize,
            final FitMode fitMode) throws IOException {
        byte[] bytes;
        if (UriUtils.isContentUri(url)) {
            Uri contentUri = Uri.parse(url);
            try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(contentUri, UriUtils.getOpenMode(context, contentUri));
                 FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                // The stream is read to its end, because the reported stat size may be unknown
                // and a single read() may return fewer bytes.
                bytes = readAll(fileInputStream);
            }
        } else {
            File file = new File(url);
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                bytes = new byte[(int) file.length()];
                fileInputStream.read(bytes);
            }
        }
        Drawable drawable = AvifHelper.decodeDrawable(context, bytes);
        int originWidth = drawable.getIntrinsicWidth();
        int originHeight = drawable.getIntrinsicHeight();
        ImageRegion region = callback.computeCrop(originWidth, originHeight, url, 1);
        if (region.hasCrop()) {
            // An AVIF sequence takes the crop rectangle itself; a still BitmapDrawable is replaced
            // by a new one around the bitmap FileUtils.cropBitmap returns. Any other drawable type
            // is returned uncropped.
            if (drawable instanceof AvisSequenceDrawable) {
                ((AvisSequenceDrawable) drawable).setCropRect(region.getCropRect());
            } else if (drawable instanceof BitmapDrawable) {
                Bitmap theBitmap = ((BitmapDrawable) drawable).getBitmap();
                theBitmap = FileUtils.cropBitmap(theBitmap, region.getLeft(), region.getTop(), region.getWidth(), region.getHeight());
                drawable = new BitmapDrawable(context.getResources(), theBitmap);
            }
        }
        return drawable;
    }

    /**
     * Reads in 8192-byte chunks until read returns -1, so the result holds every byte even when
     * the length is unknown; an empty stream gives an empty array.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Resolves the target size (zeros filled from defaultSize, then the screen) and lets
     * SampleSizeCalculator combine it with the header size, fit mode and rotation.
     */
    private int computeSampleSize(ImageDecoder.ImageInfo imageInfo,
                                  PageSize requestedSize,
                                  PageSize defaultSize,
                                  FitMode fitMode,
                                  int rotation) {
        PageSize imageSize = new PageSize(imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
        PageSize resolvedSize = resolveSize(requestedSize, defaultSize);
        return calculator.computeSampleSize(fitMode, imageSize, resolvedSize, rotation);
    }
    /**
     * Returns true only when the source begins like an AVIF stream, which sends loadInto to
     * decodeBytes instead of ImageDecoder.
     */
    private boolean isValidImage(Context context, String url) throws IOException {
        InputStream inputStream;
        boolean isAvif;
        if (UriUtils.isContentUri(url)) {
            Uri contentUri = Uri.parse(url);
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(contentUri, UriUtils.getOpenMode(context, contentUri));
            inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            if (inputStream.available() == -1) {
                return false;
            }
            isAvif = AvifHelper.isAvifStream(inputStream);
            inputStream.close();
            parcelFileDescriptor.close();
        } else {
            inputStream = new FileInputStream(url);
            if (inputStream.available() == -1) {
                return false;
            }
            isAvif = AvifHelper.isAvifStream(inputStream);
            inputStream.close();
        }
        return isAvif;
    }
    /**
     * Runs on a pool thread; decoding and the Renderer calls happen here, and only setting the
     * view is posted to the main looper, since views must be changed on the UI thread.
     */
    private void loadInto(ImageView imageView, String url, PageSize pageSize, PageSize defaultSize, FitMode fitMode, int rotation,
                       LoadCallback callback) {
        try {
            Drawable originDrawable;
            if (isValidImage(imageView.getContext(), url)) {
                originDrawable = decodeBytes(imageView.getContext(), url, pageSize, defaultSize, fitMode);
            } else {
                originDrawable = decodeWithImageDecoder(imageView.getContext(), url, pageSize, defaultSize, fitMode, rotation);
            }
            Drawable finalDrawable;
            // Anything Animatable goes to drawAnimated; every other result is cast to
            // BitmapDrawable for drawBitmap.
            if (originDrawable instanceof Animatable) {
                finalDrawable = this.callback.drawAnimated(imageView, originDrawable);
            } else {
                finalDrawable = this.callback.drawBitmap(imageView, (BitmapDrawable) originDrawable);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(finalDrawable);
                    // Only an AnimatedImageDrawable is started here; other Animatable results are
                    // set on the view without being started.
                    if (finalDrawable instanceof AnimatedImageDrawable) {
                        ((AnimatedImageDrawable) finalDrawable).start();
                    }
                    // This callback is the LoadCallback parameter, which shadows the Renderer
                    // field reached above as this.callback; it runs only when decoding reached the
                    // post.
                    callback.onLoaded(imageView, url);
                }
            });
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Daemon threads do not hold the VM open, and tasks beyond four wait in the fixed pool's
     * unbounded queue.
     */
    private ExecutorService createExecutor() {
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            }
        };
        return Executors.newFixedThreadPool(4, factory);
    }

    /**
     * Stops new tasks but lets already queued ones run; afterwards load returns without queuing
     * anything.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }
    /**
     * Returns at once; the LoadCallback fires later on the main thread, and not at all when
     * decoding throws.
     */
    public void load(ImageView imageView, String url, PageSize pageSize, PageSize defaultSize, FitMode fitMode, int rotation,
                     LoadCallback callback) {
        if (executor.isShutdown()) return;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                loadInto(imageView, url, pageSize, defaultSize, fitMode, rotation, callback);
            }
        };
        executor.execute(task);
    }
    /**
     * A listener for the completion of the async image decoding process.
     */
    public interface LoadCallback {
        /**
         * Invoked on the main thread after the drawable has been set on imageView.
         */
        void onLoaded(ImageView imageView, String url);
    }
}
