package com.veltazo.comicscreen;

import app.archive.EntryTransformer;
import app.archive.FileUtils;
import filter.BitmapFilter;
import history.HistoryStore;
import app.image.AsyncImageLoader;
import loader.ImageLoaderConfig;
import app.prefs2.ExpiryTimer;
import app.prefs2.ImageRegion;
import app.prefs2.Options;
import pager.PagerView;
import app.prefs.EntryList;
import target.ViewSource;
import target.ViewTarget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.MenuViewPager;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImgActivity extends AppCompatActivity {

    int currentMode;
    int viewMode = 0;
    int currentPage;
    String[] pageNames;
    public int verticalMarginPercent;
    public int horizontalMarginPercent;
    boolean cropEnabled = false;
    boolean fitHeight = false;
    boolean isCropped = false;

    Handler mainHandler3;
    int backgroundColor;
    boolean isGrayscale = false;
    boolean contrastEnabled = false;
    boolean colorOverlayEnabled = false;
    boolean applyFilter = false;
    boolean filterEnabled = false;
    boolean fitToScreen;
    boolean isHorizontal;
    int fitIconPortraitAlt;
    PageChangeHandler messageHandler;
    int bottomInset;
    private ExpiryTimer adRefreshTimer;
    int fitIconPortraitFlipAlt;
    MenuViewPager menuPager;
    ImagePagerAdapter pagerAdapter;
    ImageButton menuButton;
    int filterLevel;
    int filterMode;
    private ImageLoaderConfig bookmarkStore;
    Options bookmarkItem;
    private int lastPosition = 0;
    EntryList pageMap = new EntryList();
    EntryTransformer pageSorter = new EntryTransformer();
    int activeIconRes;
    private long startTime = System.currentTimeMillis();
    private boolean hasLibError = false;
    private HistoryStore binding;

    public PagerView pager;
    private class ImageLoadListener2 implements AsyncImageLoader.LoadCallback {

        @Override
        public void onLoaded(ImageView view, String uri) {
            Drawable drawable = view.getDrawable();
            if (pager instanceof ViewPager) {
                fitImageToPager((ImagePhotoView) view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The view's tag must hold the page index as an Integer. That index is sent to
                // mainHandler3 only after the image has been fitted.
                int listId = (int) view.getTag();
                if (mainHandler3 != null) {
                    mainHandler3.sendEmptyMessage(listId);
                }
            } else if (pager instanceof RecyclerView){
                // In a RecyclerView the fit depends on the scroll direction. Nothing is sent to
                // the handler in that case.
                if (isHorizontal) {
                    fitViewToPageScroll(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } else {
                    fitViewToPage(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            }
        }
    }
    private class ClickListener implements BitmapFilter {
        private Bitmap convertConfig(ViewSource viewSource, Bitmap bitmap) {
            View view;
            Bitmap.Config newConfig = Bitmap.Config.ARGB_8888;
            if (viewSource != null && viewSource.getView() != null && !bitmap.hasAlpha() && !filterEnabled) {
                view = viewSource.getView();
                int imgWidth = bitmap.getWidth();
                int imgHeight = bitmap.getHeight();
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // When the view is not measured yet and fitToScreen is off, the pager size is used
                // instead. If fitToScreen is on and the width is still 0, the limit becomes 0 and
                // every non-empty image goes to RGB_565.
                if (!fitToScreen && viewWidth == 0) {
                    viewWidth = pager.getWidth();
                    viewHeight = pager.getHeight();
                }
                // Opaque bitmaps with more than 2.8 times the view's pixel count drop to RGB_565,
                // which halves their memory. With a 1000x1000 view, anything over 2,800,000 pixels
                // qualifies. Bitmaps with alpha, or any bitmap while inversion is on, stay
                // ARGB_8888.
                if (imgWidth * imgHeight > (viewWidth * viewHeight) * 2.8F) {
                    newConfig = Bitmap.Config.RGB_565;
                }
            }
            return bitmap.copy(newConfig, false);
        }

        // Applies a gamma curve through a 256-entry lookup table; 0 counts as 1.
        private Mat adjustGamma(Mat image, float gamma) {
            Mat result = new Mat();
            // Gamma is given in tenths: 7 becomes 0.7 and an exponent of about 1.43, so level 128
            // maps to about 95 and mid tones darken. A value of 10 leaves the image unchanged.
            double exponent = 1.0 / ((gamma == 0.0F ? 1.0F : gamma) / 10.0F);
            Mat lookup = new Mat(1, 256, CvType.CV_8UC1);
            byte[] table = new byte[(int) (lookup.total() * lookup.channels())];
            lookup.get(0, 0, table);
            for (int i = 0; i < 256; i++) {
                table[i] = (byte) (int) (Math.pow(i / 255.0, exponent) * 255.0);
            }
            lookup.put(0, 0, table);
            Core.LUT(image, lookup, result);
            return result;
        }

        private Bitmap applyFilterChain(Bitmap bitmap, ViewSource viewSource, boolean croppedDone, String imagePath, ImageRegion region) {
            Bitmap.Config config = bitmap.getConfig();
            // Only ARGB_8888 and RGB_565 bitmaps can be turned into a Mat. Other configs are
            // converted first, and the output bitmap is created with the resulting config.
            if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565) {
                bitmap = convertConfig(viewSource, bitmap);
                config = bitmap.getConfig();
            }

            Mat working = new Mat();
            try {
                Utils.bitmapToMat(bitmap, working);
            } catch(Exception e) {
                e.printStackTrace();
                throw e;
            }

            // Skipped when filterBitmap already cropped this page before splitting it, so the same
            // margins are not removed twice.
            if (cropEnabled && !croppedDone) {
                if (fitHeight) {
                    ImageRegion cropBounds = new ImageRegion();
                    working = cropToContent(working, cropBounds);
                    // Adds the content bounds to the offset of the region handed in, so the tag
                    // holds the visible area in the coordinates of the decoded bitmap.
                    region.set(region.getX() + cropBounds.getX(),
                            region.getY() + cropBounds.getY(),
                            cropBounds.getWidth(),
                            cropBounds.getHeight());
                    if (viewSource != null && viewSource.getView() != null) {
                        viewSource.getView().setTag(2131297201, region);
                    }
                } else {
                    ImageRegion initialRegion = new ImageRegion(0, 0, working.width(), working.height());
                    ImageRegion adjustedRegion = applyCrop(initialRegion);

                    // The tag holds the crop bounds relative to the bitmap passed in; this branch
                    // does not add region's offset.
                    working = working.submat(adjustedRegion.getY(), adjustedRegion.getY() + adjustedRegion.getHeight(),
                            adjustedRegion.getX(), adjustedRegion.getX() + adjustedRegion.getWidth());

                    if (viewSource != null && viewSource.getView() != null) {
                        viewSource.getView().setTag(2131297201, adjustedRegion);
                    }
                }
            }

            // Runs after cropping so the upscale targets only the part that will be shown. The
            // later steps then work on the enlarged image.
            if (filterMode == 3) {
                working = upscaleToView(working, viewSource);
            }

            if (isGrayscale) {
                working = swapChannels(working);
            }

            if (contrastEnabled) {
                working = equalizeHistogram(working);
            }

            if (colorOverlayEnabled) {
                working = resizeToView(working, viewSource, config);
            }

            if (applyFilter) {
                working = sharpen(working);
            }

            if (filterEnabled) {
                working = invertColors(working);
            }

            try {
                // The result is a new bitmap with the same config as the input. An RGB_565 input
                // gives an RGB_565 output.
                bitmap = FileUtils.newBitmap(working.width(), working.height(), config);
                Utils.matToBitmap(working, bitmap);
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
                // Logs the input size next to the working size, as height/width pairs, before
                // rethrowing, so an out-of-memory failure can be traced to the size of the result.
                String filterParams = bitmap.getHeight() + "/" + bitmap.getWidth() + "/" + working.height() + "/" + working.width();
                FirebaseCrashlytics.getInstance().d("D/filter:" + filterParams);
                throw e;
            }

            working.release();
            return bitmap;
        }

        private Bitmap applyFilterChainForView(Bitmap bitmap, ImageView imageView) {
            Bitmap.Config config = bitmap.getConfig();
            Bitmap.Config targetConfig = Bitmap.Config.ARGB_8888;
            if (config != targetConfig) {
                bitmap = bitmap.copy(targetConfig, false);
            }
            config = bitmap.getConfig();

            Mat workingImage = new Mat();
            Utils.bitmapToMat(bitmap, workingImage);

            if (cropEnabled) {
                if (fitHeight) {
                    ImageRegion region = new ImageRegion();
                    workingImage = cropToContent(workingImage, region);
                }
            }

            if (filterMode == 3) {
                ImageView iv = imageView;
                // This variant takes the target size from the ImageView itself. It never writes a
                // crop region tag.
                workingImage = upscaleToView(workingImage, new ViewTarget(iv));
            }

            if (isGrayscale) {
                workingImage = swapChannels(workingImage);
            }

            if (contrastEnabled) {
                workingImage = equalizeHistogram(workingImage);
            }

            if (colorOverlayEnabled) {
                Bitmap.Config bitmapConfig = config;
                ImageView iv = imageView;
                workingImage = resizeToView(workingImage, new ViewTarget(iv), bitmapConfig);
            }

            if (applyFilter) {
                workingImage = sharpen(workingImage);
            }

            if (filterEnabled) {
                workingImage = invertColors(workingImage);
            }

            Bitmap resultBitmap = null;
            try {
                resultBitmap = FileUtils.newBitmap(workingImage.width(), workingImage.height(), config);
                Utils.matToBitmap(workingImage, resultBitmap);
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
                throw e;
            }

            workingImage.release();
            return resultBitmap;
        }

        private Mat addBackgroundColor(Mat image) {
            Mat bgLayer = new Mat(image.rows(), image.cols(), image.type());
            int fillColor = backgroundColor;
            // Light backgrounds are replaced by the fixed color -3355444 before the add. Core.add
            // saturates at 255, so a light fill would wash out the image.
            if (FileUtils.isLightColor(fillColor)) {
                fillColor = -3355444;
            }
            int red = Color.red(fillColor);
            int green = Color.green(fillColor);
            int blue = Color.blue(fillColor);
            Scalar scalar = new Scalar(red, green, blue, 255);
            bgLayer.setTo(scalar);
            Core.add(image, bgLayer, image);
            bgLayer.release();
            return image;
        }

        private Bitmap applyScrollFilterWithGamma(Bitmap bitmap) {
            Bitmap.Config config = bitmap.getConfig();
            Bitmap.Config targetConfig = Bitmap.Config.ARGB_8888;
            if (config != targetConfig) {
                bitmap = bitmap.copy(targetConfig, false);
            }
            config = bitmap.getConfig();

            Mat source = new Mat();
            Utils.bitmapToMat(bitmap, source);

            if (isGrayscale) {
                source = swapChannels(source);
            }

            if (contrastEnabled) {
                // Scroll and preview modes replace contrast stretching with a fixed gamma of 7,
                // which darkens mid tones.
                float gammaFactor = 7.0f;
                source = adjustGamma(source, gammaFactor);
            }

            if (applyFilter) {
                source = sharpen(source);
            }

            if (filterEnabled) {
                source = invertColors(source);
            }

            try {
                bitmap = FileUtils.newBitmap(source.width(), source.height(), config);
                Utils.matToBitmap(source, bitmap);
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
                String info = bitmap.getHeight() + "/" + bitmap.getWidth() + "/" + source.height() + "/" + source.width();
                FirebaseCrashlytics.getInstance().d("D/filter scroll:" + info);
                throw e;
            }

            source.release();
            return bitmap;
        }

        private Bitmap applyPreviewFilterWithGamma(Bitmap bitmap) {
            Bitmap.Config config = bitmap.getConfig();
            Bitmap.Config target = Bitmap.Config.ARGB_8888;
            if (config != target) {
                bitmap = bitmap.copy(target, false);
            }
            config = bitmap.getConfig();

            Mat source = new Mat();
            Utils.bitmapToMat(bitmap, source);

            if (isGrayscale) {
                source = swapChannels(source);
            }

            if (contrastEnabled) {
                float gammaVal = 7.0f;
                source = adjustGamma(source, gammaVal);
            }

            if (applyFilter) {
                source = sharpen(source);
            }

            if (filterEnabled) {
                source = invertColors(source);
            }

            try {
                bitmap = FileUtils.newBitmap(source.width(), source.height(), config);
                Utils.matToBitmap(source, bitmap);
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
                String info = bitmap.getHeight() + "/" + bitmap.getWidth() + "/" + source.height() + "/" + source.width();
                FirebaseCrashlytics.getInstance().d("D/filter scroll:" + info);
                throw e;
            }

            source.release();
            return bitmap;
        }

        /**
         * Contrast is left out here: only the grayscale, sharpen and invert settings apply.
         */
        private Bitmap applyScrollFilterNoGamma(Bitmap bitmap) {
            Bitmap.Config config = bitmap.getConfig();
            Bitmap.Config target = Bitmap.Config.ARGB_8888;
            if (config != target) {
                bitmap = bitmap.copy(target, false);
            }
            config = bitmap.getConfig();

            Mat tempMat = new Mat();
            Utils.bitmapToMat(bitmap, tempMat);

            if (isGrayscale) {
                tempMat = swapChannels(tempMat);
            }

            if (applyFilter) {
                tempMat = sharpen(tempMat);
            }

            if (filterEnabled) {
                tempMat = invertColors(tempMat);
            }

            try {
                bitmap = FileUtils.newBitmap(tempMat.width(), tempMat.height(), config);
                Utils.matToBitmap(tempMat, bitmap);
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
                String filterInfo = bitmap.getHeight() + "/" + bitmap.getWidth() + "/" + tempMat.height() + "/" + tempMat.width();
                FirebaseCrashlytics.getInstance().d("D/filter scroll:" + filterInfo);
                throw e;
            }

            tempMat.release();
            return bitmap;
        }

        private ImageRegion restrictToPageHalf(String path, ImageRegion region) {
            // The page is found by path, with the current pager item as a hint. Setting 106 for
            // that page picks the half: 1 keeps the left half, 2 keeps the right half, and any
            // other value keeps the whole region.
            int pageIndex = pageSorter.findIndex(pageNames, path, pager.getCurrentItem());
            int halfOption = (int) pageMap.valueAt(pageIndex, 106);
            if (halfOption != 0) {
                if (halfOption == 1) {
                    int width = region.getWidth();
                    // Integer halving drops the last column of an odd width. From a 1001-pixel
                    // region, the left half is 500 wide.
                    region.set(region.getX(), region.getY(), width / 2, region.getHeight());
                }
                if (halfOption == 2) {
                    // The right half starts width / 2 past the region's own x, so it stays inside
                    // an area that was already cropped.
                    int startX = region.getX() + region.getWidth() / 2;
                    region.set(startX, region.getY(), region.getWidth() / 2, region.getHeight());
                }
            }


            return region;
        }

        @Override
        public Bitmap prepareBitmap(Bitmap bitmap) {
            return bitmap;
        }
        @Override
        public Bitmap filterBitmap(Bitmap inputBitmap, ViewSource viewSource, String filePath) {
            String imagePath = filePath.replace("file://", "");
            boolean cropDone = false;

            ImageRegion region = new ImageRegion(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
            Bitmap bitmap = inputBitmap;

            // Only in viewMode 1, and only for landscape bitmaps, is a page split into halves. The
            // region written to the tag is the one that was actually cut out.
            if (viewMode == 1 && bitmap.getWidth() > bitmap.getHeight()) {
                if (cropEnabled && (!fitHeight && isCropped)) {
                    region = applyCrop(region);
                    cropDone = true;
                }


                ImageRegion finalRegion = restrictToPageHalf(imagePath, region);

                bitmap = FileUtils.cropBitmap(bitmap, finalRegion.getX(), finalRegion.getY(), finalRegion.getWidth(), finalRegion.getHeight());
                region = finalRegion;

                if (viewSource != null && viewSource.getView() != null) {
                    viewSource.getView().setTag(2131297201, region);
                }
            }

            // filterMode 3 forces the filter chain even when every other option is off, because it
            // needs the upscale step.
            boolean needsFiltering = cropEnabled || isGrayscale || contrastEnabled || colorOverlayEnabled || applyFilter || filterEnabled;
            if (filterMode == 3) {
                needsFiltering = true;
            }

            if (needsFiltering) {
                loadNativeLibrary();

                // If the native library failed to load, the bitmap is returned without filters
                // instead of failing.
                if (!hasLibError) {

                    Bitmap result = applyFilterChain(bitmap, viewSource, cropDone, imagePath, region);
                    // Only on API 28, the returned bitmap is a copy made through
                    // FileUtils.copyBitmap.
                    if (Build.VERSION.SDK_INT == 28) {
                        return FileUtils.copyBitmap(result);
                    }
                    return result;
                }
            }

            if (Build.VERSION.SDK_INT == 28) {
                return FileUtils.copyBitmap(bitmap);
            }
            return bitmap;
        }

        // First level whose cumulative share exceeds 5%, or 0.
        private int getLowerIntensityBound(long[] histogram, int width, double ratio) {
            double minLimit = 0.05;
            int i = 0;
            while (i < 256) {
                // histogram holds cumulative counts here and ratio is the pixel count, so each
                // test compares a cumulative share.
                if (histogram[i] / ratio <= minLimit) {
                    i++;
                } else {
                    return i;
                }
            }
            return 0;
        }

        // Highest level whose cumulative share is below 97%, or 0.
        private int getUpperIntensityBound(long[] histogram, int width, double ratio) {
            double maxLimit = 0.97;
            int i = 255;
            while (i >= 0) {
                if (histogram[i] / ratio >= maxLimit) {
                    i--;
                } else {
                    return i;
                }
            }
            return 0;
        }

        // Stretches the channel's levels using the cumulative histogram of a 128-pixel-wide copy.
        public void stretchLevels(Mat channel) {
            int width = 128;
            // The height keeps the aspect ratio, for example 1000x1600 becomes 128x204. An image
            // more than 128 times wider than tall gives a height of 0 and is left unchanged.
            int height = 128 * channel.height() / channel.width();
            Mat small = new Mat();

            if (height == 0) {
                return;
            }

            Imgproc.resize(channel, small, new org.opencv.core.Size(width, height));

            long[] histogram = new long[256];
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    double[] pixel = small.get(y, x);
                    histogram[(int) pixel[0]]++;
                }
            }

            long[] cumulativeHist = new long[256];
            cumulativeHist[0] = histogram[0];
            for (int i = 1; i < 256; ++i) {
                cumulativeHist[i] = histogram[i] + cumulativeHist[i - 1];
            }

            int lower = getLowerIntensityBound(cumulativeHist, width, width * height);
            int upper = getUpperIntensityBound(cumulativeHist, width, width * height);

            if (lower < 255) {
                // Maps the channel's min..max to -lower..510-upper. With lower 10 and upper 240
                // the range is -10..270, so both tails overshoot and saturate at 0 and 255.
                int maxOut = 510 - upper;
                int alpha = 0 - lower;
                Core.normalize(channel, channel, alpha, maxOut, 32);
            }

            small.release();
        }

        // Converts to YUV (83), stretches the luma channel and converts back (85).
        public Mat equalizeHistogram(Mat inputImage) {
            try {
                Mat yuvImage = new Mat();
                Imgproc.cvtColor(inputImage, yuvImage, 83);

                List<Mat> channels = new ArrayList<>();
                Core.split(yuvImage, channels);

                // Only the luma channel is stretched, which changes brightness without shifting
                // hue.
                Mat lumaChannel = channels.get(0);
                stretchLevels(lumaChannel);

                Core.merge(channels, yuvImage);
                // The result is written back into inputImage with 4 channels, so callers keep an
                // image with alpha.
                Imgproc.cvtColor(yuvImage, inputImage, 85, 4);

                yuvImage.release();

                for(Mat mat : channels) {
                    mat.release();
                }
            } catch (Exception | UnsatisfiedLinkError | NoClassDefFoundError e) {
                e.printStackTrace();
            }

            return inputImage;
        }


        public Mat cropToContent(Mat inputImage, ImageRegion cropRegion) {
            Mat workingImage = inputImage;
            try {
                int imgWidth = inputImage.width();
                int imgHeight = inputImage.height();
                // The bands blanked at top and bottom are each 1/17 of the height, for example 100
                // rows on a 1700-row page.
                int verticalMargin = imgHeight / 17;
                Mat grayImage = new Mat();
                Mat maskedImage = new Mat();
                Mat nonZeroMatrix = new Mat();

                Imgproc.cvtColor(inputImage, grayImage, 11);

                // Blurring runs only on images above 500 pixels in both dimensions, with a larger
                // kernel above 1000. A blur error is ignored and edge detection still runs.
                if (imgWidth > 1000 && imgHeight > 1000) {
                    try {
                        Imgproc.GaussianBlur(grayImage, grayImage, new org.opencv.core.Size(9.0, 3.0), 5.0, 3.0);
                    } catch (CvException e) {
                        e.printStackTrace();
                    }
                } else if (imgWidth > 500 && imgHeight > 500) {
                    try {
                        Imgproc.GaussianBlur(grayImage, grayImage, new org.opencv.core.Size(7.0, 3.0), 5.0, 3.0);
                    } catch (CvException e) {
                        e.printStackTrace();
                    }
                }

                Imgproc.Canny(grayImage, grayImage, 70.0, 200.0, 3, false);


                Core.findNonZero(grayImage, nonZeroMatrix);
                // With no edges at all, no crop is made and cropRegion is left as it was.
                if (!nonZeroMatrix.empty()){
                    MatOfPoint nonZeroPoints = new MatOfPoint(nonZeroMatrix);
                    Rect boundingRect = Imgproc.boundingRect(nonZeroPoints);

                    // Blank the top and bottom bands before measuring the horizontal extent
                    Imgproc.rectangle(grayImage, new org.opencv.core.Point(0.0, 0.0), new org.opencv.core.Point(imgWidth, verticalMargin), new Scalar(0.0, 0.0, 0.0), -1);
                    Imgproc.rectangle(grayImage, new org.opencv.core.Point(0.0, imgHeight - verticalMargin), new org.opencv.core.Point(imgWidth, imgHeight), new Scalar(0.0, 0.0, 0.0), -1);

                    Core.findNonZero(grayImage, maskedImage);
                    Rect maskedBoundingRect = new Rect();

                    if (!maskedImage.empty()) {
                        MatOfPoint maskedPoints = new MatOfPoint(maskedImage);
                        maskedBoundingRect = Imgproc.boundingRect(maskedPoints);
                    }

                    // The horizontal bounds come from the masked edges, so page numbers or headers
                    // in the bands do not widen the crop. The vertical bounds come from the
                    // unmasked edges. If the masked image has no edges, an empty rectangle at x 0
                    // is used.
                    int startX = maskedBoundingRect.x;
                    int endX = maskedBoundingRect.width + startX;
                    int startY = boundingRect.y;
                    int endY = boundingRect.height + startY;

                    // Padding is a percentage of the wider leftover margin. Content from x 100 to
                    // 900 on a 1000-wide page, at 10%, pads each side by 10.
                    int extraX = Math.max(startX, imgWidth - endX);
                    int extraY = Math.max(startY, imgHeight - endY);
                    int paddingX = extraX * horizontalMarginPercent / 100;
                    int paddingY = extraY * verticalMarginPercent / 100;

                    int adjustedStartX = startX - paddingX;
                    int adjustedEndX = endX + paddingX;
                    int adjustedStartY = startY - paddingY;
                    int adjustedEndY = endY + paddingY;

                    // Each bound is clamped to the image, so padding never reaches outside the
                    // image.
                    if (adjustedStartX < 0) {
                        adjustedStartX = 0;
                    }
                    if (adjustedEndX > imgWidth) {
                        adjustedEndX = imgWidth;
                    }
                    if (adjustedStartY < 0) {
                        adjustedStartY = 0;
                    }
                    if (adjustedEndY > imgHeight) {
                        adjustedEndY = imgHeight;
                    }

                    if (adjustedStartX >= 0 && adjustedStartY >= 0 && adjustedEndX - adjustedStartX > 0 && adjustedEndY - adjustedStartY > 0) {
                        // submat shares pixels with inputImage, so the crop copies nothing.
                        workingImage = inputImage.submat(adjustedStartY, adjustedEndY, adjustedStartX, adjustedEndX);
                    }

                    if (adjustedStartX >= 0 && adjustedStartY >= 0 && adjustedEndX - adjustedStartX > 0 && adjustedEndY - adjustedStartY > 0) {
                        cropRegion.set(adjustedStartX, adjustedStartY, adjustedEndX - adjustedStartX, adjustedEndY - adjustedStartY);
                    }
                }

                grayImage.release();
                maskedImage.release();
                nonZeroMatrix.release();
                return workingImage;

            } catch (Exception | UnsatisfiedLinkError | NoClassDefFoundError e) {
                // On any failure, the image returned is inputImage or the crop already made, and
                // cropRegion may not have been set.
                e.printStackTrace();
                return workingImage;
            }

        }

    }


}
