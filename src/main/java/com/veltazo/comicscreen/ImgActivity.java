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
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import app.prefs2.StoragePaths;
import app.sort.ItemViewParams;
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
import java.util.concurrent.CountDownLatch;
import app.pdf.PdfHelper;
import dialog.HistoryBar;
import app.dialog.ExtractDialog;
import dialog.PageInfoDialog;
import app.dialog.ResultDialog;
import app.image.FitMode;
import app.image.AsyncImageLoader;
import app.prefs.EntryList;
import app.archive.ReaderConfig;
import app.prefs.RowLabel;
import model.PageRecord;
import model.ReaderState;
import model.ReadingSession;
import pager.PagerHost;
import pager.PagerView;
import app.reader.PageCache;
import app.dialog.ChoiceDialog;
import screen.ScreenHelper;
import util.AutoScroller;
import util.ReadTimer;
import org.opencv.android.Utils;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import com.shockwave.pdfium.PdfDocument;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import app.dialog.InfoEditDialog;
import app.dialog.PaddingDialog;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import app.prefs2.FileInfo;
import app.prefs2.FileObject;
import app.prefs2.ModeSelector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.image.ImageSizeReader;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.reader.PathUtils;
import app.archive.EntryTransformer;
import app.archive.SessionSource;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import core.Storage;
import com.veltazo.comicscreen.databinding.ActivityImgBinding;
import com.veltazo.comicscreen.ArchiveDownloader;
import util.NetworkHelper;
import android.os.Environment;
import android.os.StatFs;
import java.io.IOException;
import app.image.AvifHelper;
import app.image.ImageInfo;
import S4.ArchiveHandle;
import app.dialog.PageSnackbar;
import android.view.KeyEvent;
import android.view.ViewParent;
import androidx.core.view.ViewCompat;
import com.veltazo.widget.ImageScrollViewH;
import com.veltazo.widget.ImageScrollViewV;
import app.prefs2.FileMetadata;
import app.prefs.BaseDataPrefs;
import app.prefs.PropertyBag;
import app.dialog.PurchaseDialog;
import app.pdf.TileDrawable;
import app.image.AnimatedImageDrawable2;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.widget.SeekBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.veltazo.widget.ImageRecyclerView;
import java.text.SimpleDateFormat;
import app.prefs2.ExpiryTimer;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import com.veltazo.widget.ImageViewPager;
import com.veltazo.widget.LinearAdLayout;
import data.PageInfo;
import app.dialog.DisplaySettingsDialog;
import app.dialog.FilterOptionsDialog;
import reader.ViewerState;
import util.DialogHelper;
import app.archive.ResultBuilder;
import app.archive.ScreenUtils;
import android.content.Context;
import app.reader.AppContextHolder;
import app.reader.AppContext;
import archive.MenuDialogs;
import app.archive.UriOpener;
import app.dialog.RangeFilterDialog;
import app.dialog.KeyBindingDialog;
import app.dialog.DisplayOptionsDialog;
import androidx.viewpager.widget.PagerAdapter;
import app.prefs2.ImageRegion;
import app.prefs2.PageSize;
import app.image.PageOptions;
import app.image.DecodeOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import ads.AdListener;
import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import ads.LoadAdError;
import android.graphics.drawable.BitmapDrawable;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;
import filter.BitmapFilter;
import app.prefs2.Options;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import app.pdf.BitmapProcessor;
import render.PageRenderer;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import org.opencv.core.Size;
import app.archive.PdfPageDocument;
import zoom.ScaleChangeListener;
import android.os.Parcelable;
import android.os.SystemClock;
import java.util.HashMap;
import book.BookOptions;
import book.BookRecord;
import pager.PageViewAdapter;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import render.ProcessOptions;
import task.TaskQueue;
import ui.PanelController;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.content.SharedPreferences;
import android.widget.ProgressBar;
import app.prefs2.TaskExecutor;
import app.archive.ThumbnailLoader;
import app.prefs.CachedXmlStore;
import app.archive.HistoryDao;
import app.archive.BookmarkDao;
import app.archive.HostConnectionDao;
import app.archive.ThumbnailLoader2;
import app.archive.ArchivePageLoader;
import app.archive.ZipImageSource;
import app.archive.ColorPickerDialog;
import app.pdf.PdfCore;
import app.pdf.StreamCopier;
import app.pdf.RemotePdfSource;
import app.pdf.FolderCopier;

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
                activity.applyScrollContainer((ImagePhotoView) view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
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
                    activity.fitParentHeightSplit(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return;
                }
                activity.fitParentWidth(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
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
                activity.detectPageType(message.arg1);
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
    PageCache pageCache;
    boolean reverseLandscape;
    LinearLayout topMenuLayout;
    int tapZoneBottom;
    PageCache coverCache;
    int tapZoneCenter;
    private ConnectivityManager.NetworkCallback networkCallback;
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
    private AdRequest imageLoaderConfig;
    boolean menuShown;
    private ReadingSession readingSession;
    boolean seekTracking;
    PageRenderer pageRenderer;
    boolean pageTurnAnimation;
    PagerHost pagerHost;
    boolean scrollAnimating;
    public PagerView pagerView;
    boolean longPressed;
    DisplayImageOptions thumbnailRenderer;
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
    ReaderConfig readerSettings;
    MenuViewPager menuViewPager;
    private boolean settingsChanged;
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
    public int pageGap;
    ImageButton settingsButton;
    public int backgroundColor;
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
    Thread loaderThread;
    ImageButton closeButton;
    int paddingTop;
    boolean autoCrop;
    boolean seeking;
    int paddingRight;
    boolean scrolling;
    int paddingBottom;
    boolean invertColors;
    public SessionSource archiveSession;
    int scrollState;
    Button retryButton;
    int resumeMode;
    private LayoutListener layoutListener;
    ImageButton navButton;
    int saturation;
    int fitType;
    private GestureListener gestureListener;
    Animation navButtonAnimation;
    boolean customFit;
    AutoHideHandler autoHideHandler;
    ComicItem dirItem;
    int sharpness;
    boolean rightToLeft;
    ImageLoadHandler imageLoadHandler;
    ReaderState readerState;
    int colorTemperature;
    boolean verticalScroll;
    PageChangeHandler pageChangeHandler;
    Intent launchIntent;
    boolean orientationFixed;
    Handler pageLoadedHandler;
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
    ImageLoader bitmapPool = null;
    final app.sort.ImageLoadListener loadQueue = new app.sort.ImageLoadListener();
    boolean controlsShown = true;
    int selectedMenu = -1;
    boolean firstLayout = true;
    Set selectedPages = new HashSet<>();
    Set doubleSpreadPages = new HashSet<>();
    Set cropPages = new HashSet<>();
    private HashSet loadedPages = new HashSet<>();
    private HashSet failedPages = new HashSet<>();
    private HashSet decodedPages = new HashSet<>();
    private HashSet tappedPages = new HashSet<>();
    private HashSet rotatedPages = new HashSet<>();
    ReadTimer readTimer = new ReadTimer();
    int loadedCount = 0;
    /**
     * Synchronized because background load tasks add and remove entries while the UI thread reads
     * the set.
     */
    final Set activeTasks = Collections.synchronizedSet(new HashSet<>());
    int lastPosition = 0;
    private PageRecord pageRecord = new PageRecord();

    /**
     * Shows the saved history entries for this book in a bottom bar. Archives are matched by file
     * size. For folders, entries are matched by parent path and then sorted by the page each entry
     * maps to.
     */
    private void showPageListSheet() {
        FileInfo[] items;
        if (isArchive) {
            BookmarkDao db = BookmarkDao.open(this, false);
            items = db.getBookmarksByTypeAndSize(2, dirItem.id);
            // The database is closed before the bar opens, because the items are fully read into
            // an array by this point.
            db.close();
        } else {
            BookmarkDao db = BookmarkDao.open(this, false);
            items = db.getBookmarksByTypeAndParentPath(4, dirItem.category);
            db.close();
            for (int i = 0; i < items.length; i++) {
                FileInfo item = items[i];
                // Finds the page position for an entry's path, falling back to position 0 when the
                // path is not in the page map. Entries for missing files therefore sort as page 0.
                int position = pageMap.indexOfWithFallback(103, 109, item.author, 0);
                item.sampleRate = (Integer) pageMap.valueAt(position, 100);
                item.channels = pageEntries.size();
            }
            Arrays.sort(items, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo first, FileInfo second) {
                    // The subtraction cannot overflow here because both values are page indexes,
                    // so they are non-negative and small.
                    return first.sampleRate - second.sampleRate;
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
            public void onItemSelected(FileInfo item) {
                int labelIndex = item.frames;
                // A positive label index means the entry belongs to a labelled section, so the
                // label is opened at that page. Index 0 and below jump within the current list.
                if (labelIndex > 0) {
                    RowLabel label = (RowLabel) ImgActivity.this.labels.get(labelIndex);
                    label.index = item.sampleRate;
                    ImgActivity.this.applyFilterAndGo(label);
                    return;
                }
                ImgActivity.this.jumpToPage(item.sampleRate);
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
    final void openItem(FileMetadata entry, boolean quiet) {
        if (entry != null) {
            // For type 3 entries, the current book's first page is copied as its cover when no
            // cover file exists yet.
            if (entry.depth == 3) {
                coverCache.reset();
                if (!new File(dirItem.coverPath).exists()) {
                    FileUtils.copyFile((String) pageEntries.valueAt(0, 103), dirItem.coverPath);
                }
            }
            ItemViewParams loader = new ItemViewParams(readerPrefs, -1, dirItem.position);
            StoragePaths options = new StoragePaths(PathUtils.getThumbPath(this), PathUtils.getBookmarkPath(this), PathUtils.getUnzipPath(this), PathUtils.getSinglePath(this));
            final ComicItem item = new ComicItem(entry, true, this, loader, options);
            // Folders always start at their stored page index. Archives without a saved page (-1
            // or lower) open directly, while the rest follow resumeMode.
            if (!item.isContainer) {
                item.startPage = item.pageIndex;
                prepareItem(item);
                return;
            }
            if (item.pageIndex <= -1) {
                prepareItem(item);
                return;
            }
            int mode = resumeMode;
            // Mode 0 asks the user, mode 1 resumes, and mode 2 starts over. Any other value opens
            // nothing.
            if (mode == 0) {
                ResultDialog.ActionListener listener = new ResultDialog.ActionListener() {
                    @Override
                    public void onPositive() {
                        // Clears every saved-position field together; leaving one of them set
                        // would still resume part way through.
                        item.currentPage = -1;
                        item.pageText = null;
                        item.pageIndex = -1;
                        item.startPage = -1;
                        ImgActivity.this.prepareItem(item);
                    }

                    @Override
                    public void onNeutral() {
                        ImgActivity activity = ImgActivity.this;
                        activity.resumeMode = activity.readerSettings.zoomLevel;
                    }

                    @Override
                    public void onResume() {
                        ImgActivity.this.prepareItem(item);
                    }
                };
                new ResultDialog(this, 1, item, readerPrefs, bitmapRecycler, gestureRenderer, loadQueue, listener);
                return;
            }
            if (mode == 1) {
                prepareItem(item);
                return;
            }
            if (mode == 2) {
                item.currentPage = -1;
                item.pageText = null;
                item.pageIndex = -1;
                item.startPage = -1;
                prepareItem(item);
                return;
            }
        } else {
            Toast.makeText(this, 2131886383, 0).show();
            if (!quiet && !controlsShown) {
                setControlsVisible(Boolean.TRUE, pagerView.getCurrentItem());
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
    final void launchReader(ComicItem item) {
        Messenger listHandler = (Messenger) launchIntent.getParcelableExtra("ListHandler");
        Intent intent = new Intent(this, ImgActivity.class);
        if (!item.isContainer) {
            item.startPage = item.pageIndex;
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
    private void prepareItem(ComicItem item) {
        if (item.isContainer) {
            if (item.source == 1) {
                FileUtils.readLocalArchiveType(item);
                openPreparedItem(item);
            }
            if (item.source == 2) {
                new Thread(new ImgActivityDownloadTaskO(this, item)).start();
            }
            if (item.source == 5) {
                new Thread(new ImgActivityDownloadTaskP(this, item)).start();
            }
            if (item.source == 3) {
                new Thread(new ImgActivityCoverTask(this, item)).start();
            }
            if (item.source == 4) {
                FileUtils.readContentArchiveType(this, item);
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
        boolean light = FileUtils.isLightColor(color);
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
            pageRenderer = new PageRenderer();
        }
        pageRenderer.setFitMode(getFitMode());
        return pageRenderer;
    }

    /**
     * Format 3 and 2 archives are opened through dialogs that launch the reader on success. Format
     * 4 is fetched remotely first, and anything else launches at once.
     */
    final void openPreparedItem(final ComicItem item) {
        int format = item.archiveType;
        if (format == 3) {
            PdfHelper.openAsync(this, item, new PdfHelper.Callback() {
                @Override
                public void onSuccess() {
                    ImgActivity.this.launchReader(item);
                }

                @Override
                public void onFailure() {}
            });
            return;
        }
        if (format == 2) {
            try {
                ExtractDialog.ExtractCallback callback = new ExtractDialog.ExtractCallback() {
                    @Override
                    public void onFinished() {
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
                new ExtractDialog(this, item, callback);
                return;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Toast.makeText(this, 2131886336, 0).show();
                return;
            }
        }
        if (format == 4) {
            ImgActivityChoiceHandler handler = new ImgActivityChoiceHandler(this, item);
            ChoiceDialog.showChoice(item.source, item.filePath, item.fileName, item.id, handler);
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
                    int current = ScreenUtils.getOrientation(activity);
                    boolean reversed = ScreenUtils.isDisplayReversed(ImgActivity.this);
                    if (current == 1) {
                        ImgActivity.this.reversePortrait = ScreenUtils.isPortraitAndFlag(current, reversed);
                    }
                    if (current == 2) {
                        ImgActivity.this.reverseLandscape = ScreenUtils.isLandscapeAndFlag(current, reversed);
                    }
                    ImgActivity.this.orientation = current;
                }
                ImgActivity target = ImgActivity.this;
                if (!target.orientationFixed) {
                    if (ScreenUtils.isAutoRotateOn(target)) {
                        ImgActivity owner = ImgActivity.this;
                        ScreenUtils.setOrientationForMode(owner, owner.orientation);
                        return;
                    }
                    ImgActivity owner = ImgActivity.this;
                    ScreenUtils.applyOrientation(owner, owner.orientation, owner.reversePortrait, owner.reverseLandscape);
                }
            }
        };
        // The observer is registered with notifyForDescendants set to true, and it must be
        // unregistered when the activity is torn down, or it will keep the activity alive.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, rotationObserver);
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
    private Message buildResultMessage(FileInfo item) {
        Message message = new Message();
        message.what = pageMode;
        Bundle bundle = new Bundle();
        bundle.putBoolean("archivetf", dirItem.isContainer);
        bundle.putInt("storage", dirItem.source);
        bundle.putInt("listPosition", launchIntent.getIntExtra("ListPosition", 0));
        bundle.putString("parenturl", dirItem.category);
        bundle.putLong("fileSize", dirItem.id);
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
            layoutParams.height = (int) (!shouldUseDualPage(orientation) && !FileUtils.isStatusBarHidden(this) ? height + FileUtils.dpToPx(this, 22) : height);
        } else if (mode == 3 && ratio <= 0.3F) {
            if (topSpacePermille > 300) {
                topSpacePermille = 300;
            }
            float share = topSpacePermille / 1000.0F;
            float height = getPageHeight() * share;
            layoutParams.height = (int) (!shouldUseDualPage(orientation) && !FileUtils.isStatusBarHidden(this) ? height + FileUtils.dpToPx(this, 22) : height);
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

    LinearLayout bottomBar;
    int pageCount;
    int bookmarkIndex;
    int listIndex;
    ViewGroup contentGroup;
    private long lastSwitchTime;
    boolean doublePageMode;
    DisplayImageOptions imageCache;
    boolean isDoublePage;
    boolean frameBottomVisible;
    public PagerView pager;
    int pageNameType;
    DisplayImageOptions gestureRenderer;
    LinearLayout pageContainer;
    float contrast;
    LoadingProgressBar loadingBar;
    int currentMode;
    TextView pageIndicator;
    private boolean bookInfoChanged;
    SettingsStore appSettings;
    MenuStripAdapter pagerAdapter;
    boolean fitWidth;
    ImageButton grayButton;
    private float[] buttonBounds;
    int delaySeconds;
    boolean fitToScreen;
    ComicItem bookInfo;
    int modeIconId;
    ImageLoadHandler mainHandler2;
    boolean isHorizontal;
    PageChangeHandler messageHandler;
    private boolean isCreated = false;
    int viewMode = 0;
    boolean rotating = false;
    boolean animating = false;
    float animationOffset = 0.0F;
    EntryList rawPages = new EntryList();
    EntryList pageList = new EntryList();
    final MenuItemListener decodeListener = new MenuItemListener();
    final PdfFilterProcessor tileCallback = new PdfFilterProcessor();
    final ClickListener bitmapFilter = new ClickListener();
    AsyncImageLoader animator = null;
    com.nostra13.universalimageloader.core.ImageLoader bitmapRecycler = null;
    boolean isUiVisible = true;
    int pendingScrollPos = -1;
    private HashSet tappedSetC = new HashSet<>();
    private HashSet cachedPages = new HashSet<>();
    private HashSet clickDownTimes = new HashSet<>();
    EntryTransformer pageSorter = new EntryTransformer();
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
                        // The padding routines read the same two values under these names.
                        marginEnabled = animating;
                        marginRatio = animationOffset;

                        // MSG_OFF removes all padding and refreshes the pages. The menu icon shows
                        // listIndex when the padding flag is still set and bookmarkIndex when it
                        // is not.
                        if (msg.what == PaddingDialog.MSG_OFF) {
                            rotating = false;
                            pager.setPadding(0, 0, 0, 0);  // 여백제거
                            pageLoader.refreshAll();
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
                                applyScrollPadding();
                            }
                            pageLoader.refreshAll();
                        }

                        if (msg.what == PaddingDialog.MSG_CHANGED) {
                            rotating = true;
                            if (fitToScreen) {
                                applyPagePadding();
                            } else {
                                applyScrollPadding();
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

        setControlsVisible(false, pager.getCurrentItem());

        // After one second, close the drawer if it is still open
        pageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (detailFragment != null && detailFragment.isDrawerOpen()) {
                    detailFragment.openDrawer();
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
                                DiskCacheUtils.removeFromCache(dest, bitmapRecycler.getDiskCache());
                                DiskCacheUtils.removeFromCache(thumb, bitmapRecycler.getDiskCache());
                                bitmapRecycler.displayImage(thumb, getDetailFragment().thumbView, gestureRenderer);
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
                                appSettings.setTutorialComplete(true);
                                pageIndicator.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void c(com.getkeepsafe.taptargetview.b_2 target, boolean longClick) {
                                if (target == targets[0]) {
                                    setControlsVisible(false, pager.getCurrentItem());
                                }
                                if (target == targets[1]) {
                                    setControlsVisible(true, pager.getCurrentItem());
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
        bookDocument.stopSession(ReaderEngine, messageHandler);

        // In double-page mode the second page has its own session
        if (viewMode == 2) {
            int altEngine = (int) pageMap.valueAt(page, 110);
            if (altEngine != -1) {
                bookDocument.stopSession(altEngine, messageHandler);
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
                        pageLoader.setPaused(true);
                    } else {
                        applyPageDiff(hash, values[0]);
                    }
                }
            }
            // The file object is closed even when it was not measured.
            path.close();
        }
    }


    private void startPageSession(SessionSource loaderCb, int position) {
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
                showLinkSnackbar(url);
            } else if (page != null && page >= 0) {
                showJumpSnackbar(page);
            }
        }
    }

    private void startPageSessionSilently(SessionSource listener, int pageIndex) {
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

    /**
     * The options of one page load: the decoder finds the view as the extra, and the filters run
     * on the decoded bitmap with the view and the page's path.
     */
    private DisplayImageOptions pageOptions(final ImageAware aware, final String uri) {
        return new DisplayImageOptions.Builder().cloneFrom(imageCache).extraForDownloader(aware)
                .postProcessor(new com.nostra13.universalimageloader.core.process.BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return bitmapFilter.filterBitmap(bitmapFilter.prepareBitmap(bitmap), aware, uri);
                    }
                }).build();
    }

    private void createImageCaches() {
        // Page images skip both the memory and disk caches and go through tileCallback. The second
        // cache keeps images in memory at their exact size and is what the thumbnail display uses.
        DisplayImageOptions.Builder builder =
                new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new SimpleBitmapDisplayer());
        imageCache = builder.build();
        gestureRenderer =
                new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(true)
                        .cacheOnDisk(false)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .considerExifParams(true)
                        .build();

    }

    private void initImageLoaders() {
        // AsyncImageLoader is created only on API 28 and later, so animator stays null on older
        // devices.
        if (Build.VERSION.SDK_INT >= 28) {
            animator = new AsyncImageLoader(new FrameTransformer());
        }

        bitmapRecycler = ImageLoader.getInstance();

    }


    private void loadPageDrawable(PdfPageDocument loader, ImageView holder, int position, DecodeOptions callback) {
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
        holder.setImageDrawable(loader.createPageDrawable(this, pager.getView(), holder, position, mode, callback, decodeListener, tileCallback));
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
                ((PdfPageDocument) bookDocument).renderPageToFile(ImgActivity.this, pageType, view, handler);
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

    private void postPageDrawable(PdfPageDocument loader, ImageView holder, int position, DecodeOptions callback) {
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

        loader.postPageDrawable(this, pager.getView(), holder, position, mode, callback, decodeListener, tileCallback);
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

    private void restartPageSession(SessionSource loaderCb, int position) {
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
    LinearLayout buttonPanel;
    LinearLayout navPanel;
    boolean reverseTapZones;
    ViewGroup controlsView;
    private ContentObserver settingsObserver;
    private ActivityResultLauncher<Intent> openLauncher;
    public int pageGapColor;
    int orientationMode;
    PageAdapter pageAdapter;
    private int lastOrientation;
    private Uri contentUri;
    LinearLayout menuLayout;
    private int callPageMode;
    private boolean isFlagLightUpdated;
    private boolean isNextBtn;
    private int launchCount;
    private long lastLaunchTime;
    private boolean ratingShown;
    SettingsStore readerPrefs;
    MenuViewPager menuPager;
    MenuPagerAdapter menuPagerAdapter;
    private int volumeKeyMode;
    private int tapZoneMode;
    private boolean premiumUser;
    private boolean confirmOnExit;
    int loaderType;
    private boolean autoHideMenu;
    int sourceType;
    private boolean skipRecentDialog;
    int totalPages;
    private boolean rememberPosition;
    int startOffset;
    private float[] tapZoneBounds;
    int pageNo;
    int targetPage;
    int scrollPosition;
    int targetOffset;
    boolean fullScreen;
    float scrollOffset;
    boolean dualPage;
    Thread loadThread;
    boolean showStatusBar;
    boolean showNavigationBar;
    boolean customBrightness;
    public PdfCore archiveReader;
    int animationSpeed;
    ImageButton cancelButton;
    int fitMode;
    private TouchHandler touchHandler;
    boolean continuousMode;
    Options host;
    boolean horizontalScroll;
    MenuController menuController;
    private boolean stopped = false;
    private boolean released = false;
    boolean showFileName = false;
    boolean showBattery = false;
    boolean marginEnabled = false;
    float marginRatio = 0.0F;
    String fileSizeText = null;
    boolean isDirectOpen = false;
    EntryList pageInfoList = new EntryList();
    private HashSet loadingPages = new HashSet<>();
    private HashSet queuedPages = new HashSet<>();
    int pendingCount = 0;
    int retryCount = 0;

    private static class AutoHideHandler extends Handler {
        /**
         * A weak reference lets a queued message outlive the activity without holding it in
         * memory; a collected activity makes the message a no-op.
         */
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
            // While the controls are showing, this message hides them; otherwise it shows them,
            // unless the retry button is visible.
            if (activity.isUiVisible) {
                activity.setControlsVisible(Boolean.FALSE, activity.pager.getCurrentItem());
                return;
            }
            if (activity.retryButton.getVisibility() == View.VISIBLE) {
                return;
            }
            activity.setControlsVisible(Boolean.TRUE, activity.pager.getCurrentItem());
        }
    }

    private void initViewer(Bundle bundle) {
        isCreated = true;
        callPageMode = launchIntent.getIntExtra("callPageMode", -999);
        isFlagLightUpdated = launchIntent.getBooleanExtra("is_flag_light_updated", false);
        isNextBtn = launchIntent.getBooleanExtra("isNextBtn", false);
        // On a fresh launch the book comes from the intent; when recreated, it comes from the
        // saved state.
        if (bundle == null) {
            this.bookInfo = (ComicItem) launchIntent.getParcelableExtra("ListDirItem");
        } else {
            this.bookInfo = (ComicItem) bundle.getParcelable("ListDirItem");
        }
        dirItem = bookInfo;
        if (this.bookInfo.source == 3) {
            HostConnectionDao hostDb = HostConnectionDao.open(this, false);
            host = hostDb.getHost(this.bookInfo.position);
            hostDb.close();
        }
        BaseDataPrefs prefs = new BaseDataPrefs(this);
        SettingsStore store = new SettingsStore(this);
        launchCount = prefs.getLaunchCount();
        // No setting keeps a launch time, a shown rating prompt, a volume key mode or an exit
        // confirmation; these stay at their defaults.
        lastLaunchTime = 0L;
        ratingShown = false;
        keepScreenOn = store.getSystemLightKeep();
        volumeKeyMode = 0;
        tapZoneMode = store.getMenuPagekeyType();
        premiumUser = prefs.isInappUser();
        confirmOnExit = false;
        autoHideMenu = store.getMenuImgFullscreen();
        skipRecentDialog = store.getMenuImgResumeType() != 0;
        rememberPosition = store.getMenuRecentFile();
        tapZoneBounds = prefs.getInappMenuRect();
        ReaderConfig settings = readerSettings = new ReaderConfig(this, launchIntent, 1);
        setTheme(FileUtils.getThemeDialogStyle(this, (readerPrefs = appSettings = new SettingsStore(this)).getSystemTheme()));
        loadThemeIcons();
        // Dual page is resolved against the orientation mode and written back into the settings as
        // well, so both copies agree.
        boolean resolvedDualPage = settings.forcedOrientation = Storage.resolveDualPage(this, 1, settings.forcedOrientation, settings.orientationMode);
        bookId2 = rootPath = settings.prefKey;
        fullScreen = settings.showPageNumber;
        dualPage = resolvedDualPage;
        showStatusBar = settings.showProgress;
        showNavigationBar = settings.twoPage;
        cutoutPortrait = portraitCutout = settings.smoothScroll;
        cutoutLandscape = landscapeCutout = settings.showBattery;
        animationSpeed = settings.zoomLevel;
        invertColors = settings.nightMode;
        customBrightness = settings.flipHorizontal;
        brightnessLevel = settings.flipMode;
        nextPageKeys = settings.bookmarks;
        prevPageKeys = settings.highlights;
        firstPageKeys = settings.notes;
        lastPageKeys = settings.tags;
        menuKeys = settings.favorites;
        fitToWidth = settings.wrapText;
        isDoublePage = settings.smoothFonts;
        fitWidth = settings.useCustomFont;
        doublePageMode = settings.showCover;
        pageSpacing = settings.pageGap;
        frameBottomVisible = settings.invertTap;
        frameLeftGravity = settings.loopPages;
        brightness = settings.scaleFactor;
        contrast = layoutOffset = settings.volume;
        autoCrop = settings.tapSound;
        lastScrollPos = settings.padding;
        fitMode = settings.rotationMode;
        orientSensorEnabled = settings.forcePortrait;
        orientSensorLock = sensorLocked = settings.sensorLock;
        reversePortrait = settings.reversePortrait;
        reverseLandscape = settings.reverseLandscape;
        orientation = settings.orientation;
        backgroundColor = settings.animationStyle;
        reverseTapZones = settings.useFullscreen;
        cropEnabled = settings.showSpine;
        showFileName = settings.trackReading;
        showBattery = settings.autoSave;
        adjustValues = cropBounds = settings.margins;
        pageGap = settings.columnWidth;
        pageGapColor = settings.maxWidth;
        keepScale = keepZoom = isFlipped = settings.volumeKeyScroll;
        currentScale = settings.scrollSpeed;
        orientationMode = settings.orientationMode;
        continuousMode = directionPager = settings.immersive;
        rightToLeft = directionRight = leftToRight = settings.showStatusBar;
        horizontalScroll = directionVertical = settings.showNavBar;
        isGrayscale = grayscale = settings.tapEnabled;
        contrastEnabled = settings.invertColors;
        upscaleEnabled = colorOverlayEnabled = settings.autoBright;
        upscaleMode = settings.highlightColor;
        sharpenEnabled = applyFilter = settings.bold;
        sharpenLevel = settings.textAlign;
        invertEnabled = filterEnabled = settings.hyphenation;
        nightEnabled = nightTintOn = settings.indentFirst;
        nightLevel = nightTintLevel = settings.paddingTop;
        marginEnabled = peekEnabled = settings.keepTitle;
        marginRatio = peekRatio = settings.dimAmount;
        colorFilter = settings.columns;
        doubleTapScale = settings.columnGap;
        ComicItem book = this.bookInfo;
        bookId = bookTitle = book.fileName;
        folderPath = chapterTitle = book.filePath;
        chapterKey = book.folderPath;
        fileSizeText = String.valueOf(book.id);
        ComicItem listItem = this.bookInfo;
        totalPages = listItem.totalPages;
        startOffset = 0;
        pageNo = listItem.pageIndex;
        scrollPosition = listItem.rating;
        scrollOffset = listItem.progress;
        isArchive = isDirectOpen = listItem.isContainer;
        viewMode2 = loaderType = listItem.archiveType;
        storageType = layoutMode = sourceType = listItem.source;
        // On recreation, books from source types 2, 5 and 3 are not restored and the activity just
        // finishes.
        if (bundle != null) {
            FileInfo history = (FileInfo) bundle.getParcelable("HistItem");
            int type = sourceType;
            if (type == 2 || type == 5 || type == 3) {
                finish();
                return;
            }
            // Direct opens take page count and position from the saved history item; other opens
            // prefer a saved page number and otherwise, for source type 1, look the page up by
            // title and path in the current sort order.
            if (isDirectOpen) {
                totalPages = history.channels;
                pageNo = history.sampleRate;
                scrollPosition = history.volume;
                scrollOffset = history.ratio;
            } else {
                if (bundle.containsKey("page_no")) {
                    pageNo = bundle.getInt("page_no", -1);
                } else if (sourceType == 1) {
                    pageNo = FileUtils.findLocalIndex(this, history.author, history.title, readerPrefs.getMenuListSort());
                }
                scrollPosition = history.volume;
                scrollOffset = history.ratio;
            }
        }
        setContentView((pageStore = ActivityImgBinding.inflate(getLayoutInflater())).getRoot());
        AppContextHolder.init(this);
        createImageCaches();
        initImageLoaders();
        ScreenUtils.setScreenBrightness(this, settings.flipHorizontal, settings.flipMode);
        initWindow();
        setupToolbar();
        setupTouchHandling();
        menuLayout = (LinearLayout) findViewByResId(2131296630);
        menuPager = (MenuViewPager) findViewByResId(2131296631);
        initMenuPager();
        applyFitMode(continuousMode, rightToLeft);
        adBannerHelper = new AdBannerHelper(this);
        bottomMenuController = new GestureListener(this);
        touchHandler = new TouchHandler(this);
        autoHideHandler = new AutoHideHandler(this);
        mainHandler2 = imageLoadHandler = new ImageLoadHandler(this);
        messageHandler = pageChangeHandler = new PageChangeHandler(this);
        contentLayout = (LinearLayout) findViewByResId(2131296672);
        rootLayout = (CoordinatorLayout) findViewByResId(2131296628);
        pageIndicator = (TextView) findViewByResId(2131296632);
        pageSeekBar = (ImageSeekBar) findViewByResId(2131296627);
        seekContainer = (LinearLayout) findViewByResId(2131296626);
        ScreenUtils.setOrientationForMode(this, orientationMode);
        setupSeekBar(pageSeekBar);
        // The helper init and keep-screen-on step only run for users who are not premium.
        if (!premiumUser) {
            adBannerHelper.loadAdForScreen();
            if (keepScreenOn) {
                ScreenUtils.keepScreenOn(this, keepScreenOn);
            }
        }
        retryButton = actionButton = (Button) findViewByResId(2131296606);
        cancelButton = closeButton = navButton = (ImageButton) findViewByResId(2131296607);
        // The chapter drawer's container, shown while the drawer is open, over the pages.
        bottomBar = pageContainer = (LinearLayout) findViewByResId(2131296614);
        buttonPanel = (LinearLayout) findViewByResId(R.id.menu_buttons);
        navPanel = leftPanel = (LinearLayout) findViewByResId(2131296610);
        controlsView = (ViewGroup) rootLayout.findViewById(R.id.layout_menukey_overlay);
        leftLabel = (TextView) controlsView.findViewById(R.id.menukey_left_label);
        pageNumberText = (TextView) controlsView.findViewById(R.id.menukey_right_label);
        // The right-hand button turns to the next page; setUpright turns the row round when pages run leftward.
        bindMinusButton(leftLabel);
        bindPlusButton(pageNumberText);
        thumbSpineContainer = (LinearLayout) findViewByResId(R.id.thumb_spine_container);
        pageNumberView = (TextView) findViewByResId(R.id.tutorial_msg);
        pageNumberView.setVisibility(appSettings.isMsgTutorialActive() ? View.VISIBLE : View.GONE);
        updateRetryButton();
        setupBottomControls();
        initNavPanel();
        controlsView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // When the starting page should be hidden, the menu and content are hidden and a
        // placeholder shows in their place until loading ends.
        if (shouldHideContent(pageNo)) {
            menuLayout.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.GONE);
            showPlaceholder();
        }
        (loaderThread = loadThread = new Thread(new Runnable() {
            private void finishLoad(int messageRes) {
                // Results from the load thread are handed to the main looper; a zero resource id
                // means success and calls onPagesLoaded, any other id is shown as a toast and the
                // activity finishes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int res = messageRes;
                        if (res == 0) {
                            ImgActivity.this.onPagesLoaded();
                            return;
                        }
                        Toast.makeText(ImgActivity.this, res, Toast.LENGTH_SHORT).show();
                        ImgActivity.this.finish();
                    }
                });
            }

            private void startDownload() {
                Runnable openDownloaded = new Runnable() {
                    @Override
                    public void run() {
                        loadDownloaded();
                    }
                };
                NetworkHelper.ConfirmCallback downloadCallback = new NetworkHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The download needs about five times the file size in free space.
                        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                        // The free-space check compares five times the file size against free
                        // bytes on external storage; with a 100 MB file, at least 500 MB must be
                        // free or the activity shows a message and finishes before any download
                        // starts.
                        if (ImgActivity.this.bookInfo.id * 5L > fs.getFreeBytes()) {
                            Toast.makeText(ImgActivity.this, 2131886322, Toast.LENGTH_SHORT).show();
                            ImgActivity.this.finish();
                            return;
                        }
                        ArchiveDownloader.Listener listener = new ArchiveDownloader.Listener() {
                            @Override
                            public void onComplete() {
                                openDownloaded.run();
                            }

                            @Override
                            public void onCancel() {
                                ImgActivity.this.finish();
                            }
                        };
                        ImgActivity activity;
                        ComicItem item;
                        new ArchiveDownloader(activity = ImgActivity.this, activity.rootPath, (item = activity.bookInfo).source, item.id, item.filePath,
                                item.folder, item.fileName, activity.readerPrefs.getMenuCharset(), listener);
                    }

                    @Override
                    public void onCancel() {
                        ImgActivity.this.finish();
                    }
                };
                // This is posted to the main looper because the confirmation dialog, toasts and
                // finish() must run on the UI thread, while the caller runs on the load thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ImgActivity activity;
                        // Download reuse comes first: an existing downloaded file has its modified
                        // time bumped and is opened at once with no prompt, and only when neither
                        // it nor a cache file exists is the user asked to confirm.
                        File file = new File(ArchiveDownloader.getDownloadPath(activity = ImgActivity.this, activity.bookInfo.id));
                        ImgActivity activity1 = ImgActivity.this;
                        File cacheFile = Storage.getCacheFile(activity1, activity1.bookInfo.id);
                        if (file.exists()) {
                            file.setLastModified(System.currentTimeMillis());
                            openDownloaded.run();
                            return;
                        }
                        // An existing cache file, or loader type 4, skips the confirmation prompt
                        // and goes straight to the free-space check and download.
                        if (cacheFile.exists()) {
                            downloadCallback.onConfirm();
                            return;
                        }
                        if (ImgActivity.this.bookInfo.archiveType == 4) {
                            downloadCallback.onConfirm();
                            return;
                        }
                        new NetworkHelper().confirmDownload(ImgActivity.this, downloadCallback);
                    }
                });
            }

            private void loadFromCache() {
                ImgActivity.this.bookDocument = new ThumbnailLoader2();
                ImgActivity activity = ImgActivity.this;
                SessionSource loader = activity.bookDocument;
                int source = activity.sourceType;
                ComicItem item = activity.bookInfo;
                loader.openSession(source, item.filePath, item.folder, item.id, item.folderPath, activity.rootPath, 1, true, activity.activeTasks);
                ImgActivity.this.loadFileEntries();
                // An empty page list is reported as a failure instead of opening a viewer with no
                // pages.
                finishLoad(ImgActivity.this.pageList.size() == 0 ? 2131886315 : 0);
            }

            private void loadDownloaded() {
                ImgActivity activity = ImgActivity.this;
                // After a download the book is treated as source type 1, and the options menu is
                // rebuilt so it reflects that new source.
                activity.storageType = activity.layoutMode = activity.sourceType = 1;
                activity.invalidateOptionsMenu();
                ImgActivity.this.bookDocument = new ThumbnailLoader2();
                ImgActivity activity1 = ImgActivity.this;
                SessionSource loader = activity1.bookDocument;
                int source = activity1.sourceType;
                ComicItem item = activity1.bookInfo;
                loader.openSession(source, item.filePath, item.folder, item.id, item.folderPath, activity1.rootPath, 1, true, activity1.activeTasks);
                ImgActivity activity2 = ImgActivity.this;
                String downloadPath = ArchiveDownloader.getDownloadPath(activity2, activity2.bookInfo.id);
                // Pages are collected from the download path rather than the book's own path, so
                // the list reflects the downloaded copy.
                ImgActivity.this.loadFolderEntries(downloadPath);
                finishLoad(ImgActivity.this.pageList.size() == 0 ? 2131886317 : 0);
            }

            @Override
            public void run() {
                ImgActivity activity = ImgActivity.this;
                // Only direct opens pick a loader by loader type; every other open reads pages
                // through the cache loader.
                if (activity.isDirectOpen) {
                    ComicItem item = activity.bookInfo;
                    int loader = item.archiveType;
                    int messageRes = 2131886317;
                    if (loader == 1) {
                        activity.bookDocument = new ZipImageSource();
                    } else if (loader == 2) {
                        activity.bookDocument = new ArchivePageLoader();
                    } else {
                        // Loader type 4 always goes through the download path, and any loader type
                        // other than 1 to 4 ends the load with a failure message.
                        if (loader != 3) {
                            if (loader == 4) {
                                startDownload();
                                return;
                            }
                            finishLoad(2131886317);
                            return;
                        }
                        // Source type picks the archive reader; a source type outside 1 to 5
                        // leaves archiveReader unset, and the null pointer exception that follows
                        // is caught below and reported as a failure.
                        try {
                            int source = item.source;
                            if (source == 1) {
                                activity.archiveReader = new PdfCore(item.filePath);
                            } else if (source == 2) {
                                activity.archiveReader = new StreamCopier(item.filePath);
                            } else if (source == 5) {
                                activity.archiveReader = new RemotePdfSource(item.filePath);
                            } else if (source == 3) {
                                activity.archiveReader = new FolderCopier(item.filePath, item.id);
                            } else if (source == 4) {
                                Uri uri = Uri.parse(item.folder);
                                ImgActivity.this.archiveReader = new PdfCore(uri);
                            }
                            ImgActivity activity1 = ImgActivity.this;
                            String charset = activity1.readerPrefs.getMenuCharset();
                            if (charset != null) {
                                activity1.archiveReader.setPassword(charset);
                            }
                            ImgActivity activity2 = ImgActivity.this;
                            activity2.archiveReader.open(activity2, activity2.bookInfo.source, 1);
                            ImgActivity.this.archiveReader.readEntries();
                            ImgActivity activity3 = ImgActivity.this;
                            activity3.bookDocument = new PdfPageDocument(activity3.archiveReader);
                            ImgActivity activity4 = ImgActivity.this;
                            // The page change handler is cleared once an archive has been opened,
                            // so no page messages are delivered through it for archive reading.
                            activity4.pageChangeHandler = null;
                            int openedSource = activity4.bookInfo.source;
                            // For source types 2, 5 and 3 the loading bar is hidden when the first
                            // page arrives, and since the callback may fire on any thread it is
                            // done on the main looper.
                            if (openedSource == 2 || openedSource == 5 || openedSource == 3) {
                                ((PdfPageDocument) activity4.bookDocument).setListener(new PdfPageDocument.TaskListener() {
                                    @Override
                                    public void onTaskDone() {
                                        if (Looper.myLooper() == Looper.getMainLooper()) {
                                            ImgActivity.this.loadingBar.setVisibility(View.GONE);
                                            return;
                                        }
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImgActivity.this.loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                            }
                        } catch (NullPointerException | IOException | SecurityException e2) {
                            e2.printStackTrace();
                            finishLoad(2131886315);
                            return;
                        }
                    }
                    ImgActivity activity1 = ImgActivity.this;
                    SessionSource pages = activity1.bookDocument;
                    int source = activity1.sourceType;
                    ComicItem item1 = activity1.bookInfo;
                    int result = pages.openSession(source, item1.filePath, item1.folder, item1.id, item1.folderPath, item1.tag, 1, true, activity1.activeTasks);
                    // An encrypted ZIP whose pages the book's password doesn't open asks for it (the
                    // dialog keeps it in the book's tag) and opens again; a wrong one ends the load.
                    if (result == 0 && pages instanceof ZipImageSource && pages.isBusy() && !pages.isReady()) {
                        result = askPassword() ? pages.openSession(source, item1.filePath, item1.folder, item1.id, item1.folderPath, item1.tag, 1, true, activity1.activeTasks) : R.string.msg_cant_open_zip_file;
                        if (result == 0 && !pages.isReady()) {
                            result = R.string.msg_cant_open_zip_file;
                        }
                    }
                    // A failed load of a source type 3 book deletes its cached data, so the next
                    // attempt does not reuse a partial cache.
                    if (result != 0) {
                        ImgActivity activity2 = ImgActivity.this;
                        ComicItem item2 = activity2.bookInfo;
                        if (item2.source == 3) {
                            FileUtils.deleteCache(activity2, item2.id);
                        }
                    }
                    if (result == 0) {
                        ImgActivity activity2 = ImgActivity.this;
                        String charset = activity2.readerPrefs.getMenuCharset();
                        if (charset != null) {
                            activity2.bookDocument.setCharset(charset);
                        }
                        // The preparation thread runs its own looper so the helper's handler has a
                        // queue; join blocks the load thread until that looper quits, and an
                        // interrupt only logs and carries on.
                        if (ImgActivity.this.bookDocument.needsPreparation()) {
                            // Preparation runs on its own looper thread; wait for it to end.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    Handler handler = new Handler();
                                    NetworkHelper helper = new NetworkHelper();
                                    ImgActivity activity = ImgActivity.this;
                                    helper.prepare(activity, activity.bookDocument, activity.bookInfo, handler);
                                    Looper.loop();
                                }
                            });
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                        }
                        ImgActivity.this.applyLoaderSettings();
                        // Loaders that need a full download switch to the download flow here, and
                        // finishLoad is then called by that flow instead.
                        if (ImgActivity.this.bookDocument.needsDownload()) {
                            startDownload();
                            return;
                        }
                        // messageRes starts as the failure id, so a successful load that yields an
                        // empty page list is still reported as a failure.
                        if (ImgActivity.this.pageList.size() != 0) {
                            messageRes = result;
                        }
                    } else {
                        messageRes = result;
                    }
                    finishLoad(messageRes);
                    return;
                }
                loadFromCache();
            }
        })).setDaemon(true);
        loadThread.start();
        applyFlipState(rightToLeft);
        initDisplay();
    }

    /** Asks the book's password on the main thread and waits for the answer; false when cancelled. */
    private boolean askPassword() {
        final CountDownLatch answered = new CountDownLatch(1);
        final boolean[] confirmed = new boolean[1];
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ColorPickerDialog().show(ImgActivity.this, bookInfo, new ColorPickerDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        confirmed[0] = true;
                        answered.countDown();
                    }

                    @Override
                    public void onCancel() {
                        answered.countDown();
                    }
                });
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            return false;
        }
        return confirmed[0];
    }

    private void applyScrollPadding() {
        // Half of the margin goes on each side of the scroll axis; with a width of 1000 and a
        // ratio of 0.1, each side gets 50 pixels, and the layout is then redone at its current
        // position.
        if (horizontalScroll) {
            int margin = (int) (pager.getMeasuredWidth() * marginRatio);
            View viewRecycler = pager.getViewRecycler();
            int halfMargin = margin / 2;
            viewRecycler.setPadding(halfMargin, 0, halfMargin, 0);
            pager.setPosition(pager.getCurrentItem(), pager.getCurrentItemOffset());
            return;
        }
        int margin = (int) (pager.getMeasuredHeight() * marginRatio);
        View viewRecycler = pager.getViewRecycler();
        int halfMargin = margin / 2;
        viewRecycler.setPadding(0, halfMargin, 0, halfMargin);
        pager.setPosition(pager.getCurrentItem(), pager.getCurrentItemOffset());
    }

    private final void autoConnect() {
        // Only a book from a stored host connects, with that host's user id and password.
        boolean enabled = host != null;
        String user = enabled ? host.lastError : null;
        String password = enabled ? host.sourceId : null;
        if (enabled) {
            new NetworkHelper().connect(this, user, password);
        }
    }

    private void resizeParent(View view, int width, int height) {
        View parent = (View) view.getParent();
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        // The parent width is the page scaled to fit the pager height, less the margin share when
        // margins are on; with a height of 2000 and a ratio of 0.1, pages fit 1800 pixels.
        layoutParams.width = FileUtils.fitSize(width, height, Integer.MAX_VALUE,
                marginEnabled ? (int) (pager.getMeasuredHeight() - pager.getMeasuredHeight() * marginRatio) : pager.getMeasuredHeight()).getWidth();
        parent.setLayoutParams(layoutParams);
    }

    private void applyPagePadding() {
        int margin = (int) (pager.getMeasuredWidth() * marginRatio);
        // Attribute 106 gives the side of the current page; the full margin goes on one edge, and
        // which edge depends on reading direction and on whether the side is 0.
        int side = (Integer) pageMap.valueAt(pager.getCurrentItem(), 106);
        if (rightToLeft) {
            if (side != 1 && side != 0) {
                pager.setPadding(margin, 0, 0, 0);
                return;
            }
            pager.setPadding(0, 0, margin, 0);
            return;
        }
        if (side != 2 && side != 0) {
            pager.setPadding(margin, 0, 0, 0);
            return;
        }
        pager.setPadding(0, 0, margin, 0);
    }

    Handler mainHandler;
    int currentOrientation;
    SettingsStore viewerConfig;
    boolean autoSplitMode;
    private ContentObserver contentObserver;
    public PageViewAdapter pageLoader;
    private int launchSource;
    SettingsStore viewerOptions;
    private boolean bookmarked;
    private int layoutWidth;
    private int layoutHeight;
    int[] pageOrder;
    private boolean favorite;
    ImageButton prevBookButton;
    int storageType;
    int chapterIndex;
    int activeIconRes;
    int sortOrder;
    ImageButton nextBookButton;
    int fitIconPortraitFlip;
    ImageButton lockButton;
    int fitIconFitXY;
    boolean menuOpen;
    int fitIconPortraitFlipAlt;
    boolean fullscreen;
    int heightValue;
    int centerIconRes;
    ImageButton viewModeButton;
    int filterMode;
    Animation fadeAnimation;
    int bottomInset;
    boolean leftToRight;
    ArchiveHandle archiveHandle;
    int modeIconOverride;
    ImageListFragment detailFragment;
    int splitMode = 0;
    float currentScale = 1.0F;
    boolean pageLockEnabled = false;
    int pageLockState = 0;
    boolean peekEnabled = false;
    float peekRatio = 0.0F;
    String folderPath = null;
    String bookId = null;
    String pathPrefix = null;
    String rootPath = null;
    public SessionSource bookDocument = null;
    EntryList entryList = new EntryList();
    ArrayList chapterList = new ArrayList<>();
    /**
     * Synchronized because indices may be added from a loading thread while the UI thread reads
     * them; boxed Integer page indices.
     */
    final Set availablePages = activeTasks;
    private ModeSelector halfTracker = new ModeSelector();

    // Returns 2 for animated images on API 28+, 1 when a custom decoder is needed, otherwise 0.
    private int detectImageType(String path) {
        FileObject imageFile = new FileObject(path);
        if (!imageFile.isReadable()) {
            return 0;
        }
        ImageInfo info = ImageSizeReader.getImageInfo(imageFile);
        // A zero size or unknown format falls through to 0 and leaves the file open, as do the
        // early returns for types 1 and 2.
        if (info.mimeType != null && info.width != 0) {
            if (needsCustomDecoder(imageFile, info)) {
                return 1;
            }
            int sdk = Build.VERSION.SDK_INT;
            // Animated types are reported only on API 28 and up; on older releases such files are
            // handled as type 0.
            if (sdk >= 28 && info.mimeType.toLowerCase().endsWith("gif")) {
                return 2;
            }
            if (sdk >= 28 && info.mimeType.toLowerCase().endsWith("webp") && ImageSizeReader.isAnimatedWebp(imageFile)) {
                return 2;
            }
            if (sdk >= 28 && info.mimeType.toLowerCase().endsWith("avif") && AvifHelper.isAvifFile(imageFile)) {
                return 2;
            }
            imageFile.close();
        }
        return 0;
    }

    private void fitParentWidth(View view, int width, int height) {
        View parent = (View) view.getParent();
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        // Width comes from fitting the image to the pager height, reduced by the peek share when
        // peeking. Example: height 2000 with peekRatio 0.25 leaves 1500 to fit into.
        layoutParams.width = FileUtils.fitSize(width, height, Integer.MAX_VALUE,
                peekEnabled ? (int) (pager.getMeasuredHeight() - pager.getMeasuredHeight() * peekRatio) : pager.getMeasuredHeight()).getWidth();
        parent.setLayoutParams(layoutParams);
    }

    private void ensureAdapter() {
        // A ViewPager host and a RecyclerView host need different adapter types; an adapter is
        // created only when the current one is of the wrong kind.
        if (pager instanceof ViewPager) {
            if (!(pageLoader instanceof ImagePagerAdapter)) {
                PageViewAdapter loader = pageLoader = new ImagePagerAdapter(pageNames);
                pager.setAdapter(loader.getAdapter());
                pageLoader.setLooping(true);
                setupPageListener((ImageViewPager) pager.getViewPager());
            }
            return;
        }
        if (!(pageLoader instanceof PageAdapter)) {
            PageViewAdapter loader = pageLoader = new PageAdapter(pageNames);
            pager.setAdapter(loader.getItemRecycler());
            pageLoader.setLooping(true);
            setupPageList((ImageRecyclerView) pager.getViewRecycler());
        }
        // The recycler setup is refreshed on every call, even when the adapter is kept.
        setupGridSpan((ImageRecyclerView) pager.getViewRecycler());
    }

    private void fitParentHeight(View view, int width, int height) {
        View parent = (View) view.getParent();
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        int available;
        if (peekEnabled) {
            available = (int) (pager.getMeasuredWidth() - pager.getMeasuredWidth() * peekRatio);
        } else {
            available = pager.getMeasuredWidth();
        }
        // In split mode 2 a portrait page gets half the width, because two pages share the screen.
        layoutParams.height = FileUtils.fitSize(width, height, splitMode == 2 && width <= height ? available / 2 : available, Integer.MAX_VALUE).getHeight();
        parent.setLayoutParams(layoutParams);
    }

    private void resetAdapter(int position, float offset) {
        if (pager instanceof ViewPager) {
            // The ViewPager path sets the position before marking the loader ready and refreshing,
            // while the recycler path marks it ready first. Keep each order as it is when changing
            // either path.
            PageViewAdapter loader = pageLoader = new ImagePagerAdapter(pageNames);
            pager.setAdapter(loader.getAdapter());
            pager.setPosition(position, offset);
            pageLoader.setLooping(true);
            pageLoader.refreshAll();
            setupPageListener((ImageViewPager) pager.getViewPager());
            return;
        }
        PageViewAdapter loader = pageLoader = new PageAdapter(pageNames);
        pager.setAdapter(loader.getItemRecycler());
        setupGridSpan((ImageRecyclerView) pager.getViewRecycler());
        pageLoader.setLooping(true);
        pager.setPosition(position, offset);
        setupPageList((ImageRecyclerView) pager.getViewRecycler());
    }

    private void fitParentHeightSplit(View view, int width, int height) {
        View parent = (View) view.getParent();
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        int available;
        if (peekEnabled) {
            available = (int) (pager.getMeasuredWidth() - pager.getMeasuredWidth() * peekRatio);
        } else {
            available = pager.getMeasuredWidth();
        }
        int mode = splitMode;
        // Mode 1 halves a landscape image's width, since only one half is shown. Mode 2 halves the
        // space a portrait image gets, since two sit side by side.
        if (mode == 1 && width > height) {
            width /= 2;
        } else if (mode == 2 && width <= height) {
            available /= 2;
        }
        layoutParams.height = FileUtils.fitSize(width, height, available, Integer.MAX_VALUE).getHeight();
        parent.setLayoutParams(layoutParams);
    }

    private void refreshPages(int mode, int position, float offset) {
        refreshPagesWhenReady(mode, position, offset, -1);
    }

    private void clearImageTags(ImageView view) {
        view.setTag(2131297204, null);
        view.setTag(2131297205, null);
        view.setTag(2131297202, null);
        view.setTag(2131297201, null);
        view.setTag(2131297203, null);
    }

    private void applyScrollContainer(ImageView view, int width, int height) {
        if (view != null) {
            ViewParent parent = view.getParent();
            boolean portrait = isPortrait(currentOrientation);
            int mode = fitMode;
            if (mode == 0 && portrait) {
                // In fit mode 0 in portrait, only images more than twice as tall as wide get a
                // vertical scroller. Example: 1000x2500 is wrapped, 1000x1800 is not.
                if (height > width * 2 && !(parent instanceof ImageScrollViewV)) {
                    LinearLayout layout = (LinearLayout) parent;
                    ImageScrollViewV scrollView = new ImageScrollViewV(this);
                    attachScrollView(layout, scrollView, view);
                    if (height > 15000) {
                        scrollView.setVerticalScrollBarEnabled(true);
                    }
                    // The cap keeps 65% of the scaled height. Example: view width 1000 and image
                    // 1000x3000 give 1950.
                    view.setMaxHeight(view.getWidth() * height / width * 65 / 100);
                }
            } else if (mode == 1 && !portrait) {
                if (!(parent instanceof ImageScrollViewH)
                        && (float) height / width < (float) view.getMeasuredHeight() / view.getMeasuredWidth()) {
                    attachHorizontalView((LinearLayout) parent, new ImageScrollViewH(this), view);
                }
            } else if (mode == 2 && portrait && !(parent instanceof ImageScrollViewV)
                    && (float) height / width > (float) view.getMeasuredHeight() / view.getMeasuredWidth()) {
                LinearLayout layout = (LinearLayout) parent;
                ImageScrollViewV scrollView = new ImageScrollViewV(this);
                attachScrollView(layout, scrollView, view);
                if (height > 15000) {
                    scrollView.setVerticalScrollBarEnabled(true);
                }
            }
            ViewParent container = view.getParent();
            if (fitMode == 1) {
                ViewParent outer = container.getParent();
                if (container instanceof ImageScrollViewH) {
                    int currentItem = pager.getCurrentItem();
                    int tagValue = (Integer) view.getTag();
                    // Tags above 100000 carry an offset of 100000 and are reduced to the page
                    // index before comparing. A page behind the current item is scrolled to its
                    // far end, 66 being FOCUS_RIGHT.
                    if (currentItem > (tagValue > 100000 ? tagValue - 100000 : tagValue) && !keepZoom) {
                        ImageScrollViewH scrollView = (ImageScrollViewH) container;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(66);
                            }
                        });
                    }
                } else if (outer instanceof ImageScrollViewH) {
                    int currentItem = pager.getCurrentItem();
                    int tagValue = (Integer) view.getTag();
                    if (currentItem > (tagValue > 100000 ? tagValue - 100000 : tagValue)) {
                        ImageScrollViewH scrollView = (ImageScrollViewH) outer;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(66);
                            }
                        });
                    }
                }
            }
            if (container instanceof ImageScrollViewV) {
                View verticalScroll = (ImageScrollViewV) container;
                // Right-to-left reading is shown by turning the view 180 degrees. For vertical
                // scrolling the scroller is turned instead of the image.
                if (!leftToRight) {
                    verticalScroll.setRotation(180.0F);
                }
                // Zoom is restored in a post so the scroller has laid out its child first; this
                // branch then returns early.
                if (keepZoom && currentScale > 1.0F) {
                    verticalScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            ImgActivity.this.resetZoomForPhoto((ImagePhotoView) view);
                        }
                    });
                    return;
                }
            } else if (container instanceof ImageScrollViewH) {
                if (!leftToRight) {
                    view.setRotation(180.0F);
                }
                if (keepZoom && currentScale > 1.0F) {
                    ((View) container).post(new Runnable() {
                        @Override
                        public void run() {
                            ImgActivity.this.resetZoomForPhoto((ImagePhotoView) view);
                        }
                    });
                    return;
                }
            } else {
                if (!leftToRight) {
                    view.setRotation(180.0F);
                }
                if (keepZoom && currentScale > 1.0F) {
                    resetZoomForPhoto((ImagePhotoView) view);
                }
            }
        }
    }

    private void refreshPagesKeepingHalf(int mode, int position, float offset) {
        int shift;
        // Only split modes 1 and 2 take part in half tracking. Mode 2 records which half was
        // showing, and mode 1 later uses that record to pick the matching half's offset.
        if (!pageMap.isEmpty() && pageLoader != null && (mode == 1 || mode == 2)) {
            int page = (Integer) pageMap.valueAt(position, 100);
            int half = (Integer) pageMap.valueAt(position, 106);
            if (mode == 1) {
                shift = halfTracker.resolve(page, leftToRight);
            } else {
                if (mode == 2) {
                    halfTracker.remember(page, half);
                }
                shift = 0;
            }
        } else {
            shift = 0;
        }
        refreshPagesWhenReady(mode, position, offset, shift);
    }

    // Ctrl+Shift shortcuts for page navigation.
    private boolean handleShortcut(KeyEvent event) {
        // 0x1000 is META_CTRL_ON and 1 is META_SHIFT_ON; both must be held. Key codes
        // 42/44/50/92/93 are N, P, V, PAGE_UP and PAGE_DOWN.
        boolean ctrl = (event.getMetaState() & 0x1000) != 0;
        boolean shift = (event.getMetaState() & 1) != 0;
        if (ctrl && shift) {
            int keyCode = event.getKeyCode();
            if (keyCode == 42) {
                scrollNext(false);
                return true;
            }
            if (keyCode == 44) {
                scrollPrevious(false);
                return true;
            }
            if (keyCode == 50) {
                View button = this.viewModeButton;
                if (button != null) {
                    button.performClick();
                }
                return true;
            }
            if (keyCode == 92) {
                scrollNext(true);
                return true;
            }
            if (keyCode == 93) {
                scrollPrevious(true);
                return true;
            }
        }
        return false;
    }

    // Applies the refresh now, or keeps it in a handler until the page list is ready.
    private void refreshPagesWhenReady(int mode, int position, float offset, int shift) {
        // When there is no page map or loader yet, only the last requested refresh is kept. It
        // runs when something sends a message to mainHandler; a later call replaces the handler.
        if (!pageMap.isEmpty() && pageLoader != null) {
            applyPageRefresh(mode, position, offset, shift);
            return;
        }
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                ImgActivity.this.applyPageRefresh(mode, position, offset, shift);
            }
        };
    }

    /** Page jump: the page number typed, 1 to the page count; the snackbar then offers the way back. */
    private void showJumpDialog() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("1 - " + pageCount);
        new AlertDialog.Builder(this).setTitle("Page jump").setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int page;
                        try {
                            page = Math.max(1, Math.min(Integer.parseInt(input.getText().toString()), pageCount)) - 1;
                        } catch (NumberFormatException e) {
                            return;
                        }
                        showJumpSnackbar(page);
                        jumpToPage(findPosition(page, 0));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showJumpSnackbar(int page) {
        // Records the page and scroll offset before the jump, so the back button can return there.
        int previousPage = (Integer) pageMap.valueAt(pager.getCurrentItem(), 100);
        float previousOffset = pager.getCurrentItemOffset();
        PageSnackbar snackbar = PageSnackbar.make((FrameLayout) findViewByResId(2131296605), -2);
        Runnable dismissTask = new Runnable() {
            @Override
            public void run() {
                snackbar.dismiss();
            }
        };
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.getView().removeCallbacks(dismissTask);
                snackbar.dismiss();
            }
        };
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.getView().removeCallbacks(dismissTask);
                int position = ImgActivity.this.findPosition(previousPage, 0);
                ImgActivity.this.pager.setPosition(position, previousOffset);
            }
        };
        View.OnClickListener jumpListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.getView().removeCallbacks(dismissTask);
                int position = ImgActivity.this.findPosition(page, 0);
                ImgActivity.this.pager.setPosition(position, 0.0F);
            }
        };
        snackbar.setButtons(closeListener, backListener);
        snackbar.setAction("P. " + String.valueOf(page + 1), jumpListener);
        snackbar.getView().setBackgroundColor(Color.parseColor("#77000000"));
        // Closes on its own after 4.5 s unless a button press removes the pending dismiss first.
        snackbar.getView().postDelayed(dismissTask, 4500L);
        snackbar.getView().setFitsSystemWindows(false);
        ViewCompat.setOnApplyWindowInsetsListener(snackbar.getView(), null);
        snackbar.show();
    }

    private void applyPageRefresh(int mode, int position, float offset, int shift) {
        // Column 100 holds the page number. The target position is looked up again because the
        // page list may have been rebuilt with a different number of entries.
        int page = (Integer) pageMap.valueAt(position, 100);
        rememberPage(page);
        int target = findPosition(page, shift);
        // Prepares the neighbours of the target, and two pages each way when peeking shows
        // adjacent pages.
        loadPage(target - 1);
        loadPage(target);
        loadPage(target + 1);
        if (peekEnabled) {
            loadPage(target + 2);
            loadPage(target - 2);
        }
        pageLoader.setPageUrls(pageNames);
        pageLoader.refreshAll();
        pager.setPosition(target, offset);
        syncSeekBar(target);
        updatePageLabel(target);
        // When the target equals the requested position, no page change happens, so the shown and
        // selected callbacks are called here directly.
        if (position == target) {
            updatePageIndicator(target);
            updatePageLabel(target);
        }
        if (hasPageListPanel()) {
            detailFragment.reloadItems();
        }
    }

    private void showLinkSnackbar(String url) {
        PageSnackbar snackbar = PageSnackbar.make((FrameLayout) findViewByResId(2131296605), -2);
        Runnable dismissTask = new Runnable() {
            @Override
            public void run() {
                snackbar.dismiss();
            }
        };
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                // The link is opened only when some activity can handle the VIEW intent, which
                // avoids an ActivityNotFoundException.
                if (intent.resolveActivity(ImgActivity.this.getPackageManager()) != null) {
                    ImgActivity.this.startActivity(intent);
                }
            }
        };
        snackbar.setLinkAction(String.valueOf(url), openListener);
        snackbar.getView().setBackgroundColor(Color.parseColor("#77000000"));
        snackbar.getView().postDelayed(dismissTask, 3000L);
        snackbar.getView().setFitsSystemWindows(false);
        ViewCompat.setOnApplyWindowInsetsListener(snackbar.getView(), null);
        snackbar.show();
    }

    private void rebuildPages(int direction) {
        PageViewAdapter loader = pageLoader;
        if (loader != null && loader.isPaused()) {
            regroupPages(direction);
            // Pending changes are applied from the current item, or else the whole list is
            // replaced and every item notified.
            if (pageLoader.getCurrentPage() > 0) {
                pageLoader.onPageScrolled(pager.getCurrentItem(), pageLoader.getCurrentPage());
            } else {
                pageLoader.setPageUrls(pageNames);
                pageLoader.notifyDataSetChanged();
            }
            pageLoader.setPaused(false);
        }
    }

    private void regroupPages(int direction) {
        if (splitMode != 0) {
            int currentItem = pager.getCurrentItem();
            Integer page = (Integer) pageMap.valueAt(currentItem, 101);
            int pageValue = page;
            int mode = splitMode;
            int target = 0;
            if (mode == 1) {
                Integer half = (Integer) pageMap.valueAt(currentItem, 106);
                // Split mode 1 first looks for the same page and half. If that fails, it falls
                // back to the first entry of that page.
                int found = (pageMap = pageSorter.expandEntries(rawPages, leftToRight)).indexOfPair(101, page, 106, half, -1);
                target = found == -1 ? pageMap.indexOfValue(101, page, 0) : found;
            } else if (mode == 2) {
                if (direction == 2) {
                    pageMap = pageSorter.mergeEntriesAfter(rawPages, pageMap, pageValue, currentItem);
                } else {
                    // Pairing is rebuilt only for direction 1 or 2; any other direction leaves the
                    // pages unchanged.
                    if (direction != 1) {
                        return;
                    }
                    pageMap = pageSorter.mergeEntriesBefore(rawPages, pageMap, pageValue, currentItem);
                }
                target = pageMap.indexOfWithFallback(101, 108, page, 0);
            }
            // pageNames and pageCount must be kept in step with pageMap after every regrouping.
            pageCount = (pageNames = pageMap.getPaths()).length;
            if (currentItem != target) {
                pageLoader.setCurrentPage(target);
            }
        }
    }

    private void loadFileEntries() {
        String prefix = folderPath + "/";
        pathPrefix = prefix;
        int type = storageType;
        if (type == 1) {
            rootPath = prefix;
        } else if (type == 4) {
            rootPath = prefix;
        } else {
            rootPath = bookInfo.folderPath;
        }
        if (launchSource == 11) {
            bookTitle = launchIntent.getStringExtra("searchWord");
        } else {
            bookTitle = new File(bookInfo.filePath).getName();
        }
        ArrayList list = launchIntent.hasExtra("singleLists") ? launchIntent.getStringArrayListExtra("singleLists") : null;
        // A failed load keeps the previous entryList, and layout continues with it.
        try {
            String directory = bookInfo.category + "/";
            String name = bookInfo.fileName;
            pageList = entryList = ((ThumbnailLoader2) bookDocument).buildItems(this, directory, name, readerPrefs.getMenuListSort(), sortOrder, PathUtils.getThumbPath(this), list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateEntries(entryList, sortOrder, splitMode, peekEnabled);
        rawPages = entryList.cloneAll();
        int typeAfterLoad = storageType;
        // For storage types 1 and 4 every entry is marked available at once; other types are left
        // to be filled elsewhere.
        if (typeAfterLoad == 1 || typeAfterLoad == 4) {
            for (int i = 0; i < entryList.size(); i++) {
                availablePages.add(i);
            }
        }
    }

    /**
     * Synchronized because pageNames and pageMap are replaced here and may be updated from outside
     * the UI thread.
     */
    private synchronized void updateSplitPages(int id, int value) {
        int mode = splitMode;
        if (mode != 0) {
            int index = 0;
            if (mode == 1) {
                String[] oldNames = pageNames.clone();
                String[] newNames = (pageMap = pageSorter.expandEntries(rawPages, leftToRight)).getPaths();
                pageNames = newNames;
                pageCount = newNames.length;
                pageLoader.setPageUrls(newNames);
                int max = Math.max(oldNames.length, pageNames.length);
                // Notify from the first page whose name changed.
                for (; index < max; index++) {
                    String oldName = "";
                    String newName = "";
                    if (index < oldNames.length) {
                        oldName = oldNames[index];
                    }
                    String[] names = pageNames;
                    if (index < names.length) {
                        newName = names[index];
                    }
                    if (oldName.length() != newName.length() || !oldName.equals(newName)) {
                        pageLoader.getItemRecycler().notifyItemChanged(index);
                        return;
                    }
                }
                return;
            }
            if (mode == 2) {
                // In mode 2 only the one entry whose column 104 matches id gets its column 105
                // updated.
                int position = pageMap.indexOfValue(104, id, 0);
                pageMap.setValueAt(position, 105, value);
                pageLoader.getItemRecycler().notifyItemChanged(position);
            }
        }
    }

    private void loadFolderEntries(String folder) {
        ComicItem info = this.bookInfo;
        chapterIndex = info.startPage;
        bookTitle = info.fileName;
        pathPrefix = folder + "/";
        rootPath = folder;
        EntryList entries = pageList = entryList = ((ThumbnailLoader2) bookDocument).listDirectory(folder);
        chapterList = pageSorter.buildSections(bookTitle, entries);
        boolean exists = CachedXmlStore.getFileFor(this, bookId).exists();
        int index = 0;
        if (exists) {
            String string = CachedXmlStore.getInstance(this, bookId).getString("page_arrys17", null);
            // A saved page order is used only when its length matches the current entry count;
            // otherwise the folder order stays.
            if (string != null && (pageOrder = FileUtils.getDigitsFromString(string, 0)).length == entryList.size()) {
                pageList = entryList = pageSorter.setTypes(entryList, pageOrder);
                messageHandler = null;
            }
        }
        updateEntries(entryList, sortOrder, splitMode, peekEnabled);
        int chapter = chapterIndex;
        // Chapter 0 and -1 both mean the whole book, and are stored as 0.
        if (chapter != -1 && chapter != 0) {
            String chapterPath = String.valueOf(((RowLabel) chapterList.get(chapter)).title);
            rawPages = pageSorter.filterByTag(entryList, chapterPath);
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    ImgActivity activity = ImgActivity.this;
                    activity.toolbar.setSubtitle(activity.formatSubtitle(chapterPath));
                }
            });
        } else {
            chapterIndex = 0;
            rawPages = entryList.cloneAll();
        }
        for (; index < entryList.size(); index++) {
            availablePages.add(index);
        }
    }

    private void onDisplayChanged() {
        PagerView view = pager;
        if (view instanceof RecyclerView) {
            view.getViewRecycler().stopScroll();
        }
        // While the display changes, the page lock drops to state 1 and goes back to 2 after two
        // seconds.
        if (pageLockEnabled && pageLockState == 2) {
            pageLockState = 1;
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImgActivity.this.pageLockState = 2;
                }
            }, 2000L);
        }
        // With auto split, portrait uses mode 1 (split one page into halves) and landscape uses
        // mode 2 (two pages side by side).
        if (autoSplitMode) {
            if (isPortrait(currentOrientation)) {
                splitMode = 1;
            } else {
                splitMode = 2;
            }
            refreshPagesKeepingHalf(splitMode, pager.getCurrentItem(), pager.getCurrentItemOffset());
        } else {
            PageViewAdapter loader = pageLoader;
            if (loader != null) {
                loader.refreshAll();
            }
        }
        refreshLayout();
    }

    private PageCache settings;
    int pageCountValue;

    boolean isFirstLoad;

    int currentIndex;

    private boolean isCreated2 = false;
    TextView leftLabel;
    LinearLayout thumbSpineContainer;

    /**
     * Moves the seek bar to the raw page shown at a display position. This only runs in grid mode.
     * The range is 0 to rawPages.size()-1 because the bar works in raw pages, not display
     * positions, which can be fewer once pages are paired.
     */
    public void syncSeekBar(int pageIndex) {
        if (!gridMode) {
            return;
        }
        int page = (Integer) pageMap.valueAt(pageIndex, 101);
        int last = rawPages.size() - 1;
        pageSeekBar.setMax(last);
        pageSeekBar.setProgress(page);
    }

    public void setupSeekBar(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar2, int i, boolean z) {
                // Only user drags scroll the thumbnail strip. Progress set from code, as in
                // syncSeekBar, must not scroll back and cause a loop.
                if (z) {
                    getControlsFragment().scrollToPosition(i, ImgActivity.this.getPageWidth());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar2) {
                // Makes the bottom bar visible (0 is View.VISIBLE) while the thumb is dragged.
                thumbSpineContainer.setVisibility(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar2) {
                // Scrolls again on release, so the final position is applied even if the last
                // change callback was skipped.
                getControlsFragment().scrollToPosition(seekBar2.getProgress(), getPageWidth());
                // The bar works in raw pages; the pager shows the position that holds the page.
                jumpToPage(pageMap.indexOfWithFallback(101, 108, seekBar2.getProgress(), 0));
            }
        });
        // A set up bar follows the pages: syncSeekBar gives it their range and the shown one.
        gridMode = true;
    }

    /**
     * Configuration orientation 2 is landscape, which maps to type 1. Portrait and undefined both
     * give 2.
     */
    public int getOrientationType() {
        if (getResources().getConfiguration().orientation == 2) {
            return 1;
        }
        return 2;
    }

    /**
     * Sizes the controls as a fraction of the view. Types 0 and 3 set the label heights from the
     * page height, type 1 sets the controls width, and type 2 sets each label to half the scaled
     * width. For example, width 1080 with offset 0.5 gives each label 270. Nothing changes when
     * status is false or for any other type.
     */
    public void resizeLayoutForOffset(boolean status, int typ, float offset) {
        if (status) {
            ViewGroup.LayoutParams labelParams;
            if (typ == 0) {
                int height = (int) (((float) getPageHeight()) * offset);
                labelParams = leftLabel.getLayoutParams();
                labelParams.height = height;
                leftLabel.setLayoutParams(labelParams);

                ViewGroup.LayoutParams numberParams = pageNumberText.getLayoutParams();
                numberParams.height = height;
                pageNumberText.setLayoutParams(numberParams);

                updateTopSpace(typ, offset);
            } else if (typ == 1) {
                int width = (int) (((float) getPageWidth()) * offset);
                ViewGroup.LayoutParams params = controlsView.getLayoutParams();
                params.width = width;
                controlsView.setLayoutParams(params);
            } else {
                if (typ == 2) {
                    int width = (int) (((float) getPageWidth()) * offset) / 2;
                    ViewGroup.LayoutParams leftParams = leftLabel.getLayoutParams();
                    leftParams.width = width;
                    leftLabel.setLayoutParams(leftParams);

                    ViewGroup.LayoutParams rightParams = pageNumberText.getLayoutParams();
                    rightParams.width = width;
                    pageNumberText.setLayoutParams(rightParams);
                } else if (typ == 3) {
                    int height = (int) (((float) getPageHeight()) * offset) / 2;
                    ViewGroup.LayoutParams labelParams2 = leftLabel.getLayoutParams();
                    labelParams2.height = height;
                    leftLabel.setLayoutParams(labelParams2);

                    ViewGroup.LayoutParams numberParams2 = pageNumberText.getLayoutParams();
                    numberParams2.height = height;
                    pageNumberText.setLayoutParams(numberParams2);

                    updateTopSpace(typ, offset);
                }
            }
        }
    }

    /**
     * Persists the current page and, when shouldSend is true, reports it to the list screen. An
     * empty FileInfo comes back without saving when no pages are loaded, because the pager has no
     * current item to read.
     */
    public FileInfo reportCurrentPage(boolean shouldSend, boolean isSingleSpread) {
        if (this.pageCount == 0) {
            return new FileInfo();
        }
        int curItem = this.pager.getCurrentItem();

        final FileInfo pageInfo = createPageInfo(curItem, this.pager.getCurrentItemOffset());

        // For archiveType 3 the save is deferred until notifyPageView posts to this main-looper
        // Handler, so it runs after the page view has been notified. Every other type saves at
        // once.
        if (this.bookInfo.archiveType == 3) {
            Handler h = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    settings.savePage(isArchive, isFirstLoad, pageInfo);
                }
            };
            notifyPageView(curItem, this.pager.getView(), h);
        } else {
            settings.savePage(this.isArchive, this.isFirstLoad, pageInfo);
        }

        if (shouldSend) {
            Message outMsg = buildResultMessage(pageInfo);
            // arg1 carries the single-spread flag as 1 or 0 for the receiver.
            outMsg.arg1 = isSingleSpread ? 1 : 0;
            // A Messenger passed in the launch intent takes precedence. Without one, the message
            // goes through settings.sendMessage instead. A failed remote send is only logged, and
            // the page has already been saved by then.
            Messenger replyTo = launchIntent.getParcelableExtra("ListHandler");
            if (replyTo != null) {
                try {
                    replyTo.send(outMsg);
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            } else {
                settings.sendMessage(outMsg);
            }
        }
        return pageInfo;
    }

    private GestureListener bottomMenuController;
    boolean immersive;
    boolean flipState;

    private boolean adsEnabled2;

    boolean reverseLayout;

    int layoutMode;

    int pageSpacing;
    ImageButton modeButton;

    int invertIcon;

    int viewMode2;

    ThumbnailFragment controlsFragment;

    LinearLayout seekContainer;

    public void ensureStorageAccess(boolean permit, final Runnable cb) {
        new PurchaseDialog(this, chkLauncher, new PurchaseDialog.PurchaseListener() {
            @Override
            public void onConfirm() {
                if (permit) {
                    recreate();
                }
            }

            @Override
            public void onRetry() {
                BaseDataPrefs paySettings = new BaseDataPrefs(ImgActivity.this);
                adsEnabled2 = paySettings.isInappUser();

                refreshDisplayState();

                if (!adsEnabled2) {
                    adBannerHelper.loadAdForScreen();
                }
                if (adsEnabled2) {
                    adBannerHelper.removeAdBanner();
                    bottomMenuController.refreshInterstitial(0);
                    ImageListFragment fragment = detailFragment;
                    if (fragment != null) {
                        fragment.releaseAd();
                    }
                }
                Runnable runnable = cb;
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    public void startLoading() {
        // Layout modes 2 and 5 wait 700 ms before loading. The others post on the next frame.
        final int loadInterval = layoutMode == 2 || layoutMode == 5 ? 700 : 0;
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Layout mode 3 and viewMode2 2 load on one thread, which keeps pages in order.
                // Otherwise one thread is used per available core.
                int threadCount = layoutMode != 3 && viewMode2 != 2 ? Runtime.getRuntime().availableProcessors() : 1;

                PageLoadTask task = new PageLoadTask(threadCount);
                task.prepareProgress();
                task.loadThenNotify(() -> task.runPending());
            }
        }, (long) loadInterval);
    }

    /**
     * Builds the "first-last / total" text for continuous scrolling. Positions that are only
     * partly visible fill in when no item is fully visible (-1). A range is shown only when more
     * than one item is on screen.
     */
    public void updatePageText(int posa) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) pager.getViewRecycler().getLayoutManager();
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (first == -1) {
            first = firstVisible;
        }
        if (last == -1) {
            last = lastVisible;
        }
        String pageText;
        // With a single visible item this falls back to posa, clamped to the last entry, so a
        // stale position past the end still shows a page.
        if (firstVisible != -1 && first < last) {
            int pageNumStart = ((Integer) pageMap.valueAt(first, 101)).intValue() + 1;
            int pageNumEnd = ((Integer) pageMap.valueAt(last, 101)).intValue() + 1;
            String startText = String.valueOf(pageNumStart);
            String endText = String.valueOf(pageNumEnd);
            // In split mode (viewMode 1), side 1 appends " L" and side 2 appends " R", marking
            // which half of a wide page is shown.
            if (viewMode == 1) {
                int startSide = (Integer) pageMap.valueAt(first, 106);
                if (startSide == 1) {
                    startText = startText + " L";
                }
                if (startSide == 2) {
                    startText = startText + " R";
                }
                int endSide = (Integer) pageMap.valueAt(last, 106);
                if (endSide == 1) {
                    endText = endText + " L";
                }
                if (endSide == 2) {
                    endText = endText + " R";
                }
            }
            pageText = startText + "-" + endText;
        } else {
            if (posa >= pageMap.size()) {
                posa = pageMap.size() - 1;
            }
            int displayPage = ((Integer) pageMap.valueAt(posa, 101)).intValue() + 1;
            String progressText = String.valueOf(displayPage);
            if (viewMode == 1) {
                int singleSide = (Integer) pageMap.valueAt(posa, 106);
                if (singleSide == 1) {
                    progressText = progressText + " L";
                }
                if (singleSide == 2) {
                    progressText = progressText + " R";
                }
            }
            pageText = progressText;
        }
        // The padding spaces are part of the label style. The total counts raw pages, not display
        // entries.
        final String finalText = " " + pageText + " / " + String.valueOf(rawPages.size()) + " ";
        // setText is posted because this can run off the main thread.
        pageIndicator.post(new Runnable() {
            @Override
            public void run() {
                pageIndicator.setText(finalText);
            }
        });
    }

    /**
     * Paged mode updates the label directly. Scroll mode waits until the pager has laid out, so
     * the visible range reflects the new position.
     */
    public void updatePageIndicator(final int pos) {
        if (fitToScreen) {
            updatePageLabel(pos);
        } else {
            pager.getView().post(new Runnable() {
                @Override
                public void run() {
                    updatePageText(pos);
                }
            });
        }
    }

    /**
     * Returns quietly when pos is outside pageMap, as can happen during a rebuild.
     */
    public void updatePageLabel(int pos) {
        if (pageMap.size() < pos + 1) {
            return;
        }
        String pageText = String.valueOf(((Integer) pageMap.valueAt(pos, 101)).intValue() + 1);
        int i = viewMode;
        if (i == 1) {
            int side = (Integer) pageMap.valueAt(pos, 106);
            if (side == 1) {
                pageText = pageText + " L";
            }
            if (side == 2) {
                pageText = pageText + " R";
            }
        } else if (i == 2) {
            // In spread mode, ENTRY_SIZE holds the partner page, or -1 when the page is shown
            // alone. flipState decides which of the two numbers is written first.
            int secondPage = (Integer) pageMap.valueAt(pos, 108);
            if (secondPage != -1) {
                if (flipState) {
                    pageText = pageText + "," + String.valueOf(secondPage + 1);
                } else {
                    pageText = String.valueOf(secondPage + 1) + "," + pageText;
                }
            }
        }
        pageIndicator.setText(" " + pageText + " / " + rawPages.size() + " ");
    }

    /**
     * Lazily adds the thumbnail fragment. The commit is followed by an immediate execute so the
     * fragment exists before the caller uses it. A seek bar rotated 180 degrees means a reversed
     * strip.
     */
    public ThumbnailFragment getControlsFragment() {
        if (this.controlsFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ThumbnailFragment thumbSpine = ThumbnailFragment.newInstance(this.pageSeekBar.getRotation() == 180.0f);
            this.controlsFragment = thumbSpine;
            transaction.replace(R.id.thumb_spine_container, thumbSpine);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        return this.controlsFragment;
    }

    /**
     * Swaps the seek bar for one with another theme style. Rotation, range, progress, padding and
     * layout params are copied across, and the new bar takes index 0, where the old bar is
     * expected to have been. Callers must use the returned instance, because listeners are not
     * carried over.
     */
    private ImageSeekBar replaceSeekBar(boolean status, int templateRes, LinearLayout bar, ImageSeekBar seekBar) {
        LinearLayout.LayoutParams sourceParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
        float rotation = seekBar.getRotation();
        int max = seekBar.getMax();
        int progress = seekBar.getProgress();
        int leftPad = seekBar.getPaddingLeft();
        int topPad = seekBar.getPaddingTop();
        int rightPad = seekBar.getPaddingRight();
        int bottomPad = seekBar.getPaddingBottom();
        ImageSeekBar newSeekBar = new ImageSeekBar(new ContextThemeWrapper(this, templateRes));
        newSeekBar.setCurrentStyle(templateRes);
        newSeekBar.setRotation(rotation);
        newSeekBar.setMax(max);
        newSeekBar.setProgress(progress);
        newSeekBar.setPadding(leftPad, topPad, rightPad, bottomPad);
        bar.removeView(seekBar);
        bar.addView(newSeekBar, 0, sourceParams);
        return newSeekBar;
    }

    /**
     * With a chapter list, this steps to the next chapter or shows the last-chapter toast. Without
     * one, it asks the browser for the next file for the book's source. Sources 2, 5 and 3 look up
     * in a background task, whose handler then calls openDirectory on the main thread.
     */
    public void goToNextChapter(boolean reopenMode) {
        if (this.currentIndex > 0) {
            if (this.chapterList.size() <= this.currentIndex + 1) {
                Toast.makeText(this, (int) R.string.lastChapter, Toast.LENGTH_SHORT).show();
            } else {
                nextButton.clearAnimation();
                applyFilter((RowLabel) chapterList.get(this.currentIndex + 1));
            }
            // Unless reopening or auto-advancing, the current item is reopened. This also happens
            // after the last-chapter toast.
            if (!reopenMode && !autoAdvance) {
                openChapterAt(Boolean.TRUE, this.pager.getCurrentItem());
                return;
            }
            return;
        }
        int news = bookInfo.source;
        if (this.isArchive) {
            if (news == 1) {
                FileBrowser finder = new FileBrowser();
                openDirectory(finder.findNextInLocalFolder(this, bookInfo.category, appSettings.getMenuListSort(), bookId), reopenMode);
            } else if (news == 2) {
                new Thread(new ImgActivityLoadTaskG(this, reopenMode)).start();
            } else if (news == 5) {
                new Thread(new ImgActivityLoadTaskH(this, reopenMode)).start();
            } else if (news == 3) {
                new Thread(new ImgActivityLoadTaskI(this, reopenMode)).start();
            } else if (news == 4) {
                FileBrowser finder = new FileBrowser();
                openDirectory(finder.findNextInMediaFolder(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
            }
        } else if (news == 1) {
            FileBrowser finder = new FileBrowser();
            openDirectory(finder.findFirstInParentFolder(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
        } else if (news == 2) {
            new Thread(new ImgActivityLoadTaskJ(this, reopenMode)).start();
        } else if (news == 5) {
            new Thread(new ImgActivityLoadTaskK(this, reopenMode)).start();
        } else if (news == 3) {
            new Thread(new ImgActivityLoadTaskL(this, reopenMode)).start();
        } else if (news == 4) {
            FileBrowser finder = new FileBrowser();
            openDirectory(finder.findFirstInMediaSubfolder(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
        }
    }

    private static final int ENTRY_PAGE_POS = 100;
    private static final int ENTRY_PAGE_COUNT = 103;
    private static final int ENTRY_ORIG_POS = 101;
    private static final int ENTRY_SORT_IDX = 107;
    private static final int ENTRY_SIZE = 108;
    private static final int ENTRY_ORIG_IDX = 109;
    private static final int ENTRY_SIDE_INFO = 106;
    private static final int ENTRY_TILE_COUNT = 105;

    /**
     * Builds the record that is persisted for a display position. pageIndex indexes pageMap, not
     * the raw page list, and must be inside pageMap or valueAt fails.
     */
    public FileInfo createPageInfo(int pageIndex, float offset) {
        FileInfo newEntry = new FileInfo();

        if (isArchive) {
            String now = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
            // ENTRY_ORIG_POS is zero-based, so +1 gives the number shown to the user. For example,
            // stored 4 is saved as page 5.
            int displayPage = (Integer) pageMap.valueAt(pageIndex, ENTRY_ORIG_POS) + 1;
            int originalPos = (Integer) pageMap.valueAt(pageIndex, ENTRY_PAGE_POS);
            int sideInfo = (Integer) pageMap.valueAt(pageIndex, ENTRY_SIDE_INFO);
            String layoutText = (String) pageMap.valueAt(pageIndex, ENTRY_PAGE_COUNT);

            String currentPath = null;
            // currentIndex above 0 means a chapter list is in use, and its label is stored as the
            // file name. Otherwise codec stays null.
            if (currentIndex > 0) {
                currentPath = getFileName(String.valueOf(((RowLabel) this.chapterList.get(currentIndex)).title));
            }

            // On the last display position of spread mode (viewMode 2), the second page of the
            // pair wins, so reopening lands on the later page. Each field is replaced only when
            // the stored value is not -1 and the text is not empty.
            if (viewMode == 2 && pageCount == pageIndex + 1) {
                int sortIdx = (Integer) pageMap.valueAt(pageIndex, ENTRY_SORT_IDX);
                int secondOrig = (Integer) pageMap.valueAt(pageIndex, ENTRY_SIZE);
                String secondLayoutText = (String) pageMap.valueAt(pageIndex, ENTRY_ORIG_IDX);
                if (sortIdx != -1) {
                    originalPos = sortIdx;
                }
                if (secondOrig != -1) {
                    displayPage = secondOrig + 1;
                }
                if (!secondLayoutText.isEmpty()) {
                    layoutText = (String) pageMap.valueAt(pageIndex, ENTRY_ORIG_IDX);
                }
            }

            newEntry.title = bookInfo.fileName;
            newEntry.author = bookInfo.filePath;
            newEntry.url = bookInfo.category;
            newEntry.thumbnail = bookInfo.folder;
            newEntry.size = bookInfo.id;
            newEntry.width = bookInfo.type;
            newEntry.height = bookInfo.source;
            newEntry.duration = bookInfo.position;
            newEntry.frames = currentIndex;
            newEntry.codec = currentPath;
            newEntry.bitrate = displayPage;
            newEntry.channels = pageList.size();
            newEntry.sampleRate = originalPos;
            newEntry.volume = sideInfo;
            newEntry.ratio = offset;
            newEntry.extra1 = now;
            newEntry.extra2 = layoutText;
            newEntry.timestamp = System.currentTimeMillis();
        } else {
            int originalPos = (Integer) pageMap.valueAt(pageIndex, ENTRY_PAGE_POS);
            int sideInfo = (Integer) pageMap.valueAt(pageIndex, ENTRY_SIDE_INFO);

            PropertyBag archiveRow = pageList.get(originalPos);

            newEntry.title = archiveRow.title;
            newEntry.author = archiveRow.language;
            newEntry.url = archiveRow.publisher;
            newEntry.thumbnail = archiveRow.path;
            newEntry.size = archiveRow.timestamp;
            newEntry.width = bookInfo.type;
            newEntry.height = bookInfo.source;
            newEntry.duration = bookInfo.position;
            newEntry.channels = pageList.size();
            newEntry.sampleRate = originalPos;
            newEntry.volume = sideInfo;
            newEntry.ratio = offset;
            newEntry.timestamp = System.currentTimeMillis();
        }
        return newEntry;
    }

    public void showSystemUi() {
        if (!this.immersive) {
            return;
        }
        // 1536 is LAYOUT_HIDE_NAVIGATION plus LAYOUT_FULLSCREEN. Content keeps its full-screen
        // layout while the bars come back, so the page does not jump.
        getWindow().getDecorView().setSystemUiVisibility(1536);
    }

    public void hideSystemUi() {
        if (!this.immersive) {
            return;
        }
        // 5894 adds HIDE_NAVIGATION, FULLSCREEN, LAYOUT_STABLE and IMMERSIVE_STICKY to the layout
        // flags. Both methods do nothing unless immersive is set.
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * Waits for loaderThread to finish before creating the fragment, so bookInfo is fully loaded.
     * This blocks the caller, and loaderThread must already be started.
     */
    public ImageListFragment getDetailFragment() {
        if (this.detailFragment == null) {
            try {
                this.loaderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ImageListFragment fragment = ImageListFragment.newInstance(this.bookInfo, this.adsEnabled2);
            this.detailFragment = fragment;
            transaction.replace(2131296614, fragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        return this.detailFragment;
    }

    public void rebuildSortedPages() {
        // Replaces pageMap. Display positions held elsewhere must be recalculated against the new
        // map.
        pageMap = pageSorter.expandEntries(rawPages, flipState);
    }

    public void rebuildDisplayPages(int viewMode) {
        if (this.fitToScreen) {
            // viewMode is passed as viewMode - 1. Without fit-to-screen, display entries match the
            // raw pages one to one.
            this.pageMap = this.pageSorter.collapseEntries(this.rawPages, viewMode - 1);
        } else {
            this.pageMap = this.pageSorter.copyList(this.rawPages);
        }
    }

    int bookmarkIndex2;

    private ActivityImgBinding pageStore;

    boolean autoAdvance = true;

    /**
     * Looks views up in the reader's layout binding, inflating it first if onCreate has not.
     */
    private final View findViewByResId(int resId) {
        if (this.pageStore == null) {
            this.pageStore = ActivityImgBinding.inflate(getLayoutInflater());
        }
        return FileUtils.getViewByResId(this.pageStore, resId);
    }

    // Display position of a page for the current view mode, or -1 if it is not shown
    private int findPageIndex(int pageNumber, int anchor) {
        int position = -1;
        // Split mode first looks for the matching half (anchor on ENTRY_SIDE_INFO), then falls
        // back to the first entry of that page. The other modes also match a page that sits second
        // in a spread.
        if (viewMode == 1) {
            position = pageMap.indexOfPair(100, pageNumber, 106, anchor, -1);
            if (position == -1) {
                position = pageMap.indexOfValue(ENTRY_PAGE_POS, pageNumber, 0);
            }
        } else if (viewMode == 0 || viewMode == 2) {
            position = pageMap.indexOfWithFallback(ENTRY_PAGE_POS, ENTRY_SORT_IDX, pageNumber, 0);
        }
        return position;
    }

    // In spread mode a tile of type 2 fills the whole row
    private void setupGridSpan(ImageRecyclerView recyclerView) {
        ImageRecyclerView.LayoutStateListener gridManager = (ImageRecyclerView.LayoutStateListener) recyclerView.getLayoutManager();
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions beyond pageMap take the full row, so the lookup stays safe while the
                // map is rebuilt.
                if (viewMode == 2) {
                    if (pageMap.size() <= position) {
                        return 2;
                    }
                    return (Integer) pageMap.valueAt(position, ENTRY_TILE_COUNT) == 2 ? 2 : 1;
                }
                return 2;
            }
        });
    }

    private void setupPageList(ImageRecyclerView recyclerView) {
        // The reversed order is set before listeners are added.
        if (reverseLayout) {
            recyclerView.setRotation(180.0f);
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int prevFirstVisible = -1;
            int prevFirstComplete = -1;
            int prevLastVisible = -1;
            int prevLastComplete = -1;

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // When scrolling stops at the last item and the list cannot scroll further
                // forward, the navigation button appears.
                lastPosition = scrollState;
                if (scrollState == 0) {
                    LinearLayoutManager mgr = (LinearLayoutManager) view.getLayoutManager();
                    if (mgr.findLastVisibleItemPosition() + 1 == mgr.getItemCount() && !((ImageRecyclerView) view).canScrollItems(1)) {
                        showNavButton();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!fitToScreen) {
                    LinearLayoutManager layoutManager2 = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The page is reported only when one of the four visible bounds changes, not
                    // on every pixel of scroll.
                    if (!(this.prevFirstVisible == layoutManager2.findFirstVisibleItemPosition() && this.prevFirstComplete == layoutManager2.findFirstCompletelyVisibleItemPosition() && this.prevLastVisible == layoutManager2.findLastVisibleItemPosition() && this.prevLastComplete == layoutManager2.findLastCompletelyVisibleItemPosition())) {
                        this.prevFirstVisible = layoutManager2.findFirstVisibleItemPosition();
                        this.prevFirstComplete = layoutManager2.findFirstCompletelyVisibleItemPosition();
                        this.prevLastVisible = layoutManager2.findLastVisibleItemPosition();
                        this.prevLastComplete = layoutManager2.findLastCompletelyVisibleItemPosition();
                        int posa = ((ImageRecyclerView) view).getCurrentItem();
                        reportPageChange(posa);
                    }
                    int visible = layoutManager2.findFirstVisibleItemPosition();
                    int lastIndex = layoutManager2.findLastVisibleItemPosition();
                    if (visible != -1) {
                        // Visible animated or tiled drawables are invalidated on each scroll so
                        // they redraw for the new viewport.
                        while (visible <= lastIndex) {
                            View vh = view.findViewHolderForAdapterPosition(visible).itemView;
                            int ivId = R.id.pageImageView;
                            View iv = vh.findViewById(ivId);
                            if (!(iv == null || !(iv instanceof ImageView))) {
                                ImageView image = (ImageView) iv;
                                if (image.getDrawable() instanceof AnimatedImageDrawable2) {
                                    iv.invalidate();
                                } else if (image.getDrawable() instanceof TileDrawable) {
                                    iv.invalidate();
                                }
                            }
                            visible++;
                        }
                    }
                }
            }
        });
    }

    int k2ActiveIcon;
    int landscapeRotatedIcon;
    private AdRequest bookmarkStore;
    boolean fitToWidth;
    private ExpiryTimer adRefreshTimer;
    boolean keepControlsUpright;
    boolean screenLocked;
    private int callerType;
    float brightnessLevel;
    TextView pageNumberView;
    LinearLayout leftPanel;
    private boolean isLeftHanded;
    CoordinatorLayout coordinatorLayout;
    TextView infoText;
    ImageButton backButton;
    ImageButton forwardButton;
    int currentPage;
    int filterLevel;
    int fitIconPortraitNormal;
    int fitIconPortraitAlt;
    int fitHeight2;
    boolean cutoutPortrait;
    boolean cutoutLandscape;
    int fitIconRes;
    int lastPageChanged;
    int editTemplateIcon;
    boolean isFlipped = false;


    public void loadThemeIcons(){

        //attributeset from xml
        // By name: aapt numbers attributes as type 01, so the numbers here (type 04) named none.
        TypedArray a = obtainStyledAttributes(new int[]{
                R.attr.iconFitXY,
                R.attr.iconFilterLevel,
                R.attr.iconPortraitNormal,
                R.attr.iconPortraitAlt,
                R.attr.iconPortraitFlip,
                R.attr.iconPortraitFlipAlt,
                R.attr.iconFitHeight2,
                R.attr.iconActive,
                R.attr.iconBottomInset,
                R.attr.iconHeight,
                R.attr.iconInvert,
                R.attr.iconEditTemplate,
                R.attr.iconActiveK2,
                R.attr.iconPageCount,
                R.attr.iconLandscapeRotated,
                R.attr.iconBookmark,
                R.attr.iconList,
                R.attr.iconCenter });

        // The order of these reads follows the order of the attribute array above; index n here is
        // entry n there, so reordering either list shifts every icon.
        fitIconFitXY = a.getResourceId(0, 0);
        filterLevel = a.getResourceId(1, 0);
        fitIconPortraitNormal = a.getResourceId(2, 0);
        fitIconPortraitAlt = a.getResourceId(3, 0);
        fitIconPortraitFlip = a.getResourceId(4, 0);
        fitIconPortraitFlipAlt = a.getResourceId(5, 0);
        fitHeight2 = a.getResourceId(6, 0);
        activeIconRes = a.getResourceId(7, 0);
        bottomInset = a.getResourceId(8, 0);
        heightValue = a.getResourceId(9, 0);
        invertIcon = a.getResourceId(10, 0);
        editTemplateIcon = a.getResourceId(11, 0);
        k2ActiveIcon = a.getResourceId(12, 0);
        pageCountValue = a.getResourceId(13, 0);
        landscapeRotatedIcon = a.getResourceId(14, 0);
        bookmarkIndex = a.getResourceId(15, 0);
        listIndex = a.getResourceId(16, 0);
        centerIconRes = a.getResourceId(17, 0);

        // Recycle only after all reads; the TypedArray must not be used past this point.
        a.recycle();

        // These three icons are fixed resources and do not follow the theme attributes.
        fitIconRes = 2131230938;
        lastPageChanged = 2131230936;
        modeIconOverride = 2131230937;
        autoIconRes = modeIconOverride;
        // The bottom row's state icons: the direction, locks and toggles each show their state.
        iconPagerRight = R.drawable.btn_dir_pager_right;
        iconPagerLeft = R.drawable.btn_dir_pager_left;
        iconScrollRight = R.drawable.btn_dir_scroll_right;
        iconScrollLeft = R.drawable.btn_dir_scroll_left;
        iconVerticalRight = R.drawable.btn_dir_vertical_right;
        iconVerticalLeft = R.drawable.btn_dir_vertical_left;
        orientationLockedIcon = R.drawable.btn_orient_locked;
        orientationUnlockedIcon = inactiveIconRes = R.drawable.btn_orient;
        cropOnIcon = R.drawable.btn_crop_on;
        cropOffIcon = R.drawable.btn_crop;
        keepScaleOnIcon = R.drawable.btn_keep_on;
        keepScaleOffIcon = R.drawable.btn_keep;
        fitButtonActiveIcon = R.drawable.btn_fit_on;
        fitButtonInactiveIcon = R.drawable.btn_fit;
        grayButtonIcon = landscapeRotatedIcon;
    }


    public void setupToolbar(){
        // Display cutout modes exist only from API 28, so older devices keep the default window
        // layout.
        if (Build.VERSION.SDK_INT >= 28) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Mode 1 is used only when the cutout option for the current orientation is on; every
            // other case, including an undefined orientation, falls back to mode 2.
            if (cutoutPortrait && currentOrientation == Configuration.ORIENTATION_PORTRAIT){
                ScreenUtils.setCutoutMode(lp, 1);
            }else if (cutoutLandscape && currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
                ScreenUtils.setCutoutMode(lp, 1);
            } else{
                ScreenUtils.setCutoutMode(lp, 2);
            }
            // The modified attributes take effect only once written back to the window.
            getWindow().setAttributes(lp);
        }

        toolbar = (ImageToolbar) findViewByResId(2131297239);
        loadingBar = (LoadingProgressBar) findViewByResId(2131297240);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(isArchive){
                toolbar.setNavigationIcon(2131230946);
        }else{
                toolbar.setNavigationIcon(2131230942);
        }

        // Titles are set after the toolbar is laid out, so they are not overwritten by the action
        // bar setup done just before.
        toolbar.post(new Runnable() {

            @Override
            public void run() {
                    if(isArchive){
                            // In archive mode a non-negative-filtered index keeps a blank subtitle
                            // so the title row height stays the same as when a subtitle is shown.
                            if(currentIndex>0){
                            toolbar.setTitle(bookInfo.fileName);
                            toolbar.setSubtitle(" ");
                            }else{
                                toolbar.setTitle(bookInfo.fileName);
                            }

                    }else{
                            // Outside archive mode the title is the book id and the subtitle the
                            // file name only, without its directory.
                            toolbar.setTitle(bookId);
                            toolbar.setSubtitle(new File(bookInfo.filePath).getName());
                    }

            }
        });
    }

    // Flips the pager, the seek bar and (unless kept upright) the controls by 180 degrees
    public void setUpright(boolean upright){
        if (upright){
            updateNavButton(true);
            pager.setRotation(0);
            pageSeekBar.setRotation(0);
            // pageSpacing 0 rotates only the second child of the controls; 2 rotates the whole
            // group; other values leave the controls as they are.
            if (pageSpacing == 0) {
                controlsView.getChildAt(1).setRotation(0);
            }else if (pageSpacing == 2) {
                controlsView.setRotation(0);
            }
        }else{
            updateNavButton(false);
            pager.setRotation(180);
            pageSeekBar.setRotation(180);
            if(!keepControlsUpright){
                if (pageSpacing == 0) {
                    controlsView.getChildAt(1).setRotation(180);
                }else if (pageSpacing == 2) {
                    controlsView.setRotation(180);
                }
            }
        }
        // The fragment's seek bar direction is derived from the final rotation of the main seek
        // bar, so it must run after the rotation above.
        if(hasPendingTask()){
            boolean seekBar2reverse = (pageSeekBar.getRotation() == 180) ? true :false;
            getControlsFragment().setReverseLayout(seekBar2reverse);
        }
    }

    
    /**
     * Each button sends a message whose arg1 identifies the choice: 0, 1, 2 or 3 in the order of
     * the buttons; the dialog closes after the message is queued.
     */
    public void showProPlanDialog(final Handler proChoice) {
        final View textEntryView = getLayoutInflater().inflate(2131493013, null);
        final ImageButton bb = (ImageButton) textEntryView.findViewById(2131297182);
        final ImageButton pb = (ImageButton) textEntryView.findViewById(2131297179);
        final ImageButton lb = (ImageButton) textEntryView.findViewById(2131297180);
        final ImageButton fb = (ImageButton) textEntryView.findViewById(2131297181);
        
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(ImgActivity.this);

                alert.setCancelable(true).setView(textEntryView); // Add view to dialog

            final AlertDialog dialog = alert.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                
                bb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Message proChoiceM = new Message();
                        proChoiceM.arg1 = 0;
                        proChoice.sendMessage(proChoiceM);
                        dialog.dismiss();
                        }
                    });

                pb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                            Message proChoiceM = new Message();
                            proChoiceM.arg1 = 1;
                            proChoice.sendMessage(proChoiceM);
                            dialog.dismiss();
                        }
                });
        
                lb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                            Message proChoiceM = new Message();
                            proChoiceM.arg1 = 2;
                            proChoice.sendMessage(proChoiceM);
                            dialog.dismiss();
                        }
                });

                fb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                Message proChoiceM = new Message();
                                proChoiceM.arg1 = 3;
                                proChoice.sendMessage(proChoiceM);
                                dialog.dismiss();
                         }
                });
    }


    public void setupPageListener(final ImageViewPager pager){

        // Handling offset and page change for the view pager only
        pager.clearOnPageChangeListeners();

        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {

            private int pageBeforeDrag, moveDirection, currentPg = ImgActivity.this.currentPage;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Padding is adjusted only while the pan animation runs and not during a rotation,
                // otherwise page padding would drift during normal swipes.
                if (rotating || !animating) {
                    return; // pan only while animating and not rotating
                }
                // Key 106 holds the page mode: 0 is a single page, 1 and 2 are the two spread
                // directions.
                int pageMode = (Integer) pageMap.valueAt(position, 106);
                if (pageMode == 0) { // single page, not horizontal
                    // Padding shrinks linearly with the swipe offset: at offset 0.25 a padding of
                    // 100 px becomes 75 px.
                    float left = pager.getPaddingLeft() * (1 - positionOffset);
                    float right = pager.getPaddingRight() * (1 - positionOffset);
                    int newLeft = Math.round(left);
                    int newRight = Math.round(right);
                    pager.setPadding(newLeft, 0, newRight, 0);
                } else {
                    float widthp = pager.getMeasuredWidth();
                    // Full pan distance is the width times animationOffset, e.g. 1000 px wide and
                    // 0.3 gives 300 px.
                    float paddingFullPercent = widthp * animationOffset;

                    // Which spread mode counts as right-to-left swaps when the book is flipped.
                    boolean pagRTL = (flipState) ? (pageMode == 1 ? true : false) : (pageMode == 2 ? true : false);

                    if (!pagRTL) {
                        if (0 == positionOffset) {
                            pager.setPadding((int) paddingFullPercent, 0, (int) (paddingFullPercent * -1), 0);
                        } else if (0 < positionOffset && positionOffset < 0.0005f) {
                            pager.setPadding((int) paddingFullPercent, 0, (int) (paddingFullPercent * -1), 0);
                        } else if (!(positionOffset < animationOffset)) {
                            float scroll = paddingFullPercent * (FileUtils.percentOf(animationOffset, 1f, positionOffset) / 100f);
                            int left = Math.round(scroll);
                            int right = Math.round(scroll * -1);
                            pager.setPadding(left, 0, right, 0);
                        }
                    } else {
                        float scroll = paddingFullPercent * (positionOffset);
                        int left = Math.round(scroll);
                        int right = Math.round(scroll * -1);
                        pager.setPadding(left, 0, right, 0);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is the start of a drag; the page is remembered to tell later whether the
                // drag left it.
                if (state == 1) { // dragging started
                    pageBeforeDrag = currentPg;

                } else if (state == 0) { // idle
                    // On idle the pages are refreshed in the direction recorded by the last page
                    // change.
                    rebuildPages(moveDirection);

                    // dragged on the last page without leaving it
                    if (pageBeforeDrag == currentPg && pageBeforeDrag == pageCount - 1) {
                        showNavButton();
                    }
                }
            }

            // Current page
            @Override
            public void onPageSelected(int position) {

                // moveDirection: 2 forward, 1 backward, 0 same page; read when the scroll goes
                // idle.
                if (currentPg < position) {
                    moveDirection = 2;
                } else if (currentPg > position) {
                    moveDirection = 1;
                } else {
                    moveDirection = 0;
                }

                if (currentPg < position) {
                    bitmapCache.setSwapped();
                } else if (currentPg > position) {
                    bitmapCache.setInverted();
                } else {
                    bitmapCache.setDefault();
                }
                // The stored page must be updated before the info and preload calls, which compare
                // against the new position.
                currentPg = position;
                updatePageInfo(position);
                preloadAround(position);
                // A flipped page that is zoomed in keeps its current zoom lock state untouched.
                if (isFlipped && currentScale > 1.0f) {
                    return;
                }

                if (viewMode == 2) {
                    ImagePhotoView view = pager.findViewWithTag(position);
                    // In mode 2 the second page of a spread is tagged with position plus 100000,
                    // so either page being zoomed unlocks scrolling.
                    ImagePhotoView nextView = pager.findViewWithTag(position + 100000);
                    if ((view != null && view.getScale() > 1) || (nextView != null && nextView.getScale() > 1)) {
                        pager.setZoomLockMode(false);
                    } else {
                        pager.setZoomLockMode(true);
                    }
                } else {
                    ImagePhotoView view = pager.findViewWithTag(position);
                    if (view != null && view.getScale() > 1) {
                        pager.setZoomLockMode(false);
                    } else {
                        pager.setZoomLockMode(true);
                    }
                }
            }
        });
    }

    public void applyFilter(final RowLabel p){

        // The filtered list and titles are applied only on the main thread after the background
        // update has finished.
        final Handler doneFilter = new Handler(Looper.getMainLooper()) {
        @Override
            public void handleMessage(Message msg) {
                rawPages = pageSorter.filterByTag(pageList,p.title);
                toolbar.setTitle(bookId);
                toolbar.setSubtitle(p.subtitle);
                resetPages();
                bitmapCache.setDefault();
            }
        };
        // currentIndex is set before the background update starts, so the toolbar code sees the
        // new filter state.
        currentIndex = p.state;
        updateEntriesAsync(pageList,p.index,viewMode,animating,doneFilter);
    }

    public void setupPagerView(final boolean disableMagnifier, final boolean noTrucking){
        if(disableMagnifier){
            pagerView = pager = (ImageViewPager) findViewByResId(2131296633);
        }else{
            pagerView = pager = (ImageRecyclerView) findViewByResId(2131296623);
        }
        // Only one pager view stays visible; the other is made invisible rather than gone so its
        // layout size is kept.
        if(pager instanceof androidx.viewpager.widget.ViewPager){
            findViewByResId(2131296633).setVisibility(View.VISIBLE);
            findViewByResId(2131296623).setVisibility(View.INVISIBLE);
        }else{
            findViewByResId(2131296633).setVisibility(View.INVISIBLE);
            findViewByResId(2131296623).setVisibility(View.VISIBLE);
        }
        if(pager instanceof RecyclerView){
            // The recycler scrolls across the reading axis: a horizontal setting gives vertical
            // scrolling and the other way round.
            if(isHorizontal){
                pager.getViewRecycler().setOrientation(RecyclerView.VERTICAL);
            }else{
                pager.getViewRecycler().setOrientation(RecyclerView.HORIZONTAL);
            }
        }

        pager.setBackgroundColor(backgroundColor);
        pager.setClipToPadding(false);
        
        if (pager instanceof androidx.viewpager.widget.ViewPager) {
            if(isFlipped && currentScale > 1.0f){
                pager.getViewPager().setZoomLockMode(false);
            }
        }
        if (pager instanceof RecyclerView) {
            if(viewMode2 == 3){
                setupGestureDetector(pager.getViewRecycler());
            }
        }

    }

    
    public void applyFilterAndGo(RowLabel p){
        currentIndex = p.state;
        updateEntriesAsync(pageList,p.index,viewMode,animating,new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                rawPages = pageSorter.filterByTag(pageList,p.title);
                toolbar.setTitle(bookId);
                toolbar.setSubtitle(p.subtitle);
                jumpToPage(p.index);
                bitmapCache.setDefault();
            }
        });
    }

    public void updatePageInfo(int position) {
        if (autoAdvance) {
            updatePageIndicator(position);
            syncSeekBar(position);
        }
        if(!isArchive) {
            toolbar.setTitle(bookId);
            toolbar.setSubtitle((String) pageMap.valueAt(position, 102));
        }
    }

    public void preloadAround(int curPos){
        // Preloading is skipped for layout modes 1 and 4 outside archives, and always for
        // viewMode2 3.
        if ( (layoutMode == 1 && !isArchive) || (layoutMode == 4 && !isArchive) || viewMode2 == 3  ) {
            return;
        }else{
            // Loads the neighbouring pages and releases the ones further away
            if(pendingScrollPos < curPos){
                pendingScrollPos = curPos;
                loadPage(curPos+1);
                loadPage(curPos+2);
                stopPageSession(curPos+3);
                stopPageSession(curPos+4);
                loadPage(curPos-2);
            }else if(pendingScrollPos > curPos){
                pendingScrollPos = curPos;
                loadPage(curPos-1);
                loadPage(curPos-2);
                stopPageSession(curPos-3);
                stopPageSession(curPos-4);
                loadPage(curPos+2);
            }else if(pendingScrollPos == curPos){
                pendingScrollPos = curPos;
                stopPageSession(curPos+2);
                stopPageSession(curPos-2);
            }
        }
    }
    
    
    public void resetFilter(final int pageKa){
        // -1 marks that no filter is active.
        currentIndex = -1;

        updateEntriesAsync(pageList,pageKa,viewMode,animating,new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Without a filter the visible list is a copy of the full page list.
                rawPages = pageSorter.copyList(pageList);
                toolbar.setTitle(bookId);
                toolbar.setSubtitle(null);
                jumpToPage(pageKa);
                bitmapCache.setDefault();
            }
        });
    }
    
    public void setupBottomControls(){
        setupSeekBar(pageSeekBar);
        setupButtons();
        updateButtonStates();
    }
    
    public void setBottomBarVisible(boolean i) {

        if (i) {
            // The animation starts only when the visibility actually changes, so repeated calls do
            // not replay it.
            if(seekContainer.getVisibility() != View.VISIBLE){
                Animation showControls = AnimationUtils.loadAnimation(ImgActivity.this, R.anim.slide_in_bottom);
                showControls.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation p1) {
                        seekContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation p1) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation p1) {
                    }
                });
                seekContainer.startAnimation(showControls);
            }
        } else {
            if (seekContainer.getVisibility() != View.INVISIBLE){
                Animation hideBottomBar = AnimationUtils.loadAnimation(ImgActivity.this, R.anim.slide_out_bottom);
                hideBottomBar.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation p1) {
                        // The view is hidden at the start of the hide animation; the animation
                        // still draws during its run.
                        seekContainer.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation p1) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation p1) {
                    }
                });
                seekContainer.startAnimation(hideBottomBar);
            }
        }
    }
    
    
    public void updateEntries(EntryList p,int c,int vma,boolean a){
        bookDocument.updateEntry(p,c,vma,a);
    }
    
    public void setFitScreenIcon(int isImgFitscreen,boolean t){

        MenuItem menuItem = optionsMenu.findItem(2131296780);
        if(isImgFitscreen == 1){
            menuItem.setIcon(2131689508);
        }else if(isImgFitscreen == 2){
            menuItem.setIcon(2131689514);
        }else if(isImgFitscreen == 3){
            menuItem.setIcon(2131689512);
        }else{
            menuItem.setIcon(2131689510);
        }
        if(t){
            appSettings.setImgFitscreen(isImgFitscreen);
        }
    }

    public void requestPageFile(int strt,String imgFile){

        // Key 104 maps the filtered index to the position in the document.
        int pos = (Integer) rawPages.valueAt(strt, 104);

        bookDocument.stopSession(pos, messageHandler);
    }
    
    public void updateEntriesAsync(final EntryList p,final int c,final int vma,final boolean a, final Handler android){
        Thread dailyCoast = new Thread(new Runnable() {
                public void run() {
                    bookDocument.updateEntry(p,c,vma,a);
                    // The handler is told only after the update returns; if the update throws, no
                    // message is sent.
                    android.sendEmptyMessage(0);
            
                }});
        dailyCoast.start();
    }
    
    
    public void setControlsVisible(final Boolean t, final int pos){
        if (t){
            autoAdvance = true;
            updatePageIndicator(pos);
            syncSeekBar(pos);
            showSystemUi();
            setBottomBarVisible(true);
            leftPanel.setVisibility(View.VISIBLE);
            // While controls are shown the retry button does not take taps or focus, so they reach
            // the controls instead.
            retryButton.setFocusable(false);
            retryButton.setClickable(false);
            controlsView.setVisibility(View.GONE);

            final View contentView = findViewByResId(android.R.id.content);
            // The listener removes itself on its first layout pass, so the decor view is re-laid
            // out once after the system UI returns.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getWindow().getDecorView().requestLayout();
                }
            });

            LinearAdLayout adLayout = (LinearAdLayout) findViewByResId(2131296615);
            adLayout.setFreeze(lastTapTime);

        } else { // false, hide system ui
            autoAdvance = false;
            hideSystemUi();
            setBottomBarVisible(false);
            leftPanel.setVisibility(View.GONE);

            if (retryButton.getVisibility() == View.VISIBLE) {
                retryButton.setFocusable(true);
                retryButton.setClickable(true);
            }

            if(fitToWidth){
                controlsView.setVisibility(View.VISIBLE);
            }

            thumbSpineContainer.setVisibility(View.GONE);
            if (pageNumberView.getVisibility() == View.VISIBLE) {
                // The tutorial counter grows only when the hint was actually visible.
                appSettings.incrementTutorialMsgCount();
                    pageNumberView.setVisibility(View.GONE);
            }
            
            if(adRefreshTimer!=null){
                // After 5 seconds the ad reloads only if the activity is alive, the controls are
                // still hidden and the timer has expired; the timer restarts after each reload.
                leftPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!isFinishing() &&  isAtLeastStarted()) {
                            if (!autoAdvance) {
                                if (adRefreshTimer != null) {
                                    if (adRefreshTimer.isExpired()) {
                                        if (adView != null) {
                                            adView.loadAd(bookmarkStore);
                                        }

                                        adRefreshTimer.touch();
                                    }
                                }
                            }
                        }
                    }
                }, 5000);
            }
            
        }
    }
    
    public void startCrop(final String cfile, final String nfile, final Handler w2){
        Intent cropIntent = new Intent(this, CropActivity.class);
        cropIntent.putExtra("intent_caller",1);
        cropIntent.putExtra("crop_from_path",cfile);
        cropIntent.putExtra("width",pager.getWidth());
        cropIntent.putExtra("height",pager.getHeight());
        cropIntent.putExtra("crop_to_path",nfile);
        cropIntent.putExtra("capturehandler",new Messenger(w2));
        startActivity(cropIntent);
        }
    
    /** The crop button's sheet: the crop screen, or a capture of the page shown, saved as a picture. */
    private void showMenuSheet() {
        final int current = pager.getCurrentItem();
        new AlertDialog.Builder(this).setItems(new CharSequence[] {"Crop margins", "Capture the page"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCropActivity();
                } else {
                    new app.dialog.CaptureDialog(ImgActivity.this, flipState, viewMode2, pageNames[current], "", (ViewGroup) pager.findViewWithTag(100000000 + current));
                }
            }
        }).show();
    }

    public void openCropActivity(){
        final int mCurrentPage = pager.getCurrentItem();

        final Intent cropIntent = new Intent(this, CropActivity.class);
        cropIntent.putExtra("intent_caller",0);
        cropIntent.putExtra("crop_from_path",pageNames[mCurrentPage]);
        cropIntent.putExtra("width",pager.getWidth());
        cropIntent.putExtra("height",pager.getHeight());

        cropIntent.putExtra("opt_page_mode",viewMode);
        // Key 106 gives the spread mode of the current page, passed so the crop screen handles
        // both halves.
        cropIntent.putExtra("spread", ((Integer) pageMap.valueAt(mCurrentPage, 106)).intValue());
        // In mode 3 the page file is prepared first and the crop screen opens only when that
        // handler is called.
        if(viewMode2 == 3){
            final Handler PageScrollIssue = new Handler(Looper.getMainLooper()){
                public void handleMessage(Message msg) {
                        openLauncher.launch(cropIntent);
                }
                };

            notifyPageView(mCurrentPage, pager.getView(),PageScrollIssue);
        }else{
            openLauncher.launch(cropIntent);
        }
    }

    public void updateFilterButton(boolean grayscale, boolean contrast, boolean upscale, boolean sharpen, boolean invert, boolean night){

        // The plain icon shows only when no filter flag is set; any set flag shows the active
        // icon.
        if (!grayscale && !contrast && !upscale && !sharpen && !invert && !night){
            grayButton.setImageResource(pageCountValue);
        }else{
            grayButton.setImageResource(landscapeRotatedIcon);
        }
    }

    public void loadPage(int position) {
        // viewMode2 3 never loads single pages here; layout modes 2, 3 and 5 read from the
        // document, others from files.
        if (viewMode2 == 3) {
            return;
        } else if (layoutMode == 3) {
            startPageSession(bookDocument, position);
        } else if (layoutMode == 2 || layoutMode == 5) {
            startPageSession(bookDocument, position);
        } else {
            loadFilePage(position);
        }
    }
    boolean sensorLocked;
    LinearLayout bottomBarLayout;
    int keepScaleOnIcon;
    boolean portraitLockSetting;
    ViewerState viewerState;
    float[] adjustValues;
    boolean layoutPending;
    float layoutOffset;
    ImageButton directionButton;
    ImageButton orientationButton;
    private boolean listChanged;
    ImageButton cropButton;
    ImageButton displaySettingsButton;
    ImageButton keepScaleButton;
    int iconPagerRight;
    ImageButton filterButton;
    int iconPagerLeft;
    int savedPage;
    int iconScrollRight;
    int iconScrollLeft;
    ImageButton pageListButton;
    int iconVerticalRight;
    int iconVerticalLeft;
    boolean isBookmarked;
    boolean isFavorite;
    int orientationUnlockedIcon;
    int orientationLockedIcon;
    Button actionButton;
    boolean directionPager;
    boolean directionRight;
    PageInfo pageInfo;
    int cropOffIcon;
    boolean directionVertical;
    int cropOnIcon;
    boolean sensorOrientation;
    int keepScaleOffIcon;
    boolean isClosing = false;
    boolean cropEnabled = false;
    boolean keepScale = false;
    boolean isGrayscale = false;
    boolean contrastEnabled = false;
    boolean upscaleEnabled = false;
    int upscaleMode = 0;
    boolean sharpenEnabled = false;
    int sharpenLevel = 0;
    boolean invertEnabled = false;
    boolean nightEnabled = false;
    int nightLevel = 0;
    String chapterKey = null;
    boolean allowSave = true;
    Set nextKeys = new HashSet<>();
    Set prevKeys = new HashSet<>();
    Set nextAltKeys = new HashSet<>();
    Set prevAltKeys = new HashSet<>();
    Set closeKeys = new HashSet<>();

    public void setupActionButton() {
        actionButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoAdvance) {
                    // Tapping flips auto-advance and passes the current page.
                    setControlsVisible(Boolean.valueOf(false), pager.getCurrentItem());
                } else {
                    setControlsVisible(Boolean.valueOf(true), pager.getCurrentItem());
                }
            }
        });

        // While auto-advance is on, the button cannot take focus or clicks; its listener is still
        // attached.
        if (autoAdvance) {
            actionButton.setFocusable(false);
            actionButton.setClickable(false);
        }
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextChapter(false);
            }
        });
    }

    public void saveAndFinish() {
        // Set first so callbacks fired while finishing can see that the activity is closing.
        isClosing = true;
        if (bookInfo == null) {
            finish();
            return;
        }

        // Container books and layout modes 2, 3 and 5 need a cover file at cachePath. When it is
        // missing or empty it is copied from the first page's field 103, and a failed copy does
        // not stop the close.
        if (bookInfo.isContainer || layoutMode == 2 || layoutMode == 5 || layoutMode == 3) {
            java.io.File file = new java.io.File(bookInfo.cachePath);
            if (!file.exists() || file.length() == 0) {
                try {
                    FileUtils.copyFile((String) pageList.valueAt(0, 103),
                        bookInfo.cachePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        AnimatedImageDrawable2.reset();
        // The current path is cleared before the page is reported and the result is set.
        settings.setCurrentPath("");
        settings.touchParentDir(chapterKey);
        reportCurrentPage(true, true);

        ResultBuilder resultBuilder = new ResultBuilder();
        resultBuilder.setFlagOne(settingsChanged);
        resultBuilder.setFlagTwo(listChanged);

        // The result carries whether settings or the list changed, so the caller knows what to
        // reload.
        setResult(resultBuilder.getFlags());
        finish();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(ScreenUtils.createLocalizedContext(baseContext));
    }

    public void setupNavButtons() {
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showDisplayModeDialog();
            }
        });
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                toggleOrientationLock();
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showPageDialog();
            }
        });
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                // Without crop values the crop settings are opened instead of toggling
                if (adjustValues[0] == 0.0f) {
                    openCropActivity();
                    return;
                } else if (cropEnabled) {
                    cropEnabled = false;
                    cropButton.setImageResource(cropOffIcon);
                } else {
                    cropEnabled = true;
                    cropButton.setImageResource(cropOnIcon);
                    showResetSnackbar();
                }
                appSettings.setImgCropYn(cropEnabled);
                pageLoader.refreshAll();
            }
        });
        cropButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!hasSelectedPages()) return true;
                showMenuSheet();
                return true;
            }
        });
        displaySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens on the reader's keep-on, automatic brightness and level, and
                // hands them back when it closes.
                new DisplaySettingsDialog(
                        ImgActivity.this, keepScreenOn, customBrightness,
                        (int) brightnessLevel, backgroundColor, new DisplaySettingsDialog.OnSettingsChangedListener() {
                    @Override
                    public void onSettingsChanged(boolean isBookmarked, boolean isFavorite, int mode) {
                        keepScreenOn = isBookmarked;
                        customBrightness = isFavorite;
                        brightnessLevel = mode;
                        ImgActivity.this.isBookmarked = isBookmarked;
                        ImgActivity.this.isFavorite = isFavorite;
                        ImgActivity.this.currentMode = mode;
                        ImgActivity.this.settingsChanged = true;
                    }

                    @Override
                    public void onColorChanged(int newColor) {
                        ImgActivity.this.backgroundColor = newColor;
                        pager.setBackgroundColor(newColor);
                        applyMenuBackground(backgroundColor);
                        setupSeekBar(pageSeekBar);
                        if (!immersive) {
                            PathUtils.setStatusBar(ImgActivity.this, 1, immersive, backgroundColor);
                        }

                        // Page views are tagged with 100000000 + their position
                        for (int i = pager.getCurrentItem() - 1; i <= pager.getCurrentItem() + 1; i++) {
                            View found = pager.findViewWithTag(100000000 + i);
                            if (found == null) continue;
                            View imgList = found.findViewById(R.id.imgList);
                            if (imgList == null) continue;
                            imgList.setBackgroundColor(backgroundColor);
                        }

                        int sdk = Build.VERSION.SDK_INT;
                        // On SDK 31 and 32 an inverted page is also reloaded after a color change;
                        // the plain recolouring above is not enough there.
                        if ((sdk == 31 || sdk == 32) && invertEnabled) {
                            pageLoader.refreshAll();
                        }
                    }
                });
            }
        });
    }

    public void setupOptionButtons() {
        keepScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                if (keepScale) {
                    setScaleKeep(false);
                } else {
                    setScaleKeep(true);
                }
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showFilterOptions();
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                rotatePage();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                sharePage();
            }
        });
        pageListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showPageListSheet();
            }
        });
    }

    public void showDisplayModeDialog() {
        new DialogHelper().showPageDirectionDialog(this, new DialogHelper.PageDirectionListener() {
            @Override
            public void onDirectionSelected(int direction) {
                // Position and offset are captured before the adapter is rebuilt, so the same spot
                // can be restored afterwards.
                int currentPos = pager.getCurrentItem();
                float currentOffset = pager.getCurrentItemOffset();
                boolean oldDirectionPager = directionPager;
                boolean oldDirectionRight = directionRight;
                boolean oldDirectionVertical = directionVertical;

                if (direction == 0) {
                    directionPager = true;
                    directionRight = true;
                    directionVertical = false;
                    directionButton.setImageResource(iconPagerRight);
                }
                if (direction == 1) {
                    directionPager = true;
                    directionRight = false;
                    directionVertical = false;
                    directionButton.setImageResource(iconPagerLeft);
                }
                if (direction == 2) {
                    directionPager = false;
                    directionRight = true;
                    directionVertical = false;
                    directionButton.setImageResource(iconScrollRight);
                }
                if (direction == 3) {
                    directionPager = false;
                    directionRight = false;
                    directionVertical = false;
                    directionButton.setImageResource(iconScrollLeft);
                }
                if (direction == 4) {
                    directionPager = false;
                    directionRight = true;
                    directionVertical = true;
                    directionButton.setImageResource(iconVerticalRight);
                }
                if (direction == 5) {
                    directionPager = false;
                    directionRight = false;
                    directionVertical = true;
                    directionButton.setImageResource(iconVerticalLeft);
                }

                applyFitMode(directionPager, directionRight);
                applyFlipState(directionRight);
                invalidateOptionsMenu();
                ensureAdapter();
                if (viewMode == 0) {
                    pager.setPosition(currentPos, currentOffset);
                    PageViewAdapter loader = pageLoader;
                    if (loader != null) {
                        loader.refreshAll();
                    }
                }
                if (viewMode == 1) {
                    // In scroll mode, a change of reading side reverses the item order, so the
                    // position has to be recomputed instead of just being set again.
                    if (oldDirectionRight != directionRight) {
                        refreshPages(1, currentPos, currentOffset);
                    } else {
                        pager.setPosition(currentPos, currentOffset);
                        PageViewAdapter loader = pageLoader;
                        if (loader != null) {
                            loader.refreshAll();
                        }
                    }
                }
                if (viewMode == 2) {
                    // In mode 2 the adapter changes when switching between pager and scroll, so
                    // the position is translated the same way.
                    if (oldDirectionPager != directionPager) {
                        refreshPages(2, currentPos, currentOffset);
                    } else {
                        pager.setPosition(currentPos, currentOffset);
                        PageViewAdapter loader = pageLoader;
                        if (loader != null) {
                            loader.refreshAll();
                        }
                    }
                }
                // Keeping the scale only applies to paged display, so the button is greyed out and
                // disabled in scroll modes.
                if (directionPager) {
                    keepScaleButton.setEnabled(true);
                    keepScaleButton.setAlpha(1.0f);
                } else {
                    keepScaleButton.setEnabled(false);
                    keepScaleButton.setAlpha(0.2f);
                }
                ((ImageRecyclerView) findViewByResId(R.id.image_recycler)).notifyDataChanged();
                // Direction is persisted only after the views are updated; the three flags are
                // written together as one state.
                appSettings.setImgPageDirectionPager(directionPager);
                appSettings.setImgPageDirectionRight(directionRight);
                appSettings.setImgPageDirectionVertical(directionVertical);
            }
        });
    }

    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showPageInfo();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key bindings are stored as decimal key-code strings, so the code is converted before
        // lookup.
        String keyName = String.valueOf(event.getKeyCode());
        boolean isNext = nextPageKeys.contains(keyName);
        boolean isPrev = prevPageKeys.contains(keyName);
        boolean isNext2 = firstPageKeys.contains(keyName);
        boolean isPrev2 = lastPageKeys.contains(keyName);
        boolean isClose = menuKeys.contains(keyName);
        boolean handled = false;

        // Action 1 is KeyEvent.ACTION_UP, so navigation fires once per key release. Key-down
        // events for mapped keys are still consumed below, which stops the system from acting on
        // them too.
        if (event.getAction() == 1) {
            if (isNext) {
                scrollNext(false);
            } else {
                if (!isPrev) {
                    if (isNext2) {
                        scrollNext(true);
                    } else if (isPrev2) {
                        scrollPrevious(true);
                    } else if (isClose) {
                        if (closeButton != null) {
                            closeButton.performClick();
                        }
                    } else {
                        handled = handleShortcut(event);
                    }
                } else {
                    scrollPrevious(false);
                }
            }
        }

        // Any key that belongs to a binding set is consumed even when it does nothing, so it never
        // falls through to default handling.
        if (isNext || isPrev || isNext2 || isPrev2 || isClose || handled) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void showFilterOptions() {
        FilterOptionsDialog.FilterListener listener = new FilterOptionsDialog.FilterListener() {
            @Override
            public void onFirstChanged(boolean isChecked) {
                ImgActivity.this.isGrayscale = isChecked;
                appSettings.setImgFilterGrayYn(isChecked);
                pageLoader.refreshAll();
            }

            @Override
            public void onDismissed() {
                updateFilterButton(isGrayscale, contrastEnabled, upscaleEnabled,
                        sharpenEnabled, invertEnabled, nightEnabled);
            }

            @Override
            public void onFifthChanged(boolean isInverted) {
                ImgActivity.this.invertEnabled = filterEnabled = isInverted;
                appSettings.setImgFilterInvertYn(isInverted);
                pageLoader.refreshAll();
            }

            @Override
            public void onSixthChanged(boolean isNightMode, int brightness) {
                ImgActivity.this.nightEnabled = nightTintOn = isNightMode;
                ImgActivity.this.nightLevel = nightTintLevel = brightness;
                appSettings.setImgFilterNightYn(isNightMode);
                appSettings.setImgFilterNightLevel(nightLevel);
                if (pager instanceof ViewPager) {
                    // A ViewPager keeps pages up to two positions either side alive, so those five
                    // tags are refiltered in place instead of reloading them.
                    for (int i = pager.getCurrentItem() - 2; i <= pager.getCurrentItem() + 2; i++) {
                        View found = pager.findViewWithTag(100000000 + i);
                        if (found != null) {
                            ImageView img1 = (ImageView) found.findViewById(R.id.img_img);
                            ImageView img2 = (ImageView) found.findViewById(R.id.img_img2);
                            FileUtils.applyTint(img1, nightEnabled, nightLevel, invertEnabled);
                            if (img2 != null) {
                                FileUtils.applyTint(img2, nightEnabled, nightLevel, invertEnabled);
                            }
                        }
                    }
                } else {
                    // The loop bound includes getItemCount(), so it runs one index past the last item.
                    for (int i = 0; i <= pageLoader.getItemRecycler().getItemCount(); i++) {
                        // Payload 3 asks each item to re-apply only its color filter, not to
                        // reload the image.
                        pageLoader.getItemRecycler().notifyItemChanged(i, 3);
                    }
                }
            }

            @Override
            public void onFourthChanged(boolean isSharpen, int level) {
                ImgActivity.this.sharpenEnabled = applyFilter = isSharpen;
                sharpenLevel = level;
                appSettings.setImgFilterSharpYn(isSharpen);
                appSettings.setImgFilterSharpLevel(level);
                pageLoader.refreshAll();
            }

            @Override
            public void onThirdChanged(boolean isUpscale, int mode) {
                ImgActivity.this.upscaleEnabled = colorOverlayEnabled = isUpscale;
                upscaleMode = mode;
                appSettings.setImgFilterUpscaleYn(isUpscale);
                appSettings.setImgFilterUpscaleMode(mode);
                pageLoader.refreshAll();
            }

            @Override
            public void onSecondChanged(boolean isEnabled) {
                ImgActivity.this.contrastEnabled = isEnabled;
                appSettings.setImgFilterContrastYn(isEnabled);
                pageLoader.refreshAll();
            }
        };
        new FilterOptionsDialog(ImgActivity.this, listener);
    }

    public void toggleOrientationLock() {
        // Without sensor mode, the current orientation is applied once. With sensor mode, the lock
        // state is toggled and saved.
        if (!sensorOrientation) {
            currentOrientation = getOrientationType();
            if (ScreenUtils.isAutoRotateOn(this)) {
                int mode = currentOrientation;
                ScreenUtils.setOrientationForMode(this, mode);
            } else {
                ScreenUtils.applyOrientation(this, currentOrientation, portraitLockSetting, landscapeLockSetting);
            }
        } else {
            sensorLocked = !sensorLocked;
            if (sensorLocked) {
                orientationButton.setImageResource(orientationLockedIcon);
            } else {
                orientationButton.setImageResource(orientationUnlockedIcon);
            }

            if (sensorLocked) {
                ScreenUtils.lockOrientation(this);
            } else {
                // 10 is ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, which allows all four
                // rotations again.
                setRequestedOrientation(10);
            }
            appSettings.setImgOrientSensorLock(sensorLocked);
        }
    }

    public void resetZoomForPhoto(ImagePhotoView photo) {
        // Only a zoomed photo is handed to the vertical scroll parent; at scale 1.0 it stays where
        // it is.
        if (photo.getParent() instanceof ImageScrollViewV && currentScale > 1.0f) {
            ((ImageScrollViewV) photo.getParent()).transferPhoto(photo);
        }

        if (photo.getAttacher() != null) {
            // Zooming is posted so it runs after the photo has been laid out and getWidth()
            // returns its real width.
            photo.post(new Runnable() {
                @Override
                public void run() {
                    if (currentScale > 1.0f) {
                        int currentIdx = pager.getCurrentItem();
                        int tagVal = (Integer) photo.getTag();
                        if (tagVal > 100000) {
                            tagVal -= 100000;
                        }
                        final int finalTagVal = tagVal;

                        float scale = currentScale;
                        // The zoom anchors at the edge nearer the current page: with right-to-left
                        // reading a page before the current one anchors at its right edge,
                        // otherwise at its left; the left-to-right branch mirrors this.
                        if (directionRight) {
                            if (currentIdx > finalTagVal) {
                                photo.setScaleClamped(scale, photo.getWidth(), 0.0f, false);
                            } else {
                                photo.setScaleClamped(scale, 0.0f, 0.0f, false);
                            }
                        } else {
                            if (currentIdx > finalTagVal) {
                                photo.setScaleClamped(scale, 0.0f, 0.0f, false);
                            } else {
                                photo.setScaleClamped(scale, photo.getWidth(), 0.0f, false);
                            }
                        }
                    } else {
                        photo.setScaleClamped(1.0f, 0.0f, 0.0f, false);
                    }
                }
            });
            // Posted separately so the refresh runs after the zoom queued above.
            photo.post(() -> {
                photo.checkImageAsync();
            });
        }
    }

    public void showPageDialog() {
        // The chooser reports the chosen mode in arg1 on the main looper, so setDisplayMode runs
        // on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int mode = msg.arg1;
                setDisplayMode(mode);
            }
        };
        showPageChooser(handler);
    }

    // Keeping the scale lets zoom persist across pages
    public void setScaleKeep(boolean keep) {
        // Zoom locking belongs to the ViewPager path; a RecyclerView pager ignores the request and
        // saves nothing.
        if (pager instanceof RecyclerView) {
            return;
        }
        ImageViewPager vp = pager.getViewPager();
        if (keep) {
            keepScale = true;
            // Zoom lock is turned off so the current scale carries across page changes.
            vp.setZoomLockMode(false);
            if (pageLoader instanceof ImagePagerAdapter) {
                ((ImagePagerAdapter) pageLoader).refreshForScale();
            }

            keepScaleButton.setImageResource(keepScaleOnIcon);
            Toast.makeText(this, R.string.alert_currentfit, Toast.LENGTH_SHORT).show();
        } else {
            keepScale = false;
            // Turning the kept scale off resets it to 1.0, and that value is what gets saved
            // below.
            currentScale = 1.0f;
            vp.setZoomLockMode(true);
            pageLoader.refreshAll();

            keepScaleButton.setImageResource(keepScaleOffIcon);
        }
        // The pages and the zoom listener read the same choice as keepZoom and isFlipped.
        keepZoom = isFlipped = keepScale;
        appSettings.setImgScaleKeep(keepScale);
        appSettings.setImgScaleValue(currentScale);
    }

    public void updateBottomMargin() {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                updateOverlayButton();
                resizeLayoutForOffset(fitToWidth, pageSpacing, layoutOffset);
                placePageKeys();

                LinearLayout overlay = (LinearLayout) findViewByResId(R.id.overlayLayout);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                // In dual-page layouts the overlay sits one twelfth of the page height above the
                // bottom, e.g. 1200 px gives 100 px; otherwise it uses a fixed 3 dp.
                if (shouldUseDualPage(currentOrientation)) {
                    int height = getPageHeight();
                    lp.bottomMargin = (height / 12);
                } else {
                    lp.bottomMargin = FileUtils.dpToPxFromActivity(ImgActivity.this, 3);
                }
                overlay.setLayoutParams(lp);
            }
        };
        // The update is delayed so it runs after layout has settled: 100 ms through the bottom
        // bar, or 350 ms through a new handler when the bar does not exist yet.
        if (bottomBar != null) {
            bottomBar.postDelayed(update, 100L);
        } else {
            new Handler().postDelayed(update, 350L);
        }
    }
    private ActivityResultLauncher<Intent> chkLauncher;
    /**
     * isCreated guards onDestroy, so teardown only runs after setup has finished. isReleased is
     * set when state is saved and cleared on pause, so the current page is not reported twice on
     * destroy.
     */
    private boolean isReleased = false;
    private boolean isDualPage;
    private boolean isInappUser;
    AppContext appState;
    ImageButton rotateButton2, extraButton2;
    public int colorFilter;
    int pendingAction, inactiveIconRes, lastScrollPos;
    float brightness;
    float gamma;

    boolean landscapeLockSetting;
    boolean frameLeftGravity;
    boolean orientSensorEnabled, orientSensorLock, isBookFlipMode, isBookShelf;
    boolean gridMode, isReadMode = false, landscapeCutout, portraitCutout;

    String filePath = null;
    Set nextPageKeys = new HashSet<>();
    Set prevPageKeys = new HashSet<>();
    Set firstPageKeys = new HashSet<>();
    Set lastPageKeys = new HashSet<>();
    Set menuKeys = new HashSet<>();

    /**
     * Moves closeButton to the right or left edge and loads the matching animation. The listener
     * hides the button when the animation ends. This method does not start the animation.
     */
    public void updateNavButton(boolean toRight) {
        // -2 is LayoutParams.WRAP_CONTENT for both width and height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);

        if (toRight) {
            // 21 is Gravity.RIGHT | CENTER_VERTICAL (5 | 16), and 19 below is Gravity.LEFT |
            // CENTER_VERTICAL (3 | 16).
            params.gravity = 21;
            closeButton.setRotation(0); // 정방향

        } else {
            params.gravity = 19;
            closeButton.setRotation(180); // 역방향
        }

        closeButton.setLayoutParams(params);
        if (toRight) {
            fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_right);
        } else {
            fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_left);
        }

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // 8 is View.GONE.
                closeButton.setVisibility(8);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        navButtonAnimation = fadeAnimation;
    }

    /**
     * pageMap is rebuilt from rawPages through pageSorter. Callers must run this after rawPages
     * changes, because pager positions are mapped through pageMap.
     */
    public void rebuildPageMap() {
        this.pageMap = pageSorter.copyList(this.rawPages);
    }

    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        super.onActivityResult(activityRequestCode, resultCode, data);
        // -1 is RESULT_OK. Any other result for request 301 closes the whole task, not just this
        // screen.
        if (activityRequestCode == 301 && resultCode != -1) {
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Display cutout attributes exist from API 28. Cutout mode 1 is used only when the
        // matching orientation option is on, and every other case gets mode 2.
        if (Build.VERSION.SDK_INT >= 28) {
            if (portraitCutout && configuration.orientation == 1) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                ScreenUtils.setCutoutMode(attributes, 1);
                getWindow().setAttributes(attributes);
            } else if (landscapeCutout && configuration.orientation == 2) {
                WindowManager.LayoutParams attributes2 = getWindow().getAttributes();
                ScreenUtils.setCutoutMode(attributes2, 1);
                getWindow().setAttributes(attributes2);
            } else {
                WindowManager.LayoutParams attributes3 = getWindow().getAttributes();
                ScreenUtils.setCutoutMode(attributes3, 2);
                getWindow().setAttributes(attributes3);
            }
        }
        if (!isInappUser) {
            AdBannerHelper helper = adBannerHelper;
            // The banner is reloaded only when the smallest screen width actually changed. This
            // avoids an ad request on every rotation.
            if (helper != null && helper.screenWidthDp != configuration.smallestScreenWidthDp) {
                adBannerHelper.loadAdBanner(configuration.smallestScreenWidthDp);
            }
        }
        View findViewById = findViewByResId(android.R.id.content);
        ViewTreeObserver viewTreeObserver = findViewById.getViewTreeObserver();
        // bitmapCache stays locked until the new layout has been measured. The unlock happens
        // inside the one-shot listener below.
        bitmapCache.setLocked(true);
        final View view = findViewById;
        final Configuration configuration2 = configuration;
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs once per configuration change, not
                // on every later layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                currentOrientation = configuration2.orientation;
                refreshLayout();
                // Pages are re-laid out only in portrait (orientation 1), for non in-app users
                // with the sensor on but not locked, and only when autoAdvance is off.
                if (!isInappUser && orientSensorEnabled && !orientSensorLock && configuration2.orientation == 1 && !autoAdvance) {
                    relayoutPages(Boolean.TRUE, pager.getCurrentItem());
                }
                bitmapCache.setLocked(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be registered before PageCache and AppContext are fetched.
        AppContextHolder.setContext(getApplicationContext());
        settings = coverCache = PageCache.getInstance();
        appState = AppContext.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        // If settings.isValid fails, the activity finishes before any launcher or view is set up.
        // isCreated then stays false, and onDestroy only calls super.
        if (!settings.isValid(this)) {
            finish();
            return;
        }
        PathUtils.checkForUpdate(this, settings);
        registerLaunchers();
        // The intent is copied so that later edits to launchIntent do not touch the one returned
        // by getIntent().
        Intent intent3 = new Intent(getIntent());
        this.launchIntent = intent3;
        // On a fresh start the caller type and URI come from the intent. After recreation they
        // come from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            this.callerType = intent3.getIntExtra("callActivity", -1);
            this.fileUri = launchIntent.getData();
        } else {
            this.callerType = savedInstanceState.getInt("callActivity", -1);
            this.fileUri = savedInstanceState.getParcelable("uriData");
        }
        // A caller type of -1 means the activity was not started from inside the app. The URI is
        // resolved by UriOpener first, and setup continues in its callback.
        if (this.callerType == -1) {
            UriOpener.ResultCallback callback = new UriOpener.ResultCallback() {
                @Override
                public void deliver(Intent intent) {
                    initViewer(savedInstanceState);
                }
            };
            new UriOpener(this, launchIntent, fileUri, callback);
        } else {
            initViewer(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isReadMode) {
            // Layout modes 1 and 4 share one menu, and modes 2, 3 and 5 share another. Outside
            // read mode, every mode other than 1 and 4 falls to the last menu.
            if (layoutMode == 1 || layoutMode == 4) {
                getMenuInflater().inflate(2131623937, menu);
            } else if (layoutMode == 2 || layoutMode == 5 || layoutMode == 3) {
                getMenuInflater().inflate(2131623938, menu);
            }
        } else if (layoutMode == 1 || layoutMode == 4) {
            getMenuInflater().inflate(2131623939, menu);
        } else {
            getMenuInflater().inflate(2131623940, menu);
        }
        optionsMenu = menu;
        // setFitScreenIcon is re-applied because optionsMenu has just been replaced and the filter
        // state must show on the new items.
        setFitScreenIcon(filterMode, false);
        if (!fitToScreen) {
            menu.findItem(2131296780).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (!isCreated) {
            super.onDestroy();
            return;
        }
        // The page is reported only if onSaveInstanceState has not already done it (isReleased)
        // and isCreated2 is not set.
        if (!isCreated2 && !isReleased) {
            reportCurrentPage(false, false);
        }
        if (isReadMode) {
            allowSave = false;
        }
        AdView ad = adView;
        if (ad != null) {
            ad.destroy();
        }
        if (pager != null) {
            // Nearby page views are recycled before the pager itself is released.
            this.recycleNearbyViews();
            pager.clearAdapter();
        }
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService("connectivity")).unregisterNetworkCallback(networkCallback);
        }
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
        imageCache = null;
        // Both checks on bookDocument run after close(). Resources for an ArchivePageLoader are
        // released only after the document is closed and the animator is shut down.
        if (bookDocument != null) {
            bookDocument.close();
        }
        if (animator != null) {
            animator.shutdown();
        }
        if (bookDocument != null && (bookDocument instanceof ArchivePageLoader)) {
            ArchivePageLoader imageLoader = (ArchivePageLoader) bookDocument;
            imageLoader.releaseResources();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // 82 is KEYCODE_MENU. Both its down and up events are consumed so the system menu is not
        // opened.
        if (keyCode == 82) {
            return true;
        }
        // 4 is KEYCODE_BACK. It is passed on so that back handling still reaches onBackPressed.
        if (keyCode == 4) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        String keyStr = String.valueOf(keyCode);
        // Keys bound to any reader action are consumed here, with no further default handling. All
        // other keys go to the superclass.
        if (!nextPageKeys.contains(keyStr) && !prevPageKeys.contains(keyStr) && !firstPageKeys.contains(keyStr) && !lastPageKeys.contains(keyStr) && !menuKeys.contains(keyStr)) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode == 82) {
            return true;
        }
        if (keyCode == 4) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        String keyStr = String.valueOf(keyCode);
        if (!nextPageKeys.contains(keyStr) && !prevPageKeys.contains(keyStr) && !firstPageKeys.contains(keyStr) && !lastPageKeys.contains(keyStr) && !menuKeys.contains(keyStr)) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2131296775:
                // Every menu action is ignored until the pager is ready, because the handlers read
                // pager and pageLoader.
                if (!isPagerReady()) {
                    return true;
                }
                showJumpDialog();
                return true;
            case 2131296776:
                if (!isPagerReady()) {
                    return true;
                }
                showInfoEditDialog();
                return true;
            case 2131296777:
                if (!isPagerReady()) {
                    return true;
                }
                showPageListSheet();
                return true;
            case 2131296778:
                if (!isPagerReady()) {
                    return true;
                }
                // The handler runs on the main looper because it touches views through
                // pageLoader.refreshAll().
                new RangeFilterDialog(this, appSettings, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        colorFilter = appSettings.getImgDoubleTapMode();
                        doubleTapScale = appSettings.getImgDoubleTapScale();
                        pageLoader.refreshAll();
                    }
                });
                return true;
            case 2131296779:
                if (!isPagerReady()) {
                    return true;
                }
                showPaddingDialog();
                return true;
            case 2131296780:
                if (!isPagerReady()) {
                    return true;
                }
                new MenuDialogs().showFilterDialog(this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        filterMode = message.arg1;
                        setFitScreenIcon(filterMode, true);
                        pageLoader.refreshAll();
                    }
                });
                return true;
            case 2131296781:
                if (!isPagerReady()) {
                    return true;
                }
                new KeyBindingDialog(this, new KeyBindingDialog.DismissListener() {
                    @Override
                    public void onDismissed() {
                        // The key sets are replaced, not edited, so onKeyDown and onKeyUp see the
                        // new bindings as soon as the dialog closes.
                        nextPageKeys = appSettings.getHardbtnNext();
                        prevPageKeys = appSettings.getHardbtnPrev();
                        firstPageKeys = appSettings.getHardbtnFrwd();
                        lastPageKeys = appSettings.getHardbtnBack();
                        menuKeys = appSettings.getHardbtnNvol();
                    }
                });
                return true;
            case 2131296782:
                if (!isPagerReady()) {
                    return true;
                }
                MenuDialogs.OrientationListener listener = new MenuDialogs.OrientationListener() {
                    @Override
                    public void onChanged(int value) {
                        orientSensorEnabled = appSettings.getImgOrientSensorYn();
                        orientSensorLock = appSettings.getImgOrientSensorLock();
                        if (orientSensorEnabled) {
                            orientationButton.setImageResource(activeIconRes);
                        } else {
                            orientationButton.setImageResource(inactiveIconRes);
                        }
                        if (!orientSensorEnabled) {
                            int orientation = ScreenUtils.getOrientation(ImgActivity.this);
                            boolean reversed = ScreenUtils.isDisplayReversed(ImgActivity.this);
                            if (orientation == 1) {
                                portraitLockSetting = ScreenUtils.isPortraitAndFlag(orientation, reversed);
                            }
                            if (orientation == 2) {
                                landscapeLockSetting = ScreenUtils.isLandscapeAndFlag(orientation, reversed);
                            }
                            currentOrientation = orientation;
                        }
                        // With the sensor on, the screen either locks to the current orientation
                        // or follows the full sensor (10 is SCREEN_ORIENTATION_FULL_SENSOR). With
                        // the sensor off, it uses sensor landscape if system auto-rotate is on,
                        // and otherwise locks.
                        if (orientSensorEnabled) {
                            if (orientSensorLock) {
                                ScreenUtils.lockOrientation(ImgActivity.this);
                            } else {
                                setRequestedOrientation(10);
                            }
                        } else if (ScreenUtils.isAutoRotateOn(ImgActivity.this)) {
                            ScreenUtils.setSensorLandscape(ImgActivity.this);
                        } else {
                            ScreenUtils.lockOrientation(ImgActivity.this);
                        }
                    }
                };
                new MenuDialogs().showOrientationDialog(this, orientSensorEnabled, appSettings, listener);
                return true;
            case 2131296783:
                if (!isPagerReady()) {
                    return true;
                }
                // In modes 2, 3 and 5 the previous page is also reloaded, so four pages around the
                // current one are refreshed. Other modes reload the current page and the two after
                // it.
                if (layoutMode == 2 || layoutMode == 5 || layoutMode == 3) {
                    if (bookDocument.isConnected()) {
                        loadedCount = 0;
                        loadingBar.setVisibility(8);
                    }
                    // Page indices here can reach -1 or go past the end. reloadPage receives them
                    // unchanged.
                    restartPageSession(bookDocument, pager.getCurrentItem());
                    restartPageSession(bookDocument, pager.getCurrentItem() + 1);
                    restartPageSession(bookDocument, pager.getCurrentItem() + 2);
                    restartPageSession(bookDocument, pager.getCurrentItem() - 1);
                    // The current item offset is kept, so reloading does not move the reader's
                    // scroll position.
                    refreshPages(viewMode, pager.getCurrentItem(), pager.getCurrentItemOffset());
                } else {
                    restartPageSession(bookDocument, pager.getCurrentItem());
                    restartPageSession(bookDocument, pager.getCurrentItem() + 1);
                    restartPageSession(bookDocument, pager.getCurrentItem() + 2);
                    refreshPages(viewMode, pager.getCurrentItem(), pager.getCurrentItemOffset());
                }
                return true;
            case 2131296784:
                if (!isPagerReady()) {
                    return true;
                }
                new DisplayOptionsDialog(this, isPortrait(currentOrientation), flipState, new DisplayOptionsDialog.ApplyListener() {
                    @Override
                    public void onApply() {
                        fitToWidth = appSettings.getMenuPagekeyUse();
                        isDoublePage = appSettings.getMenuPagekeyPlpl();
                        fitWidth = appSettings.getMenuPagekeyReserve();
                        doublePageMode = appSettings.getMenuPagekeyFix();
                        pageSpacing = appSettings.getMenuPagekeyType();
                        frameBottomVisible = appSettings.getMenuPagekeyBottom();
                        frameLeftGravity = appSettings.getMenuPagekeyLeft();
                        brightness = appSettings.getMenuPagekeyAlpha();
                        contrast = appSettings.getMenuPagekeyThick();
                        layoutOffset = contrast;
                        autoCrop = appSettings.getMenuPagekeySmooth();
                        lastScrollPos = appSettings.getMenuPagekeyOffset();
                        updateFrame();
                        resizeLayoutForOffset(fitToWidth, pageSpacing, contrast);
                        // While autoAdvance is on, the controls are hidden again after the options
                        // are applied.
                        if (autoAdvance) {
                            controlsView.setVisibility(8);
                        }
                    }
                });
                return true;
            case 2131296794:
                if (!isPagerReady()) {
                    return true;
                }
                Intent intent3 = new Intent(this, ChkActivity.class);
                intent3.putExtra("is_inapp_user", isInappUser);
                chkLauncher.launch(intent3);
                return true;
            case android.R.id.home:
                if (isReadMode) {
                    getDetailFragment();
                    if (detailFragment.isDrawerOpen()) {
                        detailFragment.openDrawer();
                    } else {
                        bottomBar.post(new Runnable() {
                            @Override
                            public void run() {
                                bottomBar.setVisibility(View.VISIBLE);
                                // The pager position is mapped to a page number through pageMap,
                                // with 100 as the fallback value.
                                int intValue = (Integer) pageMap.valueAt(pager.getCurrentItem(), 100);
                                detailFragment.updateProgress(appSettings, flipState, currentIndex, intValue, pageList.size());
                            }
                        });
                    }
                } else {
                    handleBackPress();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        // Clearing isReleased means a destroy that follows a pause, without a new save, will
        // report the page again.
        isReleased = false;
        AdView ad = adView;
        if (ad != null) {
            ad.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In-app users get immersive mode back on every resume, unless autoAdvance is on.
        if (isInappUser && !autoAdvance) {
            hideSystemUi();
        }
        // If the source file (mode 1) or folder (mode 4) was removed or became unreadable while
        // the activity was in the background, the activity closes.
        if (filePath != null) {
            if (layoutMode == 1) {
                File file2 = new File(filePath);
                if (!file2.exists() || !file2.canRead()) {
                    finish();
                }
            } else if (layoutMode == 4) {
                FileObject file3 = new FileObject(bookInfo.folder);
                if (!file3.exists() || !file3.isReadable()) {
                    finish();
                }
                // The FileObject is closed even after finish(), because finish() does not stop
                // this method.
                file3.close();
            }
        }
        AdView ad = adView;
        if (ad != null) {
            ad.resume();
        }
        PagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            // Pages are rebound on resume so that changes made while paused show up.
            adapter.notifyDataSetChanged();
        }
        // startTime is reset on each resume, so the time measured covers only the current
        // foreground period.
        this.startTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // State is saved only after setup is complete. isReleased makes onDestroy skip its own
        // page report.
        if (isCreated) {
            isReleased = true;
            bundle.putParcelable("HistItem", reportCurrentPage(false, false));
            bundle.putParcelable("ListDirItem", bookInfo);
            bundle.putInt("callActivity", callerType);
            bundle.putParcelable("uriData", fileUri);
            settings.setCurrentPath(chapterKey);
            settings.touchParentDir(chapterKey);
            if (pageCount != 0) {
                // The page number is saved only outside read mode, and only when pageMode is 11 or
                // layoutMode is not 1. A NullPointerException during the lookup is caught, so the
                // save still finishes.
                if (!isReadMode && (pageMode == 11 || layoutMode != 1)) {
                    try {
                        bundle.putInt("page_no", (Integer) pageMap.valueAt(pager.getCurrentItem(), 100));
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
                if (!isInappUser) {
                    // The index is captured now because the pager may move before the delayed
                    // relayout runs 50 ms later.
                    final int pageIndex = pager.getCurrentItem();
                    toolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!autoAdvance) {
                                    relayoutPages(Boolean.TRUE, pageIndex);
                                }
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 50);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean hasControlsFragment() {
        return controlsFragment != null;
    }

    public boolean isPortrait(int orientation) {
        return ScreenUtils.isFirstMode(orientation);
    }
    private int brightness2;
    int autoIconRes;

    boolean fitHeight = false;
    boolean filterEnabled = false;
    ImageButton fitButton;
    Handler pageHandler;
    int topInset;
    int rotationMode;
    int viewMode3;

    private int adSizeMode;
    private AdView adView;
    private boolean adsEnabled;
    private boolean bannerShown;
    private int lastOffset;
    boolean forcedMode;
    boolean isCropped = false;
    int scrollMode;

    int currentPage2;
    int bookmarkPage;
    final EffectCallbacks decodeCallback = new EffectCallbacks();

    public void preloadPages() {
        int currentPage2;

        // Both branches do the same work. Pages are rebuilt for the current mode and the
        // remembered page is mapped to an index; then the neighbours at ±1 are loaded, and also ±2
        // while animating.
        if (this.isArchive) {
            this.applyDisplayMode(this.currentPage2);
            currentPage2 = this.currentPage2;
            if (currentPage2 != -1) {
                this.currentPage = this.findPageIndex(currentPage2,
                        this.bookmarkPage);
            }
            // loadPageAt gets indices just outside the range at either end, for example -1 on the
            // first page.
            this.loadPage(this.currentPage - 1);
            this.loadPage(this.currentPage);
            this.loadPage(this.currentPage + 1);
            if (this.animating) {
                this.loadPage(this.currentPage + 2);
                this.loadPage(this.currentPage - 2);
            }
        } else {
            this.applyDisplayMode(this.currentPage2);
            currentPage2 = this.currentPage2;
            if (currentPage2 != -1) {
                this.currentPage = this.findPageIndex(currentPage2,
                        this.bookmarkPage);
            }
            this.loadPage(this.currentPage - 1);
            this.loadPage(this.currentPage);
            this.loadPage(this.currentPage + 1);
            if (this.animating) {
                this.loadPage(this.currentPage + 2);
                this.loadPage(this.currentPage - 2);
            }
        }
        this.resetAdapter(this.currentPage, this.density);
        this.updatePageIndicator(this.currentPage);
        this.syncSeekBar(this.currentPage);
        this.startPageSessionSilently(this.bookDocument, this.currentPage + 2);
        this.startPageSessionSilently(this.bookDocument, this.currentPage - 2);

        // Loading starts only when no explicit page order is set. Whether it starts depends on
        // viewMode2, layoutMode, pending document work and the presence of sourceInfo.
        if (this.pageOrder == null) {
            if (this.viewMode2 == 1) {
                if ((this.layoutMode == 1) || (this.layoutMode == 2) || (this.layoutMode == 5) || (this.layoutMode == 4)) {
                    this.startLoading();
                }
            } else if (this.viewMode2 == 2) {
                if (this.bookDocument.hasPendingWork()) {
                    this.startLoading();
                } else if ((this.layoutMode == 1) || (this.layoutMode == 2) || (this.layoutMode == 5) || (this.layoutMode == 4)) {
                    if (this.host == null) {
                        this.startLoading();
                    }
                }
            } else if (this.viewMode2 == 4) {
                this.startLoading();
            } else if (this.viewMode2 != 3) {
                if (!this.isArchive && ((this.layoutMode == 1) || (this.layoutMode == 4))) {
                    this.startLoading();
                }
            }
        }

        if ((!this.adsEnabled2) && (!this.appSettings.getTutorialComplete())) {
            this.showBottomBar();
        }

        SessionSource document = this.bookDocument;
        if (document instanceof ArchivePageLoader && !((ArchivePageLoader) document).hasEndOfArchive()) {
            Toast.makeText(getApplicationContext(), 2131886327, 0).show();
        }

        // In viewMode2 3 a missing or zero-length cache file means the content is not yet
        // available, so the loading view is shown over the pager.
        if (this.viewMode2 == 3) {
            File cacheFile = new File(this.bookInfo.cachePath);
            if ((!cacheFile.exists()) || (cacheFile.length() == 0L))
                this.showLoadingView(0, this.pager.getView(), null);
        }
        this.settings.setCurrentPath(this.chapterKey);
        this.settings.touchParentDir(this.chapterKey);

        Handler handler = this.mainHandler;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }

        registerRotationObserver();
        installCrashHandler();
        checkNetworkUpdate();
    }

    public void refreshThumbnails() {
        this.pageLoader.setPageUrls(this.pageNames);
        this.pageLoader.notifyDataSetChanged();
    }

    public void setDisplayMode(int mode) {

        if (mode == 0) {
            this.viewMode = 0;
            this.forcedMode = false;
            this.modeButton.setImageResource(this.fitIconRes);
        } else if (mode == 1) {
            this.viewMode = 1;
            this.forcedMode = false;
            this.modeButton.setImageResource(this.centerIconRes);
        } else if (mode == 2) {
            this.viewMode = 2;
            this.forcedMode = false;
            this.modeButton.setImageResource(this.lastPageChanged);
        } else {
            if (this.shouldUseDualPage(this.currentOrientation)) {
                this.viewMode = 1;
            } else {
                this.viewMode = 2;
            }

            this.forcedMode = true;
            this.modeButton.setImageResource(this.autoIconRes);
        }

        // The current item and offset are passed so the reading position is kept when the page
        // list is rebuilt for the new mode.
        this.refreshPages(this.viewMode, this.pager.getCurrentItem(),
                this.pager.getCurrentItemOffset());
        this.appSettings.setImgPagemodeDefault(mode);
    }

    public void applyDisplayMode(int pageIndex) {
        String[] unsortedPageNames;
        if (this.viewMode == 0) {
            this.rebuildPageMap();
        }

        if (this.viewMode == 1) {
            this.rebuildSortedPages();
        }

        if (this.viewMode == 2) {
            this.rebuildDisplayPages(pageIndex);
        }

        // pageNames and pageCount always come from pageMap after a rebuild, so the two stay
        // consistent with each other.
        unsortedPageNames = this.pageMap.getPaths();
        this.pageNames = unsortedPageNames;
        this.pageCount = unsortedPageNames.length;
    }

    public void scrollPrevious(boolean smooth) {
        if (this.pager instanceof RecyclerView) {
            int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
            int dx;
            int dy;
            if (this.isHorizontal) {
                // The scroll runs along one axis only. The cross axis takes the recycler's current
                // X or Y, and the step is negated to move backwards.
                dx = (int) this.pager.getViewRecycler().getX();
                dy = (this.pager.getView().getMeasuredHeight() - margin) * -1;
            } else {
                int width = this.pager.getView().getMeasuredWidth() - margin;
                dy = (int) this.pager.getViewRecycler().getY();
                dx = width * -1;
            }

            if (smooth) {
                this.pager.getViewRecycler().smoothScrollByLayout(dx, dy);
                return;
            }

            this.pager.getViewRecycler().scrollByLayout(dx, dy);
            return;
        }

        if (this.scrollMode == 1) {
            // Page containers are tagged with their position plus 100000000.
            int tag = this.pager.getCurrentItem() + 100000000;
            View page = (ViewGroup) this.pager.findViewWithTag(tag);
            if (page == null) {
                return;
            }

            HorizontalScrollView scrollView = (HorizontalScrollView) page.findViewById(2131296624);
            if (scrollView != null && scrollView.canScrollHorizontally(-1)) {
                int scrollX = scrollView.getScrollX();
                int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
                // This mirrors scrollNext. A scroll offset at or below the margin counts as the
                // left edge, so the pager moves to the previous page instead of scrolling a
                // sliver.
                if (scrollX > margin) {
                    int distance = -scrollView.getMeasuredWidth() + margin;
                    if (smooth) {
                        scrollView.smoothScrollBy(distance, 0);
                        return;
                    }

                    scrollView.scrollBy(distance, 0);
                    return;
                }
            }
        }

        this.notifyPageLeaving(this.pager.getCurrentItem());
        this.pager.getViewPager().setCurrentItem(this.pager.getCurrentItem() - 1, smooth);
        this.rebuildPages(1);
    }

    public void scrollNext(boolean smooth) {
        if (!(this.pager instanceof RecyclerView)) {
            // Within one wide page, scroll horizontally by a screen width less the margin before
            // changing page. The pager only advances once the remaining scroll is within the
            // margin.
            if (this.scrollMode == 1) {
                int tag = this.pager.getCurrentItem() + 100000000;
                View page = (ViewGroup) this.pager.findViewWithTag(tag);
                if (page == null) {
                    return;
                }

                ImageScrollViewH scrollView = (ImageScrollViewH) page.findViewById(2131296624);
                if (scrollView != null && scrollView.canScrollHorizontally(1)) {
                    // This is the unscrolled width to the right of the viewport. For example, a
                    // range of 3000, scrollX of 1800 and width of 1080 leave 120, and with a
                    // margin of 150 the page changes instead of scrolling.
                    int remaining = scrollView.computeHorizontalScrollRange() - (scrollView.getScrollX() + scrollView.getMeasuredWidth());
                    int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
                    if (remaining > margin) {
                        int distance = scrollView.getMeasuredWidth() - margin;
                        if (smooth) {
                            scrollView.smoothScrollBy(distance, 0);
                            return;
                        }

                        scrollView.scrollBy(distance, 0);
                        return;
                    }
                }
            }

            // On the last page the next step runs out of pages. If the chapter end controls are
            // visible, go to the next chapter instead of calling setCurrentItem past the end.
            if (this.pager.getCurrentItem() == this.pageCount - 1) {
                if (this.adsEnabled2 && this.closeButton.getVisibility() == 0) {
                    this.goToNextChapter(true);
                    return;
                }
                this.showNavButton();
            }

            this.notifyPageLeaving(this.pager.getCurrentItem());
            this.pager.getViewPager().setCurrentItem(this.pager.getCurrentItem() + 1, smooth);
            this.rebuildPages(2);
            return;
        }

        // The step is one viewport less the margin, so consecutive screens overlap by the margin.
        // For example, a height of 2000 px with a 100 px margin moves 1900 px.
        int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
        int dx;
        int dy;
        if (this.isHorizontal) {
            dx = (int) this.pager.getViewRecycler().getX();
            dy = this.pager.getView().getMeasuredHeight() - margin;
        } else {
            dx = this.pager.getView().getMeasuredWidth() - margin;
            dy = (int) this.pager.getViewRecycler().getY();
        }

        if (smooth) {
            this.pager.getViewRecycler().smoothScrollByLayout(dx, dy);
        } else {
            // Before the jump, if canScrollItems(1) reports false the recycler is first moved by one
            // pixel each way with smoothScrollByLayout and then scrolled by the full step.
            if (!this.pager.getViewRecycler().canScrollItems(1)) {
                this.pager.getViewRecycler().smoothScrollByLayout(1, 1);
            }

            this.pager.getViewRecycler().scrollByLayout(dx, dy);
        }

        if (this.adsEnabled2 && this.closeButton.getVisibility() == 0) {
            this.goToNextChapter(true);
        }
        // At the end of the strip, as on the pager's last page, the button to the next book shows.
        if (!this.pager.getViewRecycler().canScrollItems(1)) {
            this.showNavButton();
        }
    }

    public void showImageDetail(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            DecodeOptions options = new DecodeOptions(this.flipState, this.viewMode, this.cropEnabled, this.fitHeight ? 1 : 0, this.isCropped, this.contrastEnabled, this.filterEnabled, this.backgroundColor);
            if (this.viewMode == 1) {
                int position = (Integer) imageView.getTag();
                // In mode 1 the view's tag is a position in pageMap, and entry 106 of that
                // position holds the page attribute.
                options.setPageAttribute((Integer) this.pageMap.valueAt(position, 106));
            }

            FitMode buildFitMode = this.getFitMode();

            String key = (String) imageView.getTag(2131297205);
            int cacheSize = (Integer) imageView.getTag(2131297202);
            ImageRegion region = (ImageRegion) imageView.getTag(2131297201);
            if (region != null) {
                region.setCacheSize(cacheSize);
            }

            // Decoding is skipped for a page with a nonzero attribute, or while crop is on, unless
            // a region tag is present.
            if ((options.getPageAttribute() == 0 || region != null) && (!this.cropEnabled || region != null))
                AnimatedImageDrawable2.startDecode(this
                        , (ImagePhotoView) imageView
                        , key
                        , null
                        , options
                        , buildFitMode
                        , null
                        , this.decodeCallback
                        , bitmap
                        , cacheSize
                        , region
                );
        }
    }

    public void showMenuItem() {
        int mode = this.layoutMode;
        if (mode != 1 && mode != 4) {
            return;
        }
        this.optionsMenu.findItem(2131296783).setVisible(true);
    }

    private class AdBannerHelper {
        private int screenWidthDp;
        final ImgActivity activity;

        private AdBannerHelper(ImgActivity appCompatActivity) {
            this.activity = appCompatActivity;
        }

        private final void scheduleHideAd(final BaseDataPrefs prefs, final ViewGroup row) {
            if (ImgActivity.this.adsEnabled) {
                // Four or more ad clicks in the last 40 seconds hide the banner row. It is shown
                // again after 10 seconds for each click in the last 10 minutes, so 5 clicks give a
                // 50-second delay.
                int count = prefs.countAdClicksLast40Sec();
                long delay = prefs.countAdClicksLast10Min() * 10000;
                if (count >= 4) {
                    row.setVisibility(4);
                    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            row.setVisibility(0);
                        }
                    },
                            delay);
                }
            }
        }

        // Ads are shown only when the hashed package name and resource string match a known build.
        private final boolean isAdsAllowed(Context ctx) {
            // The package name and string resource are concatenated, SHA-256 hashed and compared
            // with two fixed hex digests. Any other combination leaves the banner removed with no
            // ad requested.
            String source = PathUtils.getPackageName2(ctx) + ctx.getResources().getString(2131886140);
            String key = new FileBrowser().sha256Hex(source);
            return key.equals("b69d2d3d6b04d5612aa55654f1bb3ac45a3b44807749ed7c0fb6f41e8210525e")
                    || key.equals("72f99484398f47eb32172531eae373091769a4b24a2a382dfc855574f40eb064");
        }

        /**
         * The banner height grows with screen width in bands: up to 550, up to 650 and above 650
         * dp. Modes 0 and 1 return fixed sizes. In the other height modes the adaptive inline
         * height wins when it is positive and smaller than the table value.
         */
        private final AdSize chooseAdSize(int screenWidthDp) {
            if (ImgActivity.this.adSizeMode == 0) {
                if (screenWidthDp < 600) {
                    return AdSize.i;
                }
                return AdSize.j;
            }
            int mode = ImgActivity.this.adSizeMode;
            int height = 64;
            if (mode == 1) {
                if (screenWidthDp < 600) {
                    return new AdSize(screenWidthDp, 56);
                }
                return new AdSize(screenWidthDp, 64);
            }
            AdSize inlineAnchorAd2 = AdSize.a(this.activity, screenWidthDp);
            if (ImgActivity.this.adSizeMode == 2) {
                if (screenWidthDp <= 650) {
                    if (screenWidthDp <= 550) {
                        height = 58;
                    }
                } else {
                    height = 70;
                }
            } else if (ImgActivity.this.adSizeMode == 3) {
                if (screenWidthDp > 650) {
                    height = 72;
                } else if (screenWidthDp > 550) {
                    height = 66;
                } else {
                    height = 60;
                }
            } else if (ImgActivity.this.adSizeMode == 4) {
                if (screenWidthDp > 650) {
                    height = 74;
                } else if (screenWidthDp > 550) {
                    height = 68;
                } else {
                    height = 62;
                }
            } else {
                // For unknown modes the adaptive size is returned directly. A width under 10 dp
                // falls back to the standard banner size.
                if (ImgActivity.this.adSizeMode != 5) {
                    if (screenWidthDp < 10) {
                        return AdSize.i;
                    }
                    return inlineAnchorAd2;
                }
                if (screenWidthDp > 650) {
                    height = 76;
                } else if (screenWidthDp > 550) {
                    height = 70;
                }
            }

            if (inlineAnchorAd2.b() > 0 && inlineAnchorAd2.b() < height) {
                return new AdSize(screenWidthDp, inlineAnchorAd2.b());
            }
            return new AdSize(screenWidthDp, height);
        }

        private final void loadAdForScreen() {
            int width = ImgActivity.this.getResources().getConfiguration().smallestScreenWidthDp;
            this.loadAdBanner(width);
        }

        private final void loadAdBanner(int widthDp) {
            // smallestScreenWidthDp below 300 is replaced by the smaller window dimension in dp.
            if (widthDp < 300) {
                PageSize windowSize = FileUtils.getWindowSize(ImgActivity.this);
                widthDp = Math.min(FileUtils.pxToDp(ImgActivity.this, windowSize.getWidth()), FileUtils.pxToDp(ImgActivity.this, windowSize.getHeight()));
            }

            AdSize adSize = this.chooseAdSize(widthDp);
            this.screenWidthDp = widthDp;
            int adHeightPx = FileUtils.dpToPxFromActivity(this.activity, adSize.b());
            LinearLayout banner = (LinearLayout) ImgActivity.this.findViewByResId(2131296615);
            // The row reserves the ad height plus its padding before loading, so the layout does
            // not jump when the ad arrives.
            banner.setMinimumHeight(adHeightPx + banner.getPaddingTop() + banner.getPaddingBottom());

            // Any previous AdView is released first, so at most one banner is held at a time.
            if (this.activity.adView != null) {
                this.activity.adView.destroy();
                this.activity.adView = null;
            }

            if (!isAdsAllowed(this.activity)) {
                return;
            }

            BaseDataPrefs prefs = new BaseDataPrefs(this.activity);
            prefs.incrementBaseBookcnt();
            AdView view = new AdView(this.activity);
            view.setAdSize(adSize);
            // After more than five requests a different ad unit key is used.
            if (prefs.getBaseBookcnt() > 5) {
                view.setAdUnitId(PathUtils.makeKey(this.activity, "ERRPMof2pZgQviW3oDTJSN5cSKoTDEia9Yrc-tlCamvd6WFMTopdx0dDn7huZSjQ"));
            } else {
                view.setAdUnitId(PathUtils.makeKey(this.activity, "ERRPMof2pZgQviW3oDTJSOhrwUQFNCXjiRS780qLB0QBLcf6WuURcLpKjTKs0jJm"));
            }

            banner.removeAllViews();
            banner.setVisibility(View.VISIBLE);
            banner.addView(view);
            this.scheduleHideAd(prefs, banner);
            this.attachAdListener(prefs, banner, view);
            ImgActivity.this.bookmarkStore = new AdRequest.Builder().build();
            view.loadAd(ImgActivity.this.bookmarkStore);
            ImgActivity.this.adRefreshTimer = new ExpiryTimer(ImgActivity.this.lastOffset);
            this.activity.adView = view;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ImgActivity.this.isFinishing() && ImgActivity.this.isAtLeastStarted()) {
                        if (!ImgActivity.this.autoAdvance && ImgActivity.this.adView != null && ImgActivity.this.adRefreshTimer != null) {
                            ImgActivity.this.adView.loadAd(ImgActivity.this.bookmarkStore);
                            ImgActivity.this.adRefreshTimer.touch();
                        }

                    }
                }
            }, 60000L);
        }

        private final void removeAdBanner() {
            if (ImgActivity.this.adView != null) {
                // The listener is cleared before releasing the view, so no callbacks arrive after
                // removal.
                ImgActivity.this.adView.setAdListener(null);
                ImgActivity.this.adView.destroy();
                ImgActivity.this.adView = null;
            }

            ImgActivity.this.adRefreshTimer = null;
            LinearLayout banner = (LinearLayout) ImgActivity.this.findViewByResId(2131296615);
            banner.removeAllViews();
            banner.setMinimumHeight(0);
        }

        private final void attachAdListener(final BaseDataPrefs prefs, final LinearLayout row, AdView view) {
            view.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.e("debug AdsFail", "-------- onAdFailedToLoad --------");
                    super.onAdFailedToLoad(loadAdError);
                    loadAdError.a();
                    loadAdError.c();
                    ImgActivity.this.bottomMenuController.retryLoadAd(loadAdError);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    ImgActivity.this.bottomMenuController.refreshInterstitial(1);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    prefs.addAdClick();
                    AdBannerHelper.this.scheduleHideAd(prefs, row);
                }
            });
        }
    }

    private class GestureListener {
        final Context context;
        BaseDataPrefs interstitial;

        private GestureListener(Context context) {
            this.context = context;
            this.interstitial = new BaseDataPrefs(context);
        }

        private final void refreshInterstitial(int type) {
            if (type == 1) {
                this.interstitial.clearAdFailCountAdmob();
            }
        }

        /**
         * The check runs on a background thread. It is then gated on Play Services status,
         * airplane mode and connectivity before any failure is counted.
         */
        private void retryLoadAd(final LoadAdError loadAdError) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    GestureListener.this.checkAndReload(loadAdError);
                }
            })).start();
        }

        private void checkAndReload(LoadAdError loadAdError) {
            final boolean isVpnConnected;
            String ANDROID_DEBUG_DB_KEY = "debug AdsFail";
            if (!ScreenUtils.isStatusOk(this.context)) {
                Log.e(ANDROID_DEBUG_DB_KEY, "-------- isGooglePlayServicesAvailable false --------");
                return;
            }

            if (ScreenUtils.isAirplaneModeOn(this.context)) {
                Log.e(ANDROID_DEBUG_DB_KEY, "-------- isAirPlaneMode true --------");
                return;
            }

            if (!ScreenUtils.isNetworkConnected(this.context)) {
                Log.e(ANDROID_DEBUG_DB_KEY, "-------- isNetworkConnected false --------");
                return;
            }

            // The failure count is raised at once when a VPN is up. Without a VPN it is raised
            // only later, once private DNS is reported active.
            isVpnConnected = ScreenUtils.isVpnConnected(this.context);
            if (isVpnConnected) {
                this.interstitial.incrementAdFailCountAdmob();
            }

            this.registerNetworkCallback(new Runnable() {
                @Override
                public void run() {
                    if (!isVpnConnected) {
                        GestureListener.this.interstitial.incrementAdFailCountAdmob();
                    }

                }
            });
            Log.e(ANDROID_DEBUG_DB_KEY, "checkAdError:  errorCode: " + loadAdError.a() + " Message: " + loadAdError.c());
        }

        private void registerNetworkCallback(final Runnable callback) {
            // The callback is registered at most once per activity and only on API 28+, where
            // private DNS state is available.
            if (Build.VERSION.SDK_INT >= 28 && ImgActivity.this.networkCallback == null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
                ImgActivity.this.networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        boolean connected = linkProperties.isPrivateDnsActive();
                        linkProperties.getPrivateDnsServerName();
                        if (connected) {
                            callback.run();
                        }
                    }
                };
                connectivityManager.registerDefaultNetworkCallback(ImgActivity.this.networkCallback);
            }
        }
    }

    private class ImageLoadListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        public void onBitmapDecoded(String uri, View view, Bitmap loadedBitmap) {
            // The parent switches to a software layer only when the decoded bitmap exceeds the
            // cache size in either dimension. Null or smaller bitmaps leave it unchanged.
            if (loadedBitmap == null
                    || loadedBitmap.getWidth() <= ImgActivity.this.settings.getCacheSize()
                    && loadedBitmap.getHeight() <= ImgActivity.this.settings.getCacheSize()) {
                return;
            }
            ((View) view.getParent()).setLayerType(1, null);
        }

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap loadedBitmap) {
            onBitmapDecoded(uri, view, loadedBitmap);
            // A null bitmap is logged and then rethrown, so the failure still surfaces.
            try {
                loadedBitmap.getWidth();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                throw ex;
            }
            int screenWidth = loadedBitmap.getWidth();
            int screenHeight = loadedBitmap.getHeight();

            if (view != null && ImgActivity.this.pager instanceof androidx.viewpager.widget.ViewPager) {
                ImgActivity.this.applyScrollContainer((ImagePhotoView) view, screenWidth, screenHeight);
                // The view's tag is its page index. It is posted to pageHandler as the message
                // code.
                int pageNum = (Integer) view.getTag();
                Handler handler = ImgActivity.this.pageHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(pageNum);
                }

            } else if (view != null && ImgActivity.this.pager instanceof RecyclerView) {
                if (ImgActivity.this.isHorizontal)
                    ImgActivity.this.fitParentHeightSplit(view, screenWidth, screenHeight);
                else
                    ImgActivity.this.fitParentWidth(view, screenWidth, screenHeight);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Only out-of-memory failures are reported. The menu item is offered only in layout
            // modes 1 and 4.
            if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                Toast.makeText(ImgActivity.this, 2131886323, 0).show();
                ImgActivity.this.showMenuItem();
            }
        }
    }

    private class MenuItemListener implements PageOptions {
        @Override
        public void onLoadFinished(ImageView imageView) {
            if (imageView != null && ImgActivity.this.pager instanceof ImageViewPager) {
                Drawable drawable = imageView.getDrawable();
                int screenWidth = drawable.getIntrinsicWidth();
                int screenHeight = drawable.getIntrinsicHeight();
                ImgActivity.this.applyScrollContainer((ImagePhotoView) imageView, screenWidth, screenHeight);
                int index = (Integer) imageView.getTag();
                Handler handler = ImgActivity.this.pageHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(index);
                }
            } else if (imageView != null && ImgActivity.this.pager instanceof RecyclerView) {
                Drawable drawable = imageView.getDrawable();
                int screenWidth = drawable.getIntrinsicWidth();
                int screenHeight = drawable.getIntrinsicHeight();
                if (ImgActivity.this.isHorizontal)
                    ImgActivity.this.fitParentHeightSplit(imageView, screenWidth, screenHeight);
                else
                    ImgActivity.this.fitParentWidth(imageView, screenWidth, screenHeight);
            }
        }

        public void onError(Exception exception) {
            Log.e("debug TileBitmap", "Image can't be decoded onError");
        }

        @Override
        public void onLoadStart() {
        }
    }
    public int verticalMarginPercent;
    public int horizontalMarginPercent;

    Handler pageShownHandler;
    boolean colorOverlayEnabled = false;
    boolean applyFilter = false;
    Options bookmarkItem;
    private boolean hasLibError = false;
    private class FitOnLoadCallback implements AsyncImageLoader.LoadCallback {

        @Override
        public void onLoaded(ImageView view, String uri) {
            Drawable drawable = view.getDrawable();
            if (pager instanceof ViewPager) {
                applyScrollContainer((ImagePhotoView) view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The view's tag must hold the page index as an Integer. That index is sent to
                // pageShownHandler only after the image has been fitted.
                int listId = (int) view.getTag();
                if (pageShownHandler != null) {
                    pageShownHandler.sendEmptyMessage(listId);
                }
            } else if (pager instanceof RecyclerView){
                // In a RecyclerView the fit depends on the scroll direction. Nothing is sent to
                // the handler in that case.
                if (isHorizontal) {
                    fitParentHeightSplit(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } else {
                    fitParentWidth(view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            }
        }
    }
    private class ClickListener implements BitmapFilter {
        private Bitmap convertConfig(ImageAware viewSource, Bitmap bitmap) {
            View view;
            Bitmap.Config newConfig = Bitmap.Config.ARGB_8888;
            if (viewSource != null && viewSource.getWrappedView() != null && !bitmap.hasAlpha() && !filterEnabled) {
                view = viewSource.getWrappedView();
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

        private Bitmap applyFilterChain(Bitmap bitmap, ImageAware viewSource, boolean croppedDone, String imagePath, ImageRegion region) {
            Bitmap.Config config = bitmap.getConfig();
            // Only ARGB_8888 and RGB_565 bitmaps can be turned into a Mat. Other configs are
            // converted first, and the output bitmap is created with the resulting config.
            if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565) {
                bitmap = convertConfig(viewSource, bitmap);
                config = bitmap.getConfig();
            }

            Mat working = new Mat();
            try {
                org.opencv.android.Utils.bitmapToMat(bitmap, working);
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
                    if (viewSource != null && viewSource.getWrappedView() != null) {
                        viewSource.getWrappedView().setTag(2131297201, region);
                    }
                } else {
                    ImageRegion initialRegion = new ImageRegion(0, 0, working.width(), working.height());
                    ImageRegion adjustedRegion = applyCrop(initialRegion);

                    // The tag holds the crop bounds relative to the bitmap passed in; this branch
                    // does not add region's offset.
                    working = working.submat(adjustedRegion.getY(), adjustedRegion.getY() + adjustedRegion.getHeight(),
                            adjustedRegion.getX(), adjustedRegion.getX() + adjustedRegion.getWidth());

                    if (viewSource != null && viewSource.getWrappedView() != null) {
                        viewSource.getWrappedView().setTag(2131297201, adjustedRegion);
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
                org.opencv.android.Utils.matToBitmap(working, bitmap);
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
            org.opencv.android.Utils.bitmapToMat(bitmap, workingImage);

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
                workingImage = upscaleToView(workingImage, new ImageViewAware(iv));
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
                workingImage = resizeToView(workingImage, new ImageViewAware(iv), bitmapConfig);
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
                org.opencv.android.Utils.matToBitmap(workingImage, resultBitmap);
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
            org.opencv.android.Utils.bitmapToMat(bitmap, source);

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
                org.opencv.android.Utils.matToBitmap(source, bitmap);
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
            org.opencv.android.Utils.bitmapToMat(bitmap, source);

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
                org.opencv.android.Utils.matToBitmap(source, bitmap);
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
            org.opencv.android.Utils.bitmapToMat(bitmap, tempMat);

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
                org.opencv.android.Utils.matToBitmap(tempMat, bitmap);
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
        public Bitmap filterBitmap(Bitmap inputBitmap, ImageAware viewSource, String filePath) {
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

                if (viewSource != null && viewSource.getWrappedView() != null) {
                    viewSource.getWrappedView().setTag(2131297201, region);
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

        @Override // filter.BitmapFilter
        public Mat resizeToView(Mat source, ImageAware viewSource, Bitmap.Config config) {
            if (viewSource != null) {
                View targetView = viewSource.getWrappedView();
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
        public Mat upscaleToView(Mat source, ImageAware viewSource) {
            if (viewSource == null || viewSource.getWrappedView() == null) {
                return source;
            }
            ImageView targetView = (ImageView) viewSource.getWrappedView();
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
                    // The inverted page is opaque: alpha 255 on 8-bit images.
                    rgbChannels.get(3).setTo(new Scalar(255.0d));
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
    int borderWidth = 0;
    int blurStrength = 0;
    boolean nightTintOn = false;
    int fitButtonActiveIcon;
    int fitButtonInactiveIcon;
    int grayButtonIcon;
    boolean g2Toggled;

    private class MenuStripAdapter extends PagerAdapter {
        private LayoutInflater inflater = ImgActivity.this.getLayoutInflater();

        MenuStripAdapter() {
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
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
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
                if (ImgActivity.this.isGrayscale || ImgActivity.this.contrastEnabled || ImgActivity.this.colorOverlayEnabled || ImgActivity.this.applyFilter || ImgActivity.this.filterEnabled || ImgActivity.this.nightTintOn) {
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
                ImgActivity.this.setupBackButton();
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
                            activity.bitmapRecycler.cancelDisplayTask(imageView);
                            // The URL is stored on the view before the display call. Non-ViewPager
                            // pagers later compare this stored URL to decide whether to reload.
                            imageView.setTag(2131297205, imageUrl);
                            activity.pageLoader.loadPage(imageUrl, imageView);
                            return;
                        }
                        return;
                    }
                } else {
                    PageViewAdapter imageLoader = activity.pageLoader;
                    if (imageLoader != null) {
                        String str = (String) imageView.getTag(2131297205);
                        // Reloads only when the view has never been given a URL or holds a
                        // different one. A view already showing this URL is left alone.
                        if (str == null || !str.equals(imageUrl)) {
                            activity.pageLoader.getItemRecycler().notifyItemChanged(tag, 2);
                        }
                    }
                }
            }
        }
    }

    private class PdfFilterProcessor implements BitmapProcessor {
        @Override // app.pdf.BitmapProcessor
        public Bitmap processTile(Bitmap bitmapPrint) {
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
        public Bitmap processPage(Bitmap bitmapPrint) {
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
        public ImageRegion adjustCropRegion(ImageRegion adjValues) {
            return ImgActivity.this.bitmapFilter.applyCrop(adjValues);
        }

        @Override // app.pdf.BitmapProcessor
        public ImageRegion detectCropRegion(Bitmap srcImage, ImageRegion adjValues) {
            ImgActivity.this.loadNativeLibrary();
            if (ImgActivity.this.hasLibError) {
                return adjValues;
            }
            Mat rgbaImage = new Mat();
            org.opencv.android.Utils.bitmapToMat(srcImage, rgbaImage);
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
            org.opencv.android.Utils.bitmapToMat(srcImage, rgbaImage);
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

      TextView titleView;

      private ActivityResultLauncher<Intent> activityResult;

      int nightTintLevel = 0;
      public int doubleTapScale;

      int lastRotation;
      final ImageLoadListener pageLoadListener = new ImageLoadListener();
      final FitOnLoadCallback animListener = new FitOnLoadCallback();

      private class TapGestureListener
              extends GestureDetector.SimpleOnGestureListener {

          /**
           * These checks ignore a tap only while the controls are visible. A tap is ignored when
           * its down time was recorded in one of the sets, which stops a press already handled by
           * another control from also toggling the bars.
           */
          private boolean isIgnoredByThirdSet(MotionEvent e) {
              if (controlsView.getVisibility() != View.VISIBLE) return false;
              if (tappedSetC.contains(e.getDownTime())) return true;
              return false;
          }

          private boolean isIgnoredBySecondSet(MotionEvent e) {
              if (controlsView.getVisibility() != View.VISIBLE) return false;
              if (failedPages.contains(e.getDownTime())) return true;
              return false;
          }

          private boolean isIgnoredTouch(MotionEvent e) {
              if (controlsView.getVisibility() != View.VISIBLE) return false;
              if (loadedPages.contains(e.getDownTime())) return true;
              if (isIgnoredBySecondSet(e)) return true;
              if (isIgnoredByThirdSet(e)) return true;
              return false;
          }


          @Override
          public boolean onDoubleTap(MotionEvent e) {
              // Double tap does nothing when colorFilter is 0. For values 1 to 3 it zooms to a
              // target scale, and any scale above 1 first resets to 1.
              if (colorFilter == 0) return true;
              if (isSwipeTouch(e)) return true;
              if (isIgnoredTouch(e)) return true;
              if (!fitToScreen) {
                  ImageRecyclerView recycler = pager.getViewRecycler();
                  float scale = recycler.getCurrentScale();
                  if (1.0f < scale) {
                      recycler.zoomTo(1.0f, e.getX(), e.getY());
                  } else {
                      if (colorFilter == 1) {
                          View pageView = recycler.findChildViewUnder(e.getX(), e.getY());
                          if (pageView == null) {
                              // doubleTapScale is read as a percentage, so for example 200 zooms
                              // to 2.0.
                              recycler.zoomTo(doubleTapScale / 100.0f, e.getX(), e.getY());
                              return true;
                          }
                          ImageView imageView = pageView.findViewById(R.id.img_img);
                          if (imageView == null) {
                              recycler.zoomTo(doubleTapScale / 100.0f, e.getX(), e.getY());
                              return true;
                          }
                          // Mode 1 zooms to a scale fitted to the drawable under the finger, and
                          // falls back to the percentage when there is no page or image there.
                          float fitScale = recycler.getFitScale(imageView.getDrawable(), doubleTapScale);
                          recycler.zoomTo(fitScale, e.getX(), e.getY());
                      } else {
                          if (colorFilter == 2 || colorFilter == 3) {
                              float scale2 = doubleTapScale / 100.0f;
                              recycler.zoomTo(scale2, e.getX(), e.getY());
                          }
                      }
                  }
              } else {
                  ImageViewPager vp = pager.getViewPager();
                  if (vp.getZoomLockMode()) {
                      vp.setZoomLockMode(false);
                      // Replay a double tap on the frame so the unlocked pager handles the zoom itself.
                      long time = SystemClock.uptimeMillis();
                      // The four events are spaced 50 ms apart, close enough together to be
                      // recognised as a double tap.
                      MotionEvent downEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
                      MotionEvent upEvent = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, e.getX(), e.getY(), 0);
                      MotionEvent downEvent2 = MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
                      MotionEvent upEvent2 = MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, e.getX(), e.getY(), 0);
                      FrameLayout rootLayout = (FrameLayout) findViewByResId(R.id.img_frm2);
                      rootLayout.dispatchTouchEvent(downEvent);
                      rootLayout.dispatchTouchEvent(upEvent);
                      rootLayout.dispatchTouchEvent(downEvent2);
                      rootLayout.dispatchTouchEvent(upEvent2);
                  }
              }
              return true;
          }

          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
              if (isSwipeTouch(e)) return true;
              if (isLinkTouch(e)) return true;
              if (clickDownTimes.contains(e.getDownTime())) return true;
              if (isIgnoredTouch(e)) return true;
              // When autoAdvance is set a tap hides the bars. Otherwise it shows them, unless the
              // retry button is visible.
              if (autoAdvance) {
                  setControlsVisible(false, pager.getCurrentItem());
              } else {
                  if (retryButton.getVisibility() == View.VISIBLE) return true;
                  setControlsVisible(true, pager.getCurrentItem());
              }
              return true;
          }
      }

      private ModeSelector pageTurnTracker = new ModeSelector();

      private class ImagePagerAdapter extends PagerAdapter implements PageViewAdapter {
          private ScaleChangeListener scaleListener = new ScaleChangeListener() {

              @Override
              public void onScaleChanged(ImageView view, float scale) {
                  ImagePhotoView photoView = (ImagePhotoView) view;
                  float realScale = photoView.getRealScale();
                  currentScale = realScale;
                  // The scale is always tracked, but it is saved and pages are refreshed only when
                  // isFlipped is set.
                  if (!isFlipped) {
                      return;
                  }
                  appSettings.setImgScaleValue(realScale);
                  refreshForScale();
              }

              @Override
              public void onScaleFinished(float focusX, float focusY, float scale) {
              }
          };
          private int currentPage;
          private int mode;
          private boolean paused;
          private HashMap drawableCache;
          @Override
          public int getCount() {
              return pageUrls.length;
          }
          private boolean looping;
          private LayoutInflater inflater;
          @Override
          public int getCurrentPage() {
              return currentPage;
          }
          @Override
          public void setCurrentPage(int page) {
              currentPage = page;
          }
          @Override
          public RecyclerView.Adapter getItemRecycler() {
              return null;
          }
          @Override
          public boolean isPaused() {
              return paused;
          }
          @Override
          public void setPaused(boolean paused) {
              this.paused = paused;
          }
          @Override
          public boolean isViewFromObject(View v, Object o) {
              return v.equals(o);
          }
          @Override
          public void refreshAll() {
              // Mode is restored to 0 right after the notify, so later layout passes fall back to
              // rebuilding pages with -2.
              mode = 2;
              super.notifyDataSetChanged();
              mode = 0;
          }
          @Override
          public PagerAdapter getAdapter() {
              return this;
          }

          ImagePagerAdapter(String[] urls) {
              mode = 0;
              looping = false;
              currentPage = 0;
              drawableCache = new HashMap();
              pageUrls = urls;
              inflater = getLayoutInflater();
          }

          public void refreshForRotation() {
              mode = 1;
              super.notifyDataSetChanged();
              mode = 0;
          }

          @Override
          public void setLooping(boolean looping) {
              this.looping = looping;
          }

          @Override
          public void restoreState(Parcelable state, ClassLoader loader) {
          }

          @Override
          public Parcelable saveState() {
              return null;
          }

          @Override
          public void loadPage(String uri, ImageView view) {
              // A drawable cached during onPageScrolled is used once and then removed, so the
              // reused image is shown without decoding again.
              if (drawableCache.containsKey(uri)) {
                  if (pager.getRotation() != 0.0f) {
                      view.setRotation(pager.getRotation());
                  }
                  Drawable cached = (Drawable) drawableCache.get(uri);
                  view.setImageDrawable(cached);
                  drawableCache.remove(uri);
                  // pageShownHandler waits for the page at its target position to be bound. Sending
                  // the position as the message code lets that handler finish the deferred jump.
                  if (pageShownHandler != null) {
                      // On image views the tag is the raw position (primary) or position + 100000
                      // (secondary), unlike the container tag. Casting it to int assumes
                      // instantiateItem already set an Integer tag.
                      int position = (int) view.getTag();
                      pageShownHandler.sendEmptyMessage(position);
                  }
                  return;
              }
              // classifyFile picks the decoder: 1 goes to AnimatedImageDrawable2, 2 goes to the
              // AsyncImageLoader, and any other value goes to the bitmap loader.
              int status = detectImageType(uri);
              if (status == 1) {
                  // Decoding is posted to the view so it runs after layout, when the view and
                  // pager sizes used below are measured rather than zero.
                  view.post(new Runnable() {

                      @Override
                      public void run() {
                          DecodeOptions options = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight ? 1 : 0, isCropped, contrastEnabled, filterEnabled, backgroundColor);
                          if (viewMode == 1) {
                              int pos = (int) view.getTag();
                              // In viewMode 1 the target width comes from pageMap key 106 for this
                              // position.
                              int targetW = (int) pageMap.valueAt(pos, 106);
                              options.setTargetSize(targetW);
                          }
                          FitMode fitMode = getFitMode();
                          AnimatedImageDrawable2.load(ImgActivity.this, view, uri, null, options, fitMode, decodeListener, decodeCallback);
                      }
                  });
              } else if (status == 2) {
                  view.post(new Runnable() {

                      @Override
                      public void run() {
                          PageSize imageSize = new PageSize(view.getWidth(), view.getHeight());
                          PageSize defaultSize = new PageSize(pager.getWidth(), pager.getHeight());
                          FitMode fitMode = getFitMode();
                          animator.load(view, uri, imageSize, defaultSize, fitMode, viewMode, animListener);
                      }
                  });
              } else {
                  view.post(new Runnable() {

                      @Override
                      public void run() {
                          bitmapRecycler.cancelDisplayTask(view);
                          PageSize size = new PageSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
                          ProcessOptions options = new ProcessOptions(colorOverlayEnabled, filterEnabled);
                          // The flag is turned off only when the background is exactly opaque
                          // black.
                          if (backgroundColor == Color.parseColor("#000000")) {
                              options.setTransparent(false);
                          }
                          ImageAware aware = new ImageViewAware(view);
                          bitmapRecycler.displayImage(uri, aware, pageOptions(aware, uri), pageLoadListener);
                      }
                  });
              }
          }

          @Override
          public void destroyItem(ViewGroup container, int position, Object object) {
              View view = (View) object;
              container.removeView(view);
          }

          @Override
          public float getPageWidth(int i) {
              // While animating, pages are narrowed by animationOffset, so for example an offset
              // of 0.25 gives a width of 0.75.
              if (rotating) return 1;
              if (animating) return 1.0f - animationOffset;
              return 1.0f;
          }

          public void refreshForScale() {
              mode = 3;
              super.notifyDataSetChanged();
              mode = 0;
          }

          // Page containers are tagged with their position plus 100000000.
          @Override
          public int getItemPosition(Object object) {
              // getItemPosition is steered by the mode field, which the refresh methods set to 1,
              // 2 or 3 only for the span of a notifyDataSetChanged call and then reset to 0.
              // Returning -1 keeps a page (PagerAdapter.POSITION_UNCHANGED) and -2 forces it to be
              // rebuilt (POSITION_NONE).
              if (mode == 1) {
                  View view = (View) object;
                  // Mode 1 (rotation refresh) keeps only the page at the current item and rebuilds
                  // every other one.
                  int position = ((Integer) view.getTag()) - 100000000;
                  if (position == pager.getCurrentItem()) {
                      return -1;
                  }
              } else if (mode == 2) {
                  // Mode 2 keeps a page only when the URLs stored on its image views still match
                  // the URLs wanted for that position, so pages whose content changed are rebuilt.
                  View view2 = (View) object;
                  int position2 = ((Integer) view2.getTag()) - 100000000;
                  View imageView1 = view2.findViewById(R.id.img_img);
                  View imageView2 = view2.findViewById(R.id.img_img2);
                  String currentUrl = (String) imageView1.getTag(R.id.img_view_status);
                  String targetUrl = pageNames[position2];
                  if (imageView2 == null) {
                      if (currentUrl != null && currentUrl.equals(targetUrl)) {
                          return -1;
                      }
                  } else {
                      String currentUrl2 = (String) imageView2.getTag(R.id.img_view_status);
                      String targetUrl2 = (String) pageMap.valueAt(position2, 109);
                      // A two-image page is kept only when both halves match. One matching half is
                      // not enough.
                      if (currentUrl != null && currentUrl.equals(targetUrl) && currentUrl2 != null && currentUrl2.equals(targetUrl2)) {
                          return -1;
                      }
                  }
              } else {
                  if (mode == 3) {
                      // Mode 3 keeps every page but recycles the images of pages that are off
                      // screen. The current page keeps its zoom state.
                      View view3 = (View) object;
                      int position3 = (int) view3.getTag();
                      int currentItem = pager.getCurrentItem();
                      // The container tag is position plus 100000000, so for example page 4 is
                      // tagged 100000004 and 100000004 - 100000000 = 4 is compared with the
                      // current item.
                      if (position3 - 100000000 != currentItem) {
                          ImagePhotoView photoView1 = view3.findViewById(R.id.img_img);
                          ImagePhotoView photoView2 = view3.findViewById(R.id.img_img2);
                          recycleView(photoView1);
                          if (photoView2 != null) {
                              recycleView(photoView2);
                          }
                      }
                      return -1;
                  }
              }
              return -2;
          }

          @Override
          public synchronized void onPageScrolled(int position, int positionOffsetPixels) {
              // Image views are found by their raw position tag, so this only covers primary
              // images of the previous, current and next pages. Each drawable is cached under the
              // URL stored on its view.
              ImageView prevView = pager.findViewWithTag(position - 1);
              if (prevView != null) {
                  Drawable prevDrawable = prevView.getDrawable();
                  if (prevDrawable != null) {
                      String prevUrl = (String) prevView.getTag(R.id.img_view_status);
                      drawableCache.put(prevUrl, prevDrawable);
                  }
              }
              ImageView currentView = pager.findViewWithTag(position);
              if (currentView != null) {
                  Drawable currentDrawable = currentView.getDrawable();
                  if (currentDrawable != null) {
                      String currentUrl = (String) currentView.getTag(R.id.img_view_status);
                      drawableCache.put(currentUrl, currentDrawable);
                  }
              }
              ImageView nextView = pager.findViewWithTag(position + 1);
              if (nextView != null) {
                  Drawable nextDrawable = nextView.getDrawable();
                  if (nextDrawable != null) {
                      String nextUrl = (String) nextView.getTag(R.id.img_view_status);
                      drawableCache.put(nextUrl, nextDrawable);
                  }
              }
              // When the new position is within one page of the old one and no animation is
              // running, the move waits on the handler so the cached drawables can be shown first.
              // Larger jumps go straight to the target and rebuild all pages.
              if (Math.abs(positionOffsetPixels - position) <= 1 && !animating) {
                  final int targetPosition = positionOffsetPixels;
                  // Each call replaces pageShownHandler, so only the latest target position is waited
                  // for.
                  pageShownHandler = new Handler(Looper.getMainLooper()) {

                      @Override
                      public void handleMessage(Message msg) {
                          if (msg.what == targetPosition) {
                              pageShownHandler = null;
                              pager.setCurrentItem(targetPosition, 0.0f);
                              refreshForRotation();
                              currentPage = 0;
                          }
                      }
                  };
                  pageLoader.setPageUrls(pageNames);
                  refreshForRotation();
                  // The cache is cleared after 2 seconds so drawables left unused by skipped pages
                  // are not held on to.
                  pager.postDelayed(new Runnable() {

                      @Override
                      public void run() {
                          drawableCache.clear();
                      }
                  }, 2000);
              } else {
                  pager.setCurrentItem(positionOffsetPixels, 0.0f);
                  pageLoader.setPageUrls(pageNames);
                  pageLoader.notifyDataSetChanged();
                  currentPage = 0;
                  pager.postDelayed(new Runnable() {

                      @Override
                      public void run() {
                          drawableCache.clear();
                      }
                  }, 2000);
              }
          }

          @Override
          public Object instantiateItem(ViewGroup container, int position) {
              String secondPageUrl = null;
              boolean hasSecondImage = false;
              // In viewMode 2, pageMap key 109 holds the second URL for the position. An empty
              // string means a single-image page. The value must not be null, because isEmpty is
              // called on it.
              if (viewMode == 2) {
                  secondPageUrl = (String) pageMap.valueAt(position, 109);
                  if (!secondPageUrl.isEmpty()) {
                      hasSecondImage = true;
                  }
              }
              // The layout depends on filterMode together with the dual-page decision: phone dual
              // layouts when filterMode is 1 and dual applies, tablet dual layouts when filterMode
              // is 2 and dual does not apply, and the plain layout otherwise. The "_long" variants
              // hold a second image view.
              boolean isDualPage = shouldUseDualPage(currentOrientation);
              View layoutView;
              if (filterMode == 1 && isDualPage) {
                  int layoutId = hasSecondImage ? R.layout.image_item_phone_dual_long : R.layout.image_item_phone_dual;
                  layoutView = inflater.inflate(layoutId, container, false);
              } else if (filterMode == 2 && !isDualPage) {
                  int layoutId = hasSecondImage ? R.layout.image_item_tablet_dual_long : R.layout.image_item_tablet_dual;
                  layoutView = inflater.inflate(layoutId, container, false);
              } else {
                  int layoutId = hasSecondImage ? R.layout.image_item_long : R.layout.image_item;
                  layoutView = inflater.inflate(layoutId, container, false);
              }
              ImageView primaryImage = (ImageView) layoutView.findViewById(R.id.img_img);
              clearImageTags(primaryImage);
              // Tags are cleared before the position is set, so stale status tags from a recycled
              // layout cannot make getItemPosition keep the wrong page.
              primaryImage.setTag(position);
              FileUtils.applyTint(primaryImage, nightTintOn, nightTintLevel, filterEnabled);
              if (filterMode == 3) {
                  primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
              }
              ImageView secondaryImage = null;
              if (hasSecondImage == true) {
                  secondaryImage = (ImageView) layoutView.findViewById(R.id.img_img2);
                  clearImageTags(secondaryImage);
                  // The secondary image is tagged position + 100000 so findViewWithTag(position)
                  // still resolves to the primary view. This assumes there are fewer than 100000
                  // pages.
                  secondaryImage.setTag(position + 100000);
                  FileUtils.applyTint(secondaryImage, nightTintOn, nightTintLevel, filterEnabled);
                  // Each half is limited to half the pager width so the two images fit side by
                  // side.
                  primaryImage.setMaxWidth(pager.getWidth() / 2);
                  secondaryImage.setMaxWidth(pager.getWidth() / 2);
                  if (isBookShelf) {
                      View divider = layoutView.findViewById(R.id.img_sep);
                      divider.setBackgroundColor(backgroundColor);
                      divider.setVisibility(View.VISIBLE);
                  } else {
                      if (filterMode == 1) {
                          View divider = layoutView.findViewById(R.id.img_sep);
                          divider.setVisibility(View.GONE);
                      }
                  }
                  if (filterMode == 3) {
                      secondaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
                  }
                  // Status tag 3 marks which half each view is, with 1 for left/primary and 2 for
                  // second.
                  primaryImage.setTag(R.id.img_view_status3, 1);
                  secondaryImage.setTag(R.id.img_view_status3, 2);
              }
              // Pages are loaded only while looping is set. Otherwise the layout is added empty.
              if (looping) {
                  // pageMap key 104 gives the page number for the primary image and key 110 the
                  // one for the secondary.
                  Integer page1 = (Integer) pageMap.valueAt(position, 104);
                  if (viewMode2 == 3) {
                      DecodeOptions options = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight ? 1 : 0, isCropped, contrastEnabled, filterEnabled, backgroundColor);
                      if (viewMode == 1) {
                          int targetW = (int) pageMap.valueAt(position, 106);
                          options.setTargetSize(targetW);
                      }
                      renderPageInto((PdfPageDocument) bookDocument, primaryImage, page1, options);
                  } else if (activeTasks.contains(page1)) {
                      primaryImage.setTag(R.id.img_view_status, pageUrls[position]);
                      loadPage(pageUrls[position], primaryImage);
                  }
                  if (secondaryImage != null) {
                      Integer page2 = (Integer) pageMap.valueAt(position, 110);
                      if (viewMode2 == 3) {
                          // The secondary PDF page gets no target width, unlike the primary one in
                          // viewMode 1.
                          DecodeOptions options = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight ? 1 : 0, isCropped, contrastEnabled, filterEnabled, backgroundColor);
                          renderPageInto((PdfPageDocument) bookDocument, secondaryImage, page2, options);
                      } else if (activeTasks.contains(page2)) {
                          secondaryImage.setTag(R.id.img_view_status, secondPageUrl);
                          loadPage(secondPageUrl, secondaryImage);
                      }
                  }
                  ImagePhotoView photoView1 = (ImagePhotoView) primaryImage;
                  photoView1.setOnScaleChangeListener(scaleListener);
                  if (secondaryImage != null) {
                      ImagePhotoView photoView2 = (ImagePhotoView) secondaryImage;
                      photoView2.setOnScaleChangeListener(scaleListener);
                  }
                  if (viewMode2 == 3) {
                      setupGestureDetector(photoView1);
                      if (secondaryImage != null) {
                          setupGestureDetector((ImagePhotoView) secondaryImage);
                      }
                  }
              }
              // The container tag is offset by 100000000 so it never collides with the image-view
              // tags used by findViewWithTag.
              layoutView.setTag(position + 100000000);
              container.addView(layoutView);
              return layoutView;
          }

          private String[] pageUrls;

          @Override
          public void setPageUrls(String[] urls) {
              pageUrls = urls;
          }
      }
    String[] pageFiles;
    private BookRecord bookRecord;
    BookOptions bookOptions;
    private TaskQueue taskQueue;
    float[] cropBounds;
    private PanelController panelController;
    private int uriMode;
    private Uri bookUri;
    int startPage;
    boolean loaded;
    boolean resumed;
    int resampleMode;
    Handler handler;
    ViewerPanel viewerPanel;
    private boolean paused = false;
    private boolean filterSkipped = false;
    boolean grayscale = false;
    boolean levelsEnabled = false;
    private HashSet handledItems = new HashSet<>();
    EntryTransformer pageIndexer = new EntryTransformer();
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
                        fitHeight ? 1 : 0, isCropped, contrastEnabled,
                        filterEnabled, backgroundColor);
                if (viewMode == 1) {
                    // The view tag holds the adapter position set in bindPage, used here to read
                    // the page side.
                    int tag = (int) imageView.getTag();

                    options.setPageSide((int) pageMap.valueAt(tag, 106));
                }
                FitMode fitMode = getFitMode();
                AnimatedImageDrawable2.render(ImgActivity.this, imageView, pageUrl, null,
                        options, fitMode, decodeListener, decodeCallback);
                return;
            }

            if (compType == 2) {
                AsyncImageLoader loader = animator;
                FitMode fitMode = getFitMode();
                loader.load(imageView, pageUrl, pageSize, pageSize, fitMode, viewMode, animListener);
                return;
            }

            bitmapRecycler.cancelDisplayTask(imageView);
            PageSize viewSize2 = new PageSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
            ProcessOptions processOptions = new ProcessOptions(colorOverlayEnabled, filterEnabled);
            // Only a pure black background turns transparency off for processed bitmaps.
            if (backgroundColor == Color.parseColor("#000000")) {
                processOptions.setTransparent(false);
            }
            ImageSize imageSize = new ImageSize(pageSize.getWidth(), pageSize.getHeight());
            ImageAware aware = new ImageViewAware(imageView);
            bitmapRecycler.displayImage(pageUrl, aware, pageOptions(aware, pageUrl),
                    imageSize, pageLoadListener, null);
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
                int spanIndex = spanSizeLookup.getSpanIndex(position, layoutManager.getSpanCount());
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
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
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
            clearImageTags(imageView);
            // The position tag is read back by loadImage and loadPage.
            imageView.setTag(Integer.valueOf(position));
            imageView.setImageResource(R.drawable.icon_loading_file);

            FileUtils.applyTint(imageView, nightTintOn,
                    nightTintLevel, filterEnabled);

            // Nothing is loaded until looping is enabled; the view shows only the loading icon.
            if (looping) {
                preloadAround(position);
                applyScaleType(position, imageView);
                int compType = (Integer) pageMap.valueAt(position, 104);

                // View mode 3 renders through the PDF document; other books load only for types in
                // activeTasks.
                if (viewMode2 == 3) {
                    DecodeOptions decodeOptions = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight ? 1 : 0,
                            isCropped, contrastEnabled, filterEnabled,
                            backgroundColor);

                    if (viewMode == 1) {
                        decodeOptions.setPageSide((int) pageMap.valueAt(position, 106));
                    }

                    renderPageInto((PdfPageDocument) bookDocument, imageView, compType, decodeOptions);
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
                    int holderPos = holder.getAdapterPosition();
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
                        bitmapRecycler.cancelDisplayTask(imageView);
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
                FileUtils.applyTint(imageView, nightTintOn,
                        nightTintLevel, filterEnabled);
                return;
            }

            if (operation == 4)
                holder.photoView.checkImageAsync();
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
                int holderPos = holder.getLayoutPosition();
                int compType = (Integer) pageMap.valueAt(holderPos, 104);

                if (activeTasks.contains(compType)) {
                    ImagePhotoView imageView = holder.photoView;
                    Object prevKey = imageView.getTag(R.id.imgView_loadkey);
                    String curKey = pageUrls[holderPos];

                    // A view left without a load key when released gets its page load started
                    // here.
                    if (prevKey == null) {
                        bitmapRecycler.cancelDisplayTask(imageView);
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
                    View view = pager.getViewRecycler().getLayoutManager().findViewByPosition(asPosition - 1);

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
                                    fitParentWidth(imageView, width, height);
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
                int compType = detectImageType(location);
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
            // The shown pages drop their load key, so that they are decoded again through the
            // filters and crop as they now stand.
            RecyclerView recycler = pager.getViewRecycler();
            for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
                recycler.getChildAt(i).findViewById(R.id.iv_photo).setTag(R.id.imgView_loadkey, null);
            }
            // Payload 2 reloads only pages whose load key changed, with no full rebind.
            this.notifyItemRangeChanged(0, this.getItemCount(), 2);
        }
    }

    private class FrameTransformer implements AsyncImageLoader.Renderer {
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
        public Drawable drawBitmap(ImageView view, BitmapDrawable drawable) {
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
                activity.loadNativeLibrary();
                if (!ImgActivity.this.filterSkipped) {
                    Bitmap bitmap = ImgActivity.this.bitmapFilter.applyFilterChainForView(drawable.getBitmap(), view);
                    return new BitmapDrawable(ImgActivity.this.getResources(), bitmap);
                }
            }
            return drawable;
        }

        @Override
        public Drawable drawAnimated(ImageView view, Drawable drawable) {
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
        public ImageRegion computeCrop(int width, int height, String path, int sampleSize) {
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
                int index = activity1.pageIndexer.findIndex(activity1.pageFiles, path, activity1.pager.getCurrentItem());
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
    private FirebaseAnalytics firebaseAnalytics;
    TextView pageText;
    String bookId2;

    // Resolves a value for every page in the background and stores the results once all are known.
    private class PageLoadTask extends TaskExecutor {
        final ImgActivity outerActivity() {
            return ImgActivity.this;
        }

        SessionSource pageSource = null;
        int[] pageValues;
        ProgressBar progressBar;

        public PageLoadTask(int poolSize) {
            super(poolSize);
        }

        @Override
        public void onComplete() {
            for (int i = 0; i < pageList.size(); i++) {
                pageList.setValueAt(i, 105, pageValues[i]);
            }
            // An index of -1 or 0 keeps every page; any other index keeps only pages tagged with
            // that chapter's title.
            if(currentIndex == -1 || currentIndex == 0){
                rawPages = pageList.cloneAll();
            }else {
                String ch_name = ((RowLabel) chapterList.get(currentIndex)).title;
                rawPages = pageSorter.filterByTag(pageList, ch_name);
            }
            // When not in view mode 0, the display mode is reapplied and the pager is moved to
            // where the page shown before the reload now sits.
            if( viewMode != 0) {
                int cur = pager.getCurrentItem();
                int otype = (int) pageMap.valueAt(cur,100);
                int otype2 = (int) pageMap.valueAt(cur,106);
                applyDisplayMode(otype);

                int pageselect = findPageIndex(otype,otype2);

                // For this pager type the pages are reset before a jump; otherwise they are
                // refreshed first and then the pager moves.
                if(pager instanceof androidx.viewpager.widget.ViewPager){
                    pageLoader.setPageUrls(pageNames);
                    if(cur != pageselect){
                        pageLoader.notifyDataSetChanged();
                        pager.setPosition(pageselect, 0.0f);
                    }else{
                        pageLoader.refreshAll();
                    }
                }else{
                    pageLoader.setPageUrls(pageNames);
                    pageLoader.refreshAll();
                    if(cur != pageselect)
                        pager.setPosition(pageselect, 0.0f);
                }
            }
            // The order is only kept once every page has a non-zero value.
            for (int i = 0; i <= pageValues.length; i++) {
                if (i == pageValues.length) {
                    pageOrder = pageValues;
                    if (isArchive) {
                        SharedPreferences prefs = CachedXmlStore.getInstance(ImgActivity.this, folderPath);
                        SharedPreferences.Editor editor = prefs.edit();
                        // An existing saved order is never overwritten; apply() still runs but
                        // commits nothing new in that case.
                        if(!prefs.contains("page_arrys17"))
                            editor.putString("page_arrys17", FileUtils.joinDigits(pageOrder));
                        editor.apply();
                    }
                    messageHandler = null;
                    break;
                }
                if (pageValues[i] == 0) break;
            }
            // Only a loader opened by selectLoaderAndQueue is closed; the shared bookDocument is
            // left open.
            if (pageSource instanceof ThumbnailLoader){
                pageSource.close();
            }
            pageSource = null;
            progressBar.setVisibility(View.GONE);
            // A reader left while its pages loaded is gone: its strip can't be added then.
            if (ImgActivity.this.isDestroyed()) return;
            if (hasPendingTask()){
                getControlsFragment().refresh();
            }
        }

        public void loadThenNotify(final Callback callback) {
            execute(new Runnable() {
                @Override
                public void run() {
                    selectLoaderAndQueue();
                    // The callback runs after the jobs are queued, not after they finish.
                    callback.onDone();
                }
            });
        }

        protected void publishProgress(final int progress) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        }

        public void prepareProgress() {
            progressBar = (ProgressBar) findViewByResId(2131297241);
            progressBar.setVisibility(View.VISIBLE);
            // Sized from pageList when progress starts; onComplete relies on pageList not having
            // changed size since then.
            pageValues = new int[pageList.size()];
        }

        protected void selectLoaderAndQueue() {
            if (viewMode2 == 1) {
                pageSource = bookDocument;
            }else if (viewMode2 == 2){
                if(layoutMode == 1 || layoutMode == 2 || layoutMode == 5 || layoutMode == 4) {
                    if(bookDocument.isLocked()) {
                        pageSource = bookDocument;
                    }else {
                        pageSource = new ThumbnailLoader();
                        pageSource.openSession(layoutMode, chapterTitle, bookInfo.folder, bookInfo.id, chapterKey, bookId2,1,true,activeTasks);
                        // Falls back to the shared document when the new session's state differs
                        // from the document's state.
                        if(pageSource.getState()!=bookDocument.getState())
                            pageSource = bookDocument;
                    }
                }else {
                    pageSource = bookDocument;
                }
            }else if (viewMode2 == 4) {
                pageSource = bookDocument;
            }else {
                pageSource = bookDocument;
            }
            for (int i = 0; i < pageList.size(); i++) {
                final int index = i;
                // One job per page; onComplete assumes every slot has been filled or left as zero.
                addPending(new Runnable() {
                    @Override
                    public void run() {
                        ImgActivity activity = outerActivity();
                        // Checked in every queued job, so clearing allowSave stops the remaining
                        // pages even after queuing has finished.
                        if (!allowSave) {
                            shutdown(false);
                            return;
                        }
                        // Each job writes only its own slot, so jobs running in parallel never
                        // write the same element.
                        pageValues[index] = pageSource.resolveCode(activity.pageList, index);
                        // Progress is scaled to 0..9999 by index; with 50 pages, index 25 reports
                        // 5000. It never reaches 10000 here because the last index is size - 1.
                        publishProgress((index * 10000) / activity.pageList.size());
                    }
                });
            }
        }
    }

    /**
     * Registers the result launchers, which must happen before the activity starts. The check
     * screen returns flags: bit 2 means the in-app state changed, so the reader is recreated, and
     * bit 1 means settings changed, so the current pages are reloaded. The crop screen returns 501
     * when its settings changed.
     */
    private void registerLaunchers() {
        chkLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if ((result.getResultCode() & 2) != 0) {
                    recreate();
                } else if ((result.getResultCode() & 1) != 0 && isPagerReady()) {
                    restartPageSession(bookDocument, pager.getCurrentItem());
                }
            }
        });
        openLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == 501 && isPagerReady()) {
                    // The crop just saved, and whether it is on, are what the pages are cut by.
                    adjustValues = cropBounds = appSettings.getImgCropRatio();
                    cropEnabled = appSettings.getImgCropYn();
                    cropButton.setImageResource(cropEnabled ? cropOnIcon : cropOffIcon);
                    restartPageSession(bookDocument, pager.getCurrentItem());
                    pageLoader.refreshAll();
                }
            }
        });
    }

    /** The pager and its adapter exist only once the book's pages are listed. */
    private boolean isPagerReady() {
        return pager != null && pageLoader != null && pageCount > 0;
    }

    /** The page buttons act only while the book has pages. */
    private boolean hasSelectedPages() {
        return isPagerReady() && pageNames != null && pageNames.length > 0;
    }

    /** Moves the reader to a page, clamped to the book, and keeps the seek bar in step. */
    public void jumpToPage(int page) {
        if (!isPagerReady()) {
            return;
        }
        int target = Math.max(0, Math.min(page, pageCount - 1));
        pager.setCurrentItem(target, 0.0f);
        syncSeekBar(target);
    }

    /** Two pages are shown side by side only in double-page mode and in landscape. */
    private boolean shouldUseDualPage(int orientation) {
        return viewMode == 2 && orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** STARTED or RESUMED: dialogs and fragments may then be shown safely. */
    private boolean isAtLeastStarted() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /** A load is pending while any page task is still running. */
    private boolean hasPendingTask() {
        return !activeTasks.isEmpty();
    }

    /**
     * Opens the next book found by goToNextChapter or the load tasks. The lookup may run off the
     * main thread, so the work is posted to it. No next book ends the reader with the last-chapter
     * toast unless the current book is only reopened.
     */
    final void openDirectory(final FileMetadata next, final boolean reopen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (next == null) {
                    Toast.makeText(ImgActivity.this, (int) R.string.lastChapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                SettingsStore store = new SettingsStore(ImgActivity.this);
                ItemViewParams viewParams = new ItemViewParams(store, -1, -1);
                StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(ImgActivity.this),
                        PathUtils.getBookmarkPath(ImgActivity.this),
                        PathUtils.getUnzipPath(ImgActivity.this),
                        PathUtils.getSinglePath(ImgActivity.this));
                ComicItem item = new ComicItem(next, true, ImgActivity.this, viewParams, paths);
                if (!item.isContainer) {
                    item.pageIndex = item.status;
                }
                prepareItem(item);
            }
        });
    }

    /**
     * A vertical strip scrolls down the page; every other layout is read sideways. The pager
     * direction pages through the ViewPager, the scroll directions run on the recycler.
     */
    private void applyFitMode(boolean paged, boolean rightToLeft) {
        isHorizontal = paged || !directionVertical;
        fitToScreen = paged;
        setupPagerView(paged, rightToLeft);
        if (pageRenderer != null) {
            pageRenderer.setFitMode(getFitMode());
        }
    }

    /**
     * The direction setting ("right") is the pages' upright state: leftward reading turns the
     * page host, the seek bar and the page-turn buttons round, and each page back upright.
     */
    private void applyFlipState(boolean upright) {
        leftToRight = flipState = upright;
        setUpright(upright);
    }

    /** The opened book's charset, then its pages as the source lists them, all of them shown. */
    private void applyLoaderSettings() {
        if (readerPrefs.getMenuCharset() != null) {
            bookDocument.setCharset(readerPrefs.getMenuCharset());
        }
        pageList = bookDocument.findEntry(bookInfo.filePath);
        rawPages = pageList.cloneAll();
    }

    /**
     * A page measured after it was listed can change the layout in continuous mode: the new type is
     * stored for every position that shows this page and those rows are redrawn.
     */
    private void applyPageDiff(int hash, int type) {
        for (int i = 0; i < pageMap.size(); i++) {
            if (((Integer) pageMap.valueAt(i, 104)) == hash) {
                pageMap.setValueAt(i, 105, type);
                pageLoader.getItemRecycler().notifyItemChanged(i, 1);
            }
        }
    }

    /** Pages on a server need the network: without it the reader says so once. */
    private void checkNetworkUpdate() {
        if (sourceType != 1 && sourceType != 4 && !ScreenUtils.isNetworkConnected(this)) {
            Toast.makeText(this, 2131886336, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Translates a page number (key 100) to a pager position. The shift picks the half of a split
     * page: 0 is the first half, 1 the second; a page with no such half falls back to its first.
     */
    private int findPosition(int page, int shift) {
        int position = pageMap.indexOfValue(ENTRY_PAGE_POS, page, -1);
        if (position < 0) {
            return 0;
        }
        if (shift > 0 && position + shift < pageMap.size() && ((Integer) pageMap.valueAt(position + shift, ENTRY_PAGE_POS)) == page) {
            return position + shift;
        }
        return position;
    }

    /** A chapter path is shown by its last folder name. */
    private String formatSubtitle(String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getName();
    }

    private boolean hasPageListPanel() {
        return detailFragment != null;
    }

    /** Back closes the open panel first; only then does it leave the reader. */
    private void handleBackPress() {
        if (detailFragment != null && detailFragment.isDrawerOpen()) {
            detailFragment.openDrawer();
            return;
        }
        saveAndFinish();
    }

    /** The first display follows the saved orientation and the system bars settings. */
    private void initDisplay() {
        currentOrientation = getResources().getConfiguration().orientation;
        refreshLayout();
    }

    /** The menu pager holds the three pages of buttons built by MenuStripAdapter. */
    private void initMenuPager() {
        pagerAdapter = new MenuStripAdapter();
        menuPager.setAdapter(pagerAdapter);
    }

    /** The side panel starts hidden and opens with the controls. */
    private void initNavPanel() {
        navPanel.setVisibility(View.GONE);
    }

    /** Full screen hides the system bars from the start; otherwise they stay. */
    private void initWindow() {
        if (fullScreen) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    /** Crashes are reported with the book being read, so a broken file can be found. */
    private void installCrashHandler() {
        FirebaseCrashlytics.getInstance().log("book: " + bookTitle);
    }

    private boolean isLastPage() {
        return pager != null && pageCount > 0 && pager.getCurrentItem() >= pageCount - 1;
    }

    /** A tap on a document link follows the link instead of turning the page. */
    private boolean isLinkTouch(MotionEvent event) {
        if (pager == null || !pager.isOnLink(event)) {
            return false;
        }
        handleLink(pager.getLinkAt(event));
        return true;
    }

    /** A gesture that had a second finger down is a zoom, not a tap. */
    private boolean isSwipeTouch(MotionEvent event) {
        return clickDownTimes.contains(event.getDownTime());
    }

    /** ARGB_8888 bitmaps of tall pages are limited to the screen width to keep memory down. */
    private int limitWidth(int width) {
        return Math.min(width, FileUtils.getWindowWidth(this));
    }

    /** Pages on this device are written out at once when their file is not there yet. */
    private void loadFilePage(int position) {
        if (position < 0 || position >= pageCount) {
            return;
        }
        requestPageFile(position, pageNames[position]);
    }

    private boolean libLoaded;

    /** OpenCV's JNI library is loaded once; a failure leaves the filters off. */
    private void loadNativeLibrary() {
        if (libLoaded || hasLibError) {
            return;
        }
        try {
            System.loadLibrary("ndk_comicscreen");
            libLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            hasLibError = true;
        }
    }

    /** Android decodes AVIF itself only from API 31; before that the app's AVIF decoder reads it. */
    private boolean needsCustomDecoder(FileObject file, ImageInfo info) {
        return info.mimeType.toLowerCase().endsWith("avif") && Build.VERSION.SDK_INT < 31;
    }

    /** The page being left keeps no zoom, so coming back shows it whole. */
    private void notifyPageLeaving(int position) {
        View view = pager.findViewWithTag(100000000 + position);
        if (view instanceof ImagePhotoView) {
            resetZoomForPhoto((ImagePhotoView) view);
        }
    }

    /** A document page is written to its file first; the handler hears when it is there. */
    private void notifyPageView(int position, View view, Handler handler) {
        ((PdfPageDocument) bookDocument).renderPageToFile(this, position, view, handler);
    }

    /** The page list is ready: the pages around the saved page load and the controls hide. */
    private void onPagesLoaded() {
        currentPage2 = pageNo;
        // The book is open for reading: Home now opens the chapter drawer.
        isReadMode = true;
        contentLayout.setVisibility(View.VISIBLE);
        menuLayout.setVisibility(View.VISIBLE);
        preloadPages();
        setControlsVisible(Boolean.FALSE, currentPage);
    }

    /** Reopens the book unfiltered, at the given page when asked to keep the place. */
    private void openChapterAt(Boolean keepPlace, int position) {
        resetFilter(keepPlace ? position : 0);
    }

    /** The pages around the current one give back their bitmaps before the pager goes. */
    private void recycleNearbyViews() {
        for (int i = pager.getCurrentItem() - 2; i <= pager.getCurrentItem() + 2; i++) {
            View view = pager.findViewWithTag(100000000 + i);
            if (view instanceof ImageView) {
                clearImageTags((ImageView) view);
                ((ImageView) view).setImageDrawable(null);
            }
        }
    }

    /**
     * A page beside the shown one takes the kept zoom, so it shows zoomed when turned to; an image
     * view that shows nothing (a single page's unused second view) is left alone.
     */
    private void recycleView(ImagePhotoView view) {
        if (view.getDrawable() != null) {
            resetZoomForPhoto(view);
        }
    }

    /** Buying the app removes the ads, so the layout is redone without them. */
    private void refreshDisplayState() {
        invalidateOptionsMenu();
        refreshLayout();
    }

    /** The spacers and the bottom bar follow the new window size. */
    private void refreshLayout() {
        updateBottomMargin();
        updateBottomInset();
    }

    /** In portrait, auto split pages are paired again around the given page. */
    private void relayoutPages(Boolean keepPosition, int position) {
        refreshPages(viewMode, keepPosition ? position : 0, keepPosition ? pager.getCurrentItemOffset() : 0.0f);
    }

    /**
     * The page shown before a refresh is remembered, and the display entries are rebuilt around it
     * for the current mode (two pages pair the pages, split mode halves them).
     */
    private void rememberPage(int page) {
        lastPage = currentPage2 = page;
        applyDisplayMode(page);
    }

    private void renderPageInto(PdfPageDocument document, ImageView view, Integer position, DecodeOptions options) {
        view.setImageDrawable(document.createPageDrawable(this, pager.getView(), view, position, getFitMode(), options, decodeListener, tileCallback));
    }

    /** Continuous mode reports the page in view like the pager's page listener does. */
    private void reportPageChange(int position) {
        updatePageIndicator(position);
        updatePageLabel(position);
        syncSeekBar(position);
    }

    /** A new page list (a chapter, a filter) restarts the adapter at its first page. */
    private void resetPages() {
        pageNames = rawPages.getPaths();
        pageCount = pageNames.length;
        pageLoader.setPageUrls(pageNames);
        pageLoader.notifyDataSetChanged();
        jumpToPage(0);
    }

    /** The reset snackbar puts the display settings back to their defaults. */
    private void resetSettings() {
        brightness = 0;
        contrast = 0;
        gamma = 0;
        grayscale = false;
        invertColors = false;
        pageLoader.refreshAll();
    }

    /** Each press turns the page a quarter turn to the right. */
    private void rotatePage() {
        View view = pager.getView();
        view.setRotation((view.getRotation() + 90.0f) % 360.0f);
    }

    /** The bottom buttons: the action button and close first, then the option rows. */
    private void setupButtons() {
        // The bottom bar's buttons sit in the button panel.
        directionButton = (ImageButton) buttonPanel.findViewById(R.id.direction_button);
        orientationButton = (ImageButton) buttonPanel.findViewById(R.id.orientation_button);
        modeButton = (ImageButton) buttonPanel.findViewById(R.id.mode_button);
        cropButton = (ImageButton) buttonPanel.findViewById(R.id.crop_button);
        displaySettingsButton = (ImageButton) buttonPanel.findViewById(R.id.display_settings_button);
        keepScaleButton = (ImageButton) buttonPanel.findViewById(R.id.keep_scale_button);
        filterButton = (ImageButton) buttonPanel.findViewById(R.id.filter_button);
        rotateButton = (ImageButton) buttonPanel.findViewById(R.id.rotate_button);
        shareButton = (ImageButton) buttonPanel.findViewById(R.id.share_button);
        pageListButton = (ImageButton) buttonPanel.findViewById(R.id.page_list_button);
        setupActionButton();
        setupNavButtons();
        setupOptionButtons();
    }

    /** The first button page: paging, mode, menu and rotation. */
    private void setupFirstButtonPage() {
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrevious(true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollNext(true);
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageDialog();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotatePage();
            }
        });
    }

    /** The second button page: fit, filters, rotation, sharing and the page settings. */
    private void setupSecondButtonPage() {
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisplayModeDialog();
            }
        });
        grayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrayscale = !isGrayscale;
                updateFilterButton(isGrayscale, contrastEnabled, upscaleEnabled, sharpenEnabled, invertEnabled, nightEnabled);
                pageLoader.refreshAll();
            }
        });
        rotateButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotatePage();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePage();
            }
        });
        extraButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaddingDialog();
            }
        });
    }

    /** Page views take the reader's taps through the activity's gesture detector. */
    private void setupGestureDetector(View view) {
        if (view instanceof ImagePhotoView) {
            ((ImagePhotoView) view).setGestureDetector(gestureDetector);
        } else if (view instanceof ImageRecyclerView) {
            ((ImageRecyclerView) view).setGestureDetector(gestureDetector);
        }
    }

    /** The current page's file is handed to the share sheet. */
    private void sharePage() {
        String path = pageNames[pager.getCurrentItem()];
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(Intent.createChooser(intent, bookTitle));
    }

    /** A book that must first be fetched shows the placeholder instead of an empty page. */
    private boolean shouldHideContent(int page) {
        return sourceType == 2 || sourceType == 5 || sourceType == 3;
    }

    /** The tutorial of the bottom bar runs once, for users who have not finished it. */
    private void showBottomBar() {
        setBottomBarVisible(true);
        showTutorial();
    }

    /** The loading bar covers the page until the document has written it. */
    private void showLoadingView(int position, View view, Handler handler) {
        loadingBar.setVisibility(View.VISIBLE);
        startPageSession(bookDocument, position);
    }

    /** The chooser sends the chosen page mode in arg1. */
    private void showPageChooser(final Handler handler) {
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(R.array.page_modes, viewMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = handler.obtainMessage();
                        message.arg1 = which;
                        handler.sendMessage(message);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** The loading bar stands in for the page until the book is ready. */
    private void showPlaceholder() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    /** The nav button points the way the book is read. */
    private void updateButtonStates() {
        updateNavButton(!rightToLeft);
    }

    /** The page-key settings change the scroll step, so the current pages are laid out again. */
    private void updateFrame() {
        placePageKeys();
        if (pageLoader != null) {
            pageLoader.refreshAll();
        }
    }

    /** The overlay button shows while a color overlay is on. */
    private void updateOverlayButton() {
        if (extraButton2 != null) {
            extraButton2.setActivated(colorOverlayEnabled);
        }
    }

    /**
     * The page-turn buttons lie along the bottom or the top of the page, side by side (type 0) or
     * one above the other (type 3), or in a strip at the left or right edge, one above the other
     * (type 1) or side by side (type 2), as the options say: above the ad banner and below the
     * toolbar, which both lie over the pages. resizeLayoutForOffset gives the sizes.
     */
    private void placePageKeys() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlsView.getLayoutParams();
        boolean side = pageSpacing == 1 || pageSpacing == 2;
        boolean stacked = pageSpacing == 1 || pageSpacing == 3;
        LinearLayout row = (LinearLayout) controlsView.getChildAt(1);
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.getLayoutParams().height = params.height = side ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (stacked || pageSpacing == 0) {
            leftLabel.getLayoutParams().width = pageNumberText.getLayoutParams().width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        }
        if (side) {
            leftLabel.getLayoutParams().height = pageNumberText.getLayoutParams().height = stacked ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (!side) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (pageSpacing == 2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.gravity = side ? (frameLeftGravity ? android.view.Gravity.LEFT : android.view.Gravity.RIGHT)
                : frameBottomVisible ? android.view.Gravity.BOTTOM : android.view.Gravity.TOP;
        params.topMargin = side || !frameBottomVisible ? toolbar.getHeight() : 0;
        params.bottomMargin = side || frameBottomVisible ? findViewByResId(2131296615).getHeight() : 0;
        controlsView.setLayoutParams(params);
    }
}
