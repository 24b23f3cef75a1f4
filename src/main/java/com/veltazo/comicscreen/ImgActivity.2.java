package com.veltazo.comicscreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.shockwave.pdfium.PdfDocument;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.LoadingProgressBar;
import java.util.HashSet;
import java.util.Set;

import cache.FileCopier;
import app.dialog.InfoEditDialog;
import app.dialog.PaddingDialog;
import display.ImageTransform;
import app.prefs2.FileInfo;
import app.prefs2.FileObject;
import app.prefs2.ModeSelector;
import history.HistoryStore;
import imaging.ImageCache;
import imaging.ImageLoader;
import app.image.AsyncImageLoader;
import app.image.ImageSizeReader;
import app.prefs.ComicItem;
import app.prefs.EntryList;
import app.prefs.SettingsStore;
import pager.PageImageLoader;
import pager.PagerView;
import render.FitMode;
import render.RenderCallback;
import scaling.ImageScaleMode;
import app.reader.PathUtils;
import app.archive.DeviceBridge;
import app.archive.EntryTransformer;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import util.PageRenderer;

public class ImgActivity extends AppCompatActivity {

    LinearLayout bottomBar;
    String[] pageNames;
    int pageCount;
    int bookmarkIndex;
    int listIndex;
    ViewGroup contentGroup;
    private long lastSwitchTime;
    private HistoryStore historyStore;
    boolean doublePageMode;
    ImageCache imageCache;
    boolean isDoublePage;
    PageImageLoader imageLoader;
    boolean frameBottomVisible;
    public PagerView pager;
    int pageNameType;
    boolean autoAdvance;
    ImageCache gestureRenderer;
    LinearLayout pageContainer;
    float contrast;
    private GestureDetector gestureDetector;
    boolean autoCrop;
    LoadingProgressBar loadingBar;
    int currentMode;
    TextView pageIndicator;
    private boolean bookInfoChanged;
    TextView titleText;
    ImageSeekBar pageSeekBar;
    SettingsStore appSettings;
    ImagePagerAdapter2 pagerAdapter;
    ImageButton prevButton;
    private boolean fitWidth;
    ImageButton nextButton;
    private boolean cropEnabled;
    ImageButton grayButton;
    private float[] buttonBounds;
    ImageButton menuButton;
    ImageButton closeButton;
    int lastPosition;
    int delaySeconds;
    Button retryButton;
    ImageButton rotateButton;
    int fitType;
    boolean fitToScreen;
    ComicItem bookInfo;
    int modeIconId;
    ImageLoadHandler mainHandler2;
    boolean isHorizontal;
    PageChangeHandler messageHandler;
    ImageList detailFragment;
    private long startTime = System.currentTimeMillis();
    private boolean isCreated = false;
    int viewMode = 0;
    boolean rotating = false;
    boolean animating = false;
    float animationOffset = 0.0F;
    public DeviceBridge pageLoader = null;
    EntryList rawPages = new EntryList();
    EntryList pageList = new EntryList();
    EntryList pageMap = new EntryList();
    final MenuItemListener decodeListener = new MenuItemListener();
    final GestureListener2 tileCallback = new GestureListener2();
    final ClickListener bitmapFilter = new ClickListener();
    AsyncImageLoader animator = null;
    ImageLoader bitmapRecycler = null;
    boolean isUiVisible = true;
    int pendingScrollPos = -1;
    Set hiddenPages = new HashSet<>();
    private HashSet loadedPages = new HashSet<>();
    private HashSet failedPages = new HashSet<>();
    private HashSet tappedSetC = new HashSet<>();
    private HashSet cachedPages = new HashSet<>();
    private HashSet clickDownTimes = new HashSet<>();
    EntryTransformer pageSorter = new EntryTransformer();
    int loadedCount = 0;
    private int lastPosition2 = 0;
    private ModeSelector bitmapCache = new ModeSelector();


    private void showPaddingDialog() {
        Handler handler =
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle bd = msg.getData();
                        // The dialog's bundle always sets the padding flag and ratio before the
                        // message type is checked, so every message updates them.
                        animating = bd.getBoolean("set_img_padding_yn");
                        animationOffset = bd.getFloat("set_img_padding_ratio");

                        // MSG_OFF removes all padding and refreshes the pages. The menu icon shows
                        // listIndex when the padding flag is still set and bookmarkIndex when it
                        // is not.
                        if (msg.what == PaddingDialog.MSG_OFF) {
                            rotating = false;
                            pager.setPadding(0, 0, 0, 0);  // 여백제거
                            imageLoader.refresh();
                            if (animating)
                                menuButton.setImageResource(listIndex);
                            else menuButton.setImageResource(bookmarkIndex);

                        }
                        if (msg.what == PaddingDialog.MSG_ON) {
                            rotating = true;
                            // fitToScreen picks which padding routine runs. MSG_CHANGED applies
                            // the padding without a refresh, while MSG_ON also refreshes the
                            // pages.
                            if (fitToScreen) {
                                applyPagePadding();
                            } else {
                                updatePadding();
                            }
                            imageLoader.refresh();
                        }

                        if (msg.what == PaddingDialog.MSG_CHANGED) {
                            rotating = true;
                            if (fitToScreen) {
                                applyPagePadding();
                            } else {
                                updatePadding();
                            }
                        }
                    }
                };
        new PaddingDialog(this, animating, animationOffset, handler);
    }

    private void hideUiAfterDelay() {
        // This returns early when the UI is already hidden, so a repeat call schedules no second
        // drawer close.
        if (!isUiVisible) return;

        setUiVisible(false, pager.getCurrentItem());

        // After one second, close the drawer if it is still open
        pageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (detailFragment != null && detailFragment.isDrawerOpen()) {
                    detailFragment.closeDrawer();
                }
            }
        }, 1000);
    }

    /**
     * In fit-to-screen mode fitType picks the mode: 1 is height, 2 is width, and 3 or any other
     * value is both. Without it, a horizontal layout fits width and anything else fits height.
     */
    private FitMode getFitMode() {
        if (fitToScreen) {
            if (fitType == 2) return FitMode.FIT_WIDTH;
            if (fitType == 1) return FitMode.FIT_HEIGHT;
            if (fitType == 3) return FitMode.FIT_BOTH;
            return FitMode.FIT_BOTH;

        } else {
            if (isHorizontal) return FitMode.FIT_WIDTH;
            return FitMode.FIT_HEIGHT;
        }
    }


    /**
     * Before layout the pager view reports 0, so the window height is used in its place.
     * getPageWidth does the same with the width.
     */
    private int getPageHeight() {
        int value = pager.getView().getHeight();
        if (value == 0)
            value = FileUtils.getWindowHeight(this);
        return value;
    }

    private long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.img_title2)
                .setMessage(R.string.img_title)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                int currentPosition = pager.getCurrentItem();
                                // Column 103 holds the image path of the current page.
                                String src = (String) pageMap.valueAt(currentPosition, 103);
                                // Copy the current page as the book's cover and regenerate its thumbnail
                                String dest = PathUtils.getThumbPath(ImgActivity.this) + "zip/" + bookInfo.id;
                                String thumb = PathUtils.getThumbPath(ImgActivity.this) + "zip/" + bookInfo.id + "_s";
                                int thumbSize = (int) getResources().getDimension(R.dimen.thumb_size);
                                FileUtils.copyFile(src, dest);
                                FileBrowser loader = new FileBrowser();
                                loader.saveThumbnail(src, thumb, thumbSize, bitmapRecycler, gestureRenderer);
                                FileCopier.removeFromCache(dest, bitmapRecycler.getDiskCache());
                                FileCopier.removeFromCache(thumb, bitmapRecycler.getDiskCache());
                                bitmapRecycler.displayImage(thumb, getImageList().thumbView, gestureRenderer);
                            }
                        })

                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog msgDlg = builder.create();

        msgDlg.show();
    }

    private int getPageWidth() {
        int value = pager.getView().getWidth();
        if (value == 0)
            value = FileUtils.getWindowWidth(this);
        return value;
    }


    private void showTutorial() {
        FrameLayout layout = (FrameLayout) findViewByResId(2131296605);
        com.getkeepsafe.taptargetview.b_2[] targets = {

                com.getkeepsafe.taptargetview.b_2.k(
                                layout,
                                getResources().getString(R.string.tuto6),
                                getResources().getString(R.string.tuto_touch))
                        .p(Color.BLACK)
                        .o(0.65f)
                        .r(Color.WHITE)
                        .x(20)
                        .e(10)
                        .u(Color.WHITE)
                        .g(Color.BLACK)
                        .j(true)
                        .b(false)
                        .v(true)
                        .z(false)
                        .l(getResources().getDrawable(R.drawable.icon_tutor_touch))
                        .t(60),

                com.getkeepsafe.taptargetview.b_2.k(
                                layout,
                                getResources().getString(R.string.tuto7),
                                getResources().getString(R.string.tuto_touch))
                        .p(Color.BLACK)
                        .o(0.65f)
                        .r(Color.WHITE)
                        .x(20)
                        .e(10)
                        .u(Color.WHITE)
                        .g(Color.BLACK)
                        .j(true)
                        .b(false)
                        .v(true)
                        .z(false)
                        .l(getResources().getDrawable(R.drawable.icon_tutor_touch))
                        .t(60),

        };

        new com.getkeepsafe.taptargetview.c_2(this)
                .b(layout)
                .e(targets)
                .a(
                        new com.getkeepsafe.taptargetview.c_2.b_2() {
                            @Override
                            public void a(com.getkeepsafe.taptargetview.b_2 target) {
                            }

                            @Override
                            public void b() {
                                // The tutorial is marked as shown only when the whole sequence
                                // ends. The first target hides the UI and the second shows it
                                // again.
                                appSettings.setTutorialShown(true);
                                pageIndicator.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void c(com.getkeepsafe.taptargetview.b_2 target, boolean longClick) {
                                if (target == targets[0]) {
                                    setUiVisible(false, pager.getCurrentItem());
                                }
                                if (target == targets[1]) {
                                    setUiVisible(true, pager.getCurrentItem());
                                }
                            }
                        })
                .d();


    }


    private void showInfoEditDialog() {
        int hash = pager.getCurrentItem();
           FileInfo bm = createPageInfo(hash, pager.getCurrentItemOffset());
           InfoEditDialog.ResultListener bf = new InfoEditDialog.ResultListener() {
               @Override
               public void onResult(int result) {
                   // A result of 0 marks the book info as changed. The page list sheet is rebuilt
                   // only if the coordinator is already showing a child beyond its first.
                   if (result == 0) {
                       bookInfoChanged = true;
                       CoordinatorLayout coordinator = (CoordinatorLayout) findViewByResId(R.id.coordinator);
                       if (coordinator.getChildCount() > 1) {
                           showPageListSheet();
                       }
                   }
               }
           };
           new InfoEditDialog(this, bm, true, bf);
    }



    private void stopPageSession(int page) {
        // An out-of-range page is ignored instead of throwing, so callers may pass a neighbour of
        // the first or last page.
        if (page < 0 || page >= pageCount) return;

        // Column 104 holds the session key for a page, and column 110 holds the key for its spread
        // partner. A value of -1 means the page has no partner.
        int ReaderEngine = (int) pageMap.valueAt(page, 104);
        pageLoader.stopSession(ReaderEngine, messageHandler);

        // In double-page mode the second page has its own session
        if (viewMode == 2) {
            int altEngine = (int) pageMap.valueAt(page, 110);
            if (altEngine != -1) {
                pageLoader.stopSession(altEngine, messageHandler);
            }
        }


    }

    private void detectPageType(int hash) {
        if (hash == -1) return;
        // The raw list and the displayed list can order pages differently, so each is searched by
        // the key in column 104 rather than by position.
        int rawIndex = rawPages.indexOfValue(104, hash, 0);
        int pageIndex = pageList.indexOfValue(104, hash, 0);

        // A stored type of 0 means the page has not been measured yet. Reading its bounds fills
        // the type in both rawPages and pageList, so a later call skips the file.
        boolean needTypeFilter = (((int) rawPages.valueAt(rawIndex, 105)) == 0);
        if (needTypeFilter) {
            String imagePath = (String) rawPages.valueAt(rawIndex, 103);
            FileObject path = new FileObject(imagePath);
            if ((path.exists() || path.getLength() != 0)) {
                int[] values = ImageSizeReader.getBounds(path);
                rawPages.setValueAt(rawIndex, 105, values[0]);
                pageList.setValueAt(pageIndex, 105, values[0]);
                // When the type becomes 2, the page layout changes. A ViewPager only marks itself
                // for reload, while other pagers apply the change for this one key.
                if (values[0] == 2) {
                    if (pager instanceof ViewPager) {
                        imageLoader.setNeedsReload(true);
                    } else {
                        applyPageDiff(hash, values[0]);
                    }
                }
            }
            // The file object is closed even when it was not measured.
            path.close();
        }
    }


    private void startPageSession(DeviceBridge loaderCb, int position) {
        // This uses the same bounds rule as stopPageSession. Positions outside 0..pageCount-1 do
        // nothing and leave the loading bar untouched.
        if (position < 0 || position >= pageCount) return;
        int primaryEngine = (int) pageMap.valueAt(position, 104);
        String imageName = pageNames[position];

        loadingBar.setVisibility(View.VISIBLE);
        loadedCount++;
        int secondHash = position;
        loaderCb.startSession(primaryEngine, messageHandler, mainHandler2, secondHash, imageName, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Hide the loading bar once every pending load has finished
                --loadedCount;
                // Clamping at zero keeps an extra completion from driving the counter negative,
                // which would keep the bar hidden during the next load.
                if (loadedCount <= 0) {
                    loadedCount = 0;
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });

        // The second page of a double-page spread is keyed by position + 100000
        if (viewMode == 2) {
            int reEngine = (int) pageMap.valueAt(position, 110);
            if (reEngine != -1) {
                String reMd5 = (String) pageMap.valueAt(position, 109);
                // A spread's second page reuses the first page's position offset by 100000, so one
                // handler can tell the two apart. Page 7's right half is keyed 100007; positions
                // must stay below 100000 for this to hold.
                int tryings = position + 100000;
                loadingBar.setVisibility(View.VISIBLE);
                loadedCount++;
                loaderCb.startSession(reEngine, messageHandler, mainHandler2, tryings, reMd5, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        --loadedCount;
                        if (loadedCount <= 0) {
                            loadedCount = 0;
                            loadingBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    private void handleLink(PdfDocument.Link link) {
        if (link != null) {
            String url = link.getUri();
            Integer page = link.getDestPageIdx();
            if (url != null && !url.isEmpty()) {
                showLinkPopup(url);
            } else if (page != null && page >= 0) {
                showPagePopup(page);
            }
        }
    }

    private void startPageSessionSilently(DeviceBridge listener, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount) return;

        int primaryEngine = (int) pageMap.valueAt(pageIndex, 104);
        String pageMd5 = pageNames[pageIndex];

        // No completion handler and no loading bar
        listener.startSession(primaryEngine, messageHandler, mainHandler2, pageIndex, pageMd5, null);

        if (viewMode == 2) {
            int reEngine = (int) pageMap.valueAt(pageIndex, 110);
            if (reEngine != -1) {
                String reMd5 = (String) pageMap.valueAt(pageIndex, 109);
                int tryings = pageIndex + 100000;
                listener.startSession(reEngine, messageHandler, mainHandler2, tryings, reMd5, null);
            }
        }
    }

    private void createImageCaches() {
        // Page images skip both the memory and disk caches and go through tileCallback. The second
        // cache keeps images in memory at their exact size and is what the thumbnail display uses.
        ImageCache.Builder builder =
                new ImageCache.Builder()
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .postProcessor(tileCallback)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleMode.IN_FIT_BOTH)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new ImageTransform());
        imageCache = builder.build();
        gestureRenderer =
                new ImageCache.Builder()
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(true)
                        .cacheOnDisk(false)
                        .imageScaleType(ImageScaleMode.EXACTLY)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .considerExifParams(true)
                        .build();

    }

    private void initImageLoaders() {
        // AsyncImageLoader is created only on API 28 and later, so animator stays null on older
        // devices.
        if (Build.VERSION.SDK_INT >= 28) {
            animator = new AsyncImageLoader(new ImageFilterCallback());
        }

        bitmapRecycler = ImageLoader.getInstance();

    }


    private void loadPageDrawable(PageRenderer loader, ImageView holder, int position, RenderCallback callback) {
        // Sources 2, 3 and 5 show the loading bar while the page drawable is built. Other sources
        // leave it unchanged.
        switch (bookInfo.source) {
            case 2:
            case 5:
            case 3:
                loadingBar.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        FitMode mode = getFitMode();
        holder.setImageDrawable(loader.createPageDrawable(this, pager.getView(), holder, position, mode, callback, decodeListener, bitmapFilter));
    }

    private void updateRetryButton() {
        // The retry button shows only when fit-width and crop are both on. The null check covers
        // the case where the button was never created.
        if (fitWidth && cropEnabled) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            if (retryButton != null)
                retryButton.setVisibility(View.GONE);
        }
    }

    private void bindMinusButton(final TextView view) {
        view.setText("-");

        view.setOnTouchListener(new View.OnTouchListener() {
            float startX = 0;
            float startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int act = event.getAction();

                if (act == android.view.MotionEvent.ACTION_DOWN) {
                    long downTime = event.getDownTime();
                    if (!failedPages.contains(downTime))
                        failedPages.add(downTime);


                    startX = event.getX();
                    startY = event.getY();


                }

                if (act == android.view.MotionEvent.ACTION_UP) {
                    // Swipes and link taps are handled elsewhere. Returning early stops them from
                    // also turning the page.
                    if (isSwipeTouch(event)) {
                        return true;
                    }
                    if (isLinkTouch(event)) {
                        return true;
                    }

                    long elapsed = event.getEventTime() - event.getDownTime();
                    float deltaX = event.getX() - startX;
                    float deltaY = event.getY() - startY;
                    int screenW = getPageWidth();
                    int screenH = getPageHeight();

                    // A short tap that moved less than 5% of the page counts as a click

                    float maxDistanceX = screenW / 20;
                    float maxDistanceY = screenH / 20;

                    if (elapsed < 420 && Math.abs(deltaX) < maxDistanceX && Math.abs(deltaY) < maxDistanceY) {
                        scrollPrevious(autoCrop);
                    }

                    return true;

                }
                // The listener returns true for every action so that it keeps getting ACTION_UP
                // after ACTION_DOWN.
                return true;
            }
        });
    }

    private void renderPageWhenLaidOut(int hash, View view, Handler handler) {
        // Outside 0..pageCount-1 the page has no column 104 entry to read, so nothing is drawn.
        if (hash < 0 || hash >= pageCount) return;

        int pageType = (int) pageMap.valueAt(hash, 104);
        Runnable drawTask = new Runnable() {
            @Override
            public void run() {
                ((PageRenderer) pageLoader).renderToView(ImgActivity.this, pageType, view, handler);
            }
        };

        // Draw now if the view already has a size, otherwise wait until it is laid out
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            drawTask.run();
        }
        else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    drawTask.run();
                }
            });
        }
    }

    private void setupTouchHandling() {
        FrameLayout child = (FrameLayout) findViewByResId(2131296622);
        FrameLayout parent = (FrameLayout) findViewByResId(2131296629);
        View touchView = (FrameLayout) findViewByResId(2131296619);
        gestureDetector = new GestureDetector(this, new TapGestureListener());
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int act = event.getAction();
                if (act == MotionEvent.ACTION_POINTER_DOWN) {
                    long downTime = event.getDownTime();
                    if (!cachedPages.contains(downTime))
                        cachedPages.add(downTime);

                }

                if (act == MotionEvent.ACTION_DOWN) {
                    if (pager instanceof RecyclerView) {
                        // Down times are recorded only for a RecyclerView pager when lastPosition2
                        // is 2.
                        if (lastPosition2 == 2) {
                            long downTime = event.getDownTime();
                            if (!clickDownTimes.contains(downTime))
                                clickDownTimes.add(downTime);
                        }
                    }
                }
                // Forward the event to both layers and the gesture detector
                child.dispatchTouchEvent(event);
                parent.dispatchTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });


    }


    private void bindPlusButton(final TextView view) {
        view.setText("+");

        view.setOnTouchListener(new View.OnTouchListener() {
            float startX = 0;
            float startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int act = event.getAction();

                if (act == android.view.MotionEvent.ACTION_DOWN) {
                    tappedSetC.add(event.getDownTime());

                    startX = event.getX();
                    startY = event.getY();


                }

                if (act == android.view.MotionEvent.ACTION_UP) {
                    if (isSwipeTouch(event)) {
                        return true;
                    }
                    if (isLinkTouch(event)) {
                        return true;
                    }

                    long elapsed = event.getEventTime() - event.getDownTime();
                    float deltaX = event.getX() - startX;
                    float deltaY = event.getY() - startY;
                    int screenW = getPageWidth();
                    int screenH = getPageHeight();

                    // A short tap that moved less than 5% of the page counts as a click

                    float maxDistanceX = screenW / 20;
                    float maxDistanceY = screenH / 20;

                    if (elapsed < 420 && Math.abs(deltaX) < maxDistanceX && Math.abs(deltaY) < maxDistanceY) {
                        scrollNext(autoCrop);
                    }
                    return true;
                }
                return true;
            }
        });
    }

    private void postPageDrawable(PageRenderer loader, ImageView holder, int position, RenderCallback callback) {
        switch (bookInfo.source) {
            case 2:
            case 5:
            case 3:
                loadingBar.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        FitMode mode = getFitMode();

        loader.renderPage(this, pager.getView(), holder, position, mode, callback, decodeListener, bitmapFilter);
    }


    private void attachHorizontalView(LinearLayout parent, HorizontalScrollView container, ImageView child) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        // The child must leave its parent before the wrapper can adopt it, because a view may
        // belong to only one parent. Its layout params are read first and passed on to the
        // wrapper.
        parent.removeView(child);

        // Tags of 100000 and above mark the second page of a spread
        if ((int) child.getTag() >= 100000) {
            parent.addView(container, parent.getChildCount(), params);
            container.setId(R.id.viewhash2);
        } else {
            parent.addView(container, 0, params);
            container.setId(R.id.viewhash);
        }
        container.setFillViewport(true);
        container.addView(child);
        child.setAdjustViewBounds(true);
    }

    private void updateBottomInset() {
        int bottomPadding;
        // Fit-width mode gives the seek bar 15 dp of bottom padding, and other modes give it 6 dp.
        // The other three sides keep their padding.
        if (fitWidth) {
            bottomPadding = FileUtils.dpToPxFromActivity(this, 15);
        } else {
            bottomPadding = FileUtils.dpToPxFromActivity(this, 6);
        }
        pageSeekBar.setPadding(
                pageSeekBar.getPaddingLeft(),
                pageSeekBar.getPaddingTop(),
                pageSeekBar.getPaddingRight(),
                bottomPadding);
    }

    private void restartPageSession(DeviceBridge loaderCb, int position) {
        if (position < 0 || position >= pageCount) return;

        int enginedId = (int) pageMap.valueAt(position, 104);
        String pageMd5 = pageNames[position];
        // A restart passes no completion handler either, so it does not touch loadedCount or the
        // loading bar.
        loaderCb.restartSession(enginedId, messageHandler, mainHandler2, position, pageMd5, null);

        if (viewMode == 2) {
            int reEngine = (int) pageMap.valueAt(position, 110);
            if (reEngine != -1) {
                String reMd5 = (String) pageMap.valueAt(position, 109);
                int tryings = position + 100000;
                loaderCb.restartSession(reEngine, messageHandler, mainHandler2, tryings, reMd5, null);
            }
        }
    }


    private void attachScrollView(LinearLayout parent, ScrollView container, ImageView child) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        parent.removeView(child);
        // Tags of 100000 and above mark the second page of a spread
        if ((int) child.getTag() >= 100000) {
            parent.addView(container, parent.getChildCount(), params);
            container.setId(R.id.viewhash2);
        } else {
            parent.addView(container, 0, params);
            container.setId(R.id.viewhash);
        }
        container.setFillViewport(true);
        container.addView(child);
        child.setAdjustViewBounds(true);
    }

}
