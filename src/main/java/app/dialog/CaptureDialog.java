/*
 * Shows a preview of the current page or page pair and saves it, or a derived "after" version,
 * into a Capture folder under the public Pictures directory. Cache file names come from the total
 * byte size of the source files. A worker thread renders the "before" image, then posts back to
 * the main thread to load the preview and enable the toggle and save button. Checking the toggle
 * asks ImgActivity.createAfterImage to produce the "after" file and reply through ToggleHandler.
 * Save copies whichever file is selected to a timestamped name whose extension comes from its MIME
 * type.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltazo.comicscreen.ImgActivity;
import com.veltazo.comicscreen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import app.archive.FileUtils;
import app.image.ImageInfo;
import app.image.ImageSizeReader;
import app.pdf.TileDrawable;
import app.prefs2.FileObject;
import app.reader.PathUtils;
import app.sort.ImageLoadListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class CaptureDialog extends AlertDialog.Builder {

    TextView infoView;
    ImageView previewView;
    ProgressBar progressBar;
    CheckBox beforeAfterToggle;
    final Activity activity;
    String beforePath, afterPath;
    String folderPath;
    AlertDialog dialog;
    ImageLoadListener imageCache;
    /**
     * Assigned on the worker thread in loadImages, and read only by the main-thread loads that run
     * after it.
     */
    DisplayImageOptions imageOptions;
    private Button saveButton;

    public CaptureDialog(final Activity context, final boolean useRtl, final int mode, final String lhsImage, final String rhsImage, final ViewGroup v) {
        super(context);
        activity = context;
        long fsize;
        if (!rhsImage.isEmpty()) {
            File f1 = new File(lhsImage);
            File f2 = new File(rhsImage);
            // The combined length names the cache files: sources of 1000 and 2500 bytes give
            // 3500_bf.jpg and 3500_af.jpg.
            fsize = f1.length() + f2.length();
        } else {
            fsize = new File(lhsImage).length();
        }
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Capture/";
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        File capDir = new File(PathUtils.getCapturePath(context));
        if (!capDir.exists()) {
            capDir.mkdirs();
        }

        beforePath = PathUtils.getCapturePath(context) + String.valueOf(fsize) + "_bf.jpg";
        afterPath = PathUtils.getCapturePath(context) + String.valueOf(fsize) + "_af.jpg";
        // Set before inflateView, which shows this path in infoView.
        folderPath = path;
        inflateView(context);
        setupToggle();

        setCancelable(true);
        // The null listener is replaced in setupSaveButton once the dialog is shown, so that a
        // click does not dismiss the dialog on its own.
        setPositiveButton(R.string.done, null);
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        dialog = create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The worker's result is posted to the main looper, so onImagesLoaded runs only after this
        // constructor returns and setupSaveButton has set saveButton.
        loadImages(useRtl, mode, lhsImage, rhsImage, v);

        setupSaveButton();
    }

    private void setupSaveButton() {
        // getButton is called after show(), once the button exists; the button stays disabled
        // until onImagesLoaded.
        saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageInfo imageInfo;
                // The toggle decides whether the saved file is the before image or the after
                // image.
                if (!beforeAfterToggle.isChecked()) {
                    FileObject file = new FileObject(beforePath);
                    imageInfo = ImageSizeReader.getImageInfo(file);
                    file.close();
                } else {
                    FileObject file = new FileObject(afterPath);
                    imageInfo = ImageSizeReader.getImageInfo(file);
                    file.close();
                }
                String t = ".jpg";
                // A MIME type such as image/png gives the extension .png; without one, .jpg is
                // used.
                if (null != imageInfo.mimeType && imageInfo.mimeType.contains("image/")) {
                    t = imageInfo.mimeType.replace("image/", ".");
                }
                // Names the copy by the current local time, to the second.
                String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
                String filePath = folderPath + date + t;
                if (!beforeAfterToggle.isChecked()) {
                    FileUtils.copyFile(beforePath, filePath);
                } else {
                    FileUtils.copyFile(afterPath, filePath);
                }
                FileUtils.scanMediaFile(activity, filePath, false);
                String t2 = activity.getResources().getString(R.string.image_saved);
                Toast.makeText(activity, filePath + "\n" + t2, Toast.LENGTH_SHORT).show();
                // Dismissed here because this listener replaced the builder's default click
                // handling.
                dialog.dismiss();
            }
        });
    }

    private void setupToggle() {
        // Enabled only after the before image exists.
        beforeAfterToggle.setEnabled(false);
        beforeAfterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking starts building the after image; unchecking loads the before image back
                // into the preview.
                if (isChecked) {
                    ((ImgActivity) activity).startCrop(beforePath, afterPath, new ToggleHandler());
                } else {
                    ImageLoader.getInstance().displayImage(beforePath, previewView, imageOptions, imageCache);
                }
            }
        });
    }

    /**
     * arg1 0 unchecks the toggle, which through the listener reloads the before image; any other
     * value shows the after image.
     */
    private class ToggleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                beforeAfterToggle.setChecked(false);
            } else {
                ImageLoader.getInstance().displayImage(afterPath, previewView, imageOptions, imageCache);
            }
        }
    }

    private void inflateView(final Activity activity) {
        View rootView = View.inflate(activity, R.layout.capture_dialog_layout, null);
        infoView = rootView.findViewById(R.id.info_text);
        previewView = rootView.findViewById(R.id.main_image_view);
        progressBar = rootView.findViewById(R.id.progress_bar_capture);
        beforeAfterToggle = rootView.findViewById(R.id.before_after_toggle);
        setView(rootView);
        infoView.setText(folderPath);
    }

    private void loadImages(final boolean useRtl, final int imageMode, final String lhsImage, final String rhsImage, final ViewGroup v) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                imageCache = new ImageLoadListener();
                imageOptions = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .considerExifParams(true)
                        .build();
                // Mode 3 renders full pages from the TileDrawables in v and writes them as JPEG at
                // quality 100; two pages are joined side by side.
                if (imageMode == 3) { // render the pages shown in the views
                    if (rhsImage.isEmpty()) {
                        ImageView imgView = v.findViewById(R.id.imgId);
                        TileDrawable tileDrawable = (TileDrawable) imgView.getDrawable();
                        bitmap = tileDrawable.renderFullPage();
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(beforePath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            fileOutputStream.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                            new File(beforePath).delete();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }
                    } else {
                        ImageView imgViewWW1 = v.findViewById(R.id.imgId);
                        ImageView imgViewWW2 = v.findViewById(R.id.imgId2);
                        TileDrawable tileDrawable1 = (TileDrawable) imgViewWW1.getDrawable();
                        TileDrawable tileDrawable2 = (TileDrawable) imgViewWW2.getDrawable();
                        Bitmap b1 = tileDrawable1.renderFullPage();
                        Bitmap b2 = tileDrawable2.renderFullPage();
                        // Left-to-right order of the two pages is swapped depending on useRtl.
                        if (useRtl) {
                            FileUtils.combineBitmaps(b1, b2, beforePath);
                        } else {
                            FileUtils.combineBitmaps(b2, b1, beforePath);
                        }
                    }
                } else {// decode from the image files
                    if (rhsImage.isEmpty()) {
                        // A single image is used directly from its own file, so Save copies the
                        // source itself.
                        beforePath = lhsImage;
                    } else {
                        // The size is built from the shorter and longer measured sides of v, in
                        // that order.
                        ImageSize size = new ImageSize(
                                Math.min(v.getMeasuredWidth(), v.getMeasuredHeight()),
                                Math.max(v.getMeasuredWidth(), v.getMeasuredHeight()));
                        Bitmap b1 = ImageLoader.getInstance().loadImageSync(lhsImage, size);
                        Bitmap b2 = ImageLoader.getInstance().loadImageSync(rhsImage, size);
                        if (useRtl) {
                            FileUtils.combineBitmaps(b1, b2, beforePath);
                        } else {
                            FileUtils.combineBitmaps(b2, b1, beforePath);
                        }
                    }
                }
                // The preview load and the enabling of the controls must run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().displayImage(beforePath, previewView, imageOptions, imageCache);
                        onImagesLoaded();
                    }
                });
            }
        }).start();
    }

    public void onImagesLoaded() {
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
        beforeAfterToggle.setEnabled(true);
    }

}
