package app.pdf;

import android.graphics.Bitmap;

import app.prefs2.ImageRegion;

/**
 * The reader's filters and crop for rendered PDF pages: a whole page, a tile, and the crop found
 * on a preview and adjusted to the page.
 */
public interface BitmapProcessor {
    Bitmap processPage(Bitmap bitmap);

    Bitmap processTile(Bitmap tile);

    ImageRegion detectCropRegion(Bitmap bitmap, ImageRegion region);

    ImageRegion adjustCropRegion(ImageRegion region);
}
