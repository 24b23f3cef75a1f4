/*
 * Chooses the integer sample size (downscale factor) for decoding a page of size in to the display
 * size out, and the bitmap config to decode with. computeSampleSize is the entry point. It routes
 * very large, very tall and ordinary pages to calculateSampleSize or calculateFitSampleSize. Only
 * its oversize branch applies the texture limit from getMaxTextureSize, which reads the PageCache
 * singleton.
 */
package app.image;

import app.prefs2.PageSize;
import app.reader.PageCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SampleSizeCalculator {

    /**
     * forceArgb8888 wins. For a file path, RGB_565 is kept only when a bounds-only decodeFile
     * recognises a mime type; otherwise ARGB_8888 is used. Content URIs skip the probe because
     * decodeFile takes a path.
     */
    public static Bitmap.Config resolveConfig(String filename, final Bitmap.Config pageConfig, final DecodeOptions decodeOptions) {
        Bitmap.Config result = pageConfig;
        if (decodeOptions.forceArgb8888()) {
            result = Bitmap.Config.ARGB_8888;
        }
        if (result == Bitmap.Config.RGB_565 && !filename.startsWith("content://")) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            final String format = options.outMimeType;
            if (format == null || format.isEmpty()) {
                result = Bitmap.Config.ARGB_8888;
            }
        }
        return result;
    }

    /**
     * Out width and height must be positive, since the integer modes divide by them. CROP takes
     * the smaller ratio, INSIDE the larger, and CROP_LOW their truncated mean, lowered to even
     * above 2: 7000 by 3000 into 1000 by 1000 gives ratios 7 and 3, mean 5, then 4. The result is
     * clamped to at least 1 before any texture adjustment.
     */
    private int calculateSampleSize(
            final FitMode fitMode,
            final PageSize in,
            final PageSize out,
            final SampleMode sampleMode,
            final boolean lastDitch
    ) {
        int result = 1;

        final int inW = in.getWidth();
        final int inH = in.getHeight();
        final int outW = out.getWidth();
        final int outH = out.getHeight();

        switch (sampleMode) {
            case CROP:
                result = Math.min(inW / outW, inH / outH);
                break;
            case CROP_LOW:
                final float dw = (float) inW / outW;
                final float dh = (float) inH / outH;
                result = (int) ((Math.max(dw, dh) + Math.min(dw, dh)) / 2);
                if (result > 2) {
                    final int x = result % 2;
                    if (x != 0) {
                        result -= x;
                    }
                }
                break;
            case INSIDE:
                result = Math.max(inW / outW, inH / outH);
                break;
        }

        if (result < 1) {
            result = 1;
        }

        if (lastDitch) {
            result = adjustSampleSize(inW, inH, result);
        }

        return result;
    }

    private int calculateFitSampleSize(
            final FitMode fitMode,
            final PageSize in,
            final PageSize out,
            final boolean lastDitch
    ) {
        // Portrait means strictly taller, so a square is not portrait. The fit modes divide a
        // single side and matching orientations use CROP. Mismatched ones use CROP_LOW for
        // landscape output or when a side reaches 4000, and CROP otherwise.
        final boolean outIsPortrait = out.getHeight() > out.getWidth();
        final boolean inIsPortrait = in.getHeight() > in.getWidth();

        if (fitMode == FitMode.FIT_HEIGHT) {
            final int x = in.getHeight() / out.getHeight();
            return (x < 1) ? 1 : x;
        } else if (fitMode == FitMode.FIT_WIDTH) {
            final int x = in.getWidth() / out.getWidth();
            return (x < 1) ? 1 : x;
        } else if (outIsPortrait == inIsPortrait) {
            return calculateSampleSize(fitMode, in, out, SampleMode.CROP, false);
        } else {
            if (in.getWidth() < 4000 && in.getHeight() < 4000) {
                if (!outIsPortrait) {
                    return calculateSampleSize(fitMode, in, out, SampleMode.CROP_LOW, false);
                } else {
                    return calculateSampleSize(fitMode, in, out, SampleMode.CROP, false);
                }
            } else {
                return calculateSampleSize(fitMode, in, out, SampleMode.CROP_LOW, false);
            }
        }
    }

    /**
     * Raises sz until both scaled sides fit the texture limit: 40000 by 20000 starting from 1 with
     * limit 4096 stops at 10, since 40000 / 9 is 4444. sz must be at least 1, which the caller's
     * clamp ensures.
     */
    private int adjustSampleSize(int inWidth, int inHeight, int sz) {
        final int maxW = getMaxTextureSize();
        final int maxH = getMaxTextureSize();
        while (true) {
            if (inWidth / sz <= maxW && inHeight / sz <= maxH) {
                break;
            }
            sz++;
        }
        return sz;
    }

    private int getMaxTextureSize() {
        // Uses the PageCache cache size, but never below 2048, including when no instance exists.
        int result = -1;
        PageCache pageCache = PageCache.getInstance();
        if (pageCache != null) {
            result = pageCache.getCacheSize();
        }
        result = Math.max(result, 2048);
        return result;
    }

    public int computeSampleSize(
            final FitMode fitMode,
            final PageSize in,
            final PageSize out,
            final int viewMode
    ) {
        int width = in.getWidth();
        int height = in.getHeight();
        // Sides over 32766 take CROP with the texture adjustment. Pages taller than twice their
        // width, such as 800 by 2400, take plain CROP.
        if (width <= 32766 && height <= 32766) {
            if (height > width * 2) {
                return calculateSampleSize(fitMode, in, out, SampleMode.CROP, false);
            } else {
                PageSize size = in;
                // In view mode 1, a landscape page is measured at half its width before fitting.
                if (viewMode == 1 && width > height) {
                    size = new PageSize(in.getWidth() / 2, in.getHeight());
                }

                final int x = calculateFitSampleSize(fitMode, size, out, true);
                return (x < 1) ? 1 : x;
            }
        } else {
            return calculateSampleSize(fitMode, in, out, SampleMode.CROP, true);
        }
    }

    private enum SampleMode {
        CROP, CROP_LOW, INSIDE
    }
}
