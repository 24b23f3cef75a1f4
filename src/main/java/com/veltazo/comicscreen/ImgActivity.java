package com.veltazo.comicscreen;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.ImageToolbar;
import com.veltazo.widget.LoadingProgressBar;
import com.veltazo.widget.MenuViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import ads.AdBannerHelper;
import ads.ImageLoaderConfig;
import archive.ArchiveOpener;
import archive.ArchiveSession;
import dialog.HistoryBar;
import dialog.NativeArchiveOpener;
import dialog.PageInfoDialog;
import dialog.ResumeDialog;
import fit.FitMode;
import app.image.AsyncImageLoader;
import item.DirItem;
import app.prefs.EntryList;
import item.ReaderSettings;
import app.prefs.RowLabel;
import loader.EntryLoader;
import loader.LoadQueue;
import model.BookEntry;
import model.HistoryItem;
import model.PageRecord;
import model.ReaderState;
import model.ReadingSession;
import model.SortOptions;
import pager.PagerHost;
import pager.PagerView;
import prefs.CoverCache;
import app.reader.PageCache;
import prefs.SortPrefs;
import remote.RemoteFetcher;
import render.BitmapPool;
import render.PageRenderer;
import screen.ScreenHelper;
import util.AutoScroller;
import util.HistoryDb;
import util.OrientationUtils;
import util.ReadTimer;
import util.Utils;

/**
 * Reader screen for one book: pages come from a folder or an archive session and are shown through
 * a PagerView, which is either a ViewPager (paged) or a RecyclerView (continuous, with
 * verticalScroll picking the fit).
 */
public class ImgActivity extends AppCompatActivity {

    /**
     * Runs once a page image is decoded, sizing the view from the drawable's intrinsic size, so
     * the drawable must already be set on the view when this is called.
     */
    private class ImageLoadedListener implements AsyncImageLoader.LoadCallback {
        @Override
        public void onLoaded(ImageView view, String path) {
            Drawable drawable = view.getDrawable();
            ImgActivity activity = ImgActivity.this;
            PagerView pager = activity.pagerView;
            if (pager instanceof ViewPager) {
                // In paged mode the view is always an ImagePhotoView, so the cast holds only while
                // ViewPager layouts keep using that view type.
                activity.fitImageToPager((ImagePhotoView) view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The view's tag holds the page index as an Integer, and it is passed on as the
                // message "what" so the receiver knows which page finished.
                int page = (Integer) view.getTag();
                Handler handler = ImgActivity.this.pageLoadedHandler;
                // Without a pageLoadedHandler the page is still fitted, and only the notification
                // is skipped.
                if (handler != null) {
                    handler.sendEmptyMessage(page);
                    return;
                }
            } else if (pager instanceof RecyclerView) {
                // In continuous mode the fit depends on the scroll direction: vertical scrolling
                // fits the view to the scroll axis, while other layouts use the plain page fit.
                if (activity.verticalScroll) {
                    activity.fitViewToPageScroll(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return;
                }
                activity.fitViewToPage(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
    }

    /**
     * Holds the activity weakly so that pending delayed messages do not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class AutoHideHandler extends Handler {
        WeakReference activityRef;

        AutoHideHandler(ImgActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ImgActivity activity = (ImgActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            // Each message toggles the controls. They are shown again only when the retry button
            // is not visible (0 is View.VISIBLE), so the error state stays uncluttered.
            if (activity.controlsShown) {
                activity.setControlsShown(Boolean.FALSE, activity.pagerView.getCurrentItem());
                return;
            }
            if (activity.retryButton.getVisibility() == 0) {
                return;
            }
            activity.setControlsShown(Boolean.TRUE, activity.pagerView.getCurrentItem());
        }
    }

    /**
     * Forwards arg1 of each message to onPageMessage. Like AutoHideHandler, it keeps only a weak
     * reference to the activity.
     */
    static class PageChangeHandler extends Handler {
        WeakReference activityRef;

        PageChangeHandler(ImgActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ImgActivity activity = (ImgActivity) activityRef.get();
            if (activity != null) {
                activity.onPageMessage(message.arg1);
            }
        }
    }
    boolean keepScreenOn;
    Handler uiHandler;
    LinearLayout bottomMenuLayout;
    int tapZoneLeft;
    int orientation;
    String[] pageNames;
    int tapZoneRight;
    boolean reversePortrait;
    int pageTotal;
    ReaderPanel readerPanel;
    int tapZoneTop;
    private PageCache pageCache;
    boolean reverseLandscape;
    LinearLayout topMenuLayout;
    int tapZoneBottom;
    CoverCache coverCache;
    int tapZoneCenter;
    private ConnectivityManager.NetworkCallback networkCallback;
    boolean volumeKeyPaging;
    ViewGroup contentLayout;
    private long lastBackPressTime;
    private ContentObserver rotationObserver;
    TextView titleText;
    private ScreenHelper screenHelper;
    TextView subtitleText;
    private ActivityResultLauncher folderPickerLauncher;
    private ActivityResultLauncher settingsLauncher;
    float[] colorMatrixValues;
    private Menu optionsMenu;
    public int screenWidth;
    private FirebaseAnalytics analytics;
    public int screenHeight;
    private AdBannerHelper adBannerHelper;
    int statusBarHeight;
    private ImageLoaderConfig imageLoaderConfig;
    boolean menuShown;
    private ReadingSession readingSession;
    boolean seekTracking;
    PageRenderer pageRenderer;
    boolean pageTurnAnimation;
    PagerHost pagerHost;
    boolean scrollAnimating;
    public PagerView pagerView;
    int scrollOffset;
    boolean longPressed;
    PageRenderer thumbnailRenderer;
    boolean doubleTapped;
    private int navigationBarHeight;
    float touchStartX;
    private Uri fileUri;
    LinearLayout loadingLayout;
    float touchStartY;
    private GestureDetector gestureDetector;
    ImageToolbar toolbar;
    boolean touchMoved;
    private int pageMode;
    LoadingProgressBar loadingProgressBar;
    int touchPointerCount;
    private boolean flagLightUpdated;
    TextView loadingText;
    private boolean firstResume;
    LinearLayout errorLayout;
    private boolean bookmarkUpdated;
    CoordinatorLayout rootLayout;
    private int topSpacePermille;
    public int viewWidth;
    TextView pageNumberText;
    private long lastTapTime;
    public int viewHeight;
    ImageSeekBar pageSeekBar;
    private boolean isPaused;
    ReaderSettings readerSettings;
    MenuViewPager menuViewPager;
    private boolean settingsChanged;
    ImagePagerAdapter pagerAdapter;
    private int touchSlop;
    ImageButton menuButton;
    private int swipeThreshold;
    ImageButton listButton;
    int[] tapActions;
    private boolean hideStatusBar;
    ImageButton rotateButton;
    private boolean hideNavigationBar;
    int viewType;
    ImageButton bookmarkButton;
    private boolean showClock;
    int pageGap;
    ImageButton settingsButton;
    private boolean showBattery;
    int backgroundColor;
    ImageButton prevButton;
    int cropLeft;
    private boolean showPageNumber;
    int marginHorizontal;
    ImageButton nextButton;
    int cropTop;
    private float[] zoomLevels;
    int marginVertical;
    ImageButton brightnessButton;
    int cropRight;
    String bookPath;
    int dividerWidth;
    ImageButton shareButton;
    int cropBottom;
    boolean singlePageCover;
    float density;
    ImageButton searchButton;
    int paddingLeft;
    boolean autoSplit;
    Thread loaderThread;
    ImageButton closeButton;
    int paddingTop;
    boolean autoCrop;
    boolean seeking;
    int paddingRight;
    boolean grayscale;
    boolean scrolling;
    int paddingBottom;
    boolean invertColors;
    public ArchiveSession archiveSession;
    int scrollState;
    int brightness;
    boolean sharpenEnabled;
    Button retryButton;
    int contrast;
    int resumeMode;
    private LayoutListener layoutListener;
    ImageButton navButton;
    int saturation;
    int fitType;
    private GestureListener gestureListener;
    Animation navButtonAnimation;
    int gamma;
    boolean customFit;
    AutoHideHandler autoHideHandler;
    DirItem dirItem;
    int sharpness;
    boolean rightToLeft;
    ImageLoadHandler imageLoadHandler;
    ReaderState readerState;
    int colorTemperature;
    boolean verticalScroll;
    PageChangeHandler pageChangeHandler;
    Intent launchIntent;
    int autoScrollSpeed;
    boolean orientationFixed;
    Handler pageLoadedHandler;
    ReaderHelper readerHelper;
    int autoPageInterval;
    /**
     * Set when the object is constructed, so it marks the time the activity instance was created.
     */
    private long startTime = System.currentTimeMillis();
    private boolean exitRequested = false;
    private boolean restartRequested = false;
    private boolean openingNext = false;
    private boolean historySaved = false;
    int pageOffset = 0;
    boolean zoomLocked = false;
    boolean edgeTapEnabled = false;
    boolean fullscreenEnabled = false;
    boolean dualPageEnabled = false;
    float zoomScale = 1.0F;
    boolean autoScrollRunning = false;
    boolean autoPageRunning = false;
    boolean slideshowPaused = false;
    int lastPage = 0;
    boolean cacheEnabled = false;
    int cacheSize = 0;
    boolean preloadEnabled = false;
    boolean keepZoom = false;
    int rotation = 0;
    boolean flipHorizontal = false;
    boolean flipVertical = false;
    float rotationDegrees = 0.0F;
    String bookTitle = null;
    String chapterTitle = null;
    String fileName = null;
    boolean isArchive = false;
    String entryName = null;
    String entryPath = null;
    public AutoScroller autoScroller = null;
    EntryList pageEntries = new EntryList();
    EntryList folderEntries = new EntryList();
    EntryList pageMap = new EntryList();
    ArrayList labels = new ArrayList<>();
    final ImageLoadListener imageLoadListener = new ImageLoadListener();
    final MenuItemListener menuItemListener = new MenuItemListener();
    final ImageLoadedListener imageLoadedListener = new ImageLoadedListener();
    final ClickListener clickListener = new ClickListener();
    final EffectCallbacks effectCallbacks = new EffectCallbacks();
    final ArchiveEventListener archiveEventListener = new ArchiveEventListener();
    AsyncImageLoader imageLoader = null;
    BitmapPool bitmapPool = null;
    final LoadQueue loadQueue = new LoadQueue();
    boolean controlsShown = true;
    int selectedMenu = -1;
    boolean firstLayout = true;
    Set selectedPages = new HashSet<>();
    Set bookmarkedPages = new HashSet<>();
    Set doubleSpreadPages = new HashSet<>();
    Set cropPages = new HashSet<>();
    Set hiddenPages = new HashSet<>();
    private HashSet loadedPages = new HashSet<>();
    private HashSet failedPages = new HashSet<>();
    private HashSet decodedPages = new HashSet<>();
    private HashSet tappedPages = new HashSet<>();
    private HashSet splitPages = new HashSet<>();
    private HashSet rotatedPages = new HashSet<>();
    ReadTimer readTimer = new ReadTimer();
    int loadedCount = 0;
    /**
     * Synchronized because background load tasks add and remove entries while the UI thread reads
     * the set.
     */
    final Set activeTasks = Collections.synchronizedSet(new HashSet<>());
    private int lastPosition = 0;
    private PageRecord pageRecord = new PageRecord();

    /**
     * Shows the saved history entries for this book in a bottom bar. Archives are matched by file
     * size. For folders, entries are matched by parent path and then sorted by the page each entry
     * maps to.
     */
    private void showPageListSheet() {
        HistoryItem[] items;
        if (isArchive) {
            HistoryDb db = HistoryDb.open(this, false);
            items = db.findBySize(2, dirItem.fileSize);
            // The database is closed before the bar opens, because the items are fully read into
            // an array by this point.
            db.close();
        } else {
            HistoryDb db = HistoryDb.open(this, false);
            items = db.findByParent(4, dirItem.parentPath);
            db.close();
            for (int i = 0; i < items.length; i++) {
                HistoryItem item = items[i];
                // Finds the page position for an entry's path, falling back to position 0 when the
                // path is not in the page map. Entries for missing files therefore sort as page 0.
                int position = pageMap.indexOfWithFallback(103, 109, item.path, 0);
                item.page = (Integer) pageMap.valueAt(position, 100);
                item.pageCount = pageEntries.size();
            }
            Arrays.sort(items, new Comparator<HistoryItem>() {
                @Override
                public int compare(HistoryItem first, HistoryItem second) {
                    // The subtraction cannot overflow here because both values are page indexes,
                    // so they are non-negative and small.
                    return first.page - second.page;
                }
            });
        }
        ArrayList list = new ArrayList<>();
        list.addAll(Arrays.asList(items));
        CoordinatorLayout layout = (CoordinatorLayout) findViewByResId(R.id.comics_fragment_container);
        HistoryBar.ChangeListener changeListener = new HistoryBar.ChangeListener() {
            @Override
            public void onChanged() {
                ImgActivity.this.bookmarkUpdated = true;
            }
        };
        HistoryBar.ItemSelectListener itemListener = new HistoryBar.ItemSelectListener() {
            @Override
            public void onItemSelected(HistoryItem item) {
                int labelIndex = item.labelIndex;
                // A positive label index means the entry belongs to a labelled section, so the
                // label is opened at that page. Index 0 and below jump within the current list.
                if (labelIndex > 0) {
                    RowLabel label = (RowLabel) ImgActivity.this.labels.get(labelIndex);
                    label.index = item.page;
                    ImgActivity.this.openLabel(label);
                    return;
                }
                ImgActivity.this.jumpToPage(item.page);
            }
        };
        // -2 is the indefinite duration, so the bar stays open until the user closes it.
        HistoryBar bar = HistoryBar.make(layout, -2);
        bar.setAction("CLOSE", null);
        bar.setActionTextColor(Color.parseColor("#d4e157"));
        bar.setup(this, list, itemListener, changeListener);
        bar.getView().setBackgroundColor(Color.parseColor("#dd222222"));
        bar.show();
    }

    private void showToolbar(boolean force) {
        ensureStorageAccess(force, null);
    }

    private void showPageInfo() {
        int currentItem = pagerView.getCurrentItem();
        String pageName = pageNames[currentItem];
        String path = (String) pageMap.valueAt(currentItem, 109);
        // Page containers are tagged with the page index plus 100000000, which keeps them apart
        // from image views tagged with the bare index. For example, page 5 is found under tag
        // 100000005.
        ViewGroup group = (ViewGroup) pagerView.findViewWithTag(currentItem + 100000000);
        new PageInfoDialog(this, rightToLeft, viewType, pageName, path, group);
    }

    /**
     * A root path of "/" has an empty name under File.getName(), so the path is returned unchanged
     * instead.
     */
    private String getFileName(String path) {
        if (path.equals("/")) {
            return path;
        }
        return new File(path).getName();
    }

    /**
     * Opens another book entry. A null entry only shows a toast, and when quiet is false it also
     * reveals the controls so the user can pick something else.
     */
    final void openItem(BookEntry entry, boolean quiet) {
        if (entry != null) {
            // For type 3 entries, the current book's first page is copied as its cover when no
            // cover file exists yet.
            if (entry.type == 3) {
                coverCache.reset();
                if (!new File(dirItem.coverPath).exists()) {
                    Utils.copyFile((String) pageEntries.valueAt(0, 103), dirItem.coverPath);
                }
            }
            EntryLoader loader = new EntryLoader(readerSettings, -1, dirItem.encoding);
            SortOptions options = new SortOptions(SortPrefs.getSortType(this), SortPrefs.getSortOrder(this), SortPrefs.getFolderFirst(this), SortPrefs.getNaturalSort(this));
            final DirItem item = new DirItem(entry, true, this, loader, options);
            // Folders always start at their stored page index. Archives without a saved page (-1
            // or lower) open directly, while the rest follow resumeMode.
            if (!item.isArchive) {
                item.startIndex = item.pageIndex;
                prepareItem(item);
                return;
            }
            if (item.savedPage <= -1) {
                prepareItem(item);
                return;
            }
            int mode = resumeMode;
            // Mode 0 asks the user, mode 1 resumes, and mode 2 starts over. Any other value opens
            // nothing.
            if (mode == 0) {
                ResumeDialog.Listener listener = new ResumeDialog.Listener() {
                    @Override
                    public void onStartOver() {
                        // Clears every saved-position field together; leaving one of them set
                        // would still resume part way through.
                        item.savedEntry = -1;
                        item.savedEntryName = null;
                        item.savedPage = -1;
                        item.startIndex = -1;
                        ImgActivity.this.prepareItem(item);
                    }

                    @Override
                    public void onRememberChoice() {
                        ImgActivity activity = ImgActivity.this;
                        activity.resumeMode = activity.readerSettings.getResumeMode();
                    }

                    @Override
                    public void onResume() {
                        ImgActivity.this.prepareItem(item);
                    }
                };
                new ResumeDialog(this, 1, item, readerSettings, bitmapPool, thumbnailRenderer, loadQueue, listener);
                return;
            }
            if (mode == 1) {
                prepareItem(item);
                return;
            }
            if (mode == 2) {
                item.savedEntry = -1;
                item.savedEntryName = null;
                item.savedPage = -1;
                item.startIndex = -1;
                prepareItem(item);
                return;
            }
        } else {
            Toast.makeText(this, 2131886383, 0).show();
            if (!quiet && !controlsShown) {
                setControlsShown(Boolean.TRUE, pagerView.getCurrentItem());
            }
        }
    }

    private void showResetSnackbar() {
        Snackbar snackbar = Snackbar.make(rootLayout, 2131886451, 0).setAction("RESET", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImgActivity.this.resetSettings();
            }
        }).setActionTextColor(Color.parseColor("#d4e157"));
        snackbar.getView().setBackgroundColor(Color.parseColor("#dd222222"));
        snackbar.show();
    }

    /**
     * Replaces this activity with a new reader for the item and passes on the list handler,
     * position, orientation and page-mode state.
     */
    final void launchReader(DirItem item) {
        Messenger listHandler = (Messenger) launchIntent.getParcelableExtra("ListHandler");
        Intent intent = new Intent(this, ImgActivity.class);
        if (!item.isArchive) {
            item.startIndex = item.pageIndex;
        }
        // The list position grows by one for each chained book, which the result message later
        // reports.
        intent.putExtra("ListPosition", launchIntent.getIntExtra("ListPosition", 0) + 1);
        intent.putExtra("ListDirItem", item);
        intent.putExtra("ListHandler", listHandler);
        intent.putExtra("callActivity", 1);
        intent.putExtra("callPageMode", pageMode);
        intent.putExtra("is_flag_light_updated", flagLightUpdated);
        intent.putExtra("isNextBtn", true);
        intent.putExtra("opt_orient_info", true);
        intent.putExtra("opt_orient_cur", orientation);
        intent.putExtra("opt_orient_manual_reverse_port", reversePortrait);
        intent.putExtra("opt_orient_manual_reverse_land", reverseLandscape);
        openingNext = true;
        // openingNext is set before the page is reported, so the report can tell that another book
        // follows and this is not a normal exit.
        reportCurrentPage(true, false);
        // 33554432 is FLAG_ACTIVITY_FORWARD_RESULT, so any result goes to whoever started this
        // chain.
        intent.setFlags(33554432);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // The finish is delayed by 250 ms so the new reader can appear first, with no animation,
        // avoiding a visible gap between screens.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ImgActivity.this.finish();
            }
        }, 250L);
    }

    /**
     * How an archive is prepared depends on where it is stored. Storage 1 (local) and 4 are
     * prepared in line, while 2, 5 and 3 use background tasks that continue the open on their own.
     * Any other storage value does nothing.
     */
    private void prepareItem(DirItem item) {
        if (item.isArchive) {
            if (item.storage == 1) {
                Utils.prepareLocalItem(item);
                openPreparedItem(item);
            }
            if (item.storage == 2) {
                new Thread(new ImgActivityDownloadTask(this, item)).start();
            }
            if (item.storage == 5) {
                new Thread(new ImgActivityTransferTask(this, item)).start();
            }
            if (item.storage == 3) {
                new Thread(new ImgActivityCopyTask(this, item)).start();
            }
            if (item.storage == 4) {
                Utils.prepareDocumentItem(this, item);
                openPreparedItem(item);
            }
            return;
        }
        openPreparedItem(item);
    }

    private void applyMenuBackground(int color) {
        // The seek bar is placed in the first of these two layouts when it is replaced.
        LinearLayout layout = (LinearLayout) findViewByResId(2131296626);
        layout.setBackgroundColor(color);
        ((LinearLayout) findViewByResId(2131296615)).setBackgroundColor(color);
        boolean light = Utils.isLightColor(color);
        // The seek bar style follows the brightness of the menu background
        if (light) {
            // The seek bar is rebuilt only when its style actually changes, so repeated calls with
            // the same color keep the existing bar.
            if (pageSeekBar.getCurrentStyle() != 2131951635) {
                pageSeekBar = replaceSeekBar(light, 2131951635, layout, pageSeekBar);
                return;
            }
        } else if (pageSeekBar.getCurrentStyle() != 2131951636) {
            pageSeekBar = replaceSeekBar(light, 2131951636, layout, pageSeekBar);
        }
    }

    /**
     * Creates the renderer on first use, and on every call refreshes its fit mode, since the
     * settings may have changed since the last call.
     */
    private PageRenderer getPageRenderer() {
        if (pageRenderer == null) {
            createPageRenderer();
        }
        pageRenderer.setFitMode(getFitMode());
        return pageRenderer;
    }

    /**
     * Format 3 and 2 archives are opened through dialogs that launch the reader on success. Format
     * 4 is fetched remotely first, and anything else launches at once.
     */
    final void openPreparedItem(final DirItem item) {
        int format = item.format;
        if (format == 3) {
            ArchiveOpener.open(this, item, new ArchiveOpener.Callback() {
                @Override
                public void onOpened() {
                    ImgActivity.this.launchReader(item);
                }

                @Override
                public void onCancelled() {}
            });
            return;
        }
        if (format == 2) {
            try {
                NativeArchiveOpener.Callback callback = new NativeArchiveOpener.Callback() {
                    @Override
                    public void onOpened() {
                        ImgActivity.this.launchReader(item);
                    }

                    @Override
                    public void onCancelled() {}

                    // Errors may be reported off the main thread, so the toast is posted to the
                    // main looper.
                    @Override
                    public void onError(final int messageRes) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImgActivity.this, messageRes, 0).show();
                            }
                        });
                    }
                };
                new NativeArchiveOpener(this, item, callback);
                return;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Toast.makeText(this, 2131886336, 0).show();
                return;
            }
        }
        if (format == 4) {
            ImgActivityChoiceHandler handler = new ImgActivityChoiceHandler(this, item);
            RemoteFetcher.fetch(item.storage, item.path, item.name, item.fileSize, handler);
            return;
        }
        launchReader(item);
    }

    /**
     * Watches the system auto-rotate setting. Unless the orientation is fixed, it records the
     * current orientation and reverse flags and then reapplies the orientation, either by sensor
     * or manually.
     */
    private void registerRotationObserver() {
        rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                ImgActivity activity = ImgActivity.this;
                if (!activity.orientationFixed) {
                    int current = OrientationUtils.getOrientation(activity);
                    boolean reversed = OrientationUtils.isReverseEnabled(ImgActivity.this);
                    if (current == 1) {
                        ImgActivity.this.reversePortrait = OrientationUtils.isPortraitReversed(current, reversed);
                    }
                    if (current == 2) {
                        ImgActivity.this.reverseLandscape = OrientationUtils.isLandscapeReversed(current, reversed);
                    }
                    ImgActivity.this.orientation = current;
                }
                ImgActivity target = ImgActivity.this;
                if (!target.orientationFixed) {
                    if (OrientationUtils.isAutoRotateOn(target)) {
                        ImgActivity owner = ImgActivity.this;
                        OrientationUtils.applySensorOrientation(owner, owner.orientation);
                        return;
                    }
                    ImgActivity owner = ImgActivity.this;
                    OrientationUtils.applyOrientation(owner, owner.orientation, owner.reversePortrait, owner.reverseLandscape);
                }
            }
        };
        // The observer is registered with notifyForDescendants set to true, and it must be
        // unregistered when the activity is torn down, or it will keep the activity alive.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, rotationObserver);
    }

    /**
     * With a custom fit, types 2, 1 and 3 map to width, height and both, and any other type falls
     * back to both. Without a custom fit, vertical scrolling fits the width and paging fits the
     * height.
     */
    private FitMode getFitMode() {
        // This call's result is ignored; it is evaluated only for its side effects, if it has any.
        shouldUseDualPage(orientation);
        if (customFit) {
            int type = fitType;
            if (type == 2) {
                return FitMode.IN_FIT_WIDTH;
            }
            if (type == 1) {
                return FitMode.IN_FIT_HEIGHT;
            }
            if (type == 3) {
                return FitMode.IN_FIT_BOTH;
            }
            return FitMode.IN_FIT_BOTH;
        }
        if (verticalScroll) {
            return FitMode.IN_FIT_WIDTH;
        }
        return FitMode.IN_FIT_HEIGHT;
    }

    private void showNavButton() {
        // The && binds tighter than ||, so page mode -1 hides the button even for archives.
        if (!isArchive && pageMode == 11 || pageMode == -1) {
            return;
        }
        navButton.setVisibility(0);
        navButton.startAnimation(navButtonAnimation);
    }

    /**
     * Builds the result sent back to the list screen, with what set to pageMode. The data bundle
     * carries the history item and the flags for last page and bookmark changes.
     */
    private Message buildResultMessage(HistoryItem item) {
        Message message = new Message();
        message.what = pageMode;
        Bundle bundle = new Bundle();
        bundle.putBoolean("archivetf", dirItem.isArchive);
        bundle.putInt("storage", dirItem.storage);
        bundle.putInt("listPosition", launchIntent.getIntExtra("ListPosition", 0));
        bundle.putString("parenturl", dirItem.parentPath);
        bundle.putLong("fileSize", dirItem.fileSize);
        bundle.putParcelable("HistItem", item);
        bundle.putBoolean("isLastPage", isLastPage());
        bundle.putBoolean("isBookmarkUpdate", bookmarkUpdated);
        message.setData(bundle);
        return message;
    }

    private void updateTopSpace(int mode, float ratio) {
        View view = contentLayout.findViewById(2131296675);
        // 0.15 and 0.3 are the largest ratios that still get a spacer in modes 0 and 3. For
        // example, 120‰ of a 2000 px page gives 240 px, plus 22 dp when the status bar is visible
        // and dual-page mode is off.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The spacer height is a permille share of the page height, capped at 300
        if (mode == 0 && ratio <= 0.15F) {
            // Clamping writes back to the field, so a value above 300 is lowered for good and not
            // just for this call.
            if (topSpacePermille > 300) {
                topSpacePermille = 300;
            }
            float share = topSpacePermille / 1000.0F;
            float height = getPageHeight() * share;
            layoutParams.height = (int) (!shouldUseDualPage(orientation) && !Utils.isStatusBarHidden(this) ? height + Utils.dpToPx(this, 22) : height);
        } else if (mode == 3 && ratio <= 0.3F) {
            if (topSpacePermille > 300) {
                topSpacePermille = 300;
            }
            float share = topSpacePermille / 1000.0F;
            float height = getPageHeight() * share;
            layoutParams.height = (int) (!shouldUseDualPage(orientation) && !Utils.isStatusBarHidden(this) ? height + Utils.dpToPx(this, 22) : height);
        } else {
            layoutParams.height = 0;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * For example, 4096 px at 612 xdpi scales by 490/612≈0.80 to about 3277 px. At 700 xdpi the
     * ratio of 0.7 is held at 0.8, giving 3276 px. Sizes under 2048 are returned unchanged.
     */
    private int scaleForDensity(int size) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Large sizes shrink on dense screens, to no less than 80 percent
        if (2048 <= size) {
            float xdpi = displayMetrics.xdpi;
            if (xdpi > 490.0F) {
                float ratio = 490.0F / xdpi;
                size = (int) (size * (0.8F > ratio ? 0.8F : ratio));
            }
        }
        return size;
    }
}
