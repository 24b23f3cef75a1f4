package render;

import android.graphics.Bitmap;

import app.image.FitMode;
import app.prefs2.ImageRegion;

/**
 * The reader's page rendering settings: the fit mode pages are sampled for, refreshed from the
 * settings before each use.
 */
public class PageRenderer {
    private FitMode fitMode = FitMode.FIT_BOTH;

    /** The reader's filters and crop for a decoded page. */
    public interface RenderListener {
        ImageRegion adjustRegion(ImageRegion region);

        ImageRegion detectRegion(Bitmap bitmap, ImageRegion region);

        Bitmap processBitmap(Bitmap bitmap);
    }

    public void setFitMode(FitMode fitMode) {
        this.fitMode = fitMode;
    }

    public FitMode getFitMode() {
        return fitMode;
    }
}
