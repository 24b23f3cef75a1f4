/*
 * Lets the user pick a crop rectangle on a comic page image. Depending on the caller, it either
 * stores that rectangle as reader settings or writes the cropped pixels to a file. onCreate reads
 * the starting crop state from ReaderConfig and the request from the Intent extras, then loads the
 * image through the universal image loader, whose post-processor can first cut a two-page spread
 * down to one half. When loading completes, callerType 0 gets a starting rectangle from OpenCV
 * edge detection (findContentBounds, then computeCropRect) or from saved fractions, plus the
 * auto-crop box, the margin seek bars and a confirm button that stores settings. callerType 1 gets
 * a confirm button that saves a JPEG and answers through replyMessenger. Crop rectangles travel as
 * fractions of the bitmap size, and sourceBitmap must be loaded before any edge detection runs.
 */
package com.veltazo.comicscreen;

import app.prefs.SettingsStore;

import app.prefs2.PageSize;

import app.archive.ReaderConfig;
import app.archive.FileUtils;
import app.archive.ScreenUtils;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Every confirm, back and load-failure path ends in finish(); which controls are live depends on
 * callerType, read once in onCreate.
 */
public class CropActivity extends AppCompatActivity {
    // --- Fields: UI ---
    public CropImageView cropView;
    /**
     * Assigned only on the callerType 0 path when loading completes; edge detection and
     * computeCropRect read it, and onDestroy recycles it.
     */
    Bitmap sourceBitmap;
    LinearLayout adjustPanel;
    SeekBar verticalSeekBar;
    SeekBar horizontalSeekBar;
    ImageButton portraitRatioButton;
    ImageButton landscapeRatioButton;
    ImageButton freeRatioButton;
    ImageButton confirmButton;
    CheckBox autoCropCheckBox;
    TextView portraitLabel;
    TextView landscapeLabel;
    TextView freeLabel;
    TextView hintLabel;
    LinearLayout autoCropRow;

    // --- Fields: State and Configuration ---
    int screenWidth;
    /**
     * Window size read in bindViews and later used by the portrait and landscape ratio buttons.
     */
    int screenHeight;
    /**
     * Reply channel from the caller; only the callerType 1 paths send to it, with arg1 1 after a
     * saved crop and 0 on back or write failure.
     */
    Messenger replyMessenger;

    /**
     * Loaded from ReaderConfig; the confirm handler sets it to true before storing it.
     */
    boolean confirmed;
    /**
     * Chooses between the detected rectangle and the saved one at startup, sets the panel state,
     * and is overwritten from the check box on confirm.
     */
    boolean autoCrop;
    boolean wideImage; // 見開きと判定された場合のフラグ
    /**
     * Index 0 is a flag (confirm writes 1.0f, and 0.0f skips restoring); indices 1 to 4 are left,
     * top, width and height as fractions of the bitmap.
     */
    float[] savedCropRect; // 保存された矩形情報
    /**
     * Seek bar progress, used as a percentage of the larger blank gap on that axis; see
     * computeCropRect.
     */
    int verticalMargin;
    int horizontalMargin;

    /**
     * 0 is settings mode with the adjust controls, and 1 is file mode that writes a JPEG to
     * outputPath; any other value changes no visibility and attaches no confirm action.
     */
    int callerType;
    String outputPath;
    /**
     * SpreadSplitTransform halves the image only when pageMode is 1 and spreadMode is 1 (left
     * half) or 2 (right half).
     */
    int pageMode;
    int spreadMode;

    /**
     * Re-enables its view only when the fade-in ends, so the view does not take clicks while it is
     * still transparent.
     */
    private class EnableOnEndListener implements AnimatorListener {
    	final View targetView;
    	EnableOnEndListener(View targetView){
    		this.targetView = targetView;
    	}
    	@Override
    	public void onAnimationCancel(Animator animation) {
    	}
    	@Override
    	public void onAnimationEnd(Animator animation) {
			this.targetView.setEnabled(true);
    	}
    	@Override
    	public void onAnimationRepeat(Animator animation) {
    	}
    	@Override
    	public void onAnimationStart(Animator animation) {
    	}
    }

    /**
     * Disables its view when the fade-out ends; until then the fading view can still receive
     * clicks.
     */
    private class DisableOnEndListener implements AnimatorListener {
    	final View targetView;
    	DisableOnEndListener(View targetView){
    		this.targetView = targetView;
    	}
    	@Override
    	public void onAnimationCancel(Animator animation) {
    	}
    	@Override
    	public void onAnimationEnd(Animator animation) {
			this.targetView.setEnabled(false);
    	}
    	@Override
    	public void onAnimationRepeat(Animator animation) {
    	}
    	@Override
    	public void onAnimationStart(Animator animation) {
    	}
    }

    /**
     * Finds the pixel rectangle holding visible content with Canny edge detection. Top and bottom
     * come from all edges. Left and right come only from edges outside bands of height/17 at the
     * top and bottom, so marks near those edges cannot widen the horizontal range. When no edge is
     * found, and when any OpenCV step throws before the bounds are assigned, it returns Rect(0, 0,
     * 1, 1).
     */
    private Rect findContentBounds(Bitmap bitmap) {
        // Calls into OpenCV once to check that its native code answers; on failure the app's
        // native library is loaded. If that also fails, the later OpenCV calls throw and the outer
        // catch leaves the default rectangle.
        try {
            Core.getBuildInformation();
        } catch (Exception | UnsatisfiedLinkError exception) {
            exception.printStackTrace();
            try {
                System.loadLibrary("ndk_comicscreen");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }

        Bitmap workingBitmap = bitmap;
        // Works on an ARGB_8888 copy when the config differs; finally recycles only that copy,
        // never the caller's bitmap.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        int left = 0;
        int top = 0;
        int right = 1;
        int bottom = 1;

        Mat rgbaMat = null;
        Mat grayMat = null;
        Mat nonZeroMat = null;
        Mat outputMat = null;
        try {
            int bitmapWidth = workingBitmap.getWidth();
            int bitmapHeight = workingBitmap.getHeight();
            // Height of the masked top and bottom bands; a 1800-pixel-tall page gives 1800 / 17 =
            // 105 pixels.
            int margin = bitmapHeight / 17;

            rgbaMat = new Mat();
            grayMat = new Mat();
            nonZeroMat = new Mat();
            outputMat = new Mat();
            Utils.bitmapToMat(workingBitmap, rgbaMat);
            Imgproc.cvtColor(rgbaMat, grayMat, Imgproc.COLOR_RGBA2GRAY);

            // Both sides over 1000 use a 9x3 kernel, both over 500 (with one at most 1000) use
            // 7x3, and smaller images are not blurred. For example, 1200x1800 takes the 9x3 branch
            // and 800x1200 the 7x3 one. A blur failure is only logged and detection continues
            // unblurred.
            if (bitmapWidth <= 1000 || bitmapHeight <= 1000) {
                if (bitmapWidth > 500 && bitmapHeight > 500) {
                    try {
                        Imgproc.GaussianBlur(grayMat, grayMat, new Size(7.0d, 3.0d), 5.0d, 3.0d);
                    } catch (CvException e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                try {
                    Imgproc.GaussianBlur(grayMat, grayMat, new Size(9.0d, 3.0d), 5.0d, 3.0d);
                } catch (CvException e3) {
                    e3.printStackTrace();
                }
            }

            // The edge map overwrites grayMat in place, so the bands painted below erase edges,
            // not gray pixels.
            Imgproc.Canny(grayMat, grayMat, 70.0d, 200.0d, 3, false);
            Core.findNonZero(grayMat, outputMat);
            // No edges at all gives the tiny default rectangle; finally still releases the mats on
            // this early return.
            if (outputMat.empty()) {
                return new Rect(0, 0, 1, 1);
            }

            // The vertical extent is taken before the bands are painted, so content touching the
            // top or bottom is kept.
            org.opencv.core.Rect outputRect = Imgproc.boundingRect(outputMat);
            double bitmapWidthDouble = bitmapWidth;
            double bitmapHeightDouble = bitmapHeight;
            // 上下端の帯を塗りつぶしてから左右の境界を求める
            Imgproc.rectangle(grayMat, new Point(0.0d, 0.0d), new Point(bitmapWidthDouble, margin), new Scalar(0.0d, 0.0d, 0.0d), -1);
            Imgproc.rectangle(grayMat, new Point(0.0d, bitmapHeightDouble - margin), new Point(bitmapWidthDouble, bitmapHeightDouble), new Scalar(0.0d, 0.0d, 0.0d), -1);
            Core.findNonZero(grayMat, nonZeroMat);

            org.opencv.core.Rect contentRect = new org.opencv.core.Rect();
            // If only the bands held edges, contentRect stays an empty Rect and left and right
            // both become 0.
            if (!nonZeroMat.empty()) {
                contentRect = Imgproc.boundingRect(nonZeroMat);
            }

            left = contentRect.x;
            right = contentRect.width + left;
            top = outputRect.y;
            bottom = top + outputRect.height;
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e4) {
            e4.printStackTrace();
        } finally {
            if (rgbaMat != null) rgbaMat.release();
            if (grayMat != null) grayMat.release();
            if (nonZeroMat != null) nonZeroMat.release();
            if (outputMat != null) outputMat.release();
            if (workingBitmap != null && workingBitmap != bitmap) workingBitmap.recycle();
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Grows the detected bounds outward by a share of the larger blank gap on each axis and
     * converts them to fractions of sourceBitmap's size, in the left, top, width, height form
     * passed to setInitRect. Example: width 1000 with bounds 100 to 850 gives gaps 100 and 150.
     * With horizontalMargin 20, expandX = 150 * 20 / 100 = 30, so the edges move to 70 and 880 and
     * the result is 0.07 with width 0.81.
     */
    private RectF computeCropRect(Rect sourceRect) {
        int rectLeft = sourceRect.left;
        int rectTop = sourceRect.top;
        int rectRight = sourceRect.right;
        int rectBottom = sourceRect.bottom;
        
        int bitmapWidth = this.sourceBitmap.getWidth();
        int bitmapHeight = this.sourceBitmap.getHeight();
        
        // Because the larger gap is used, 100 percent moves the wider side exactly to the image
        // edge, and clamping stops the other side at its edge.
        int cropMarginH = Math.max(rectLeft, bitmapWidth - rectRight);
        int cropMarginV = Math.max(rectTop, bitmapHeight - rectBottom);
        
        int expandX = (cropMarginH * horizontalMargin) / 100;
        int expandY = (cropMarginV * verticalMargin) / 100;

        int finalLeft = rectLeft - expandX;
        int finalRight = rectRight + expandX;
        int finalTop = rectTop - expandY;
        int finalBottom = rectBottom + expandY;

        // Clamping keeps the rectangle inside the bitmap when the expansion overshoots on the
        // narrower side.
        if (finalLeft < 0) finalLeft = 0;
        if (finalRight > bitmapWidth) finalRight = bitmapWidth;
        if (finalTop < 0) finalTop = 0;
        if (finalBottom > bitmapHeight) finalBottom = bitmapHeight;

        // The RectF's right and bottom fields carry width and height, not edge positions.
        return new RectF(
            finalLeft / (float) bitmapWidth,
            finalTop / (float) bitmapHeight,
            (finalRight - finalLeft) / (float) bitmapWidth,
            (finalBottom - finalTop) / (float) bitmapHeight
        );
    }

    // 戻るボタンの処理
    private void setupBackHandler() {
        // Registered with this activity as lifecycle owner. In file mode a back press is reported
        // to the caller as arg1 0 before the screen closes.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (callerType == 1 && replyMessenger != null) {
                    try {
                        Message msg = new Message();
                        msg.arg1 = 0;
                        replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    public void enterFullscreen() {
        getWindow().clearFlags(2048);
        getWindow().setFlags(1024, 1024);
    }

    public void setupSeekBarListeners() {
        verticalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            // The bounds are computed once when a drag starts and reused for every progress step,
            // so edge detection does not run on each move. Progress set from code (fromUser false)
            // is skipped; a user change without a drag (keys) computes it on first use.
            Rect cropBounds;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    verticalMargin = progress;
                    if (cropBounds == null) cropBounds = findContentBounds(sourceBitmap);
                    RectF cropRect = computeCropRect(cropBounds);
                    cropView.setInitRect(cropRect);
                    cropView.requestLayout();
                    cropView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cropBounds = findContentBounds(sourceBitmap);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same scheme as the vertical bar, but writes horizontalMargin. Each bar keeps its own
        // cached bounds, and both rebuild the whole rectangle so the other axis keeps its current
        // percentage.
        horizontalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            Rect cropBounds;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    horizontalMargin = progress;
                    if (cropBounds == null) cropBounds = findContentBounds(sourceBitmap);
                    RectF cropRect = computeCropRect(cropBounds);
                    cropView.setInitRect(cropRect);
                    cropView.requestLayout();
                    cropView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cropBounds = findContentBounds(sourceBitmap);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        // All resources the activity loads later go through the context returned by
        // ScreenUtils.createLocalizedContext.
        super.attachBaseContext(ScreenUtils.createLocalizedContext(base));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 戻るボタン処理を設定
        setupBackHandler();
        
        // The back callback is registered before the layout is set. The loader is configured here
        // because displayImage at the end of onCreate needs displayOptions.
        setContentView(R.layout.activity_crop);
        initImageLoader();

        // These five values set the startup state; the confirm handler later stores the same five
        // fields through SettingsStore, with wideImage as a sixth.
        ReaderConfig setting = new ReaderConfig(this, null, 2);
        confirmed = setting.showSpine;
        autoCrop = setting.trackReading;
        savedCropRect = setting.margins;
        verticalMargin = setting.columnWidth;
        horizontalMargin = setting.maxWidth;
        
        // Missing extras default to 0, which selects settings mode, no page mode and no spread
        // split.
        Intent intent = new Intent(getIntent());
        callerType = intent.getIntExtra("intent_caller", 0);
        
        String imageUri = intent.getStringExtra("crop_from_path");
        ScreenUtils.lockOrientation(this);
        pageMode = intent.getIntExtra("opt_page_mode", 0);
        spreadMode = intent.getIntExtra("spread", 0);
        outputPath = intent.getStringExtra("crop_to_path");
        // May be null; the back and failure paths check for that before sending.
        replyMessenger = (Messenger) intent.getParcelableExtra("capturehandler");
        
        enterFullscreen();
        // bindViews must run before the listener and ratio setup, which dereference the bound
        // views.
        bindViews();
        setupSeekBarListeners();
        setupRatioButtons();
        
        if (callerType == 0) {
            updateInitialControls();
        } else if (callerType == 1) {
            hideControls();
        }

        // setProgress from code reports fromUser false, so no edge detection runs here, before
        // sourceBitmap exists.
        verticalSeekBar.setProgress(verticalMargin);
        horizontalSeekBar.setProgress(horizontalMargin);

        // cropView is looked up only here; the listeners set up above read it only when they fire,
        // which is after this point.
        cropView = (CropImageView) findViewById(R.id.CropImageView);
        cropView.setGuidelines(2);
        
        SimpleImageLoadingListener imageListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // Only settings mode keeps the bitmap; in file mode sourceBitmap stays null and no
                // edge detection is reached.
                if (callerType == 0) {
                    sourceBitmap = bitmap;
                    if (autoCrop) {
                        Rect contentBounds = findContentBounds(bitmap);
                        RectF cropRect = computeCropRect(contentBounds);
                        cropView.setInitRect(cropRect);
                    } else {
                        // 前回の保存値を引き継いで初期化
                        if (savedCropRect[0] != 0.0f) { 
                             // Reached only when saved index 0 is nonzero, so a never-confirmed
                             // state keeps the view's default rectangle; indices 1 to 4 use the
                             // same form computeCropRect produces.
                             float l = savedCropRect[1], t = savedCropRect[2];
                             float w = savedCropRect[3], h = savedCropRect[4];
                             cropView.setInitRect(new RectF(l, t, w, h));
                        }
                    }
                }
                
                // Runs for every caller type, after any starting rectangle has been set.
                cropView.m();
                
                // The confirm button gets its listener only here, so it does nothing until the
                // image has loaded.
                if (callerType == 0) {
                    setupAutoCropControls();
                } else if (callerType == 1) {
                    setupSaveButton();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On a load failure the screen closes at once, with no reply sent through
                // replyMessenger.
                Toast.makeText(CropActivity.this, R.string.msg_err, 0).show();
                finish();
            }
        };
        
        imageLoader.displayImage(imageUri, cropView, displayOptions, imageListener);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    protected void onDestroy() {
        // Only the settings-mode bitmap is ever stored in this field, so file mode recycles
        // nothing here.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed so it has no effect.
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0x102002c) { // android.R.id.home
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Set in initImageLoader, which onCreate calls before displayImage needs both fields.
     */
    protected ImageLoader imageLoader = null;
    DisplayImageOptions displayOptions;

    // 見開きページの左右どちらか半分を切り出す
    private class SpreadSplitTransform implements BitmapProcessor {
        public Bitmap a(Bitmap bitmap) {
            return bitmap;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            Bitmap resultBitmap = bitmap;
            // In any other mode the decoded image is kept whole; spreadMode values other than 1
            // and 2 also pass through unchanged.
            if (callerType != 0 || pageMode != 1 || spreadMode == 0) {
                return resultBitmap;
            }
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (spreadMode == 1) {
                resultBitmap = FileUtils.cropBitmap(bitmap, 0, 0, width / 2, height);
            }
            // The right half starts at width / 2, so an odd width drops the last column: width
            // 1001 gives two 500-pixel halves starting at 0 and 500.
            if (spreadMode == 2) {
                int halfWidth = width / 2;
                resultBitmap = FileUtils.cropBitmap(bitmap, halfWidth, 0, halfWidth, height);
            }
            return resultBitmap;
        }
    }

    public void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Decodes to ARGB_8888 so findContentBounds usually skips its copy; the spread split runs
        // as the post-processor on the decoded bitmap.
        displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .postProcessor(new SpreadSplitTransform())
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();
    }

    /**
     * fadeOut true hides the three ratio buttons and their labels and disables each when its fade
     * ends; false shows and re-enables them. withDelay staggers the fades at 90, 180 and 270 ms,
     * so hiding starts with portrait and showing starts with free. Without the delay every
     * duration is 0, but the enabled state still changes through the end listener.
     */
    public void animateRatioButtons(boolean fadeOut, boolean withDelay) {
        if (withDelay) {
            if (fadeOut) {
                portraitRatioButton.animate().setDuration(90L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(portraitRatioButton)).start();
                portraitLabel.animate().setDuration(90L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(portraitLabel)).start();
                landscapeRatioButton.animate().setDuration(180L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(landscapeRatioButton)).start();
                landscapeLabel.animate().setDuration(180L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(landscapeLabel)).start();
                freeRatioButton.animate().setDuration(270L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(freeRatioButton)).start();
                freeLabel.animate().setDuration(270L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(freeLabel)).start();
            } else {
                portraitRatioButton.animate().setDuration(270L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(portraitRatioButton)).start();
                portraitLabel.animate().setDuration(270L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(portraitLabel)).start();
                landscapeRatioButton.animate().setDuration(180L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(landscapeRatioButton)).start();
                landscapeLabel.animate().setDuration(180L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(landscapeLabel)).start();
                freeRatioButton.animate().setDuration(90L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(freeRatioButton)).start();
                freeLabel.animate().setDuration(90L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(freeLabel)).start();
            }
        } else {
            if (fadeOut) {
                portraitRatioButton.animate().setDuration(0L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(portraitRatioButton)).start();
                portraitLabel.animate().setDuration(0L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(portraitLabel)).start();
                landscapeRatioButton.animate().setDuration(0L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(landscapeRatioButton)).start();
                landscapeLabel.animate().setDuration(0L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(landscapeLabel)).start();
                freeRatioButton.animate().setDuration(0L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(freeRatioButton)).start();
                freeLabel.animate().setDuration(0L).alpha(0.0f)
                    .setListener(new DisableOnEndListener(freeLabel)).start();
            } else {
                portraitRatioButton.animate().setDuration(0L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(portraitRatioButton)).start();
                portraitLabel.animate().setDuration(0L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(portraitLabel)).start();
                landscapeRatioButton.animate().setDuration(0L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(landscapeRatioButton)).start();
                landscapeLabel.animate().setDuration(0L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(landscapeLabel)).start();
                freeRatioButton.animate().setDuration(0L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(freeRatioButton)).start();
                freeLabel.animate().setDuration(0L).alpha(1.0f)
                    .setListener(new EnableOnEndListener(freeLabel)).start();
            }
        }
    }
    
    /**
     * INVISIBLE keeps the panel's layout space when auto-crop is turned off; hideControls uses
     * GONE instead.
     */
    public void setPanelVisible(boolean visible) {
        if (visible) {
            adjustPanel.setVisibility(View.VISIBLE);
        } else {
            adjustPanel.setVisibility(View.INVISIBLE);
        }
    }

    public void bindViews() {
        adjustPanel = (LinearLayout) findViewById(R.id.Crop_Adjust);
        verticalSeekBar = (SeekBar) findViewById(R.id.Crop_Adjust_VerticalBar);
        horizontalSeekBar = (SeekBar) findViewById(R.id.Crop_Adjust_HorizontalBar);
        portraitRatioButton = (ImageButton) findViewById(R.id.Crop_Ratio_Portrait);
        landscapeRatioButton = (ImageButton) findViewById(R.id.Crop_Ratio_Landscape);
        freeRatioButton = (ImageButton) findViewById(R.id.Crop_Ratio_Free);
        confirmButton = (ImageButton) findViewById(R.id.Crop_Do);
        autoCropCheckBox = (CheckBox) findViewById(R.id.chkAutoCrop);
        portraitLabel = (TextView) findViewById(R.id.label_ratio_portrait);
        landscapeLabel = (TextView) findViewById(R.id.label_ratio_landscape);
        freeLabel = (TextView) findViewById(R.id.label_ratio_free);
        hintLabel = (TextView) findViewById(R.id.label_hint);
        autoCropRow = (LinearLayout) findViewById(R.id.layout_autocrop);
        
        // Read once, after onCreate has locked the orientation; the ratio buttons reuse these
        // values on every click.
        PageSize windowSize = FileUtils.getWindowSize(this);
        screenWidth = windowSize.getWidth();
        screenHeight = windowSize.getHeight();
    }

    public void setupRatioButtons() {
        // The size order depends on ScreenUtils.isFirstMode: portrait passes screenHeight then
        // screenWidth in that mode and screenWidth then screenHeight otherwise, and landscape uses
        // the opposite order in each case.
        portraitRatioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.k();
                cropView.setFixedAspectRatio(true);
                int currentOrientation = ScreenUtils.getOrientation(CropActivity.this);
                if (ScreenUtils.isFirstMode(currentOrientation)) {
                    cropView.l(screenHeight, screenWidth);
                } else {
                    cropView.l(screenWidth, screenHeight);
                }
                cropView.invalidate();
            }
        });

        landscapeRatioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.k();
                cropView.setFixedAspectRatio(true);
                int currentOrientation = ScreenUtils.getOrientation(CropActivity.this);
                if (ScreenUtils.isFirstMode(currentOrientation)) {
                    cropView.l(screenWidth, screenHeight);
                } else {
                    cropView.l(screenHeight, screenWidth);
                }
                cropView.invalidate();
            }
        });

        // Turns the fixed aspect ratio off; unchecking auto-crop also triggers this handler
        // through performClick.
        freeRatioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.k();
                cropView.setFixedAspectRatio(false);
                cropView.invalidate();
            }
        });
    }

    public void setupSaveButton() {
        // File mode only: writes the cropped image as a quality-100 JPEG to outputPath and replies
        // arg1 1. If that reply throws, no failure reply follows, and the screen closes on every
        // path.
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The stream is only closed on success; a write failure is logged and answered
                    // with arg1 = 0 before the screen closes.
                    FileOutputStream fos = new FileOutputStream(outputPath);
                    cropView.getCroppedImage().compress(CompressFormat.JPEG, 100, fos);
                    fos.close();
                    Message msg = new Message();
                    msg.arg1 = 1;
                    replyMessenger.send(msg);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sendFailureReply();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    sendFailureReply();
                } catch (RemoteException e3) {
                    e3.printStackTrace();
                }
                finish();
            }
        });
    }

    public void setupAutoCropControls() {
        // The starting state is set before the listener is attached, so this call does not trigger
        // edge detection.
        autoCropCheckBox.setChecked(autoCrop);
        
        autoCropCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking shows the margin panel, fades the ratio buttons out and runs detection
                // afresh; the seek bars' cached bounds are neither used nor updated.
                if (isChecked) {
                    setPanelVisible(true);
                    animateRatioButtons(true, true);
                    
                    Rect contentBounds = findContentBounds(sourceBitmap);
                    RectF cropRect = computeCropRect(contentBounds);
                    cropView.setInitRect(cropRect);
                    cropView.requestLayout();
                    cropView.invalidate();
                } else {
                    // Unchecking hides the panel, fades the ratio buttons back in and returns to a
                    // free aspect ratio through the free button's click handler.
                    setPanelVisible(false);
                    animateRatioButtons(false, true);
                    freeRatioButton.performClick();
                }
            }
        });
        
        autoCropRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the box fires its listener, so a tap on the row acts like a tap on the
                // box.
                autoCropCheckBox.setChecked(!autoCropCheckBox.isChecked());
            }
        });
        
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCroppedImageRectF supplies the four fractions in indices 0 to 3 and the crop
                // size in 4 and 5; the stored array puts the 1.0f flag first so a later startup
                // restores it.
                float[] calculatedRect = cropView.getCroppedImageRectF();
                float[] rectArray = new float[] {
                    1.0f, 
                    calculatedRect[0], calculatedRect[1], calculatedRect[2], calculatedRect[3]
                };
                
                float cropW = calculatedRect[4];
                float cropH = calculatedRect[5];
                Drawable drawable = cropView.getDrawable();
                
                confirmed = true;
                autoCrop = autoCropCheckBox.isChecked();
                
                // A spread is flagged only when both the crop and the drawable are wider than
                // tall, e.g. a 1200x800 crop of a 2400x1700 image; a square crop never counts.
                if (cropW > cropH && drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) {
                    wideImage = true;
                } else {
                    wideImage = false;
                }
                
                savedCropRect = rectArray;
                
                // All six values are written before the result is set, and the result is set
                // before finish so the caller receives it.
                SettingsStore settings = new SettingsStore(CropActivity.this);
                settings.setImgCropYn(confirmed);
                settings.setImgCropAuto(autoCrop);
                settings.setImgCropDual(wideImage);
                settings.setImgCropRatio(savedCropRect);
                settings.setImgCropAutoPadV(verticalMargin);
                settings.setImgCropAutoPadH(horizontalMargin);
                
                setResult(501);
                finish();
            }
        });
    }

    /**
     * A null messenger means there is no caller to answer, and a send failure is only logged.
     */
    private void sendFailureReply() {
        if (replyMessenger == null) return;
        try {
            Message msg = new Message();
            msg.arg1 = 0;
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * File mode removes the margin panel, the auto-crop row and the hint from the layout entirely.
     */
    public void hideControls() {
        adjustPanel.setVisibility(View.GONE);
        autoCropRow.setVisibility(View.GONE);
        hintLabel.setVisibility(View.GONE);
    }

    /**
     * Startup counterpart of the check box listener: with auto-crop on, the panel shows and the
     * ratio buttons are hidden at once without a stagger; with it off, nothing is animated.
     */
    public void updateInitialControls() {
        setPanelVisible(autoCrop);
        if (autoCrop) {
            animateRatioButtons(true, false);
        }
    }
}
