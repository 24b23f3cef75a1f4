package com.veltazo.comicscreen;

import archive.BookFile;
import app.archive.FileUtils;
import archive.PageIndexer;
import app.archive.PdfPageDocument;
import book.BookOptions;
import book.BookRecord;
import decode.DecodeOptions;
import decode.FitMode;
import decode.PageDecoder;
import app.image.AsyncImageLoader;
import app.image.ImageSizeReader;
import loader.ImageLoader;
import app.prefs2.FileObject;
import app.prefs2.ImageRegion;
import app.prefs2.PageSize;
import pager.PageViewAdapter;
import pager.PagerView;
import pages.PageTable;
import render.ImageSize;
import render.ProcessOptions;
import render.ViewSize;
import target.ViewTarget;
import task.TaskQueue;
import ui.PanelController;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.MenuViewPager;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImgActivity extends AppCompatActivity {
    String[] pageFiles;
    private BookRecord bookRecord;
    BookOptions bookOptions;
    private ConnectivityManager.NetworkCallback networkCallback;
    TextView titleView;
    private TaskQueue taskQueue;
    private androidx.activity.result.c_2 openLauncher;
    float[] cropBounds;
    int backgroundColor;
    private PanelController panelController;
    boolean menuShown;
    public PagerView pager;
    private int uriMode;
    private Uri bookUri;
    CoordinatorLayout rootLayout;
    ImageSeekBar pageSeekBar;
    MenuViewPager menuPager;
    ImagePagerAdapter pagerAdapter;
    ImageButton prevButton;
    int[] pageOrder;
    int viewMode2;
    ImageButton nextButton;
    int orientationMode;
    int startPage;
    ImageButton menuButton;
    int screenWidth;
    boolean loaded;
    int screenHeight;
    boolean resumed;
    int lastPage;
    int resampleMode;
    UiHandler uiHandler;
    boolean flipState;
    boolean isHorizontal;
    Handler handler;
    ViewerPanel viewerPanel;
    private boolean paused = false;
    private boolean filterSkipped = false;
    private boolean stopped = false;
    int viewMode = 0;
    boolean cropEnabled = false;
    boolean fitHeight = false;
    boolean isCropped = false;
    boolean grayscale = false;
    boolean contrastEnabled = false;
    boolean colorOverlayEnabled = false;
    boolean levelsEnabled = false;
    boolean filterEnabled = false;
    boolean cropEnabled2 = false;
    int cropMargin = 0;
    boolean animating = false;
    public BookFile bookDocument = null;
    PageTable pageMap = new PageTable();
    final PageLoadListener pageLoadListener = new PageLoadListener();
    final PageDecodeHandler decodeListener = new PageDecodeHandler();
    final AnimLoadListener animListener = new AnimLoadListener();
    final PageFilter pageFilter = new PageFilter();
    final PageDecodeCallback decodeCallback = new PageDecodeCallback();
    AsyncImageLoader animator = null;
    ImageLoader bitmapRecycler = null;
    private HashSet handledItems = new HashSet<>();
    PageIndexer pageIndexer = new PageIndexer();
    int retryCount = 0;
    final Set activeTasks = Collections.synchronizedSet(new HashSet<>());
    private int loadCount = 0;

    public class PageAdapter extends RecyclerView.Adapter implements PageViewAdapter {
        private boolean looping = false;
        private String[] pageUrls;

        PageAdapter(String[] mPageUrls) {
            pageUrls = mPageUrls;
        }

        private void loadImage(String pageUrl, ImageView imageView, boolean isDoublePage, int compType) {
            PageSize viewSize = new PageSize(pager.getWidth(), pager.getHeight());
            PageSize pageSize = viewSize;
            // In view mode 2 a single page fills half the pager width and a double page fills all
            // of it.
            if (viewMode == 2) {
                if (!isDoublePage)
                    pageSize = new PageSize(pager.getWidth() / 2, pager.getHeight());
                else
                    pageSize = new PageSize(pager.getWidth(), pager.getHeight());
            }

            DecodeOptions options;
            // Type 1 goes through the page decoder, type 2 through the animated loader, and every
            // other type through the bitmap loader.
            if (compType == 1) {
                options = new DecodeOptions(flipState, viewMode, cropEnabled,
                        fitHeight, isCropped, contrastEnabled,
                        filterEnabled, backgroundColor);
                if (viewMode == 1) {
                    // The view tag holds the adapter position set in bindPage, used here to read
                    // the page side.
                    int tag = (int) imageView.getTag();

                    options.setPageSide((int) pageMap.valueAt(tag, 106));
                }
                FitMode fitMode = getFitMode();
                PageDecoder.render(ImgActivity.this, imageView, pageUrl, null,
                        options, fitMode, decodeListener, decodeCallback);
                return;
            }

            if (compType == 2) {
                AsyncImageLoader loader = animator;
                FitMode fitMode = getFitMode();
                loader.load(imageView, pageUrl, pageSize, pageSize, fitMode, viewMode, animListener);
                return;
            }

            bitmapRecycler.cancel(imageView);
            ViewSize viewSize2 = new ViewSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
            ProcessOptions processOptions = new ProcessOptions(colorOverlayEnabled, filterEnabled);
            // Only a pure black background turns transparency off for processed bitmaps.
            if (backgroundColor == Color.parseColor("#000000")) {
                processOptions.setTransparent(false);
            }
            ImageSize imageSize = new ImageSize(pageSize.getWidth(), pageSize.getHeight());
            bitmapRecycler.load(pageUrl, new ViewTarget(imageView),
                    getPageRenderer(),
                    imageSize, pageLoadListener, null,
                    viewSize2, processOptions, viewMode);
        }

        private void applyScaleType(int position, ImageView imageView) {
            // Scale types are only adjusted while animating in horizontal layout.
            if (!animating || isHorizontal == false)
                return;

            if (viewMode == 0) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (viewMode == 1) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (viewMode == 2) {
                GridLayoutManager layoutManager = (GridLayoutManager) pager.getViewRecycler().getLayoutManager();
                GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
                int spanSize = spanSizeLookup.getSpanSize(position);
                int spanIndex = spanSizeLookup.e(position, layoutManager.c3());
                // A single-span page sits against the spine: toward the inner edge of its column,
                // mirrored when flipState is set.
                if (spanSize == 1) {
                    if (flipState) {
                        if (spanIndex == 0) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_END);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_START);
                        }
                    } else {
                        if (spanIndex == 0) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_START);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_END);
                        }
                    }
                } else
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        public class PageHolder extends RecyclerView.ViewHolder {
            public ImagePhotoView photoView;

            public PageHolder(View itemView) {
                super(itemView);
                photoView = (ImagePhotoView) itemView.findViewById(R.id.iv_photo);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            PageHolder photoHolder = (PageHolder) holder;
            updatePartial(photoHolder, position, payloads);
        }

        @Override
        public void I(RecyclerView.ViewHolder holder) {
            PageHolder photoHolder = (PageHolder) holder;
            releaseView(photoHolder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PageHolder photoHolder = (PageHolder) holder;
            bindPage(photoHolder, position);
        }

        public void bindPage(PageHolder holder, int position) {
            ImagePhotoView imageView = holder.photoView;

            // Tags are cleared first so a recycled view does not keep the load key of its previous
            // page.
            clearViewTags(imageView);
            // The position tag is read back by loadImage and loadPage.
            imageView.setTag(Integer.valueOf(position));
            imageView.setImageResource(R.drawable.icon_loading_file);

            FileUtils.applyColorFilter(imageView, cropEnabled2,
                    cropMargin, filterEnabled);

            // Nothing is loaded until looping is enabled; the view shows only the loading icon.
            if (looping) {
                preloadAround(position);
                applyScaleType(position, imageView);
                int compType = (Integer) pageMap.valueAt(position, 104);

                // View mode 3 renders through the PDF document; other books load only for types in
                // activeTasks.
                if (viewMode2 == 3) {
                    DecodeOptions decodeOptions = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight,
                            isCropped, contrastEnabled, filterEnabled,
                            backgroundColor);

                    if (viewMode == 1) {
                        decodeOptions.setPageSide((int) pageMap.valueAt(position, 106));
                    }

                    renderPage((PdfPageDocument) bookDocument, imageView, compType, decodeOptions);
                } else if (activeTasks.contains(compType)) {
                    imageView.setTag(R.id.imgView_loadkey, pageUrls[position]);
                    loadPage(pageUrls[position], imageView);
                }
            }
            // The item tag is the position offset by 100000000.
            holder.itemView.setTag(100000000 + position);
        }

        public void updatePartial(PageHolder holder, int position, List payloads) {
            // An empty payload list means a full rebind.
            if (payloads.isEmpty()) {
                this.bindPage(holder, position);
                return;
            }

            // Only the first payload is read; other payloads are ignored.
            int operation = (int) payloads.get(0);
            // 1: let the page widen to its content
            if (operation == 1) {
                View photoParent = (View) holder.photoView.getParent();
                ViewGroup.LayoutParams lp = photoParent.getLayoutParams();
                lp.width = (ViewGroup.LayoutParams.WRAP_CONTENT);
                photoParent.setLayoutParams(lp);
                return;
            }

            // 0: let the page grow to its content height
            if (operation == 0)
            {
                View photoParent = (View) holder.photoView.getParent();
                ViewGroup.LayoutParams lp = photoParent.getLayoutParams();
                lp.height = (ViewGroup.LayoutParams.WRAP_CONTENT);
                photoParent.setLayoutParams(lp);
                return;
            }

            // 2: reload the page when its load key no longer matches
            if (operation == 2) {
                if (viewMode2 == 3) {
                    // Partial reloads are not expected for PDF books and fail loudly.
                    throw new RuntimeException("onBindViewHolder cur_book_compType: COMP_TYPE_PDF");
                }
                int compType = (Integer) pageMap.valueAt(position, 104);

                if (activeTasks.contains(compType)) {
                    ImagePhotoView imageView = holder.photoView;
                    int holderPos = holder.q();
                    String prevKey = (String) imageView.getTag(R.id.imgView_loadkey);
                    String curKey = pageUrls[position];

                    // The holder's own position must match the bound position, otherwise the wrong
                    // page would be loaded into the view.
                    if (position != holderPos) {
                        throw new RuntimeException("onBindViewHolder not equal position:" + position
                                + " , hold_position:" + holderPos);
                    }

                    // The page is reloaded only when no key is set or the key differs, which
                    // avoids restarting a load already running for the same page.
                    if (prevKey == null || !prevKey.equals(curKey)) {
                        bitmapRecycler.cancel(imageView);
                        imageView.setTag(R.id.imgView_loadkey, curKey);

                        loadPage(curKey, imageView);
                        return;
                    }
                }
                return;
            }

            // 3: reapply the color filter
            if (operation == 3) {
                ImagePhotoView imageView = holder.photoView;
                FileUtils.applyColorFilter(imageView, cropEnabled2,
                        cropMargin, filterEnabled);
                return;
            }

            if (operation == 4)
                holder.photoView.refresh();
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = null;
            // Horizontal layout (type 0) and vertical layout (type 1) use different item layouts.
            if (i == 0) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(2131492975, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(2131492974, viewGroup, false);
            }

            PageHolder holder = new PageHolder(view);
            return holder;
        }

        public void releaseView(PageHolder holder) {
            if (viewMode2 != 3) {
                int holderPos = holder.q();
                int compType = (Integer) pageMap.valueAt(holderPos, 104);

                if (activeTasks.contains(compType)) {
                    ImagePhotoView imageView = holder.photoView;
                    Object prevKey = imageView.getTag(R.id.imgView_loadkey);
                    String curKey = pageUrls[holderPos];

                    // A view left without a load key when released gets its page load started
                    // here.
                    if (prevKey == null) {
                        bitmapRecycler.cancel(imageView);
                        imageView.setTag(R.id.imgView_loadkey, curKey);
                        loadPage(curKey, imageView);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return pageUrls.length;
        }

        @Override
        public int getItemViewType(int position) {
            return isHorizontal ? 0 : 1;
        }

        @Override
        public void setLooping(boolean enabled) {
            looping = enabled;
        }

        @Override
        public void loadPage(String location, ImageView imageView) {
            FileObject imgFile = new FileObject(location);
            boolean isDoublePage = false;
            if (imgFile.exists()) {
                if (pager instanceof RecyclerView) {
                    int asPosition = (int) imageView.getTag();
                    // The view before this position is looked up; when it is missing, the parent
                    // is sized from the image bounds here.
                    View view = pager.getViewRecycler().getLayoutManager().I(asPosition - 1);

                    if (viewMode == 2 || view == null) {
                        int[] bounds = ImageSizeReader.getBounds(imgFile);
                        // The bounds array carries width at index 1 and height at index 2.
                        int width = bounds[1];
                        int height = bounds[2];
                        // A zero or negative height means the bounds could not be read, so no
                        // sizing is done.
                        if (height > 0) {
                            // In view mode 2, a page wider than tall counts as a double page.
                            if (viewMode == 2 && width > height) {
                                isDoublePage = true;
                            }

                            if (view == null) {
                                if (isHorizontal)
                                    fitParentHeight(imageView, width, height);
                                else
                                    sizeParentWidth(imageView, width, height);
                            }
                        }
                    }
                }
            }

            // The file is closed before the loader thread starts; only the path is passed on.
            imgFile.close();
            boolean finalIsDoublePage = isDoublePage;
            // The file type is read off the main thread, the image is then loaded on it
            new Thread(() -> {
                int compType = classifyFile(location);
                // loadImage touches views, so it is posted back to the main looper.
                new Handler(getMainLooper()).post(() -> loadImage(location, imageView, finalIsDoublePage, compType));
            }).start();
        }

        @Override
        public void setPageUrls(String[] pageUrls) {
            this.pageUrls = pageUrls;
        }

        @Override
        public int getCurrentPage() {
            // This adapter keeps no current page and returns -1.
            return -1;
        }

        @Override
        public void setCurrentPage(int item) {
        }

        @Override
        public void setPaused(boolean paused) {
        }

        @Override
        public RecyclerView.Adapter getItemRecycler() {
            return this;
        }

        @Override
        public PagerAdapter getAdapter() {
            return null;
        }

        @Override
        public synchronized void onPageScrolled(int position, int offset) {
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public void refreshAll() {
            // Payload 2 reloads only pages whose load key changed, with no full rebind.
            this.notifyItemRangeChanged(0, this.getItemCount(), 2);
        }
    }

    private class FrameTransformer implements AsyncImageLoader.FrameProcessor {
        // Narrows the region to the crop bounds, given as fractions of the page
        private void applyCrop(ImageRegion region) {
            float[] bounds = ImgActivity.this.cropBounds;
            if (bounds != null) {
                float left = bounds[1];
                float top = bounds[2];
                float width = bounds[3];
                float height = bounds[4];
                // The crop is skipped when the bounds cover the full page, i.e. offset 0,0 and
                // size 1,1.
                if (left != 0.0F || top != 0.0F || width != 1.0F || height != 1.0F) {
                    float regionWidth = region.getWidth();
                    float regionHeight = region.getHeight();
                    // Fractions scale by the region size; left 0.1 on a 1000 wide region moves x
                    // by 100.
                    int x = (int) (left * regionWidth);
                    int y = (int) (top * regionHeight);
                    int cropWidth = (int) (width * regionWidth);
                    int cropHeight = (int) (height * regionHeight);
                    // A crop with a negative offset or an empty size leaves the region unchanged.
                    if (x >= 0 && y >= 0 && cropWidth > 0 && cropHeight > 0) {
                        region.set(region.getLeft() + x, region.getTop() + y, cropWidth, cropHeight);
                    }
                }
            }
        }

        private void applyGrayscale(ColorMatrix matrix) {
            ColorMatrix grayMatrix = new ColorMatrix();
            grayMatrix.setSaturation(0.0F);
            matrix.postConcat(grayMatrix);
        }

        private void applyInvert(ColorMatrix matrix) {
            // Each color channel becomes 255 minus itself while alpha is kept.
            matrix.postConcat(new ColorMatrix(new float[]{-1.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, -1.0F, 0.0F, 0.0F,
                    255.0F, 0.0F, 0.0F, -1.0F, 0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F}));
        }

        @Override
        public Drawable processBitmap(ImageView view, BitmapDrawable drawable) {
            ImgActivity activity = ImgActivity.this;
            // With no filter active the bitmap is passed through, except on API 28, where a copy
            // is returned instead.
            if (!activity.cropEnabled && !activity.grayscale && !activity.contrastEnabled
                    && !activity.colorOverlayEnabled && !activity.levelsEnabled && !activity.filterEnabled
                    && activity.resampleMode != 3) {
                if (Build.VERSION.SDK_INT == 28) {
                    Bitmap bitmap = FileUtils.copyBitmap(drawable.getBitmap());
                    return new BitmapDrawable(ImgActivity.this.getResources(), bitmap);
                }
            } else {
                // Filters are prepared before the skip flag is read, since preparing may set it.
                activity.prepareFilters();
                if (!ImgActivity.this.filterSkipped) {
                    Bitmap bitmap = ImgActivity.this.pageFilter.applyFilters(drawable.getBitmap(), view);
                    return new BitmapDrawable(ImgActivity.this.getResources(), bitmap);
                }
            }
            return drawable;
        }

        @Override
        public Drawable processDrawable(ImageView view, Drawable drawable) {
            ImgActivity activity = ImgActivity.this;
            // Grayscale is applied before inversion because the matrices are post-concatenated in
            // call order.
            if (activity.grayscale || activity.filterEnabled) {
                ColorMatrix matrix = new ColorMatrix();
                if (ImgActivity.this.grayscale) {
                    applyGrayscale(matrix);
                }
                if (ImgActivity.this.filterEnabled) {
                    applyInvert(matrix);
                }
                view.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            // API 28 views are switched to a software layer (type 1).
            if (Build.VERSION.SDK_INT == 28) {
                view.setLayerType(1, null);
            }
            return drawable;
        }

        @Override
        public ImageRegion getRegion(int width, int height, String path, int sampleSize) {
            boolean cropApplied = false;
            // The region starts as the whole decoded bitmap; e.g. a 2000x1000 page at sampleSize 2
            // gives 0,0,1000x500.
            ImageRegion region = new ImageRegion(0, 0, width / sampleSize, height / sampleSize);
            ImgActivity activity = ImgActivity.this;
            // Only wide pages in view mode 1 are split; a page cropped here is marked so the crop
            // below is not applied twice.
            if (activity.viewMode == 1 && width > height) {
                if (activity.cropEnabled && !activity.fitHeight && activity.isCropped) {
                    applyCrop(region);
                    cropApplied = true;
                }
                ImgActivity activity1 = ImgActivity.this;
                // The page index is looked up from the path, starting near the current item, to
                // read that page's side from column 106 of the page table.
                int index = activity1.pageIndexer.indexOf(activity1.pageFiles, path, activity1.pager.getCurrentItem());
                int pageSide = (Integer) ImgActivity.this.pageMap.valueAt(index, 106);
                // A wide page shows only its left (1) or right (2) half
                if (pageSide != 0) {
                    if (pageSide == 1) {
                        region.set(region.getLeft(), region.getTop(), region.getWidth() / 2, region.getHeight());
                    }
                    if (pageSide == 2) {
                        // The right half starts at the midpoint; for a 1000 wide region that is
                        // left + 500 with width 500.
                        region.set(region.getLeft() + region.getWidth() / 2, region.getTop(),
                                region.getWidth() / 2, region.getHeight());
                    }
                }
            }
            ImgActivity activity1 = ImgActivity.this;
            // Pages that were not split still get the crop, but never in fit-height mode.
            if (activity1.cropEnabled && !cropApplied && !activity1.fitHeight) {
                applyCrop(region);
            }
            return region;
        }
    }
}
