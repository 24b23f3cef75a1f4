/*
 * Pages arrive in two ways. render (and load, which only forwards to it) decodes a file path or
 * URI, while startDecode takes a bitmap already in memory. Both run their work on one static
 * single-thread executor, so page jobs from every view run one after another in the order they
 * were queued. Each job may pass the bitmap through the RenderListener, then posts to the UI
 * thread, which sets a new drawable of this class on the ImageView and calls onLoadFinished. reset
 * replaces the executor, and the drawable keeps only a bitmap and the source rectangle it draws
 * from.
 */
package app.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.prefs2.ImageRegion;
import render.PageRenderer;

/**
 * A page decoded by the reader itself rather than by the image loader: the whole image is
 * sampled down to the view, passed through the reader's filters and crop, and drawn scaled into
 * the drawable's bounds. The views invalidate it on scroll so it redraws for the new viewport.
 */
public class AnimatedImageDrawable2 extends Drawable {
    /**
     * Static and shared by all views; reset swaps it, which is why it is not final.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Bitmap bitmap;
    private final Rect source;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AnimatedImageDrawable2(Bitmap bitmap, ImageRegion region) {
        this.bitmap = bitmap;
        // A crop region gives a source rectangle from (x, y), sized width by height: x 50, y 20,
        // width 800, height 1200 gives Rect(50, 20, 850, 1220). Without a crop the whole bitmap is
        // used.
        if (region != null && region.hasCrop()) {
            source = new Rect(region.getX(), region.getY(), region.getX() + region.getWidth(), region.getY() + region.getHeight());
        } else {
            source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /** Decodes the page at uri for the view and shows it there; the listener hears start and end. */
    public static void load(Activity activity, ImageView view, String uri, Object unused, DecodeOptions options,
                            FitMode fitMode, PageOptions listener, PageRenderer.RenderListener renderListener) {
        render(activity, view, uri, unused, options, fitMode, listener, renderListener);
    }

    public static void render(final Activity activity, final ImageView view, final String uri, Object unused,
                              final DecodeOptions options, final FitMode fitMode, final PageOptions listener,
                              final PageRenderer.RenderListener renderListener) {
        // onLoadStart runs on the caller's thread before the job is queued.
        if (listener != null) {
            listener.onLoadStart();
        }
        // The view's size is read now, on the calling thread. If the view is not laid out yet,
        // both are 0 and decode keeps the full size.
        final int width = view.getWidth();
        final int height = view.getHeight();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(activity, uri, width, height, fitMode);
                // A failed decode ends the job here, so the listener hears onLoadStart but no
                // onLoadFinished.
                if (bitmap == null) {
                    return;
                }
                ImageRegion region = null;
                if (renderListener != null) {
                    // The crop is detected on the unprocessed bitmap before processBitmap runs.
                    // Without a renderListener there is neither a crop nor processing.
                    if (options != null && options.isAutoCrop()) {
                        region = renderListener.adjustRegion(renderListener.detectRegion(bitmap, new ImageRegion()));
                    }
                    bitmap = renderListener.processBitmap(bitmap);
                }
                show(activity, view, bitmap, region, listener);
            }
        });
    }

    /** Shows a bitmap that is already decoded, with its crop region, after the reader's filters. */
    public static void startDecode(final Activity activity, final ImageView view, String key, Object unused,
                                   DecodeOptions options, FitMode fitMode, final PageOptions listener,
                                   final PageRenderer.RenderListener renderListener, final Bitmap bitmap,
                                   int cacheSize, final ImageRegion region) {
        if (listener != null) {
            listener.onLoadStart();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Processing runs on the executor thread, off the UI thread.
                Bitmap result = renderListener != null ? renderListener.processBitmap(bitmap) : bitmap;
                show(activity, view, result, region, listener);
            }
        });
    }

    /** Drops the decodes still queued, as when the reader closes. */
    public static void reset() {
        // shutdownNow drops the queued jobs and interrupts the running one; the fresh executor
        // takes any later requests.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    private static void show(Activity activity, final ImageView view, final Bitmap bitmap, final ImageRegion region,
                             final PageOptions listener) {
        // The ImageView may only be changed on the UI thread, so the drawable is set there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageDrawable(new AnimatedImageDrawable2(bitmap, region));
                if (listener != null) {
                    listener.onLoadFinished(view);
                }
            }
        });
    }

    private static InputStream open(Activity activity, String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || "file".equals(parsed.getScheme())) {
            return new java.io.FileInputStream(parsed.getScheme() == null ? uri : parsed.getPath());
        }
        return activity.getContentResolver().openInputStream(parsed);
    }

    /** The sample size is the largest power of two that keeps the fitted side at least the view's. */
    static Bitmap decode(Activity activity, String uri, int width, int height, FitMode fitMode) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the image size. A second stream is opened for the real
            // decode because the first one has been consumed.
            bounds.inJustDecodeBounds = true;
            InputStream in = open(activity, uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            int sample = 1;
            if (width > 0 && height > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
                // For a 4000x3000 page in a 1000x800 view fitting both sides, 2000x1500 fits, so
                // sample becomes 2, but 1000x750 fails on height, so the page decodes at
                // 2000x1500. With FIT_WIDTH, 1000 still fits, so sample becomes 4, and the page
                // decodes at 1000x750.
                while (fits(bounds.outWidth / (sample * 2), bounds.outHeight / (sample * 2), width, height, fitMode)) {
                    sample *= 2;
                }
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            in = open(activity, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decode);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean fits(int w, int h, int width, int height, FitMode fitMode) {
        if (fitMode == FitMode.FIT_WIDTH) {
            return w >= width;
        }
        if (fitMode == FitMode.FIT_HEIGHT) {
            return h >= height;
        }
        // Any other fit mode needs both sides to stay at least as large as the view's.
        return w >= width && h >= height;
    }

    @Override
    public void draw(Canvas canvas) {
        // The source rectangle is scaled to fill the bounds; FILTER_BITMAP_FLAG smooths the
        // scaling.
        canvas.drawBitmap(bitmap, source, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is that of the crop, so views size the page by its cropped
        // dimensions.
        return source.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return source.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, whatever the bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }
}
