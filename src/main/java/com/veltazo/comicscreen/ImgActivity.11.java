package com.veltazo.comicscreen;

import display.ViewSource;
import filter.BitmapFilter;
import app.prefs2.ImageRegion;
import loader.ImageLoaderConfig;
import paging.ImageLoader;
import paging.PagerView;
import app.pdf.BitmapProcessor;
import app.reader.PageCache;
import recycling.BitmapRecycler;
import render.PageRenderer;
import app.archive.FileUtils;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImgActivity extends AppCompatActivity {
    private PageCache settings;
    private ImageLoaderConfig bookmarkStore;
    private boolean hasLibError = false;
    private boolean isReleased = false;
    int viewMode = 0;
    boolean cropEnabled = false;
    boolean isFlipped = false;
    boolean isGrayscale = false;
    boolean contrastEnabled = false;
    boolean colorOverlayEnabled = false;
    int borderWidth = 0;
    boolean applyFilter = false;
    int blurStrength = 0;
    boolean filterEnabled = false;
    boolean cropEnabled2 = false;
    int fitIconFitXY;
    int fitIconPortraitNormal;
    int fitIconPortraitAlt;
    int fitIconPortraitFlip;
    int fitIconPortraitFlipAlt;
    int invertIcon;
    int filterLevel;
    int fitButtonActiveIcon;
    int fitButtonInactiveIcon;
    int grayButtonIcon;
    boolean forcedMode;
    int modeIconOverride;
    int fitIconRes;
    int centerIconRes;
    int lastPageChanged;
    boolean isClosing;
    int activeIconRes;
    boolean g2Toggled;
    int bottomInset;
    int listIndex;
    boolean animating = false;
    Button retryButton;
    public PagerView pager;
    ImageLoader pageLoader;
    ImagePagerAdapter2 pagerAdapter;
    int currentOrientation;
    boolean fitToScreen;
    int filterMode;
    boolean flipState;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton modeButton;
    ImageButton menuButton;
    ImageButton rotateButton;
    ImageButton fitButton;
    ImageButton grayButton;
    ImageButton rotateButton2;
    ImageButton shareButton;
    ImageButton extraButton2;
    ImageButton backButton;
    float[] adjustValues;
    final ClickListener bitmapFilter = new ClickListener();
    BitmapRecycler bitmapRecycler = null;
    boolean autoAdvance = true;
    Set cropPages = new HashSet();
    int loadedCount = 0;
    float contrast;
    boolean isBookmarked;
    boolean isHorizontal;
    private int lastPosition = 0;

    static class PageChangeHandler extends Handler {
        WeakReference activityRef;

        PageChangeHandler(ImgActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            // The handler holds the activity only weakly so pending messages do not keep a
            // finished activity alive. After collection, messages are ignored.
            ImgActivity activity = (ImgActivity) this.activityRef.get();
            if (activity != null) {
                activity.onPageMessage(msg.arg1);
            }
        }
    }

    private class ImagePagerAdapter2 extends PagerAdapter {
        private LayoutInflater inflater = ImgActivity.this.getLayoutInflater();

        ImagePagerAdapter2() {
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            // The control strip always has exactly three pages, and positions 0, 1 and 2 each
            // inflate a different layout.
            return 3;
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            if (position == 0) {
                v = this.inflater.inflate(2131492980, container, false);
                // The button fields are reassigned every time the page is instantiated. They
                // always point at the most recently inflated page's views.
                ImgActivity.this.prevButton = (ImageButton) v.findViewById(2131296594);
                ImgActivity.this.nextButton = (ImageButton) v.findViewById(2131296597);
                ImgActivity.this.modeButton = (ImageButton) v.findViewById(2131296598);
                ImgActivity.this.menuButton = (ImageButton) v.findViewById(2131296599);
                ImgActivity.this.rotateButton = (ImageButton) v.findViewById(2131296600);
                ImgActivity.this.setupFirstButtonPage();
                // Chooses the prev-button icon from three flags. fitToScreen takes priority, then
                // isHorizontal, then flipState picks between the two icons of each pair.
                if (ImgActivity.this.fitToScreen) {
                    if (ImgActivity.this.flipState) {
                        ImgActivity imgActivityFitXY = ImgActivity.this;
                        imgActivityFitXY.prevButton.setImageResource(imgActivityFitXY.fitIconFitXY);
                    } else {
                        ImgActivity imgActivityFilterLevel = ImgActivity.this;
                        imgActivityFilterLevel.prevButton.setImageResource(imgActivityFilterLevel.filterLevel);
                    }
                } else if (!ImgActivity.this.isHorizontal) {
                    if (ImgActivity.this.flipState) {
                        ImgActivity imgActivityFitPortraitNormal = ImgActivity.this;
                        imgActivityFitPortraitNormal.prevButton.setImageResource(imgActivityFitPortraitNormal.fitIconPortraitNormal);
                    } else {
                        ImgActivity imgActivityFitPortraitAlt = ImgActivity.this;
                        imgActivityFitPortraitAlt.prevButton.setImageResource(imgActivityFitPortraitAlt.fitIconPortraitAlt);
                    }
                } else if (ImgActivity.this.flipState) {
                    ImgActivity imgActivityFitPortraitFlip = ImgActivity.this;
                    imgActivityFitPortraitFlip.prevButton.setImageResource(imgActivityFitPortraitFlip.fitIconPortraitFlip);
                } else {
                    ImgActivity imgActivityFitPortraitFlipAlt = ImgActivity.this;
                    imgActivityFitPortraitFlipAlt.prevButton.setImageResource(imgActivityFitPortraitFlipAlt.fitIconPortraitFlipAlt);
                }
                if (ImgActivity.this.isClosing) {
                    // When isClosing is set, g2Toggled selects the icon. When g2Toggled is true,
                    // the icon comes from bottomInset.
                    if (!ImgActivity.this.g2Toggled) {
                        ImgActivity imgActivityActiveIcon = ImgActivity.this;
                        imgActivityActiveIcon.nextButton.setImageResource(imgActivityActiveIcon.activeIconRes);
                    } else {
                        ImgActivity imgActivityInvertIcon = ImgActivity.this;
                        imgActivityInvertIcon.nextButton.setImageResource(imgActivityInvertIcon.bottomInset);
                    }
                }
                if (ImgActivity.this.forcedMode) {
                    ImgActivity imgActivityFitIcon = ImgActivity.this;
                    imgActivityFitIcon.modeButton.setImageResource(imgActivityFitIcon.modeIconOverride);
                } else {
                    // Only modes 0, 1 and 2 change the icon. Any other viewMode leaves the
                    // layout's default image.
                    int i = ImgActivity.this.viewMode;
                    if (i == 0) {
                        ImgActivity imgActivityFitIcon2 = ImgActivity.this;
                        imgActivityFitIcon2.modeButton.setImageResource(imgActivityFitIcon2.fitIconRes);
                    } else if (i == 1) {
                        ImgActivity imgActivityCenterIcon = ImgActivity.this;
                        imgActivityCenterIcon.modeButton.setImageResource(imgActivityCenterIcon.centerIconRes);
                    } else if (i == 2) {
                        ImgActivity imgActivityLastPageChanged = ImgActivity.this;
                        imgActivityLastPageChanged.modeButton.setImageResource(imgActivityLastPageChanged.lastPageChanged);
                    }
                }
                if (ImgActivity.this.cropEnabled) {
                    ImgActivity imgActivity = ImgActivity.this;
                    imgActivity.menuButton.setImageResource(imgActivity.invertIcon);
                }
            } else if (position == 1) {
                v = this.inflater.inflate(2131492981, container, false);
                ImgActivity.this.fitButton = (ImageButton) v.findViewById(2131296601);
                ImgActivity.this.grayButton = (ImageButton) v.findViewById(2131296602);
                ImgActivity.this.rotateButton2 = (ImageButton) v.findViewById(2131296603);
                ImgActivity.this.shareButton = (ImageButton) v.findViewById(2131296604);
                ImgActivity.this.extraButton2 = (ImageButton) v.findViewById(2131296595);
                ImgActivity.this.setupSecondButtonPage();
                // Outside fit-to-screen the fit button is disabled and dimmed to 20% opacity,
                // while it still shows its state icon.
                if (ImgActivity.this.fitToScreen) {
                    ImgActivity.this.fitButton.setEnabled(true);
                    ImgActivity.this.fitButton.setAlpha(1.0f);
                } else {
                    ImgActivity.this.fitButton.setEnabled(false);
                    ImgActivity.this.fitButton.setAlpha(0.2f);
                }
                if (ImgActivity.this.isFlipped) {
                    ImgActivity imgActivityFitButtonActiveIcon = ImgActivity.this;
                    imgActivityFitButtonActiveIcon.fitButton.setImageResource(imgActivityFitButtonActiveIcon.fitButtonActiveIcon);
                } else {
                    ImgActivity imgActivityFitButtonInactiveIcon = ImgActivity.this;
                    imgActivityFitButtonInactiveIcon.fitButton.setImageResource(imgActivityFitButtonInactiveIcon.fitButtonInactiveIcon);
                }
                // The gray button shows its active icon if any image effect is on. It is never
                // reset here, so a fresh inflate is what restores the default.
                if (ImgActivity.this.isGrayscale || ImgActivity.this.contrastEnabled || ImgActivity.this.colorOverlayEnabled || ImgActivity.this.applyFilter || ImgActivity.this.filterEnabled || ImgActivity.this.cropEnabled2) {
                    ImgActivity imgActivity2 = ImgActivity.this;
                    imgActivity2.grayButton.setImageResource(imgActivity2.grayButtonIcon);
                }
                if (ImgActivity.this.animating) {
                    ImgActivity imgActivity3 = ImgActivity.this;
                    imgActivity3.rotateButton2.setImageResource(imgActivity3.listIndex);
                }
            } else {
                v = this.inflater.inflate(2131492982, container, false);
                ImgActivity.this.backButton = (ImageButton) v.findViewById(2131296596);
                ImgActivity.this.setupThirdButtonPage();
            }
            container.addView(v);
            return v;
        }
    }

    private static class ImageLoadHandler extends Handler {
        WeakReference activityRef;

        ImageLoadHandler(ImgActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            ImgActivity activity = (ImgActivity) this.activityRef.get();
            BaseBundle data = msg.getData();
            int tag = data.getInt("tagNo");
            String imageUrl = data.getString("imgUrl");
            if (activity != null) {
                // The view may already have been destroyed by the pager. A null lookup then drops
                // the message.
                ImageView imageView = (ImageView) activity.pager.findViewWithTag(Integer.valueOf(tag));
                if (imageView == null) {
                    return;
                }
                if (activity.pager instanceof ViewPager) {
                    // Only pages near the current one are loaded right away.
                    if (Math.abs(activity.pager.getCurrentItem() - (tag % 100000)) < 2 + (activity.animating ? 1 : 0)) {
                        if (activity.pageLoader != null) {
                            // Recycles the view's previous bitmap before a new image is loaded
                            // into it.
                            activity.bitmapRecycler.recycle(imageView);
                            // The URL is stored on the view before the display call. Non-ViewPager
                            // pagers later compare this stored URL to decide whether to reload.
                            imageView.setTag(2131297205, imageUrl);
                            activity.pageLoader.displayImage(imageUrl, imageView);
                            return;
                        }
                        return;
                    }
                } else {
                    ImageLoader imageLoader = activity.pageLoader;
                    if (imageLoader != null) {
                        String str = (String) imageView.getTag(2131297205);
                        // Reloads only when the view has never been given a URL or holds a
                        // different one. A view already showing this URL is left alone.
                        if (str == null || !str.equals(imageUrl)) {
                            activity.pageLoader.getPageAdapter().reloadItems(tag, 2);
                        }
                    }
                }
            }
        }
    }

    private static class AutoHideHandler extends Handler {
        WeakReference activityRef;

        AutoHideHandler(ImgActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            ImgActivity roundwiseActivity = (ImgActivity) this.activityRef.get();
            if (roundwiseActivity == null) {
                return;
            }
            if (roundwiseActivity.autoAdvance) {
                // With autoAdvance on, the controls are hidden. Otherwise they are shown.
                roundwiseActivity.showControls(Boolean.FALSE, roundwiseActivity.pager.getCurrentItem());
            } else if (roundwiseActivity.retryButton.getVisibility() != 0) {
                roundwiseActivity.showControls(Boolean.TRUE, roundwiseActivity.pager.getCurrentItem());
            }
        }
    }

    private class ClickListener implements BitmapFilter {
        @Override // filter.BitmapFilter
        public Mat resizeToView(Mat source, ViewSource viewSource, Bitmap.Config config) {
            if (viewSource != null) {
                View targetView = viewSource.getView();
                if (targetView != null && ((ImageView) targetView).getScaleType() != ImageView.ScaleType.FIT_XY) {
                    int interpolation;
                    int i2 = ImgActivity.this.borderWidth;
                    // Maps borderWidth to an OpenCV interpolation flag. 0 gives 1 (linear), 1
                    // gives 2 (cubic), and anything else gives 4 (Lanczos).
                    if (i2 == 0) {
                        interpolation = 1;
                    } else if (i2 == 1) {
                        interpolation = 2;
                    } else {
                        interpolation = 4;
                    }
                    int sourceWidth = source.width();
                    int sourceHeight = source.height();
                    float contentAspect = (float) sourceWidth / sourceHeight;
                    int viewWidth = targetView.getMeasuredWidth();
                    int viewHeight = targetView.getMeasuredHeight();
                    // 32766 stands for an unbounded side
                    int targetWidth = 32766;
                    // Before layout, a view can measure 0 wide. Outside fit mode the pager width
                    // is used instead, and in mode 2 a portrait page gets half of it. For example,
                    // a 1080-wide pager gives 540.
                    if (!ImgActivity.this.fitToScreen && viewWidth == 0) {
                        viewWidth = ImgActivity.this.pager.getWidth();
                        if (ImgActivity.this.viewMode == 2) {
                            if (sourceWidth > sourceHeight) {
                                viewWidth = ImgActivity.this.pager.getWidth();
                            } else {
                                viewWidth = ImgActivity.this.pager.getWidth() / 2;
                            }
                        }
                        viewHeight = 32766;
                    }
                    if (viewWidth != 0 && viewHeight != 0) {
                        float viewAspect = (float) viewWidth / viewHeight;
                        // In single-page layout without fit-to-screen, or with filterMode 2, the
                        // height is unbounded. The page is then scaled to the width only.
                        if (!ImgActivity.this.shouldUseDualPage(ImgActivity.this.currentOrientation)) {
                            if (!ImgActivity.this.fitToScreen) {
                                // Only portrait content decoded as ARGB_8888 has its width passed
                                // through limitWidth.
                                if (1.0f > contentAspect && config == Bitmap.Config.ARGB_8888) {
                                    viewWidth = ImgActivity.this.limitWidth(viewWidth);
                                }
                                viewHeight = 32766;
                            } else if (ImgActivity.this.filterMode == 2) {
                                if (1.0f > contentAspect && config == Bitmap.Config.ARGB_8888) {
                                    viewWidth = ImgActivity.this.limitWidth(viewWidth);
                                }
                                viewHeight = 32766;
                            }
                            targetWidth = viewWidth;
                        } else if (ImgActivity.this.fitToScreen && sourceHeight <= sourceWidth * 2) {
                            if (ImgActivity.this.filterMode != 1) {
                                if (ImgActivity.this.filterMode == 2 && viewAspect > contentAspect) {
                                    viewHeight = 32766;
                                }
                                targetWidth = viewWidth;
                            }
                        } else {
                            viewHeight = 32766;
                            targetWidth = viewWidth;
                        }
                        float boundWidth = targetWidth;
                        float boundHeight = viewHeight;
                        // Fits the content aspect into the bounding box. For example, with content
                        // 800x1200 (aspect 0.667) and a box of 1080x32766, the width-bound branch
                        // gives a height of floor(1080/0.667) = 1620, so the target is 1080x1620.
                        if (contentAspect >= boundWidth / boundHeight) {
                            viewHeight = (int) Math.floor(boundWidth / contentAspect);
                        } else {
                            targetWidth = (int) Math.floor(boundHeight * contentAspect);
                        }
                        // The resize only happens when it enlarges on both axes, stays within 5120
                        // and the cache size on each side, and is not a very wide strip (over
                        // 2.8:1) from a source wider than the pager. Every other case returns the
                        // source unchanged.
                        if (targetWidth <= 5120 && viewHeight <= 5120
                                && targetWidth <= ImgActivity.this.settings.getCacheSize()
                                && viewHeight <= ImgActivity.this.settings.getCacheSize()
                                && (sourceWidth <= ImgActivity.this.pager.getWidth() || !(targetWidth > viewHeight * 2.8d))
                                && (targetWidth != sourceWidth || viewHeight != sourceHeight)
                                && sourceWidth < targetWidth && sourceHeight < viewHeight) {
                            try {
                                // Resizes in place, so the caller's Mat is the one that changes.
                                // On a failure, including a missing native library, the unscaled
                                // source is returned.
                                Imgproc.resize(source, source, new Size(targetWidth, viewHeight), 0.0d, 0.0d, interpolation);
                                return source;
                            } catch (Exception | UnsatisfiedLinkError e) {
                                e.printStackTrace();
                                return source;
                            }
                        }
                    }
                    return source;
                }
            }
            return source;
        }

        @Override // filter.BitmapFilter
        public Mat upscaleToView(Mat source, ViewSource viewSource) {
            if (viewSource == null || viewSource.getView() == null) {
                return source;
            }
            ImageView targetView = (ImageView) viewSource.getView();
            // Upscaling applies only to FIT_XY views in fit-to-screen mode. It stretches to the
            // exact measured size and ignores the aspect ratio.
            if (targetView.getScaleType() != ImageView.ScaleType.FIT_XY || !ImgActivity.this.fitToScreen) {
                return source;
            }
            if (targetView.getMeasuredWidth() != 0 && targetView.getMeasuredHeight() != 0) {
                int sourceWidth = source.width();
                int sourceHeight = source.height();
                int targetWidth = targetView.getMeasuredWidth();
                int targetHeight = targetView.getMeasuredHeight();
                if (targetWidth > 5120 || targetHeight > 5120) {
                    Log.e("debug Upscale cancel", "-----" + targetWidth + "/" + targetHeight + "5k-over-------");
                    return source;
                }
                if (targetWidth > ImgActivity.this.settings.getCacheSize() || targetHeight > ImgActivity.this.settings.getCacheSize()) {
                    Log.e("debug Upscale cancel", "------------------Hardware Max over---------------");
                    return source;
                }
                if (targetWidth == sourceWidth && targetHeight == sourceHeight) {
                    Log.e("debug Upscale cancel", "------------------same size---------------");
                    return source;
                }
                // It never downscales. A source that already reaches the view on either axis is
                // returned as is.
                if (sourceWidth < targetWidth && sourceHeight < targetHeight) {
                    try {
                        Imgproc.resize(source, source, new Size(targetWidth, targetHeight), 0.0d, 0.0d, 4);
                        return source;
                    } catch (Exception | UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        return source;
                    }
                }
                Log.e("debug Upscale cancel", "------------------image size over than view---------------");
                return source;
            }
            return source;
        }

        @Override // filter.BitmapFilter
        public Mat invertColors(Mat bgraImage) {
            try {
                List<Mat> rgbChannels = new ArrayList<>();
                Core.split(bgraImage, rgbChannels);
                // Inverts only the first three channels, so the alpha channel is not negated.
                Core.bitwise_not(rgbChannels.get(0), rgbChannels.get(0));
                Core.bitwise_not(rgbChannels.get(1), rgbChannels.get(1));
                Core.bitwise_not(rgbChannels.get(2), rgbChannels.get(2));
                if (rgbChannels.size() == 4) {
                    // Alpha is set to 1, not 255. On 8-bit images this leaves the result almost
                    // fully transparent until a background color is applied.
                    rgbChannels.get(3).setTo(new Scalar(1.0d));
                }
                Core.merge(rgbChannels, bgraImage);
                for (int i = 0; i < rgbChannels.size(); i++) {
                    rgbChannels.get(i).release();
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            int sdkInt = Build.VERSION.SDK_INT;
            // Only API levels 31 and 32 pass the inverted image through addBackgroundColor.
            if (sdkInt != 31 && sdkInt != 32) {
                return bgraImage;
            }
            return addBackgroundColor(bgraImage);
        }

        @Override // filter.BitmapFilter
        public ImageRegion applyCrop(ImageRegion region) {
            float[] fArr = ImgActivity.this.adjustValues;
            if (fArr != null) {
                float adjMarginTop = fArr[1];
                float adjMarginLeft = fArr[2];
                float adjMarginBottom = fArr[3];
                float adjMarginRight = fArr[4];
                // adjustValues holds fractions of the region, with index 0 unused here. Defaults
                // of 0,0,1,1 mean no crop. For example, 0.1,0.05,0.9,0.95 on a 1000x2000 region
                // gives an offset of 100,100 and values of 900 and 1900.
                if (adjMarginTop != 0.0d || adjMarginLeft != 0.0d || adjMarginBottom != 1.0d || adjMarginRight != 1.0d) {
                    float trimWidth = region.getWidth();
                    float trimHeight = region.getHeight();
                    int trimLeft = (int) (adjMarginTop * trimWidth);
                    int trimTop = (int) (adjMarginLeft * trimHeight);
                    int trimRight = (int) (adjMarginBottom * trimWidth);
                    int trimBottom = (int) (adjMarginRight * trimHeight);
                    // A negative offset or a zero far edge leaves the region unchanged. The last
                    // two set() arguments are the scaled far edges, not widths.
                    if (trimLeft >= 0 && trimTop >= 0 && trimRight > 0 && trimBottom > 0) {
                        region.set(region.getLeft() + trimLeft, region.getTop() + trimTop, trimRight, trimBottom);
                    }
                    return region;
                }
                return region;
            }
            return region;
        }

        @Override // filter.BitmapFilter
        public Mat sharpen(Mat progress) {
            try {
                if (ImgActivity.this.blurStrength != 0) {
                    Mat blur = new Mat();
                    // Unsharp mask: the weights are (-0.4 - r) and (1.4 + r), which always sum to
                    // 1, so overall brightness is kept. A blurStrength of 5 gives r = 0.5, with
                    // weights of -0.9 and 1.9.
                    float blurRate = ImgActivity.this.blurStrength / 10.0f;
                    Size kernelSize = new Size(5.0d, 5.0d);
                    Imgproc.GaussianBlur(progress, blur, kernelSize, 5.0d, 5.0d);
                    Core.addWeighted(blur, (-0.4f) - blurRate, progress, 1.4f + blurRate, 0.0d, progress);
                    blur.release();
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            return progress;
        }

        @Override // filter.BitmapFilter
        public Mat swapChannels(Mat bgraImage) {
            try {
                Mat progress = new Mat();
                // Converts BGRA to gray (code 11) and then gray back to BGRA (code 9). The Mat
                // keeps four channels but becomes grayscale.
                Imgproc.cvtColor(bgraImage, progress, 11);
                Imgproc.cvtColor(progress, bgraImage, 9);
                progress.release();
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            return bgraImage;
        }

        /**
         * Declared to throw T so a checked throwable can be rethrown without being wrapped.
         */
        private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private class GestureListener2 implements BitmapProcessor {
        @Override // app.pdf.BitmapProcessor
        public Bitmap processBitmap(Bitmap bitmapPrint) {
            if (ImgActivity.this.isGrayscale || ImgActivity.this.contrastEnabled || ImgActivity.this.applyFilter || ImgActivity.this.filterEnabled) {
                // The native library is loaded lazily before the first filter use. Whenever it
                // failed to load, the bitmap passes through unfiltered.
                ImgActivity.this.loadNativeLibrary();
                if (!ImgActivity.this.hasLibError) {
                    bitmapPrint = ImgActivity.this.bitmapFilter.applyScrollFilterWithGamma(bitmapPrint);
                }
            }
            // Only on API 28 is the result copied through FileUtils.copyBitmap before being
            // returned.
            if (Build.VERSION.SDK_INT != 28) {
                return bitmapPrint;
            }
            return FileUtils.copyBitmap(bitmapPrint);
        }

        @Override // app.pdf.BitmapProcessor
        public Bitmap processPreviewBitmap(Bitmap bitmapPrint) {
            if (ImgActivity.this.isGrayscale || ImgActivity.this.contrastEnabled || ImgActivity.this.applyFilter || ImgActivity.this.filterEnabled) {
                ImgActivity.this.loadNativeLibrary();
                if (!ImgActivity.this.hasLibError) {
                    bitmapPrint = ImgActivity.this.bitmapFilter.applyPreviewFilterWithGamma(bitmapPrint);
                }
            }
            if (Build.VERSION.SDK_INT != 28) {
                return bitmapPrint;
            }
            return FileUtils.copyBitmap(bitmapPrint);
        }

        @Override // app.pdf.BitmapProcessor
        public ImageRegion adjustRegion(ImageRegion adjValues) {
            return ImgActivity.this.bitmapFilter.applyCrop(adjValues);
        }

        @Override // app.pdf.BitmapProcessor
        public ImageRegion detectRegion(Bitmap srcImage, ImageRegion adjValues) {
            ImgActivity.this.loadNativeLibrary();
            if (ImgActivity.this.hasLibError) {
                return adjValues;
            }
            Mat rgbaImage = new Mat();
            Utils.bitmapToMat(srcImage, rgbaImage);
            // cropToContent writes the detected bounds into adjValues, and that same object is
            // returned. The temporary Mat is released right after.
            ImgActivity.this.bitmapFilter.cropToContent(rgbaImage, adjValues);
            rgbaImage.release();
            return adjValues;
        }
    }

    private class EffectCallbacks implements PageRenderer.RenderListener {
        @Override // render.PageRenderer.RenderListener
        public ImageRegion adjustRegion(ImageRegion adjValues) {
            return ImgActivity.this.bitmapFilter.applyCrop(adjValues);
        }

        @Override // render.PageRenderer.RenderListener
        public ImageRegion detectRegion(Bitmap srcImage, ImageRegion adjValues) {
            ImgActivity.this.loadNativeLibrary();
            if (ImgActivity.this.hasLibError) {
                return adjValues;
            }
            Mat rgbaImage = new Mat();
            Utils.bitmapToMat(srcImage, rgbaImage);
            ImgActivity.this.bitmapFilter.cropToContent(rgbaImage, adjValues);
            rgbaImage.release();
            return adjValues;
        }

        @Override // render.PageRenderer.RenderListener
        public Bitmap processBitmap(Bitmap bitmapPrint) {
            // Unlike the pdf processor, contrastEnabled does not trigger filtering here, and the
            // no-gamma filter is used.
            if (ImgActivity.this.isGrayscale || ImgActivity.this.applyFilter || ImgActivity.this.filterEnabled) {
                ImgActivity.this.loadNativeLibrary();
                if (!ImgActivity.this.hasLibError) {
                    bitmapPrint = ImgActivity.this.bitmapFilter.applyScrollFilterNoGamma(bitmapPrint);
                }
            }
            if (Build.VERSION.SDK_INT != 28) {
                return bitmapPrint;
            }
            return FileUtils.copyBitmap(bitmapPrint);
        }
    }
}
