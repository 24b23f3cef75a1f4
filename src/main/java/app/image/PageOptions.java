package app.image;

import android.widget.ImageView;

/**
 * Told when a page starts loading and when its view has been drawn with it.
 */
public interface PageOptions {
    void onLoadStart();

    void onLoadFinished(ImageView imageView);
}
