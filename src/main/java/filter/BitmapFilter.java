package filter;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import org.opencv.core.Mat;

import app.prefs2.ImageRegion;

/**
 * The reader's steps on a decoded page: OpenCV fitting to the view, colors, sharpening and crop,
 * and the whole filter chain for a page loaded into a view from a path.
 */
public interface BitmapFilter {
    Mat resizeToView(Mat source, ImageAware view, Bitmap.Config config);

    Mat upscaleToView(Mat source, ImageAware view);

    Mat invertColors(Mat image);

    ImageRegion applyCrop(ImageRegion region);

    Mat sharpen(Mat image);

    Mat swapChannels(Mat image);

    Bitmap prepareBitmap(Bitmap bitmap);

    Bitmap filterBitmap(Bitmap bitmap, ImageAware view, String path);
}
