package dialog;

import android.app.Activity;
import android.graphics.Bitmap;

import app.sort.ImageLoadListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * What the side list shows its thumbnails with: the app's image loader, the display options of a
 * thumbnail, and the listener that fades each one in the first time.
 */
public class ImageLoader {

    public final com.nostra13.universalimageloader.core.ImageLoader loader;
    public final DisplayImageOptions options;
    public final ImageLoadListener listener;

    public ImageLoader(Activity activity) {
        this.loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        this.options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        this.listener = new ImageLoadListener();
    }
}
