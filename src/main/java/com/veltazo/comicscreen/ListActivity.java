/*
 * Drives a file-browsing list screen: it loads directory listings, shows them in list and grid
 * adapters, and reacts to taps, long presses and drag gestures on list rows. loadDirectory lists
 * local folders on a worker thread, numbering each request so that only the newest result reaches
 * showDirectory. openByType picks one of several directory loaders from a numeric source type. The
 * registered result launchers handle settings and layout changes, persisted folder grants and
 * storage permission results. All of this shares the activity's package-visible fields (adapters,
 * entry lists, search state, selection mode) with inner classes and listeners.
 */
package com.veltazo.comicscreen;

import ads.AdView;


import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.prefs2.FileMetadata;
import app.prefs2.StorageConstants;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import app.prefs2.FileInfo;
import app.reader.PageCache;

import app.sort.ColorPalette;
import app.sort.ImageLoadListener;
import app.sort.ItemViewParams;

import app.archive.ColorPickerDialog;
import app.archive.ConsentHelper;
import app.archive.FileBrowser;
import app.archive.FlagSet;
import app.archive.HistoryDao;
import app.archive.HostConnectionDao;
import app.archive.ScreenUtils;
import app.archive.StoragePrompt;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltazo.widget.ImageFAButton;
import com.veltazo.widget.ListGridView;
import com.veltazo.widget.ListViewPager;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import app.prefs.FileEntry;
import app.prefs2.TransferInfo;
import app.prefs2.Options;
import app.prefs2.RefCountedBatch;
import app.prefs2.StoragePaths;
import app.reader.AppContext;
import app.reader.PathUtils;
import app.archive.FavoriteDao;
import app.archive.UriUtils;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Toast;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import app.archive.BookmarkDao;
import app.archive.FileUtils;
import app.archive.PageIndexer;
import app.prefs2.ItemChooser;
import android.view.ViewGroup;
import java.io.IOException;
import java.net.MalformedURLException;

import app.prefs2.PageSize;
import android.util.TypedValue;
import java.util.Iterator;
import ads.AdListener;
import ads.AdRequest;
import ads.AdSize;

import app.dialog.ResultDialog;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Parcelable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import app.dialog.ListActionDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import support.ListHelper;
import util.DialogHelper;

import app.archive.ReaderConfig;
import app.dialog.HistoryClearDialog;
import app.dialog.ServerEntryDialog;
import app.dialog.VersionDialog;
import net.socket.FtpClient;
import app.reader.AppContextHolder;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import app.archive.ArchivePageLoader;
import app.archive.ZipImageSource;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import document.DocumentHelper;
import app.pdf.PdfHelper;
import android.util.Log;
import android.widget.GridView;
import android.widget.ImageView;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import androidx.viewpager.widget.PagerAdapter;

import android.text.style.RelativeSizeSpan;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import java.text.SimpleDateFormat;

import app.prefs2.FileStatus;
import app.prefs2.TaskExecutor;
import app.sort.SmbFilter2;
import app.sort.DirectoryFilter;
import app.sort.DirectoryFilter2;
import app.sort.DocumentComparator;
import app.sort.DocumentFilter;
import app.sort.DocumentQueryComparator;
import app.sort.EntryComparator;
import app.sort.EntryFilter;
import app.sort.EntryQueryComparator;
import app.sort.FileFilter;
import app.sort.FileItemQueryComparator;
import app.sort.FileQueryComparator;
import app.sort.FtpFilter;
import app.sort.ItemQueryComparator;
import app.sort.MediaFilter;
import app.sort.VisiblePartFilter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import android.widget.Button;

/**
 * The many package-visible fields are read and written directly by the anonymous listeners and
 * launcher callbacks below, so a field's meaning must stay stable across all of them;
 * registerActivityLaunchers must run before the activity reaches STARTED, as AndroidX requires for
 * registerForActivityResult.
 */
public class ListActivity extends AppCompatActivity {

    private int otherGroupId;
    private int deviceGroupId;
    private int primaryIconResId;
    /**
     * PageCache singleton: its pending field is read and cleared in onResume, and it is reset
     * again in onDestroy.
     */
    private PageCache appManager;
    private int iconResId;
    /**
     * Set only when onCreate receives a saved bundle; otherwise it keeps its default.
     */
    RecentEntry fileInfo;
    LinearLayout.LayoutParams itemLayoutParams;
    private int secondaryIconResId;
    private FirebaseAnalytics analytics;
    Toolbar toolbar;
    private BroadcastReceiver mediaReceiver;
    /** Loading overlay progress bar. */
    LoadingProgressBar loadingBar;
    /**
     * Multi-select mode active.
     * Null when no action mode is active; GridAdapter.isEnabled checks this to decide whether rows
     * whose file is gone can still be tapped.
     * Set only while the selection mode is active; onDestroyActionMode sets it back to null.
     */
    ActionMode actionMode;
    private BroadcastReceiver fcmReceiver;
    /**
     * Selects the active list (0 to 3). It picks the menu resource, which ad banner may resume,
     * and which list view a selection targets.
     * Holds 0 to 3, one value per list kind, and picks which list the action mode works on.
     */
    int listType;
    /** Multi-select callback. */
    ActionModeCallback selectionCallback;
    ActivityResultLauncher launcher;
    /**
     * Restored with a default of -1 when the saved bundle has no value.
     */
    int hostKey;
    private ActivityResultLauncher permissionLauncher;
    /**
     * Source type of the shown directory, copied from showDirectory's type argument; 1 enables
     * live search while typing, and addToFavorites branches on 1 to 5.
     * Mode value: 2 makes prepareDirs reselect the server and 5 reselects the account; it is also
     * passed to openByType on reloads.
     * Compared against the same codes as LoadTask.mode (1, 2, 3, 5) to pick the per-backend view
     * option and whether FTP previews are on.
     */
    int columnCount;
    private ActivityResultLauncher chkLauncher;
    String rootPath;
    private ActivityResultLauncher manageStorageLauncher;
    /**
     * Folder shown on the listing tab; it is passed to every create, rename, sort reload and
     * transfer check.
     * Compared with an item's category before a thumbnail is drawn, and with the parent path of
     * reader results; a null value makes an unmount reload the root.
     */
    public String currentPath;
    private ActivityResultLauncher writePermissionLauncher;
    String hostName;
    /**
     * Resumed only while listType is 0, but paused and destroyed whatever the list type.
     */
    private AdView autoRefreshA;
    String currentTitle;
    /**
     * Resumed only while listType is 2, but paused and destroyed whatever the list type.
     */
    private AdView autoRefreshB;
    LinearLayout headerPanel;
    public SlideListFragment detailPanel;
    LinearLayout bottomBar;
   /**
    * May be null; when present, an open drawer makes the select-all button do nothing, and the
    * drawer is closed when the mode ends.
    */
    BrowserFragment loadingTask;
    LinearLayout emptyLayout;
    LinearLayout statusPanel;
    DisplayImageOptions imageCache;
    ListViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    /**
     * Assigned last in onCreate, so it stays null if onCreate finishes early; clearScanQueue and
     * onDestroy check for that.
     */
    ScanTask pagerController;
    LinearLayout footerPanel;
    TextView titleView;
    private int columns;
    FrameLayout adContainer;
    private boolean showThumbnails2;
    FrameLayout contentContainer;
    private boolean compactLayout;
    /** Current archive password. */
    String archivePassword;
    ImageButton backButton;
    ImageButton bookmarkButton;
    ImageButton menuButton;
    ImageButton menuButton2;
    ImageButton copyButton;
    ImageButton copyButton2;
    int filterMode;
    ImageButton cancelButton;
    ImageButton deleteButton;
    ImageButton renameButton;
    ImageFAButton actionFab;
    TextView countView;
    TextView countView2;
    TextView emptyView;
	/**
	 * Each of these is reassigned whenever its page is instantiated again, so it always refers to
	 * the most recently inflated page view.
	 */
    AbsListView folderList;
    SettingsStore currentProfile;
    /**
     * Its checked-item positions index directly into fileList, so the two must describe the same
     * listing whenever a button reads the selection.
     */
    AbsListView listView;
    /**
     * Also used by the scroll handler to measure one row before the list has been laid out.
     */
    ListAdapter itemAdapter;
    ListCallbacks callbacks;
    /**
     * Items of the listing being shown; rename casts its elements to ComicItem, and the delete and
     * transfer code receive it together with the checked positions.
     */
    AbsListView fileList;
    GridAdapter gridAdapter;
    Menu optionsMenu;
    ListView detailList;
    MenuItem.OnActionExpandListener expandListener;
    ComicListAdapter detailAdapter;
    MenuItem.OnActionExpandListener searchExpandListener;
    /**
     * Set of item urls toggled by excludeItem and includeItem and saved through
     * currentProfile.setHistSingle; because it is a set, adding twice or removing an absent url
     * changes nothing.
     */
    Set checkedItems;
    private int retryCount;
    /**
     * Root entries as Options objects, refilled from scratch by buildRootList; the folder list
     * adapter is built over this content.
     * Holds the list rows, and restoreStoragePath reads its first element as an Options, so index
     * 0 must always be an Options whenever the list is non-empty.
     */
	/**
	 * allItems backs folderList by position, entries holds the loaded ComicItem rows searched
	 * after a position-0 reload, and favoriteItems backs fileList by position; clicks cast the
	 * element at the clicked position, so these lists must stay in adapter order.
	 */
	/**
	 * FolderAdapter captures this list instance when it is constructed, so later reassigning the
	 * field does not affect an existing adapter.
	 */
   /**
    * Options rows for listType 0; checked positions in folderList are used directly as indexes
    * into this list when hosts are deleted.
    */
    ArrayList allItems = new ArrayList<>();
    /**
     * Indexed by list position when a drag starts, and scanned by fileName when the "go to"
     * snackbar action scrolls to a search hit.
     * ComicItem rows for the directory in showDirectory; list positions from callbacks index
     * straight into this list.
     * Rows of the current directory or search snapshot, shown through itemAdapter;
     * applyHistoryState replaces it with a copy of the snapshot's items.
     * Indexed by checked list positions in hasSelectedType4 and handed to the copy helpers, so it
     * must stay aligned with the list's rows; elements are cast to ComicItem.
     */
    // ── Fields ──
    /**
     * Items displayed in the current list.
     * ComicItem entries; locateItem scans them by fileName after a directory reload to find the
     * row to select.
     * ComicItem rows for chapter selection; only entries whose exists flag is true are counted or
     * toggled, and their indexes are taken as listView positions.
     */
    ArrayList entries = new ArrayList<>();
    /**
     * Refilled in place by refreshFavorites, so a GridAdapter already built on this list only
     * needs notifyDataSetChanged to show the new rows.
     * FileInfo entries kept most-recent-first by insertRecentEntry, with at most one entry per
     * size value.
     * deleteItem removes the deleted FileInfo from this list, then passes its new size to
     * setCountText, so the shown count always follows the removal.
     * FileInfo rows behind fileList; a history delete removes the checked ones from this list and
     * then shows its new size.
     */
    ArrayList favoriteItems = new ArrayList<>();
    /**
     * Bookmark rows built by buildFileList: item rows with group header rows of type -1 between
     * them, edited in place by removeEmptyHeaders.
     * FileInfo rows behind detailList; bookmark deletion reads ids from here and removes the
     * deleted rows.
     */
    ArrayList albumItems = new ArrayList<>();

    /**
     * Holds the first visible position saved before navigating into a non-available row, so the
     * earlier scroll position can be restored later.
     */
    Stack backStack = new Stack<>();
    /**
     * Request counter for loadDirectory; each call increments it and names its worker thread after
     * the new value, and a finished worker whose number is below the current value has its result
     * dropped.
     * Generation counter for directory loads, only read and written on the main thread; a
     * delivered result with an index lower than the current value is stale and is ignored.
     */
    int loadCount = 0;
    /**
     * Number of entries whose ComicItem reports exists, recounted on every showDirectory call.
     * backCount acts as a load generation: a LoadTask keeps the value it saw in begin and abandons
     * its work once this counter is larger. chapterCount is reset to 0 by installAdapter and grows
     * by the number of entries each populateList drains.
     * Used only as the denominator of the chapter selection count; nothing here derives it from
     * entries.
     */
    int chapterCount = 0;
    /**
     * Incremented once per startSearch call.
     */
    int backCount = 0;
    /**
     * When true, a row tap only updates the selection and a long press adds the row to the checked
     * set instead of starting a new action mode.
     */
	/**
	 * Read by every adapter's getView to clear row animations.
	 */
    /**
     * When true, each grid cell has its animation cleared as it is bound, so recycled views don't
     * carry over a running animation.
     */
    boolean selectionMode = false;
    ImageLoader imageLoader = null;
    final ImageLoadListener imageListener = new ImageLoadListener();
    /** Thumbnail cache subfolder index used by the scan task. */
    int currentPage = 0;
    boolean showThumbnails = true;
    /** When false the open button is hidden. */
    boolean showFolders = true;
    boolean ascending = true;
    boolean scrollbarOnLeft = false;
    /**
     * sortField, itemListMode, showHidden, itemGridColumns and itemGridTextVisible are copied into a new
     * ItemViewParams for every grid bind and every open, so changes take effect on the next bind.
     */
    int sortField = 0;
	/**
	 * itemListMode decides whether page 1 uses the grid layout.
	 */
    int itemListMode = 0;
    boolean showHidden = false;
    int columnCount3 = 0;
    public int itemGridColumns = 3;
    boolean itemGridTextVisible = false;
    boolean adsEnabled = false;
    /**
     * Default only; onCreate replaces it with the color from ReaderConfig.
     * Multi-select highlight color.
     */
    int highlightColor = Color.parseColor("#99BBBBBB");
    FileBrowser fileOps = new FileBrowser();
    /**
     * Supplies showItemDialog, which the grid menu button uses for width-2 items.
     */
    ColorPickerDialog permissionHelper = new ColorPickerDialog();
    MessageHandler messageHandler = new MessageHandler();
	/**
	 * Supplies the fallback thumbnail background color for a given timestamp.
	 */
    ColorPalette thumbColors = new ColorPalette();
    /**
     * Screen position of the row where a drag began in selection mode, recorded in the long-click
     * handler.
     */
    private float dragX = 0.0f;
    private float dragY = 0.0f;
    /**
     * Counts permission denials where no rationale may be shown; from the second such denial on,
     * the app settings dialog is offered.
     */
    private int pendingSeek = 0;

    /**
     * Drag shadow sized so the dragged row appears 80 dp tall whatever its real height; used when
     * itemListMode is 2.
     * Scales the dragged view so the shadow's height equals dpToPx(80), whatever the view's own
     * height.
     */
    private class ScaledDragShadow extends View.DragShadowBuilder {
        float scale;

        public ScaledDragShadow(View view) {
            super(view);
            this.scale = 1.0f;
            // The float cast keeps the ratio fractional, e.g. dpToPx(80) = 240 with a 480 px tall
            // view gives scale 0.5 rather than 0.
            this.scale = (float) ListActivity.this.dpToPx(80) / view.getHeight();
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // For shadows wider than tall, a quarter of the excess is trimmed from each side, e.g.
            // a 300x240 canvas gives i = 15 and keeps x from 15 to 285.
            if (canvas.getWidth() > canvas.getHeight()) {
                int i = (canvas.getWidth() - canvas.getHeight()) / 4;
                canvas.clipRect(i, 0, canvas.getWidth() - i, canvas.getHeight());
            }
            canvas.scale(this.scale, this.scale);
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point point, Point point2) {
            // With scale 0.5 and a 600x480 view the shadow is 300x240, and the touch point sits at
            // (75, 120): a quarter of the width in, half the height down.
            int width = (int) (getView().getWidth() * this.scale);
            int height = (int) (getView().getHeight() * this.scale);
            point.set(width, height);
            point2.set(width / 4, height - (height / 2));
        }
    }

    /**
     * Drag shadow drawn at half the row's size, used whenever itemListMode is not 2.
     * Draws the dragged view at half its width and height. A 300x200 view gives a 150x100 shadow,
     * touched at (50, 50).
     */
    private class FullSizeDragShadow extends View.DragShadowBuilder {
        public FullSizeDragShadow(View view) {
            super(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            canvas.scale(0.5f, 0.5f);
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point point, Point point2) {
            // Integer halving, e.g. a 400x200 view gives a 200x100 shadow touched at (66, 50); the
            // canvas scale of 0.5 in onDrawShadow matches this size.
            int width = getView().getWidth() / 2;
            int height = getView().getHeight() / 2;
            point.set(width, height);
            point2.set(width / 3, height - (height / 2));
        }
    }

    /**
     * Returns the first HistoryDao row for the given parent path whose stored values match any of
     * the given numbers, or null; an empty array returns null without opening the database.
     */
    private FileInfo findFirstMatch(String filePath, long[] fileIds) {
        if (fileIds.length == 0) {
            return null;
        }
        // The DAO handle is opened for this single query and closed before the result is used, so
        // callers never hold it.
        HistoryDao historyDao = HistoryDao.getInstance(this, false);
        FileInfo[] entries = historyDao.getByParentPathAndSizes(filePath, fileIds);
        historyDao.close();
        if (entries.length > 0) {
            return entries[0];
        }
        return null;
    }

    /**
     * Collects each FileMetadata's lastModified value in list order, looks them up under
     * currentPath, and shows a filled or outlined bookmark icon depending on whether a history row
     * matched.
     */
    private long resolveItemId(String currentPath, ArrayList fileList) {
        long[] fileIds = new long[fileList.size()];
        for (int i = 0; i < fileList.size(); i++) {
            fileIds[i] = ((FileMetadata) fileList.get(i)).getLastModified();
        }
        FileInfo dbItem = findFirstMatch(currentPath, fileIds);
        if (dbItem != null) {
            bookmarkButton.setImageResource(iconResId);
        } else {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
        }
        // The matched row's fileSize is the result; -1 means no match, which also covers an empty
        // file list.
        return dbItem != null ? dbItem.size : -1;
    }

    /**
     * Lists a local folder off the main thread and hands the listing to showDirectory on the main
     * thread, tagged with a request number so that a slower, older request cannot overwrite a
     * newer one.
     */
    private void loadDirectory(final String path, final boolean useThumbnails, final boolean showFolders, final boolean showHidden, final Handler handler) {
        this.loadingBar.setVisibility(View.GONE);
        // The counter rises even when the permission or folder check below ends the call, so any
        // worker still running from an earlier call is treated as stale.
        this.loadCount++;
        if (!FileUtils.hasStorageAccess(this)) {
            FileUtils.requestStoragePermission(this, permissionLauncher, manageStorageLauncher, writePermissionLauncher);
            return;
        }

        // An invalid folder ends the call silently here; the progress bar was already hidden above
        // and is only shown once both checks pass.
        if (!FileUtils.validateLocalFolder(this, path)) {
            return;
        }

        this.loadingBar.setVisibility(View.VISIBLE);
        // Sort and display settings are read now on the main thread into params, so the worker
        // lists with the settings in force when the request was made.
        final ItemViewParams params = new ItemViewParams(
                sortField,
                itemListMode,
                this.showHidden,
                itemGridColumns,
                itemGridTextVisible,
                backCount,
                -1
        );
        Thread worker = new Thread(new Runnable() {
            private void showResult(ArrayList fileList, int requestNum) {
                // Runs on the main thread; e.g. if request 3 is still running when request 4
                // starts, loadCount is 4 when request 3 finishes, so 4 > 3 and its listing is
                // discarded.
                loadingBar.setVisibility(View.GONE);
                // a newer request was started meanwhile, drop this result
                if (loadCount > requestNum) {
                    return;
                }

                File currentDir = new File(path);
                // The parent path, full path and name all come from the requested path, and the
                // literal 1 is the same type code that openByType routes to this method.
                showDirectory("", currentDir.getParent(), currentDir.getPath(),
                        currentDir.getName(), 1, fileList,
                        params, useThumbnails, showFolders, showHidden, handler);
            }

            @Override
            public void run() {
                // The file listing runs on the worker thread so the main thread is not blocked by
                // disk access.
                final ArrayList fileList = fileOps.listLocalFiles(ListActivity.this, path, params);
                final String tag = Thread.currentThread().getName();
                // The request number travels as the thread name and is parsed back here, so it
                // must stay a plain decimal integer set before start().
                new Handler(getMainLooper()).post(() -> showResult(fileList, Integer.parseInt(tag)));
            }
        });

        // the thread name carries the request number
        worker.setName(String.valueOf(loadCount));
        worker.start();
    }

    /**
     * Replaces whatever is in main_container with a new BrowserFragment and keeps a reference to
     * it in loadingTask.
     */
    private void showMainFragment() {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        loadingTask = new BrowserFragment();
        transaction.replace(R.id.main_container, this.loadingTask);
        transaction.commit();
        this.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Creates the five result launchers; loadDirectory passes the last three to
     * FileUtils.requestStorageAccess, so they must exist before any directory load.
     */
    private void registerActivityLaunchers() {
        this.launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                handleResult((ActivityResult) obj);
            }

            public void handleResult(ActivityResult result) {
                // Any active search is closed and reset before the returned flags are applied.
                if (searchState != null) {
                    toolbar.clearFocus();
                }
                clearHistory();
                int optionsHash = result.getResultCode();
                FlagSet flags = new FlagSet(optionsHash);
                // On a theme change the brightness is re-applied using the profile's settings for
                // the current light or dark mode, as decided by FileUtils.isLightTheme.
                if (flags.hasFirstBit()) {
                    boolean systemLight = FileUtils.isLightTheme(ListActivity.this, ListActivity.this.currentProfile.getSystemTheme());
                    ScreenUtils.setScreenBrightness(ListActivity.this, ListActivity.this.currentProfile.getSystemLightAuto(systemLight), ListActivity.this.currentProfile.getSystemLightValue(systemLight));
                }
                // The preference is re-read only when the returned flag differs from the cached
                // field, so an unchanged layout does not trigger a pager refresh.
                if (flags.hasSecondBit() != compactLayout) {
                    BaseDataPrefs prefs = new BaseDataPrefs(ListActivity.this);
                    compactLayout = prefs.isInappUser();
                    pagerAdapter.notifyTabsChanged();
                }

            }
        });


        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {

            // Finds a known storage path that ends with the volume name s and strips s from it to
            // get the mount root, checking StorageConstants.storageDir before the paths from
            // FileUtils; returns null when no path ends with s.
            private String findRoot(Context context, String s) {
                String storage = StorageConstants.storageDir;
                if (storage.endsWith(s)) {
                    return storage.replace(s, "");
                } else {
                    String[] storages = FileUtils.getStorageInfoPaths(context);
                    for (int i = 0; i < storages.length; i++) {
                        String string = storages[i];
                        if (string.endsWith(s)) {
                            return string.replace(s, "");
                        }
                    }
                    return null;
                }
            }

            // Builds the full folder path as root + volume + "/" + relative path (no slash suffix
            // when the relative path is empty) and stores it as a type 4 StorageEntry, the type
            // openByType sends to loadLocalDirectory.
            private void addFolder(String s, String s2) {
                String root = findRoot(ListActivity.this, s);
                String str = root + s;
                if (!s2.isEmpty()) {
                    str = root + s + "/" + s2;
                }

                HashSet storageInfos = ListActivity.this.appManager.getPaths();
                HostConnectionDao db = HostConnectionDao.open(ListActivity.this, true);
                // Skipped when no root was found or the path is already known, either from
                // appManager's path set or from a HostConnectionDao row, so the same folder is
                // never stored twice.
                if (root != null &&
                        storageInfos.contains(str) == false &&
                        db.countByHostIp(str) == 0) {
                    Options entry = new Options();
                    entry.pageIndex = 4;
                    entry.label = new File(str).getName();
                    entry.tag = str;
                    entry.prefix = "";
                    db.insertHost(entry);
                }
                db.close();
            }

            @Override
            public void onActivityResult(Object obj) {
                handleResult((ActivityResult) obj);
            }

            public void handleResult(ActivityResult aa2) {
                // On success the granted tree URI's read and write access is persisted so the
                // folder stays usable after restarts.
                if (aa2.getResultCode() == RESULT_OK) {
                    Uri uri = aa2.getData().getData();
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The last path segment is split at its first colon, e.g.
                    // "primary:Comics/Manga" gives volume "primary" and relative path
                    // "Comics/Manga"; a segment with no colon, or one starting with a colon, adds
                    // nothing.
                    int i = uri.getLastPathSegment().indexOf(":");
                    if (i > 0) {
                        String string = uri.getLastPathSegment().substring(0, i);
                        String string2 = uri.getLastPathSegment();
                        String string3 = string2.substring(i + 1);
                        // From Android R on, the primary volume id is replaced by
                        // StorageConstants.storageName so that findRoot can match it against the
                        // known storage paths.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && string.equals("primary")) {
                            string = StorageConstants.storageName;
                        }
                        addFolder(string, string3);
                        // The storage root list and the grid are refreshed only when their views
                        // or adapters exist, so a result arriving before they are created is just
                        // stored.
                        if (folderList != null) {
                            buildRootList();
                        }
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        // Like the settings launcher, but applies only the layout flag and leaves search state and
        // brightness alone.
        this.chkLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                handleResult((ActivityResult) obj);
            }

            public void handleResult(ActivityResult result) {
                int optionsHash = result.getResultCode();
                FlagSet flags = new FlagSet(optionsHash);
                if (flags.hasSecondBit()) {
                    BaseDataPrefs prefs = new BaseDataPrefs(ListActivity.this);
                    compactLayout = prefs.isInappUser();
                    pagerAdapter.notifyTabsChanged();
                }
            }
        });

        // Ignores the result itself and checks the all-files-access state, since that is what
        // decides whether the listing can proceed.
        this.manageStorageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                onActivityResult((ActivityResult) obj);
            }

            public void onActivityResult(ActivityResult request) {
                // On success the detail panel, if shown, is reloaded with columnCount3.
                if (Environment.isExternalStorageManager()) {
                    onStorageAccessGranted();
                    if (detailPanel != null) {
                        detailPanel.loadSlides(columnCount3, false);
                    }
                }
            }
        });
        // Receives the single-permission result as a Boolean.
        this.writePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                handleResult((Boolean) obj);
            }

            public void handleResult(Boolean isAllowed) {
                if (isAllowed.booleanValue()) {
                    // Permission granted but external storage still not writable: finishAffinity
                    // closes the whole task rather than showing an unusable list.
                    if (!Environment.getExternalStorageDirectory().canWrite()) {
                        finishAffinity();
                        return;
                    }
                    onStorageAccessGranted();
                    if (detailPanel != null) {
                        detailPanel.loadSlides(columnCount3, false);
                    }
                } else {
                    // Android returns false here once the user has denied with "don't ask again",
                    // so only those denials are counted.
                    boolean showRationale = shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
                    if (!showRationale) {
                        // The first such denial is only counted; from the second on, the dialog
                        // offers the app's system settings page.
                        pendingSeek++;
                        // after repeated denials, point the user to the app settings
                        if (pendingSeek > 1 && !showRationale) {
                            permissionHelper.showPermissionRationale(ListActivity.this, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    // Opens the app's own details page, built from its package
                                    // name, where the permission can be granted by hand.
                                    android.content.Intent intent = new android.content.Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Dispatches on source type: 1 loadDirectory, 2 loadSmbDirectory, 3 loadFtpDirectory, 4
     * loadLocalDirectory, 5 loadCifsDirectory, passing the other arguments on in the same order;
     * any other type does nothing.
     */
    final void openByType(int type, String filePath, boolean useThumbnails, boolean showHidden, boolean pushHistory, Handler handler) {
        if (type == 1) {
            loadDirectory(filePath, useThumbnails, showHidden, pushHistory, handler);
        } else if (type == 2) {
            loadSmbDirectory(filePath, useThumbnails, showHidden, pushHistory, handler);
        } else if (type == 5) {
            loadCifsDirectory(filePath, useThumbnails, showHidden, pushHistory, handler);
        } else if (type == 3) {
            loadFtpDirectory(filePath, useThumbnails, showHidden, pushHistory, handler);
        } else if (type == 4) {
            loadLocalDirectory(filePath, useThumbnails, showHidden, pushHistory, handler);
        }
    }

    private void setupListListeners() {
        // Row taps either update the selection, open an available item, or navigate into the
        // item's location.
        this.listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView parent, View view, int position, long id) {
                ComicItem item = ((ComicItem) itemAdapter.getList().get(position));
                if (selectionMode) {
                    selectionCallback.updateTitle(false);
                } else if (item.available) {
                    // The first argument to the opener is 1 for plain listings and 11 when the
                    // adapter is a FilterListAdapter.
                    int me = 1;
                    if (itemAdapter instanceof FilterListAdapter) {
                        me = 11;
                    }
                    // Containers open at their saved page only when currentPage is above -1; a
                    // container with currentPage -1 falls through to openComicItem.
                    if (item.isContainer && item.currentPage > -1) {
                        openItemAt(me, item, position);
                    } else if (!item.isContainer && me == 11) {
                        // Only in filtered mode does a non-container tap send the paths of every
                        // type 4 row in the list, taking folder when the row's source is 4 and
                        // filePath otherwise, so the opener receives the filtered set as well.
                        List items = itemAdapter.getList();
                        ArrayList imagePaths = new ArrayList();
                        for (int i = 0; i < items.size(); i++) {
                            ComicItem image = (ComicItem) items.get(i);
                            if (image.type == 4) {
                                if (image.source == 4) {
                                    imagePaths.add(image.folder);
                                } else {
                                    imagePaths.add(image.filePath);
                                }
                            }
                        }
                        openItem(me, item, position, false, imagePaths);
                    } else {
                        openItem(me, item, position, false, null);
                    }
                } else {
                    // The scroll position is saved before leaving the current listing so it can be
                    // restored.
                    backStack.push(listView.getFirstVisiblePosition());
                    if (searchState == null) {
                        openByType(item.source, item.filePath, true, false, false, null);
                    } else {
                        navigateHistory(item.source, item.filePath, true, false, false);
                    }

                }
            }
        });


        // A long press shows a "go to" snackbar in filtered mode, starts a drag onto the detail
        // panel when Z1() allows it, and otherwise starts or extends the selection.
        this.listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView parent, View view, int position, long id) {
                // Filtered mode consumes the long press and does nothing else but show the
                // snackbar with its "go to" action.
                if (itemAdapter instanceof FilterListAdapter) {
                    final CoordinatorLayout coordinator = findViewById(R.id.coordinator);
                    coordinator.setVisibility(View.VISIBLE);
                    Snackbar tooltip = Snackbar.make(coordinator, R.string.list_location_tooltip, Snackbar.LENGTH_LONG).setAction(R.string.list_goto, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row is looked up when the action is tapped, not when the
                            // snackbar was shown, so it relies on the filtered list being
                            // unchanged.
                            final ComicItem item = (ComicItem) itemAdapter.getList().get(position);
                            clearHistory();
                            collapseSearchView();
                            Handler scroller = new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    // Runs after reloadDirectory has refilled entries, then
                                    // scrolls to the first row whose fileName equals the tapped
                                    // item's; no match leaves the scroll position unchanged.
                                    int counter = -1;
                                    for (int i = 0; i < entries.size(); i++) {
                                        ComicItem image = (ComicItem) entries.get(i);
                                        if (item.fileName.equals(image.fileName)) {
                                            counter = i;
                                            break;
                                        }
                                    }
                                    if (counter >= 0) {
                                        listView.setSelection(counter);
                                    }
                                }
                            };
                            reloadDirectory(item.source, item.category, item.position, scroller);
                        }
                    }).setActionTextColor(Color.parseColor("#d4e157"));
                    tooltip.getView().setBackgroundColor(Color.parseColor("#dd222222"));
                    tooltip.show();
                    return true;
                }

                // Dragging needs a detail panel that is added; the clip data carries the
                // row position as text and the row view itself as local state.
                if (detailPanel != null && detailPanel.isAdded()) {
                    ClipData dragData = ClipData.newPlainText("position", String.valueOf(position));
                    ComicItem item = ((ComicItem) entries.get(position));
                    detailPanel.setDragSourceType(item.source);
                    View.DragShadowBuilder shadow;
                    // The shadow choice follows itemListMode: 2 scales the row to 80 dp, anything
                    // else halves it.
                    if (itemListMode == 2) {
                        shadow = new ScaledDragShadow(view);
                    } else {
                        shadow = new FullSizeDragShadow(view);
                    }
                    // In selection mode the row stays visible and checked; otherwise it is tinted
                    // and hidden until the drag-ended refresh in DragListener.
                    if (selectionMode) {
                        listView.setItemChecked(position, true);
                        selectionCallback.updateTitle(false);
                        dragX = view.getX();
                        dragY = view.getY();
                    } else {
                        view.setBackgroundColor(Color.parseColor("#6080cbc4"));
                        view.setVisibility(View.INVISIBLE);
                    }
                    view.startDrag(dragData, shadow, view, 0);
                    return true;
                } else if (!selectionMode) {
                    // Outside selection mode, a path for which isSelectable returns false consumes
                    // the press without starting selection.
                    if (!checkWritableAccess(currentPath)) {
                        return true;
                    }
                    startSelectionMode();
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, true);
                }
                // All non-drag branches end here so the action mode reflects the new checked row.
                selectionCallback.updateTitle(false);
                return true;
            }
        });
        this.listView.setOnDragListener(new DragListener());
        // A ListGridView passes in its own scroll listener so it keeps getting scroll events next
        // to the PauseOnScrollListener that drives imageLoader.
        if (this.listView instanceof ListGridView) {
            PauseOnScrollListener listener = new PauseOnScrollListener(this.imageLoader, false, true, ((ListGridView) this.listView).getScrollListener());
            this.listView.setOnScrollListener(listener);
        } else {
            PauseOnScrollListener listener = new PauseOnScrollListener(this.imageLoader, false, true);
            this.listView.setOnScrollListener(listener);
        }
    }

    /**
     * Reloads favoriteItems from history, leaves selection mode, and either refreshes the existing
     * grid adapter or installs a new one.
     */
    private void refreshFavorites() {
        HistoryDao db = HistoryDao.getInstance(this, false);
        // The DAO is opened for this query only and closed before the records are copied.
        FileInfo[] records = db.getLatestPerSize(300);
        db.close();

        this.favoriteItems.clear();
        // Cleared and refilled in place rather than replaced, keeping the list that an existing
        // GridAdapter points to.
        this.favoriteItems.addAll(Arrays.asList(records));

        refreshFavoriteEnabled();
        finishActionMode();

        // The existing adapter is reused only if fileList is currently showing it; otherwise a new
        // GridAdapter is built over favoriteItems, and in both cases the count view gets the new
        // size with -1 as its third argument.
        if (this.gridAdapter != null && fileList.getAdapter() == this.gridAdapter) {
            this.gridAdapter.notifyDataSetChanged();
            setCountText(this.countView2, this.favoriteItems.size(), -1);
        } else {
            this.gridAdapter = new GridAdapter(this.favoriteItems);
            fileList.setAdapter(this.gridAdapter);
            setCountText(this.countView2, this.favoriteItems.size(), -1);
        }
    }

    /*
     * Drives a comic file browser screen: a root list of recent entries, device storage, extra volumes
     * and saved hosts, plus a per-directory item list with search, multi-select, favorites and a
     * slide-out detail panel. showDirectory is the hub, since it records the current title, path, host
     * name and source type, rebuilds entries as ComicItem objects and either swaps in a fresh adapter
     * or refreshes the existing one. The search menu debounces typed queries into startSearch. The
     * ListCallbacks implementation turns list actions into permission or picker dialogs whose replies
     * come back as Handler messages on the main looper. Selection state (selectionMode and the list's
     * checked positions) decides whether an action uses one item or every checked item.
     */

    FolderAdapter folderAdapter;
    ListView albumList;
    /**
     * AppContext singleton whose host and session status checkRemoteItems writes; it is also
     * passed to every copy.
     * Passed to every server, cloud and network fetch; prepareDirs reselects its server or account
     * before a scan.
     */
    AppContext comicSource;
    LinearLayout contentLayout;
    LinearLayout slidePanel;
    private int lastPosition;
    /**
     * A non-null value means a search is active: row taps then go through navigateHistory instead
     * of openByType, and the settings launcher clears toolbar focus first.
     * Saved search state whose reference count decides which branch navigateHistory takes; null
     * means no search state is active, and clearHistory resets it to null.
     */
    RefCountedBatch searchState;

    /**
     * Walks backwards so removing an element does not shift the ones still to be checked; with
     * sizes [7, 3, 7] and a new entry of size 7, both 7s go and the list becomes [new, 3].
     */
    private void insertRecentEntry(FileInfo fileInfo) {
        for (int i = favoriteItems.size() - 1; i >= 0; i--) {
            FileInfo item = (FileInfo) favoriteItems.get(i);
            if (item.size == fileInfo.size) {
                favoriteItems.remove(item);
            }
        }
        favoriteItems.add(0, fileInfo);
        buildRootList();
        // The grid is refreshed only when fileList exists; the scroll is posted so it runs after
        // the adapter change has been laid out, bringing the newly inserted first row into view.
        if (fileList != null) {
            gridAdapter.notifyDataSetChanged();
            fileList.post(new Runnable() {
                @Override
                public void run() {
                    fileList.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Order matters here: Recent, Device, one row per storage root, extra volumes, then saved
     * hosts, so list positions follow this sequence on every rebuild.
     */
    private void buildRootList() {
        Options option;
        // Hosts are read and the DAO closed before any list work, so the connection is not held
        // while the list is built.
        HostConnectionDao hostConnectionDao = HostConnectionDao.open(this, false);
        Options[] hosts = hostConnectionDao.getAllHosts();
        hostConnectionDao.close();
        allItems.clear();
        // Clearing the path set first keeps each rebuild from piling up duplicate paths; every
        // root and volume path is added again below.
        appManager.getPathSet().clear();
        Options option2 = new Options();
        option2.sortOrder = -1;
        option2.flags = columns;
        option2.label = "Recent";
        option2.pageIndex = 1;
        option2.tag = Environment.getExternalStorageDirectory().getPath();
        option2.query = "";
        option2.lastError = "";
        allItems.add(option2);
        restoreStoragePath();
        appManager.addPath(Environment.getExternalStorageDirectory().getPath());
        Options option3 = new Options();
        option3.sortOrder = -1;
        option3.flags = deviceGroupId;
        option3.label = "Device";
        option3.pageIndex = 1;
        option3.tag = Environment.getExternalStorageDirectory().getPath();
        allItems.add(option3);
        // Collects the folder names of storage roots so the volume loop below can recognise a
        // volume already shown as a root.
        HashSet hashSet = new HashSet();
        for (String rootPath : FileUtils.getStorageRootList(this)) {
            hashSet.add(new File(rootPath).getName());
            appManager.addPath(rootPath);
            Options option4 = new Options();
            option4.sortOrder = -1;
            option4.flags = lastPosition;
            option4.label = FileUtils.getVolumeDescription(this, rootPath);
            option4.pageIndex = 1;
            option4.tag = rootPath;
            option4.lastError = "";
            allItems.add(option4);
        }
        for (String volumePath : FileUtils.getStorageInfoPaths(this)) {
            String name = new File(volumePath).getName();
            appManager.addPath(volumePath);
            // Skip volume ids that were already listed among the storage roots
            if (name.length() != 9 || !name.contains("-") || !hashSet.contains(name)) {
                Options option5 = new Options();
                option5.sortOrder = -1;
                option5.flags = lastPosition;
                option5.label = FileUtils.getVolumeDescription(this, volumePath);
                option5.pageIndex = 4;
                option5.tag = volumePath;
                option5.lastError = "";
                allItems.add(option5);
            }
        }
        // Saved hosts keep their stored fields; only flags is rewritten to pick a group.
        for (int i = 0; i < hosts.length; i++) {
            Options option6 = hosts[i];
            // Hosts with pageIndex 1 or 4 go to the deviceGroupId group when their tag starts with
            // the external storage path and to the lastPosition group otherwise; every other
            // pageIndex goes to otherGroupId.
            if (option6.pageIndex == 1 || option6.pageIndex == 4) {
                if (option6.tag.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                    option6.flags = deviceGroupId;
                } else {
                    option6.flags = lastPosition;
                }
                option = option6;
            } else {
                option = option6;
                option6.flags = otherGroupId;
            }
            allItems.add(option);
        }
        // A new adapter is installed on every rebuild instead of notifying the old one, and any
        // open action mode is ended, because checked positions from the previous list no longer
        // match.
        folderAdapter = new FolderAdapter();
        folderList.setAdapter(folderAdapter);
        finishActionMode();
    }

    private void setupSearchMenu(Menu menu) {
        final MenuItem selectItem = menu.findItem(R.id.menu_select);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Combines IME flags so the keyboard stays out of fullscreen extract mode and shows a
        // search action key.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        // Restore the running search when the search results are shown
        if (listView != null && listView.getAdapter() instanceof FilterListAdapter) {
            searchItem.expandActionView();
            // The query is resubmitted only when a saved search state exists, and the select item
            // is hidden while the results are shown.
            if (searchState != null) {
                searchView.setIconified(false);
                searchView.setQuery(searchState.getKey(), true);
                searchView.clearFocus();
                selectItem.setVisible(false);
            }
        }
        final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            // Debounces searches: each scheduled search is a delayed what-0 message carrying the
            // query in its bundle.
            final DelayedHandler searchHandler = new DelayedHandler(Looper.getMainLooper()) {
                @Override
                public void scheduleSearch(long delay, String word) {
                    Message obtainMessage = obtainMessage(0);
                    Bundle bundle = new Bundle();
                    bundle.putString("word", word);
                    obtainMessage.setData(bundle);
                    sendMessageDelayed(obtainMessage, delay);
                }

                @Override
                public void handleMessage(Message message) {
                    // A search runs only if no newer what-0 message is queued; typing "ab" then
                    // "abc" within 500 ms leaves "abc" pending when "ab" fires, so only "abc" is
                    // searched.
                    if (!hasMessages(0)) {
                        String string = message.getData().getString("word");
                        // Any running scan is stopped and search state reset before starting, so
                        // results from two queries never mix.
                        clearScanQueue();
                        clearHistory();
                        startSearch(string);
                    }
                }
            };

            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the text cancels a pending search; live search while typing happens
                // only when columnCount is 1.
                if (query.isEmpty()) {
                    searchHandler.removeMessages(0);
                } else if (columnCount == 1) {
                    searchHandler.scheduleSearch(500, query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchHandler.removeMessages(0);
                if (query.isEmpty()) {
                    return true;
                }
                if (itemAdapter instanceof FilterListAdapter) {
                    FilterListAdapter filterListAdapter = (FilterListAdapter) itemAdapter;
                    // A submit reruns the search unless the filter adapter already shows the same
                    // query from under 2200 ms ago; submitting "x" 1000 ms after a search for "x"
                    // does nothing new, but at 2500 ms it searches again.
                    if (!query.equals(filterListAdapter.getQuery()) || System.currentTimeMillis() - filterListAdapter.getTimestamp() >= 2200) {
                        searchHandler.scheduleSearch(100, query);
                    }
                } else {
                    searchHandler.scheduleSearch(100, query);
                }
                // Focus is dropped after 350 ms, which hides the keyboard once the submit has been
                // handled.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.clearFocus();
                    }
                }, 350);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryListener);
        // On collapse this listener shows the select item and content container again and lets the
        // title wrap over several lines without ellipsis.
        expandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                selectItem.setVisible(true);
                contentContainer.setVisibility(View.VISIBLE);
                titleView.setSingleLine(false);
                titleView.setEllipsize(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        };
        // The item's own expand listener is a SearchViewExpandListener given the search view,
        // query listener and select item; the same instance is kept in searchExpandListener.
        searchItem.setOnActionExpandListener(searchExpandListener = new SearchViewExpandListener(this, searchView, queryListener, selectItem));
    }

    /**
     * Deferred with post so the drawer state is read after pending layout; an open drawer is
     * opened again, otherwise the panel is made visible and the drawer closed.
     */
    private void showPanelDelayed() {
        slidePanel.post(new Runnable() {
            @Override
            public void run() {
                if (detailPanel.isDrawerOpen()) {
                    detailPanel.openDrawer();
                    return;
                }
                slidePanel.setVisibility(View.VISIBLE);
                detailPanel.closeDrawer();
            }
        });
    }

    private void initActionCallbacks() {
        callbacks = new ListCallbacks() {
            @Override
            public void onItemOpened(FileEntry chapter) {
                clearHistory();
                // History is cleared before loading, so the opened directory starts a fresh
                // navigation history.
                loadDirectory(chapter.filePath, true, true, false, null);
            }

            @Override
            public void onItemDeleted(FileEntry chapter) {
                // A volume of 0 reloads a directory from the entry's chapter, path and page; any
                // other value opens the entry as a ComicItem built with the current view settings
                // and position -1.
                if (chapter.volume.intValue() == 0) {
                    clearHistory();
                    reloadDirectory(chapter.chapter, chapter.filePath, chapter.pageNumber, null);
                    return;
                }
                ComicItem mangaItem = new ComicItem(chapter, new ItemViewParams(sortField, itemListMode, showHidden, itemGridColumns, itemGridTextVisible, -1, -1), new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)), ListActivity.this);
                openItem(-1, mangaItem, mangaItem.status, true, null);
            }

            @Override
            public void onPageChanged(final int position) {
                // In selection mode every checked position is passed on; otherwise a one-entry
                // array holds just the tapped position. In both cases the dialog runs only when
                // hasSelectedType4 accepts the set.
                if (selectionMode) {
                    final SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                    if (hasSelectedType4(checkedItemPositions)) {
                        permissionHelper.requestPermission(ListActivity.this, new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message message) {
                                // The dialog's reply object is converted with String.valueOf
                                // before being passed to saveSampleImage.
                                saveSampleImage(String.valueOf(message.obj), true, checkedItemPositions);
                            }
                        });
                        return;
                    }
                    return;
                }
                final SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
                sparseBooleanArray.put(position, true);
                if (hasSelectedType4(sparseBooleanArray)) {
                    permissionHelper.requestPermission(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            saveSampleImage(String.valueOf(message.obj), true, sparseBooleanArray);
                        }
                    });
                }
            }

            @Override
            public void onListCleared() {
                permissionHelper.requestPermission(ListActivity.this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // Reply what 0 saves and reloads the panel slides without the flag; what 1
                        // opens an index picker and stores the chosen arg1 in columnCount3 before
                        // reloading with the flag set.
                        if (message.what == 0) {
                            saveSampleImage(String.valueOf(message.obj), false, null);
                            if (detailPanel != null) {
                                detailPanel.loadSlides(columnCount3, false);
                            }
                        }
                        if (message.what == 1) {
                            permissionHelper.selectIndex(columnCount3, ListActivity.this, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    columnCount3 = message.arg1;
                                    detailPanel.loadSlides(columnCount3, true);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onCountChanged(final int position) {
                if (selectionMode) {
                    // Batch favorites are refused: with two items checked, a toast is shown and
                    // nothing else happens.
                    if (listView.getCheckedItemCount() != 1) {
                        Toast.makeText(ListActivity.this, R.string.message_batch_fav_limit, 0).show();
                        return;
                    }
                    // The entry is taken from the callback's position argument, not from the
                    // checked positions.
                    final ComicItem mangaItem = (ComicItem) entries.get(position);
                    permissionHelper.chooseItem(mangaItem.fileName, ListActivity.this, true, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            recordHistory(String.valueOf(message.obj), mangaItem);
                        }
                    });
                    return;
                }
                final ComicItem mangaItem2 = (ComicItem) entries.get(position);
                permissionHelper.chooseItem(mangaItem2.fileName, ListActivity.this, true, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        recordHistory(String.valueOf(message.obj), mangaItem2);
                    }
                });
            }

            @Override
            public void onItemStarted(int index, String path, int position) {
                // A missing file only shows a toast; otherwise slides open for all checked
                // positions in selection mode, or for just this position.
                if (!new File(path).exists()) {
                    Toast.makeText(ListActivity.this, R.string.message_file_is_not_found, 0).show();
                } else if (selectionMode) {
                    confirmTransfer(index, path, "SlideIndexFragment", listView.getCheckedItemCount(), listView.getCheckedItemPositions());
                } else {
                    SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
                    sparseBooleanArray.put(position, true);
                    confirmTransfer(index, path, "SlideIndexFragment", 1, sparseBooleanArray);
                }
            }

            @Override
            public void onEntryRenamed(String oldPath, String newPath) {
                // The list is refreshed only when the renamed path is the directory shown now; the
                // detail panel reloads in either case.
                if (currentPath.equals(oldPath)) {
                    loadByType(listType, newPath, true, false, false);
                }
                if (detailPanel != null) {
                    detailPanel.loadSlides(columnCount3, false);
                }
            }

            @Override
            public void addToFavorites() {
                permissionHelper.chooseItem(hostName, ListActivity.this, false, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // currentPath is checked inside the reply, when the dialog is answered,
                        // since it can change while the dialog is open.
                        if (currentPath == null) {
                            Toast.makeText(ListActivity.this, R.string.message_favorite_is_not_found, 0).show();
                            return;
                        }
                        File file = new File(currentPath);
                        TransferInfo favoriteInfo = new TransferInfo();
                        favoriteInfo.name = String.valueOf(message.obj);
                        favoriteInfo.path = currentPath;
                        favoriteInfo.url = currentTitle;
                        favoriteInfo.length = file.length();
                        favoriteInfo.progress = 0;
                        favoriteInfo.retries = columnCount;
                        // The extra key depends on source type: 2 uses the host id, 5 the server
                        // id and 3 the account id as priority, 4 stores a document URI in title,
                        // and 1 adds nothing.
                        if (columnCount != 1) {
                            if (columnCount == 2) {
                                favoriteInfo.priority = comicSource.getSmb1Host().sortOrder;
                            } else if (columnCount == 5) {
                                favoriteInfo.priority = comicSource.getSmb2Host().sortOrder;
                            } else if (columnCount == 3) {
                                favoriteInfo.priority = comicSource.getFtpHost().sortOrder;
                            } else if (columnCount == 4) {
                                favoriteInfo.title = UriUtils.getDocumentUri(new File(currentPath)).toString();
                            }
                        }
                        favoriteInfo.mimeType = null;
                        // The DAO is opened, used for one insert and closed right away; the
                        // panel's slides are then reloaded so the new favorite shows.
                        FavoriteDao favoriteDao = FavoriteDao.getInstance(ListActivity.this, true);
                        favoriteDao.addFavorite(favoriteInfo);
                        favoriteDao.close();
                        if (detailPanel != null) {
                            detailPanel.loadSlides(columnCount3, false);
                        }
                    }
                });
            }

            @Override
            public void onItemMoved(int index, String path) {
                // Unlike onItemStarted, this always uses the checked positions, whether or not
                // selection mode is on.
                confirmTransfer(index, path, "SlideDirFragment", listView.getCheckedItemCount(), listView.getCheckedItemPositions());
            }
        };
    }

    /**
     * Creates the detail fragment only once, placing it in the slide_panel container; later calls
     * return the same instance.
     */
    private SlideListFragment ensureDetailPanel() {
        if (detailPanel == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            detailPanel = new SlideListFragment();
            transaction.replace(R.id.slide_panel, detailPanel);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        return detailPanel;
    }

    private void refreshItemAt(int i, FileInfo fileInfo) {
        // The bounds check also absorbs the -1 that a failed lookup in refreshItemForPath passes
        // in; with five entries, index -1 or 5 changes nothing.
        if (entries.size() > i && i >= 0) {
            ((ComicItem) entries.get(i)).applyProgress(this, fileInfo);
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when path is the directory shown now; the first entry whose id equals
     * fileInfo.size becomes the only selected entry, and nothing changes if none matches.
     */
    private void markSelectedItem(String path, FileInfo fileInfo) {
        try {
            if (currentPath != null) {
                if (currentPath.equals(path)) {
                    int i = -1;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= entries.size()) {
                            break;
                        } else if (((ComicItem) entries.get(i2)).id == fileInfo.size) {
                            i = i2;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (i >= 0) {
                        for (int i3 = 0; i3 < entries.size(); i3++) {
                            ((ComicItem) entries.get(i3)).selected = false;
                        }
                        ((ComicItem) entries.get(i)).selected = true;
                        // Invalidated rather than changed, so every row is redrawn and the
                        // previously selected row loses its mark.
                        itemAdapter.notifyDataSetInvalidated();
                        bookmarkButton.setImageResource(iconResId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshItemForPath(String path, long id, FileInfo fileInfo) {
        try {
            if (currentPath != null) {
                // A prefix test, so a path anywhere under the shown directory counts; the entry is
                // then found by id, and -1 when absent.
                if (path.startsWith(currentPath)) {
                    int i = -1;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= entries.size()) {
                            break;
                        } else if (id == ((ComicItem) entries.get(i2)).id) {
                            i = i2;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    refreshItemAt(i, fileInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets the current title, path, name and source type first, because callbacks and search read
     * them later. rebuild installs a new MixedListAdapter and resets the header, while the other
     * branch only notifies the existing adapter. In both cases handler receives what 0 once the
     * data is in place.
     */
    private void showDirectory(String prefix, String title, String path, String name, int type, ArrayList items, ItemViewParams itemViewParams, boolean rebuild, boolean switchPage, boolean scrollToTop, Handler handler) {
        currentTitle = title;
        parentPath = title;
        currentPath = path;
        hostName = name;
        appManager.watchPath = path;
        columnCount = type;
        storageType = currentType = type;
        hostKey = itemViewParams.hostKey;
        entries.clear();
        chapterCount = 0;
        // The id from resolveItemId marks which new entry starts out selected.
        long selectedId = resolveItemId(path, items);
        StoragePaths storagePaths = new StoragePaths(PathUtils.getThumbPath(this), PathUtils.getBookmarkPath(this), PathUtils.getUnzipPath(this), PathUtils.getSinglePath(this));
        for (int i2 = 0; i2 < items.size(); i2++) {
            ComicItem mangaItem = new ComicItem((FileMetadata) items.get(i2), true, this, itemViewParams, storagePaths);
            if (mangaItem.exists) {
                chapterCount++;
            }
            if (mangaItem.id == selectedId) {
                mangaItem.selected = true;
            }
            entries.add(mangaItem);
        }
        if (rebuild) {
            ListAdapter mixedListAdapter = new MixedListAdapter(entries, itemListMode);
            itemAdapter = mixedListAdapter;
            listView.setAdapter(mixedListAdapter);
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            if (scrollToTop) {
                // Scrolling to the top happens only with a new adapter; a plain refresh keeps the
                // scroll position.
                resetScroll();
            }
            toolbar.setTitle(name);
            titleView.setText(prefix + path);
            clearScanQueue();
            updateHeader();
            loadThumbnails();
        } else {
            itemAdapter.notifyDataSetChanged();
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        }
        setCountText(countView, entries.size(), R.string.all_manga_list);
        // Deferred 350 ms so the action mode ends and the pager switch happens after the new list
        // has been laid out.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActionMode();
                if (switchPage) {
                    viewPager.setCurrentItem(1, true);
                }
            }
        }, 350);
    }

    /**
     * Each search is counted in backCount and its task runs begin, startLoading and runPending in order
     * on the calling thread.
     */
    private void startSearch(String word) {
        backCount++;
        LoadTask searchTask = new LoadTask(1, columnCount, currentTitle, currentPath, word);
        searchTask.begin();
        searchTask.startLoading(null);
        searchTask.runPending();
    }

    private void setupDetailListListeners() {
        detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // While selecting, a tap only updates the selection title; the list handles the
                // check itself.
                if (selectionMode) {
                    selectionCallback.updateTitle(false);
                    return;
                }
                FileInfo item = (FileInfo) albumItems.get(position);
                // Built from the tapped FileInfo with the current view settings; openItem gets 3
                // and the tap position.
                ComicItem mangaItem = new ComicItem(item, new ItemViewParams(sortField, itemListMode, showHidden, itemGridColumns, itemGridTextVisible, -1, -1), new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)), ListActivity.this);
                ComicItem item2 = mangaItem;
                openItem(3, item2, position, true, null);
            }
        });
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // A long press starts selection if needed, then checks the pressed row and updates
                // the title.
                if (!selectionMode) {
                    startSelectionMode();
                }
                detailList.setItemChecked(position, true);
                selectionCallback.updateTitle(false);
                return true;
            }
        });
    }

    /**
     * Actions raised by the list and its panel; initActionCallbacks supplies the one
     * implementation, which reads the activity's selection state and current path.
     * Receives list events: counts, renames, deletes, moves, opened and started items, cleared
     * lists and page changes, with positions, paths and FileEntry values as arguments.
     */
    public interface ListCallbacks {
        void addToFavorites();

        void onCountChanged(int position);

        void onEntryRenamed(String oldPath, String newPath);

        void onItemDeleted(FileEntry chapter);

        void onItemMoved(int index, String path);

        void onItemOpened(FileEntry chapter);

        void onItemStarted(int index, String path, int position);

        void onListCleared();

        void onPageChanged(int position);
    }

    /*
     * Lists directories from local storage, FTP and two kinds of remote share, and builds a grouped
     * bookmark list. It also restores saved search states, places banner ads and checks storage
     * permissions. Each directory loader snapshots the view settings into ItemViewParams on the UI
     * thread and lists the folder on a worker thread. It posts the result back to the main looper,
     * where showDirectory gets it with a numeric source type: 1 plain, 2 and 5 remote shares, 3 FTP, 4
     * local media. All loaders share loadCount. A worker is named with the count at its start, and its
     * result is dropped if a newer load began. The type codes chosen by reloadDirectory and
     * openRecentEntry must match the codes the loaders pass on.
     */


    /**
     * These strings are never used directly; loadAdBanner passes one of them through
     * PathUtils.makeKey to get the unit id, the first for position 1 and the second for any other
     * position.
     */
    private static final String BANNER_KEY_PRIMARY = "ERRPMof2pZgQviW3oDTJSEePVsBFV6s-aXzVzCa8lipLZjsphsUulx1OEAiqSTqL";
    private static final String BANNER_KEY_SECONDARY = "ERRPMof2pZgQviW3oDTJSCcAPUEffGHYEompTZT3HljuBByAYwRKZ8pUjH3lEgP3";
    private ActivityResultLauncher allFilesLauncher;

    /**
     * Rebuilds albumItems from two bookmark queries: latest type-2 bookmarks grouped by size, then
     * type-4 bookmarks grouped by url, with a header row before each group.
     */
    void buildFileList() {

        this.albumItems.clear();

        BookmarkDao storeDAO = BookmarkDao.open(this, true);

        FileInfo[] dateRes = storeDAO.getLatestBookmarksByType(2);
        FileInfo[] nameRes = storeDAO.getBookmarksByType(4);
        // Both arrays are filled before this point, so the DAO can be closed before any rows are
        // built.
        storeDAO.close();

        String prevFile = "";
        FileInfo prev = new FileInfo();

        // a header row (type -1) starts each group
        for (int i = 0; i < dateRes.length; ++i) {

            FileInfo elem = dateRes[i];
            // The header copies title, size and width from the first row of its group; width is
            // later read by removeEmptyHeaders to know whether the group is keyed by size or by
            // url.
            if (prev.size != elem.size) {
                prev = elem;
                FileInfo slot = new FileInfo();
                slot.title = elem.title;
                slot.size = elem.size;
                slot.type = -1;
                slot.width = elem.width;
                this.albumItems.add(slot);
            }
            this.albumItems.add(elem);
        }

        for (int n = 0; n < nameRes.length; ++n) {

            FileInfo elem = nameRes[n];
            // Groups are keyed by url here. The header uses the url both as its title and as its
            // url, so removeEmptyHeaders can compare it with the next row's url.
            if (!prevFile.equals(elem.url)) {
                prevFile = elem.url;

                FileInfo slot = new FileInfo();
                slot.title = slot.url = prevFile;
                slot.type = -1;
                slot.width = elem.width;
                this.albumItems.add(slot);
            }
            this.albumItems.add(elem);
        }

        // A new adapter is set on every rebuild, so the list view is never left pointing at an
        // adapter built for an older albumItems state.
        detailAdapter = new ComicListAdapter(albumItems);
        detailList.setAdapter(detailAdapter);
        setCountText(emptyView, this.albumItems.size(), - 1);
    }

    /**
     * Lists an FTP directory in the background and shows it as source type 3. The setPath,
     * storeHistory, storeIntent and handler arguments are passed through unchanged to
     * showDirectory.
     */
    private void loadFtpDirectory(String path, boolean setPath, boolean storeHistory, boolean storeIntent, Handler handler) {

        loadingBar.setVisibility(View.VISIBLE);
        // The params are built here on the calling thread, so the worker uses the sort and column
        // settings as they were when the load was requested.
        ItemViewParams params = new ItemViewParams( this.sortField, this.itemListMode, this.showHidden,
                                                    this.itemGridColumns, this.itemGridTextVisible, this.currentPage, comicSource.getFtpHost().sortOrder );
        Runnable task = new Runnable() { public void run() {

                String newTitle = "";
                ArrayList list = null;
                int code = 0;
                ItemChooser parent = null;
                try {
                    // Collapses doubled slashes. For example "/a//b" becomes "/a/b", while "///"
                    // becomes "//" because replaceAll does not rescan the text it has already
                    // replaced.
                    String cleanPath = path.replaceAll("//", "/");

                    FtpClient client = comicSource.getFtpClient();
                    // A failed directory change is raised as NullPointerException so it takes the
                    // same catch path as real failures, ending in the no-such-directory toast.
                    if ( ! client.changeWorkingDirectory(cleanPath) ) throw new NullPointerException();
                    newTitle = "ftp://" + client.getRemoteAddress().getHostName();
                    parent = new ItemChooser( client, cleanPath);

                    list = fileOps.listFtpDirectory(ListActivity.this, client, parent, params);
                    checkRemoteItems(list, params, client);

                } catch (IOException | NullPointerException | ParserInitializationException | IllegalArgumentException e) {
                    code = R.string.toast_no_such_dir;
                    e.printStackTrace();
                }

                // The thread name was set to the generation number before start, so parsing it
                // recovers this load's index for the staleness check.
                postResult(newTitle, parent, list, code, Integer.parseInt(Thread.currentThread().getName()));
            }
            private void postResult(String title, ItemChooser parent, ArrayList list, int resultCode, int idx) {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post( () -> deliverResult(title, parent, list, resultCode, idx) );
            }
            
            private void deliverResult(String title, ItemChooser parent, ArrayList list, int resultCode, int idx) {
                // The loading bar is hidden before the staleness check, so every finished worker
                // hides it, stale or not.
                loadingBar.setVisibility(View.GONE);
                if (loadCount > idx) return; // a more recent load was started, ignore this

                if ( resultCode == 0) ListActivity.this.showDirectory( title,
                        parent.getParentPath(), parent.getPath(), parent.getFileName(), 3,
                        list, params, setPath, storeHistory, storeIntent, handler );
                else Toast.makeText(ListActivity.this, resultCode, Toast.LENGTH_SHORT).show();
            }
        };
        // The listing has the shared FTP session to itself: it waits for a cover read in progress.
        Thread worker = new Thread(() -> { synchronized (comicSource.getFtpClient()) { task.run(); } });
        // The counter is incremented before start and stored in the name, so this thread is the
        // newest load until another loader increments it again.
        worker.setName(String.valueOf(++loadCount));
        worker.start();
    }

    /**
     * Lists a SmbFile location from the web context in the background and shows it as source type 2;
     * code stays 1 unless listing finishes without an exception.
     */
    private void loadSmbDirectory(String path, boolean setPath, boolean storeHistory, boolean storeIntent, Handler handler) {
        loadingBar.setVisibility(View.VISIBLE);

        ItemViewParams params = new ItemViewParams( this.sortField, this.itemListMode, this.showHidden,
                                                    this.itemGridColumns, this.itemGridTextVisible, this.currentPage, comicSource.getSmb1Host().sortOrder );
        Runnable task = new Runnable() { public void run() {

                ArrayList list = null;
                SmbFile document = null;
                int code = 1;
                String cause = "";
                try {
                    document = new SmbFile(path, comicSource.getSmb1Context());
                    list = fileOps.listWebDirectory(ListActivity.this, document, params);
                    code = 0;

                } catch (MalformedURLException e) {
                } catch (SmbException e) {
                    // Only logon and plain-text-password failures keep their message, to show it
                    // in a long toast; every other failure ends in the generic short toast.
                    if ( e.getMessage() != null && e.getMessage().startsWith("Logon failure") ) cause = e.getMessage();
                } catch (RuntimeException e) {
                    if ( e.getMessage() != null && e.getMessage().startsWith("Plain text passwords") ) cause = e.getMessage();
                }
                postResult(document, list, code, Integer.parseInt(Thread.currentThread().getName()), cause);
            }
            private void postResult(SmbFile document, ArrayList list, int resultCode, int idx, String cause) {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post( () -> deliverResult(document, list, resultCode, idx, cause) );
            }

            private void deliverResult(SmbFile document, ArrayList list, int resultCode, int idx, String cause) {
                loadingBar.setVisibility(View.GONE);
                if (loadCount > idx) return;

                if ( resultCode == 0) {
                    String remotePath = document.getName();
                    // Drops one trailing slash so the name passed to showDirectory has no empty
                    // last segment, for example "dir/" becomes "dir".
                    if ( remotePath.endsWith("/") ) remotePath = remotePath.substring(0, remotePath.length() - 1);
                    ListActivity.this.showDirectory( "", document.getParent(), document.getPath(), remotePath,
                            2, list, params, setPath, storeHistory, storeIntent, handler );

                } else if (cause != null && !cause.isEmpty()) {
                    cause = "[ " + cause + " ]\n" + getResources().getString(R.string.toast_no_such_dir);
                    Toast.makeText( ListActivity.this, cause, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText( ListActivity.this, R.string.toast_no_such_dir, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Thread worker = new Thread(task);
        worker.setName(String.valueOf(++loadCount));
        worker.start();
    }

    /**
     * Same flow as loadSmbDirectory, but uses SmbFile with the SMB context and reports source type 5;
     * both must keep the same error and staleness handling.
     */
    private void loadCifsDirectory(String path, boolean setPath, boolean storeHistory, boolean storeIntent, Handler handler) {
        loadingBar.setVisibility(View.VISIBLE);

        ItemViewParams params = new ItemViewParams( this.sortField, this.itemListMode, this.showHidden,
                                                    this.itemGridColumns, this.itemGridTextVisible, this.currentPage, comicSource.getSmb2Host().sortOrder );
        Runnable task = new Runnable() { public void run() {

                ArrayList list = null;
                SmbFile archive = null;
                int code = 1;
                String cause = "";
                try {
                    archive = new SmbFile(path, comicSource.getSmb2Context());
                    list = fileOps.listSmbDirectory(ListActivity.this, archive, params);
                    code = 0;

                } catch (MalformedURLException e) {
                } catch (SmbException e) {
                    // As in the other share loader, only the two recognised messages are shown; a
                    // MalformedURLException leaves cause empty and gives the short toast.
                    if ( e.getMessage() != null && e.getMessage().startsWith("Logon failure") ) cause = e.getMessage();
                } catch (RuntimeException e) {
                    if ( e.getMessage() != null && e.getMessage().startsWith("Plain text passwords") ) cause = e.getMessage();
                }
                postResult(archive, list, code, Integer.parseInt(Thread.currentThread().getName()), cause);
            }
            private void postResult(SmbFile archive, ArrayList list, int resultCode, int idx, String cause) {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post( () -> deliverResult(archive, list, resultCode, idx, cause) );
            }

            private void deliverResult(SmbFile archive, ArrayList list, int resultCode, int idx, String cause) {
                loadingBar.setVisibility(View.GONE);
                if (loadCount > idx) return;

                if ( resultCode == 0) {
                    String remotePath = archive.getName();
                    if ( remotePath.endsWith("/") ) remotePath = remotePath.substring(0, remotePath.length() - 1);
                    ListActivity.this.showDirectory( "", archive.getParent(), archive.getPath(), remotePath,
                            5, list, params, setPath, storeHistory, storeIntent, handler );

                } else if (cause != null && !cause.isEmpty()) {
                    cause = "[ " + cause + " ]\n" + getResources().getString(R.string.toast_no_such_dir);
                    Toast.makeText( ListActivity.this, cause, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText( ListActivity.this, R.string.toast_no_such_dir, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Thread worker = new Thread(task);
        worker.setName(String.valueOf(++loadCount));
        worker.start();
    }

    /**
     * Lists a local folder as source type 4. The counter is incremented before the permission
     * check, so even a refused request makes any pending remote result stale.
     */
    private void loadLocalDirectory(String path, boolean setPath, boolean storeHistory, boolean storeIntent, Handler handler) {
        loadingBar.setVisibility(View.GONE);
        ++loadCount;

        // When access is missing, checkStorageAccess has already shown a toast or started a
        // permission prompt, and nothing is loaded; the caller has to load again after permission
        // is granted.
        if (! checkStorageAccess(path) ) return;
        loadingBar.setVisibility(View.VISIBLE);

        ItemViewParams params = new ItemViewParams( this.sortField, this.itemListMode, this.showHidden,
                                                    this.itemGridColumns, this.itemGridTextVisible, this.currentPage, -1 );
        Runnable task = new Runnable() {
            public void run() {
                // No exception handling here: listMediaFolder's result is always posted, whatever
                // it contains.
                ArrayList list = fileOps.listMediaFolder(ListActivity.this, path, params);
                String idx = Thread.currentThread().getName();

                Handler uiHandler = new Handler( getMainLooper() );
                uiHandler.post( () -> deliverResult( new File(path), list, Integer.parseInt(idx) ) );
            }
            
            private void deliverResult(File leaf, ArrayList list, int idx) {
                loadingBar.setVisibility(View.GONE);
                if (loadCount > idx) return;

                ListActivity.this.showDirectory( "",
                        leaf.getParent(), leaf.getPath(), leaf.getName(), 4,
                        list, params, setPath, storeHistory, storeIntent, handler );
            }
        };
        Thread worker = new Thread(task);
        // Unlike the remote loaders, the name uses loadCount without incrementing it again,
        // because it was already incremented above.
        worker.setName(String.valueOf(loadCount));
        worker.start();
    }

    /**
     * Moves through saved search states. Releasing or acquiring searchState changes its reference
     * count: below zero reopens the stored value and drops the state, zero restores the snapshot
     * with the search view open, above zero opens target.
     */
    private void navigateHistory(int kind, String target, boolean pushHistory, boolean popHistory, boolean resetHint) {

        this.incrementBackCount();
        if (resetHint) searchState.release();
        else  searchState.acquire();

        int refCount = searchState.getRefCount();
        if (refCount < 0) {
            // The value is read before searchState is set to null, because openByType needs the
            // path that was saved in the snapshot.
            String prev = searchState.getValue();
            searchState = null;
            this.openByType( kind, prev, pushHistory, popHistory, resetHint, new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    ListActivity.this.collapseSearchView(); // close the search view once loading is done
                }
            } );

        } else if (refCount == 0) {
            // No load happens here: the saved items are shown again directly, and the search view
            // is reopened to match.
            this.applyHistoryState(searchState);
            this.expandSearchView();

        } else if (refCount > 0) {
            this.openByType( kind, target, pushHistory, popHistory, resetHint, new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    ListActivity.this.collapseSearchView(); // close the search view once loading is done
                }
            } );
        }
    }

    /**
     * Reloads a directory through the loader for its source type, always setting the path and
     * storing history without storing the intent; an unknown type does nothing.
     */
    final void reloadDirectory(int type, String path, int hostId, Handler handler) {

        if (type == 2) {

            comicSource.selectSmbServer(hostId);
            this.loadSmbDirectory( path, true, true, false, handler );

        } else if ( type == 5 ) {

            comicSource.selectSmb2Server(hostId);
            this.loadCifsDirectory( path, true, true, false, handler );

        } else if ( type == 3 ) {

            // For FTP the password and key for hostId are applied and the session is reset before
            // loading, so the new listing uses a session with those credentials.
            comicSource.selectFtpServer( this.archivePassword, hostId);
            comicSource.loadFtpServer( this.archivePassword, hostId);
            comicSource.resetSession();
            this.loadFtpDirectory( path, true, true, false, handler );

        } else if (type == 1) {
            this.loadDirectory(path, true, true, false, handler);

        } else if (type == 4) {
            this.loadLocalDirectory( path, true, true, false, handler );
        }
    }


    /**
     * Fills an ad slot with a banner for the given position. The minimum height is reserved before
     * the enabled check, so the slot keeps its size even when no ad is shown.
     */
    private final void loadAdBanner(LinearLayout slot, int position) {

        releaseAdLifecycle(position);

        AdSize size = computeAdSize();
        int reserve = this.dpToPx( size.b() );
        slot.setMinimumHeight( reserve + slot.getPaddingTop() );

        if (! checkSignature(ListActivity.this) ) return;

        BaseDataPrefs adHistory = new BaseDataPrefs(this);
        // Old click records are expired before scheduleAdReveal counts recent clicks, so the
        // counts cover only the current time windows.
        adHistory.expireOldAdClicks();

        AdView view = new AdView(this);
        view.setAdSize(size);

        if (position == 1) view.setAdUnitId( PathUtils.makeKey(ListActivity.this, BANNER_KEY_PRIMARY) );
        else view.setAdUnitId( PathUtils.makeKey(ListActivity.this, BANNER_KEY_SECONDARY) );

        // Earlier children are removed so the slot always holds exactly one view for this
        // position.
        slot.removeAllViews();
        slot.addView(view);

        this.scheduleAdReveal(adHistory, slot);
        this.setupAdListener(adHistory, slot, view, position);

        view.loadAd(new AdRequest.Builder().build());

        // Only the latest view per position is kept: position 1 in autoRefreshA and any other
        // position in autoRefreshB.
        if (position == 1) autoRefreshA = view;
        else autoRefreshB = view;
    }

    /**
     * Empties the back stack. When a search state is active, it also drops it and shows the
     * content container again; bumpBackCount is called only in that case.
     */
    final void clearHistory(){
        this.backStack.clear();
        if (this.searchState != null) {
            this.searchState = null;
            this.contentContainer.setVisibility(View.VISIBLE);
            this.incrementBackCount();
        }
    }

    // drops header rows that no longer have items of their group below them
    final void removeEmptyHeaders() {

        // The loop goes backwards so removing index k never shifts rows not yet visited. A header
        // is always compared with the row now below it, which may itself be a header. For example
        // [H5, H7, c7]: H7 stays because c7 matches, then H5 goes because H7 has size 7.
        for (int k= this.albumItems.size() - 1; k >= 0; k--) {

            FileInfo item = (FileInfo) this.albumItems.get(k);
            if (item.type == -1) {

                // A header in the last position has no rows under it and is always removed;
                // headers with a width other than 2 or 4 are removed only in this case.
                if (k == this.albumItems.size() - 1) this.albumItems.remove(k);
                else
                    if (item.width == 2) {

                        FileInfo nextUrl = (FileInfo) this.albumItems.get(k + 1);
                        if (item.size != nextUrl.size) this.albumItems.remove(k);

                    } else if (item.width == 4) {

                        FileInfo nextSubName = (FileInfo) this.albumItems.get(k + 1);
                        if (!item.url.equals(nextSubName.url)) this.albumItems.remove(k);
                    }
            }
        }
        // The list was changed in place, so the existing adapter must be notified rather than
        // replaced.
        this.detailAdapter.notifyDataSetChanged();
        setCountText(this.emptyView, this.albumItems.size(), - 1);
    }

    /**
     * Fills the first Options row from the most recent history entry. If there is none, or it
     * belongs to another profile, the defaults are sort order -1, page 1, the external storage
     * root and an empty query.
     */
    private void restoreStoragePath() {

        if (allItems.size() == 0 ) return;

        HistoryDao detailDAO = HistoryDao.getInstance(this, false);
        FileInfo mostRecentItem = detailDAO.getLastViewed();
        detailDAO.close();
        Options option = (Options)allItems.get(0);

        // Fields are copied across as duration to sortOrder, height to pageIndex, url to tag and
        // title to query; the FileInfo fields are reused for these values.
        if (mostRecentItem == null || ( ! mostRecentItem.author.equals(currentProfile.getMenuRecentPath()) )) {
            option.sortOrder = -1;
            option.pageIndex = 1;
            option.tag = Environment.getExternalStorageDirectory().getPath();
            option.query = "";

        } else {
            option.sortOrder = mostRecentItem.duration;
            option.pageIndex = mostRecentItem.height;
            option.tag = mostRecentItem.url;
            option.query = mostRecentItem.title;
        }
    }

    /**
     * Reopens a recent entry without storing history. After the load, the handler scrolls to the
     * saved position, but only when it is greater than zero.
     */
    private void openRecentEntry(RecentEntry item) {

        final String path = item.getPath();
        final int kind = item.getType();
        final int position = item.getPosition();
        final int hostId = item.getId();

        final Handler handler = new Handler(Looper.getMainLooper()) {

            public void handleMessage(Message msg) {
                if (position > 0) ListActivity.this.listView.setSelection(position);
            }
        };

        if (kind == 1) {

            File target = new File(path);
            // If the local path no longer exists, the root is loaded with no handler, so the saved
            // position is not applied to an unrelated listing.
            if (! target.exists() ) {

                this.loadDirectory(this.rootPath, true, false, false, null);
                return;

            } else
                this.loadDirectory( path, true, false, false, handler );

        } else {

            if ( kind == 2 ) {

                // Remote entries first check whether the host can be reached. A message with what
                // equal to 0 falls back to the local root; any other value selects the host and
                // loads the saved path.
                FileUtils.checkServerReachable( this, hostId, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        if (msg.what == 0) ListActivity.this.loadDirectory(rootPath, true, false, false, null);
                        else {
                            comicSource.selectSmbServer(hostId);
                            ListActivity.this.loadSmbDirectory( path, true, false, false, handler );
                        }
                    }
                } );
            } else if ( kind == 5 ) {

                FileUtils.checkServerReachable( this, hostId, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        if (msg.what == 0) ListActivity.this.loadDirectory(rootPath, true, false, false, null);
                        else {
                            comicSource.selectSmb2Server(hostId);
                            ListActivity.this.loadCifsDirectory( path, true, false, false, handler );
                        }
                    }
                } );

            } else if ( kind == 3 ) {

                FileUtils.checkServerReachable( this, hostId, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        if (msg.what == 0) ListActivity.this.loadDirectory(rootPath, true, false, false, null);
                        else {
                            comicSource.selectFtpServer(archivePassword, hostId);
                            comicSource.loadFtpServer(archivePassword, hostId);
                            ListActivity.this.loadFtpDirectory( path, true, false, false, handler );
                        }
                    }
                } );
            }
        }
    }

    /**
     * Makes a saved search state current: title, path and host key, the toolbar and path text, a
     * new filter adapter over a copy of its items, then stopScan, the view refresh and the count
     * text.
     */
    private void applyHistoryState(RefCountedBatch snapshot) {

        this.currentTitle = snapshot.getLabel();
        this.currentPath = snapshot.getValue();
        this.hostName = snapshot.getKey();

        this.toolbar.setTitle(this.hostName);
        this.titleView.setText(this.currentPath);

        // A shallow clone, so later additions or removals in entries leave the snapshot's own list
        // unchanged, although the item objects are shared.
        this.entries = (ArrayList) snapshot.getItems().clone();
        this.itemAdapter = new FilterListAdapter( this.entries, this.itemListMode, true, snapshot.getKey() );
        this.listView.setAdapter( (FilterListAdapter) this.itemAdapter );
        this.clearScanQueue();

        refreshViews();
        updateHeader();
        setCountText(this.countView, this.entries.size(), R.string.status_list);
    }

    /**
     * Collects the ids of the listed items and asks findFirstMatch for a match in currentPath. It
     * then builds a ComicItem for that match and opens it; with no match it only shows a toast.
     */
    private void showSelectionDialog() {

        long[] timestamps = new long[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            ComicItem item = (ComicItem)entries.get(i);
            timestamps[i] = item.id;
        }
        FileInfo item = this.findFirstMatch(this.currentPath, timestamps);
        if (item == null) {

            Toast.makeText(ListActivity.this, R.string.list_exit, Toast.LENGTH_SHORT).show();
            return;
        }
        // Page and the last setting are passed as -1 here, unlike the directory loaders, which
        // pass currentPage and a source-specific value.
        ItemViewParams params = new ItemViewParams( this.sortField, this.itemListMode, this.showHidden,
                                                    this.itemGridColumns, this.itemGridTextVisible, -1, -1 );
        StoragePaths paths = new StoragePaths( PathUtils.getThumbPath(this), PathUtils.getBookmarkPath(this), PathUtils.getUnzipPath(this), PathUtils.getSinglePath(this) );
        ComicItem chosen = new ComicItem( item, params, paths, this );
        PageIndexer store = new PageIndexer( this, this.showHidden, chosen.id );
        // Saved page information is applied only when the indexer loaded something for this item's
        // id and hidden-file setting.
        if ( store.isLoaded() ) chosen.applyPageInfo(this, store);

        this.openItem( 0, chosen, -1, true, null );
    }

    private void collapseSearchView() {
        MenuItem item = this.optionsMenu.findItem(R.id.menu_search);
        // Does nothing if the search view is already collapsed. searchExpandListener is restored
        // afterwards so later collapses by the user still reach it.
        if ( item.isActionViewExpanded() ) {

            // swap listeners so collapsing does not trigger the regular handler
            item.setOnActionExpandListener(this.expandListener);
            item.collapseActionView();
            item.setOnActionExpandListener(this.searchExpandListener);
        }
    }

    /**
     * Temporarily hides an ad slot after rapid clicking. Four or more clicks in the last 40
     * seconds hide it for 10 seconds per click in the last 10 minutes; for example, 5 such clicks
     * give 50000 ms.
     */
    private final void scheduleAdReveal(BaseDataPrefs prefs, ViewGroup slot) {

        if (! adsEnabled ) return;

        int recentClicks = prefs.countAdClicksLast40Sec();
        long goneDuration = prefs.countAdClicksLast10Min() * 10000;

        // hide the banner for a while after repeated clicks
        if (recentClicks >= 4) {

            // INVISIBLE rather than GONE keeps the slot's reserved height, so the layout does not
            // shift while the banner is hidden.
            slot.setVisibility(View.INVISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed( new Runnable(){public void run(){
                slot.setVisibility(View.VISIBLE);
            }}, goneDuration);
        }
    }

    private void expandSearchView() {
        MenuItem item = this.optionsMenu.findItem(R.id.menu_search);
        item.expandActionView();
    }

    /**
     * Returns true only when path is under a known storage root and a persisted permission exists
     * for it. Otherwise it shows a toast or starts a permission request and returns false.
     */
    private boolean checkStorageAccess(String requestPath) {
        String aPath = FileUtils.findRootFor(appManager.getPathSet(), requestPath);
        if (aPath == null) {
            Toast.makeText(this, R.string.menu_lib_central_null, Toast.LENGTH_SHORT).show();
            return false;

        }
        try {
            // A missing permission is turned into SecurityException so it is handled by the same
            // prompt logic as a thrown one.
            if (UriUtils.findPersistedPermission(this, requestPath) == null) throw new SecurityException();
            return true;

        } catch (SecurityException e ) {

            e.printStackTrace();

            // The drive id is the last path segment of the matched root, for example
            // "/storage/XYZ" gives "XYZ"; from Android 11 onwards the name in
            // StorageConstants.storageName is replaced by "primary".
            String driveId = aPath.substring(aPath.lastIndexOf("/") + 1 );
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && driveId.equals(StorageConstants.storageName) ) driveId = "primary";

            // Paths under storageDir go through the broad storage request with its three
            // launchers; any other volume opens the folder picker for that drive.
            if ( requestPath.startsWith(StorageConstants.storageDir) ) FileUtils.requestStoragePermission(this, permissionLauncher, manageStorageLauncher, writePermissionLauncher);
            else FileUtils.requestVolumeAccess(this, new StoragePrompt(), permissionLauncher, driveId);

            return false;
        }
    }

    /**
     * Returns true early for a null path, primary storage, names that matchesExcludedName rejects,
     * or a directory that is already writable. Only the remaining paths need a persisted
     * permission or a folder picker prompt.
     */
    private boolean checkWritableAccess(String filePath) {
        if ( filePath == null ) return true;

        if ( FileUtils.isAccessiblePath(this, filePath) ) return true;

        boolean isWriteAccess = FileUtils.matchesExcludedName(filePath);
        if (! isWriteAccess ) return true;

        boolean isWritable = FileUtils.isWritableDirectory(filePath);
        if (isWritable) return true;

        String aPath = FileUtils.findRootFor(appManager.getPathSet(), filePath);
        if ( aPath == null ) {
            Toast.makeText(this, R.string.menu_lib_central_null, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            if (UriUtils.findPersistedPermission(this, filePath) == null) throw new SecurityException();
            return true;

        } catch (SecurityException e ) {
            e.printStackTrace();

            // Unlike checkStorageAccess, the drive id is used as it is and the picker is always
            // opened, with no special case for storageDir or the primary name.
            String driveId= aPath.substring(aPath.lastIndexOf("/") + 1 );
            FileUtils.requestVolumeAccess(this, new StoragePrompt(), permissionLauncher, driveId);
            return false;
        }
    }

    /*
     * Two lists are driven here: a source list backed by allItems, whose clicks pick a local, SMB,
     * CIFS or FTP loader by each entry's pageIndex, and a file list backed by favoriteItems, whose
     * clicks build a ComicItem and pass it through openItem's checks to a background LoadItemTask.
     * Long presses either open a per-source options dialog or start multi-select. Those dialogs get a
     * main-looper Handler that refreshes the list when they finish. updateFirstEntry keeps the first
     * source row in step with a file, and clicking position 0 later reloads and scrolls to it.
     * computeAdSize, setupAdListener and releaseAdLifecycle handle the two AdView fields, choosing sizes
     * from scrollState and the screen width.
     */

	/**
	 * Builds an AdSize from the smallest screen width in dp and from scrollState. Below 300 dp the
	 * window's own size is measured instead, and a window under 150 on either side returns AdSize.i
	 * at once.
	 */
	private final AdSize computeAdSize() {
		int screenDp = getResources().getConfiguration().smallestScreenWidthDp;
		if (screenDp < 300) {
			PageSize windowSize = FileUtils.getWindowSize(this);
			if (windowSize.getWidth() < 150 || windowSize.getHeight() < 150) {
				return AdSize.i;
			}
			// Converts both window sides to dp and keeps the smaller one, which matches what
			// smallestScreenWidthDp measures.
			screenDp = Math.min(
				FileUtils.pxToDp(this, windowSize.getWidth()),
				FileUtils.pxToDp(this, windowSize.getHeight())
			);
		}
		int adWidth = screenDp;
		AdSize adSize;
		switch (scrollState) {
			case 0: {
				// For states 0 and 1 the width bands below are never consulted; only the 600 dp
				// threshold decides.
				adSize = screenDp >= 600 ? AdSize.j : AdSize.i;
				break;
			}
			case 1: {
				adSize = screenDp >= 600 ? new AdSize(adWidth, 64) : new AdSize(adWidth, 56);
				break;
			}
			default: {
				adSize = AdSize.a(this, adWidth);
				int targetH;
				// States 2 to 5 raise the target height by 2 per state within each width band; for
				// example, state 3 with a width of 600 gives 66, because 600 is above 550 but not
				// above 650.
				switch (scrollState) {
					case 2:
						if (adWidth > 650)      targetH = 70;
						else if (adWidth > 550) targetH = 64;
						else                    targetH = 58;
						break;
					case 3:
						if (adWidth > 650)      targetH = 72;
						else if (adWidth > 550) targetH = 66;
						else                    targetH = 60;
						break;
					case 4:
						if (adWidth > 650)      targetH = 74;
						else if (adWidth > 550) targetH = 68;
						else                    targetH = 62;
						break;
					case 5:
						if (adWidth > 650)      targetH = 76;
						else if (adWidth > 550) targetH = 70;
						else                    targetH = 64;
						break;
					default:
						// Any other state returns the AdSize.a result unchanged unless the width is
						// under 10.
						return adWidth < 10 ? AdSize.i : adSize;
				}
				// Keep the adaptive height when it is smaller than the target height
				if (adSize.b() > 0 && adSize.b() < targetH) {
					adSize = new AdSize(adWidth, adSize.b());
				} else {
					// Also taken when b() is zero or negative, so the height is always positive;
					// with target 66, a b() of 80 yields 66, capping the height.
					adSize = new AdSize(adWidth, targetH);
				}
			}
		}
		return adSize;
	}
	private final void setupAdListener(
		final BaseDataPrefs prefs,
		final LinearLayout container,
		final AdView adView,
		final int adUnitId
	) {
		adView.setAdListener(new AdListener() {
			// Records the event in prefs before handing the container to scheduleAdReveal.
			@Override public void onAdClicked() {
				super.onAdClicked();
				prefs.addAdClick();
				scheduleAdReveal(prefs, container);
			}

			@Override public void onAdLoaded() {
				super.onAdLoaded();
				// Slot 1 skips pause() while listType is 0 and any other slot skips it while
				// listType is 2, so pause() runs in every list type except the one tied to that slot.
				boolean shouldSkipAd;
				if(adUnitId == 1){
					shouldSkipAd = listType == 0;
				}else {
					shouldSkipAd = listType == 2;
				}
				if(!shouldSkipAd) {
					adView.pause();
				}
			}
		});
	}

  /**
   * Calls destroy() and then nulls the field, so releasing the same slot twice does nothing the second
   * time.
   */
  private final void releaseAdLifecycle(int whichSlot) {
      if(whichSlot == 1 && autoRefreshA != null){
        autoRefreshA.destroy();
        autoRefreshA = null;
      }
      if(whichSlot == 2 && autoRefreshB != null){
        autoRefreshB.destroy();
        autoRefreshB = null;
      }
  }
	RefCountedBatch refCountedBatch;
	AppContext appContext;

	/**
	 * Every entry starts disabled, and only width-4 entries outside the default storage folder are
	 * considered. A url found in checkedItems stays disabled and its later copies are kept. An
	 * unchecked url is enabled on its first copy and its later copies are removed. For [A, A, B]
	 * with only B checked, the first A is enabled, the second A is removed and B stays disabled.
	 */
	private void refreshFavoriteEnabled() {
		HashSet processed = new HashSet();
		for (Iterator i = favoriteItems.iterator(); i.hasNext(); ) {
			FileInfo comic = (FileInfo) i.next();
			comic.enabled = false;
			if (comic.width == 4) {
				// Default storage folders are never added to processed, so their duplicates are
				// neither enabled nor removed.
				if (FileUtils.isDefaultStorageFolder(comic.url)) {
					comic.enabled = false;
				} else {
					if (checkedItems.contains(comic.url)) {
						if (processed.contains(comic.url)) {
							continue;
						}
						processed.add(comic.url);
					} else {
						if (processed.contains(comic.url)) {
							// Removal goes through the iterator; removing from favoriteItems
							// directly inside this loop would throw
							// ConcurrentModificationException.
							i.remove();
							continue;
						}
						comic.enabled = true;
						processed.add(comic.url);
					}
				}
			} else {
				continue;
			}
		}
	}

	// Compares a hash of the app's identifying string with the expected values
	private final boolean checkSignature(Context context) {
		String source = PathUtils.getPackageSignature(context) + context.getResources().getString(2131886140);
		String hash = fileOps.sha256Hex(source);
		return hash.equals("b69d2d3d6b04d5612aa55654f1bb3ac45a3b44807749ed7c0fb6f41e8210525e")
				|| hash.equals("72f99484398f47eb32172531eae373091769a4b24a2a382dfc855574f40eb064");
	}
  private int scrollState;
  int selectedIndex = 0;
  private int scrollOffset;
  private int scrollTop;

  /**
   * Stops the scan and updates the back count before any check, so both happen even when the item
   * is then rejected. Items without hasIcon, source 6 items and source 1 items lacking storage
   * access return early; the source 1 case launches the access request instead of loading.
   */
  private void openItem(int type, ComicItem options, int index, boolean positionOnly, ArrayList checkedItemsAll) {
    clearScanQueue();
    incrementBackCount();
	if(options.hasIcon == false){
			Toast.makeText(this, 2131886402, Toast.LENGTH_SHORT).show();
			return;
	}
	final ComicItem target;
	if(!positionOnly) {
		if (options.isContainer) {
			try {
				// Only container items are cloned, and only for a full open; if clone throws, the
				// trace is printed and the original item is used.
				options = options.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	target = options;

	if(target.source == 1) {
		if(!FileUtils.hasStorageAccess(this)) {
			FileUtils.requestStoragePermission(this, permissionLauncher, manageStorageLauncher, writePermissionLauncher);
			return;
		}
	}

	if(target.source == 6){
			Toast.makeText(this, 2131886380, Toast.LENGTH_SHORT).show();
			return;
	}

	// For source 4 the folder is replaced by the document URI for filePath when it is not a
	// document URI, or is one without a persisted permission. If no document file is found or a()
	// is false, the old folder is kept.
	if(target.source == 4) {
		if (!checkStorageAccess(target.filePath)) return;

		if (!UriUtils.isDocumentUri(this, target.folder)) {
			DocumentFile docFile = UriUtils.getDocumentFileForFile(this, new File(target.filePath));
			if (docFile != null && docFile.canRead()) {
				target.folder = docFile.getUri().toString();
			}
		} else if (!UriUtils.hasPersistedPermission(this, target.folder)) {
			DocumentFile docFile = UriUtils.getDocumentFileForFile(this, new File(target.filePath));
			if (docFile != null && docFile.canRead()) {
				target.folder = docFile.getUri().toString();
			}
		}
	}

    startLoadTask(type, target, index, positionOnly, checkedItemsAll);

  }

	private void showSourceActions(final int index, final Options option) {
        // Runs on the main thread when a dialog reports back, rereading the thumbnail flag from
        // currentProfile before refreshList redraws the current listType.
        Handler refreshHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				showThumbnails = currentProfile.getMenuRecentFile();
				loadByType(listType, null, false, false, false);
			}
        };
        // Index 0 is tested first, then a non-null folder, then pageIndex 1, 2, 5 or 3; any other
        // pageIndex shows no dialog. Both SMB variants share one dialog, told apart by the title
        // and the 2 or 5 passed.
        if(index == 0) {
			permissionHelper.showRecentOptions(this, option, showThumbnails, refreshHandler);
		} else if(option.filter != null) {
			permissionHelper.showShortcutOptions(this, option, refreshHandler);
		} else if(option.pageIndex == 1){
			permissionHelper.showFolderOptions(this, option, refreshHandler);

		} else if(option.pageIndex == 2) {
			permissionHelper.showSmbOptions(this, "SMB v1 Server", 2, option, refreshHandler);
        } else if(option.pageIndex == 5) {
			permissionHelper.showSmbOptions(this, "SMB v2,3 Server", 5,  option, refreshHandler);
        } else if(option.pageIndex == 3) {
			permissionHelper.showFtpOptions(this, option, refreshHandler);

        }
    }

	private void setupFileListListeners() {
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (selectionMode) {
					selectionCallback.updateTitle(false);
				} else {
					// The position indexes favoriteItems directly, and ItemViewParams takes the
					// sort and column fields as they are at click time.
					FileInfo comic = (FileInfo) favoriteItems.get(position);
					ComicItem item = new ComicItem(comic,
						new ItemViewParams(sortField, itemListMode, showHidden, itemGridColumns, itemGridTextVisible, -1, -1),
						new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getTempPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)),
						ListActivity.this);
					if (item.available) {
						// A container with a stored page of 0 or more opens at that page;
						// everything else goes through openItem as type 2. Unavailable items are
						// ignored without a message.
						if (item.isContainer && item.currentPage > -1) {
							openItemAt(2, item, position);
						} else {
							openItem(2, item, position, false, null);
						}
					}
				}
			}
		}
		);
		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (!selectionMode) {
					startSelectionMode();
				}
				// Returning true consumes the long press, so the click listener does not also fire
				// for it.
				fileList.setItemChecked(position, true);
				selectionCallback.updateTitle(false);
				return true;
			}
		});
	}

    private final void setupFolderListeners() {
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					Options item = (Options) allItems.get(position);
					// Clears the row's new marker on its first click, whether or not selection
					// mode is active.
					if (view.findViewById(R.id.iconNew).getVisibility() == View.VISIBLE) {
						view.findViewById(R.id.iconNew).setVisibility(View.GONE);
					}
					if (selectionMode) {
						selectionCallback.updateTitle(false);
					} else {
						clearHistory();
						if (position == 0) {
							Handler onCompleteHandler = null;
							// The reload gets a handler only when thumbnails are shown and the
							// entry has a query. The handler scrolls listView to the first entry
							// whose fileName equals the query and leaves the position alone when
							// none matches.
							if (showThumbnails && !item.query.isEmpty()) {
			                    onCompleteHandler = new Handler(Looper.getMainLooper()){
									@Override
									public void handleMessage(Message message) {
										int scrollTo = -1;
										for(int x = 0; x < entries.size(); x++) {
											ComicItem g = (ComicItem) entries.get(x);
											if(item.query.equals(g.fileName)) {
												scrollTo = x;
												break;
											}
										}
										if(scrollTo >= 0) {
											listView.setSelection(scrollTo);
										}
									}
			                    };

							}
							reloadDirectory(item.pageIndex, item.tag, item.sortOrder, onCompleteHandler);
						} else if (item.pageIndex == 1) {
							loadDirectory(item.tag, true, true, false, null);
						} else if (item.pageIndex == 2) {
							comicSource.selectSmbServer(item.sortOrder);
							String smbUrl = item.filter == null ? "smb://" + item.tag + "/" : "smb://" + item.tag + item.filter + "/";
							loadSmbDirectory(smbUrl, true, true, false, null);
						} else if (item.pageIndex == 5) {
							comicSource.selectSmb2Server(item.sortOrder);
							String smbUrl = item.filter == null ? "smb://" + item.tag + "/" : "smb://" + item.tag + item.filter + "/";
							loadCifsDirectory(smbUrl, true, true, false, null);
						} else if (item.pageIndex == 3) {
							// The server is selected, loaded and connected before the session's
							// working directory is read, because the path is built from it.
							comicSource.selectFtpServer(archivePassword, item.sortOrder);
							comicSource.loadFtpServer(archivePassword, item.sortOrder);
							String currentFtpPath;
							// The logon and the folder it lands in wait for a cover read in progress.
							synchronized (comicSource.getFtpClient()) {
								comicSource.resetSession();
								currentFtpPath = comicSource.getFtpClient().getWorkingDirectory();
							}
							// A null folder opens the working directory. At root "/" the folder is
							// used as is; otherwise the two are joined, so "/home" and "/comics"
							// give "/home/comics".
							String ftpPath = item.filter == null ? currentFtpPath : currentFtpPath.equals("/") ? item.filter : currentFtpPath + item.filter;
							loadFtpDirectory(ftpPath, true, true, false, null);
						} else if (item.pageIndex == 6){
							    Toast.makeText(ListActivity.this, 2131886380, Toast.LENGTH_SHORT).show();
						} else if (item.pageIndex == 4) {
							loadLocalDirectory(item.tag, true, true, false, null);
						}
					}
				}
			});
        folderList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
					Options item = (Options) allItems.get(position);
					showSourceActions(position, item);
					return true;
				}
			});
    }

	private void startLoadTask(int type, ComicItem option, int index, boolean positionOnly, ArrayList checkedItemsAll) {
		loadingBar.setVisibility(View.VISIBLE);
		// Shows loadingBar first, then runs LoadItemTask on a new thread on every call, keeping
		// the load off the UI thread.
		new Thread(new LoadItemTask(this, option, positionOnly, type, checkedItemsAll, index)).start();
    }

    public int dpToPx(int i) {
        // Scales by display density and truncates toward zero: 16 dp at density 2.0 gives 32 px,
        // and 10 dp at density 1.5 gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics());
    }

    /**
     * Copies the file's duration, height, url and title into the first source entry's sortOrder,
     * pageIndex, tag and query, which a position-0 click later uses to reload and scroll. An empty
     * list is left alone, and an entry whose tag and query already match is skipped, so the
     * adapter is only notified when something changed.
     */
    private void updateFirstEntry(FileInfo comic) {
        if(allItems.size() == 0) {
            return;
        }
        Options o = (Options) allItems.get(0);
        if(o.tag.equals(comic.url) && o.query.equals(comic.title)) {
            return;
        }
        o.sortOrder = comic.duration;
        o.pageIndex = comic.height;
        o.tag = comic.url;
        o.query = comic.title;
        folderAdapter.notifyDataSetChanged();
    }

    /*
     * Runs a file browser screen whose tabs show storage roots, a folder listing, favourites and a
     * fourth page, over local, SMB1, SMB2, FTP and document-tree locations selected by currentType.
     * The toolbar buttons open dialogs in DialogHelper, and the dialogs report back through
     * main-looper Handlers that update fields and settings, run the file operation for the current
     * type and then reload the list. Listing goes through loadByType, which picks storage roots, the
     * folder loader or favourites by tab, and navigateBack walks tabs and parent folders the other
     * way. Selection state lives in the AbsListView's checked positions, which index into fileList, so
     * any reload clears choices first.
     */

    /**
     * Holds a drawable resource id set by loadStyleResources; it is not read in this class.
     */
    private int applyRemoveMode;
    private int deleteRecursively;
    private int betweenSelectPosition;
    /**
     * Only declared here; nothing in this class assigns or reads it.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Resolved from a theme attribute by loadStyleResources, falling back to 0 when the theme does
     * not define it.
     */
    private int alertdialog_bground;
    /**
     * Supplies the SMB1, SMB2 and FTP sessions that folder creation, renaming, transfer checks and
     * back navigation use for the matching currentType.
     */
    /**
     * Built by computeGridLayout only in grid mode (listMode 2); it stays null until grid mode has
     * been computed at least once.
     */
    LinearLayout.LayoutParams gridItemParams;
    private int filter_select;
    /**
     * Index of the selected pager page, kept in sync by onPageSelected; loadByType, navigateBack
     * and the FAB visibility logic all branch on it.
     */
    int currentTab;
    ActionModeCallback actionModeCallback;
    ActivityResultLauncher activityResultLauncher;
    /**
     * Chooses the backend for every file operation: 1 uses java.io.File and local helpers, 2 the
     * SMB1 session, 5 the SMB2 session, 3 the FTP session and 4 the document helpers.
     */
    int currentType;
    /**
     * Target of the back action on the folder tab; navigateBack loads it unless it is null, empty
     * or past the root for the current backend.
     */
    String parentPath;
    private ActivityResultLauncher copyResultLauncher;
    private ActivityResultLauncher resultLauncher;
    private ImageFAButton storageFab;
    private ImageFAButton favoriteFab;
    LinearLayout rootLayout;
    LinearLayout listContainer;
    LinearLayout transferLayout;
    DisplayImageOptions displayOptions;
    LinearLayout buttonBar;
    ImageButton editButton;
    ImageButton selectButton;
    ImageButton viewModeButton;
    ImageButton sortButton;
    ImageButton closeButton;
    ImageButton newFolderButton;
    // 0: ask with a dialog, 1: resume, 2: open from the start
    int itemClickAction;
    ImageButton transferButton;
    ListAdapter listAdapter;
    MenuItem.OnActionExpandListener filterExpandListener;
    private int add_transfer_ico_id;
    /**
     * Stack of list positions; restoreScrollPosition pops the newest one and ignores an empty
     * stack.
     */
    Stack scrollPositions = new Stack<>();
    /**
     * Row height derived by computeGridLayout: a fixed dimension in list mode 1, the cell width or
     * about 1.416 times it in grid mode 2, untouched in mode 0.
     */
    int itemHeight = 0;
    boolean firstResume = true;
    int sortMode = 0;
    int listMode = 0;
    /**
     * Only declared with its default here; no method in this class reads it.
     */
    int savedPosition = 0;
    /**
     * Column count for grid mode; it feeds both the spacing and the cell width in
     * computeGridLayout.
     */
    public int gridColumns = 3;
    boolean gridTextVisible = false;
    boolean gridSquareCell = false;
    int gridBackground = Color.parseColor("#99BBBBBB");
    DialogHelper dialogs = new DialogHelper();
    ListHelper listHelper = new ListHelper();
    private float startScale = 0.0F;
    private int lastScrollY = 0;

    /**
     * Wires every toolbar button; each dialog result arrives on a Handler bound to the main
     * looper, so field updates and list reloads run on the UI thread.
     */
    public void setupClickListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                // Edit mode is refused for a folder that checkWritableAccess rejects, so no action
                // mode starts there.
                if (!activity.checkWritableAccess(activity.currentPath)) {
                    return;
                }
                ListActivity.this.startSelectionMode();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity.this.showSelectionDialog();
            }
        });
        viewModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                // The dialog gets the current view settings as defaults; the handler below
                // receives the chosen values back in a Bundle.
                activity.dialogs.showViewSettings(activity, activity.listMode, activity.gridTextVisible,
                        activity.gridSquareCell, activity.gridColumns, activity.gridBackground,
                        new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        BaseBundle data = message.getData();
                        ListActivity.this.listMode = data.getInt("set_menu_list_mode");
                        ListActivity.this.itemListMode = ListActivity.this.listMode;
                        ListActivity.this.gridTextVisible = data.getBoolean("set_menu_grid_text_visible");
                        ListActivity.this.gridSquareCell = data.getBoolean("set_menu_grid_square_cell");
                        ListActivity.this.gridColumns = data.getInt("set_menu_grid_column");
                        ListActivity.this.gridBackground = data.getInt("set_menu_grid_background");
                        // The grid reads these three under their other names, which onCreate restores.
                        ListActivity.this.itemGridColumns = ListActivity.this.gridColumns;
                        ListActivity.this.itemGridTextVisible = ListActivity.this.gridTextVisible;
                        ListActivity.this.highlightColor = ListActivity.this.gridBackground;
                        // Fields are copied first and then persisted to settings, so the next
                        // screen start sees the same layout that reloadAfterChange is about to
                        // apply.
                        ListActivity activity = ListActivity.this;
                        activity.currentProfile.setMenuListMode(activity.listMode);
                        activity.currentProfile.setMenuGridTextVisible(activity.gridTextVisible);
                        activity.currentProfile.setMenuGridSquareCell(activity.gridSquareCell);
                        activity.currentProfile.setMenuGridColumn(activity.gridColumns);
                        activity.currentProfile.setMenuGridBackground(activity.gridBackground);
                        // Needed because a changed mode or column count changes itemHeight and
                        // gridItemParams, which only computeGridLayout recomputes.
                        ListActivity.this.reloadAfterChange();
                    }
                });
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                activity.dialogs.showSortPicker(activity.sortMode, activity, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        ListActivity activity = ListActivity.this;
                        // The picker returns the chosen mode in arg1; it is stored in the field
                        // and in settings, then the current tab reloads without a reset.
                        int mode = activity.sortMode = message.arg1;
                        activity.sortField = mode;
                        activity.currentProfile.setMenuListSort(mode);
                        activity.loadByType(activity.currentTab, activity.currentPath, false, false, false);
                    }
                });
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity.this.finishActionMode();
            }
        });
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                activity.dialogs.showNewFolderDialog(activity, activity.currentType, activity.currentPath,
                        activity.comicSource, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        ListActivity activity = ListActivity.this;
                        // Dispatches on the backend; local and document folders are refreshed
                        // right after the create call, while SMB1, SMB2 and FTP refresh only when
                        // their own handler is messaged.
                        int type = activity.currentType;
                        if (type == 1) {
                            FileUtils.createLocalFolder(activity, activity.currentPath, String.valueOf(message.obj));
                            ListActivity.this.refreshList();
                            return;
                        }
                        if (type == 2) {
                            FileUtils.createSmb1Folder(activity.currentPath, String.valueOf(message.obj),
                                    ListActivity.this.comicSource.getSmb1Context(),
                                    new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity.this.refreshList();
                                }
                            });
                            return;
                        }
                        if (type == 5) {
                            FileUtils.createSmb2Folder(activity.currentPath, String.valueOf(message.obj),
                                    ListActivity.this.comicSource.getSmb2Context(),
                                    new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity.this.refreshList();
                                }
                            });
                            return;
                        }
                        if (type == 3) {
                            // FTP takes one joined path, while the other backends receive folder
                            // and name separately; for currentPath "/pub" and name "a" it passes
                            // "/pub/a".
                            FileUtils.createRemoteFolder(ListActivity.this.currentPath + "/" + message.obj,
                                    ListActivity.this.comicSource, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity.this.refreshList();
                                }
                            });
                            return;
                        }
                        if (type == 4) {
                            FileUtils.createSafDirectory(activity, activity.currentPath, String.valueOf(message.obj));
                            ListActivity.this.refreshList();
                        }
                    }
                });
            }
        });
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked, a short toast is shown and no drawer is opened.
                if (ListActivity.this.listView.getCheckedItemCount() == 0) {
                    Toast.makeText(ListActivity.this, 2131886343, 0).show();
                    return;
                }
                ListActivity activity = ListActivity.this;
                // When the drawer has not been created yet, showMainFragment is called first; the
                // lines below dereference loadingTask and so rely on that call having set it.
                if (activity.loadingTask == null) {
                    activity.showMainFragment();
                }
                // A second tap while the drawer is already open does nothing, which keeps the
                // background load below from being started twice.
                if (ListActivity.this.loadingTask.isDrawerOpen()) {
                    return;
                }
                ListActivity activity1 = ListActivity.this;
                activity1.loadingTask.loadInBackground(activity1.currentType, activity1.currentPath);
                // Posting defers making the layout visible (0 is View.VISIBLE) and opening the
                // drawer until the layout's message queue runs, after the background load has been
                // started.
                ListActivity.this.transferLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        ListActivity.this.transferLayout.setVisibility(0);
                        ListActivity.this.loadingTask.openDrawer(0);
                    }
                });
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ListActivity.this.listView.getCheckedItemCount() == 0) {
                    Toast.makeText(ListActivity.this, 2131886318, 0).show();
                    return;
                }
                ListActionDialog.ActionCallback listener = new ListActionDialog.ActionCallback() {
                    @Override
                    public void onResult(int result) {
                        // The result may be reported off the main thread, so the UI work is posted
                        // to the main looper.
                        new Handler(ListActivity.this.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ListActivity.this.finishActionMode();
                                // Results 0, 1 and 2 all refresh the listing; result 2
                                // additionally restores the storage path, redraws the adapter and
                                // reloads favourites, and any other result only ends action mode.
                                if (result == 0 || result == 1 || result == 2) {
                                    ListActivity.this.refreshList();
                                }
                                if (result == 2) {
                                    ListActivity.this.restoreStoragePath();
                                    ListActivity.this.itemAdapter.notifyDataSetChanged();
                                    ListActivity.this.refreshFavorites();
                                }
                            }
                        });
                    }
                };
                ListActivity activity = ListActivity.this;
                new ListActionDialog(activity.comicSource, activity, activity.listView, activity.entries,
                        activity.currentType, listener);
            }
        });
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ListActivity.this.listView.getCheckedItemCount() == 0) {
                    Toast.makeText(ListActivity.this, 2131886318, 0).show();
                    return;
                }
                // Renaming is allowed for exactly one checked item; zero and several each get
                // their own toast.
                if (ListActivity.this.listView.getCheckedItemCount() == 1) {
                    SparseBooleanArray checkedItemPositions = ListActivity.this.listView.getCheckedItemPositions();
                    // indexOfValue(true) is used because the checked array can keep entries whose
                    // value is false; it finds the first truly checked position, which then
                    // indexes fileList.
                    int keyAt = checkedItemPositions.keyAt(checkedItemPositions.indexOfValue(true));
                    ComicItem item = (ComicItem) ListActivity.this.entries.get(keyAt);
                    ListActivity activity = ListActivity.this;
                    activity.dialogs.showRenameDialog(activity, item, activity.comicSource,
                            new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            // The dialog sends the new name as message.obj; String.valueOf turns a
                            // null object into the text "null" rather than throwing.
                            String newName = String.valueOf(message.obj);
                            ListActivity activity = ListActivity.this;
                            int type = activity.currentType;
                            if (type == 1) {
                                FileUtils.renameLocalItem(activity, item.category, item.fileName, newName,
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 2) {
                                FileUtils.renameSmb1Item(item.category, item.fileName, newName,
                                        activity.comicSource.getSmb1Context(),
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 5) {
                                FileUtils.renameSmb2Item(item.category, item.fileName, newName,
                                        activity.comicSource.getSmb2Context(),
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 3) {
                                AppContext manager = activity.comicSource;
                                FileUtils.renameFtpItem(manager, item.category, item.fileName, newName,
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 4) {
                                // Document renames, like document folder creation, refresh
                                // immediately after the call, while local, SMB and FTP renames
                                // refresh from their callback handlers.
                                FileUtils.renameSafDocument(activity, item.category, item.fileName, newName);
                                ListActivity.this.refreshList();
                            }
                        }
                    });
                    return;
                }
                if (ListActivity.this.listView.getCheckedItemCount() > 1) {
                    Toast.makeText(ListActivity.this, 2131886344, 0).show();
                }
            }
        });
    }

    /**
     * Widens the list container by the panel's width, anchored at its right edge (type 1 is
     * RELATIVE_TO_SELF, pivot 1.0); with a 1080 px screen and a 270 px panel it scales from 1.0 to
     * 1350/1080 = 1.25 over 100 ms.
     */
    public void openPanelAnimation(SlideListFragment panel) {
        int panelWidth = panel.drawerInset;
        int screenWidth = FileUtils.getWindowWidth(this);
        Animation animation = new ScaleAnimation(1.0F, (float) (panelWidth + screenWidth) / screenWidth, 1.0F, 1.0F, 1, 1.0F, 1, 1.0F);
        animation.setDuration(100L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            // Captured when the listener is created, before the animation runs, and later used as
            // the pivot for the view's static scale.
            int startWidth = ListActivity.this.rootLayout.getMeasuredWidth();

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation transform is discarded at the end and the view is put back to
                // scale 1, so the container ends at its normal width.
                ListActivity.this.listContainer.clearAnimation();
                ListActivity.this.listContainer.setPivotX(startWidth);
                ListActivity.this.listContainer.setScaleX(1.0F);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        listContainer.startAnimation(animation);
    }

    /**
     * Mirror of openPanelAnimation: it shrinks toward the right edge, for example to 810/1080 =
     * 0.75 with a 1080 px screen and a 270 px panel.
     */
    public void closePanelAnimation(SlideListFragment panel) {
        int panelWidth = panel.drawerInset;
        int screenWidth = FileUtils.getWindowWidth(this);
        Animation animation = new ScaleAnimation(1.0F, (float) (screenWidth - panelWidth) / screenWidth, 1.0F, 1.0F, 1, 1.0F, 1, 1.0F);
        animation.setDuration(100L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // Values are read again when the animation ends, so the static scale reflects the
                // layout at that moment.
                int width = panel.drawerInset;
                int measuredWidth = ListActivity.this.rootLayout.getMeasuredWidth();
                float pivot = measuredWidth;
                ListActivity.this.listContainer.clearAnimation();
                ListActivity.this.listContainer.setPivotX(pivot);
                // Unlike the open path, the shrunken scale is kept after the animation is cleared,
                // so the container stays narrowed beside the open panel; pivot is a float, so the
                // division is not truncated.
                ListActivity.this.listContainer.setScaleX((measuredWidth - width) / pivot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        listContainer.startAnimation(animation);
    }

    /**
     * computeGridLayout runs before the adapter is created so the first pages are built with the
     * current itemHeight and grid parameters.
     */
    public void setupViewPager() {
        computeGridLayout();
        pagerAdapter = new TabPagerAdapter();
        (viewPager = (ListViewPager) findViewById(2131296677)).setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        invalidateOptionsMenu();
        // Removing earlier listeners first means calling this method again does not stack
        // duplicate page callbacks.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only when scrolling settles (state 0 is SCROLL_STATE_IDLE): the storage FAB
                // shows on tab 0 and the favourites FAB on tab 2, and each hides elsewhere.
                if (state == 0) {
                    if (ListActivity.this.storageFab != null) {
                        ListActivity activity = ListActivity.this;
                        if (activity.currentTab == 0) {
                            activity.storageFab.show();
                        } else {
                            activity.storageFab.hide();
                        }
                    }
                    if (ListActivity.this.favoriteFab != null) {
                        ListActivity activity = ListActivity.this;
                        if (activity.currentTab == 2) {
                            activity.favoriteFab.show();
                            return;
                        }
                        activity.favoriteFab.hide();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Action mode ends on every page change because the checked positions belong to
                // the page being left.
                ListActivity.this.finishActionMode();
                ListActivity activity = ListActivity.this;
                // currentTab is updated before the menu is invalidated so the rebuilt menu sees
                // the new tab.
                activity.currentTab = activity.listType = position;
                activity.invalidateOptionsMenu();
            }
        });
        ((TabLayout) findViewById(2131296688)).setupWithViewPager(viewPager);
    }

    /**
     * Recomputes the layout, lets the pager adapter drop its tabs, then reloads the current tab
     * with reset set, shows the button bar and rebuilds the menu; the layout must be computed
     * before the reload so new rows use it.
     */
    public void reloadAfterChange() {
        computeGridLayout();
        pagerAdapter.notifyTabsRemoved();
        loadByType(currentTab, currentPath, true, false, false);
        fadeIn(buttonBar);
        invalidateOptionsMenu();
    }

    /**
     * Visibility 0 (VISIBLE) fades the view in over 300 ms and sets the text unless textId is -1;
     * any other value hides the view as GONE (8), without animation, only if it is currently
     * visible.
     */
    public void fadeText(TextView view, int visibility, int textId) {
        if (visibility == 0) {
            Animation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(300L);
            view.startAnimation(animation);
            view.setVisibility(0);
            if (textId != -1) {
                view.setText(textId);
                return;
            }
        } else if (view.getVisibility() == 0) {
            view.setVisibility(8);
        }
    }

    public void loadStyleResources() {
        add_transfer_ico_id = 2131230913;
        applyRemoveMode = 2131230912;
        deleteRecursively = 2131230914;
        betweenSelectPosition = 2131230915;
        filter_select = 2131230927;
        // The TypedArray is recycled straight after the single lookup, as the platform requires;
        // getResourceId returns the default 0 when the attribute is missing.
        TypedArray array = obtainStyledAttributes(new int[]{2130969248});
        alertdialog_bground = array.getResourceId(0, 0);
        array.recycle();
    }

    /**
     * Mode 1 takes a fixed row height from resources; mode 2 derives square or tall cells from the
     * screen width; any other mode changes neither itemHeight nor gridItemParams.
     */
    public void computeGridLayout() {
        int mode = this.listMode;
        if (mode == 1) {
            itemHeight = (int) getResources().getDimension(2131165368);
            return;
        }
        if (mode == 2) {
            // outer padding plus the spacing between columns, in dp
            int spacing = (gridColumns - 1) * 3 + 8;
            // Integer division drops the remainder; for example, with 3 columns the spacing is 14,
            // and if spanWidth returns 42 on a 1080 px screen the cell width is (1080 - 42) / 3 =
            // 346.
            int cellWidth = (FileUtils.getWindowWidth(this) - dpToPx(spacing)) / gridColumns;
            itemHeight = cellWidth;
            if (gridSquareCell) {
                int size;
                gridItemParams = new LinearLayout.LayoutParams(size = itemHeight, size);
            } else {
                // Non-square cells are about 1.416 times as tall as they are wide; the 346 px
                // example gives round(489.94) = 490, which becomes both itemHeight and the params
                // height.
                int height = itemHeight = Math.round(cellWidth * 1.416F);
                gridItemParams = new LinearLayout.LayoutParams(cellWidth, height);
            }
            // Gravity 17 is Gravity.CENTER, so each cell is centred in its slot.
            gridItemParams.gravity = 17;
            itemLayoutParams = gridItemParams;
        }
    }

    /**
     * Back steps through tabs 3 to 2 to 1; on tab 1 it loads the parent folder while one is valid
     * and otherwise jumps to tab 0; any other tab finishes the activity.
     */
    public void navigateBack() {
        int tab = currentTab;
        if (tab == 3) {
            viewPager.setCurrentItem(2);
            return;
        }
        if (tab == 2) {
            viewPager.setCurrentItem(1);
            return;
        }
        if (tab == 1) {
            String path = parentPath;
            // Stops at the backend's root: "/" or an unreadable local parent, the SMB1 host, the
            // SMB2 root URL, the FTP base URL, or a document root whose parent cannot be resolved.
            // Any of these sends the user to tab 0 instead.
            if (path != null && !path.isEmpty() && (currentType != 1 || !parentPath.equals("/") && new File(parentPath).canRead())
                    && (currentType != 2 || !parentPath.equals(comicSource.getSmb1Host().tag))
                    && (currentType != 5 || !parentPath.equals(comicSource.getSmb2Host().tag))
                    && (currentType != 3 || !parentPath.equals(comicSource.getFtpHost().tag))
                    && (currentType != 4 || !FileUtils.isRootPath(currentPath))
                    && (currentType != 4 || UriUtils.getDocumentFileForFile(this, new File(parentPath)) != null)) {
                // goingBack is true here, so the loader can treat this as a return to a parent
                // folder.
                loadByType(currentTab, parentPath, true, false, true);
                return;
            }
            viewPager.setCurrentItem(0);
            return;
        }
        finish();
    }

    public void loadThumbnails() {
        // Thumbnails are skipped in list mode 0 and, for FTP, while the session is not connected.
        if (listMode != 0 && (currentType != 3 || comicSource.getFtpClient().isConnected())) {
            pagerController.startLoading(currentType);
        }
    }

    /**
     * itemClickAction picks the behaviour: 0 shows the info dialog, where positive opens from the
     * start and resume opens with the fourth argument true; 1 resumes directly; 2 starts over; any
     * other value does nothing.
     */
    public void showItemMenu(int position, ComicItem item, int index) {
        int action = this.itemClickAction;
        if (action == 0) {
            ResultDialog.ActionListener listener = new ResultDialog.ActionListener() {
                @Override
                public void onPositive() {
                    ListActivity.this.openItem(position, item, index, false, null);
                }

                @Override
                public void onNeutral() {}

                @Override
                public void onResume() {
                    ListActivity.this.openItem(position, item, index, true, null);
                }
            };
            new ResultDialog(this, 0, item, currentProfile, imageLoader, displayOptions, imageOptions, listener);
            return;
        }
        if (action == 1) {
            openItem(position, item, index, true, null);
            return;
        }
        if (action == 2) {
            openItem(position, item, index, false, null);
        }
    }

    public void restoreScrollPosition() {
        if (!scrollPositions.empty()) {
            // Positions are stored boxed, so the popped value is unboxed before setSelection.
            int intValue = (Integer) scrollPositions.pop();
            listView.setSelection(intValue);
        }
    }

    /**
     * Tab 0 lists storage roots and tab 2 reloads favourites; on tab 1 a load without a search
     * state goes through openByType and one within a search through navigateHistory; tab 3
     * loads nothing here.
     */
    public void loadByType(int tab, String path, boolean reset, boolean keepPosition, boolean goingBack) {
        if (tab == 0) {
            buildRootList();
            return;
        }
        if (tab == 1) {
            if (searchState == null) {
                openByType(currentType, path, reset, keepPosition, goingBack, null);
                return;
            }
            navigateHistory(currentType, path, reset, keepPosition, goingBack);
            return;
        }
        if (tab == 2) {
            refreshFavorites();
        }
    }

    /**
     * Fills imageLoader and displayOptions, which showItemMenu passes unchanged to ItemInfoDialog;
     * the adapters draw thumbnails with the same options as bookmarkStore.
     */
    public void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();
        bookmarkStore = displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is replaced by a localized one before the activity attaches, so its
        // resources are resolved with that locale.
        super.attachBaseContext(ScreenUtils.createLocalizedContext(context));
    }

    /**
     * actionMode is non-null exactly while an action mode is active.
     */
    public boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * The "/storage" root itself is rejected as a target, and both target and source must pass
     * checkWritableAccess; any failure returns with no transfer.
     */
    public void confirmTransfer(int type, String targetPath, String fragmentName, int dirCount, SparseBooleanArray checked) {
        if (targetPath.equals("/storage")) {
            Toast.makeText(this, 2131886133, 0).show();
            return;
        }
        if (checkWritableAccess(targetPath) && checkWritableAccess(currentPath)) {
            // checkTransfer's result selects the path: -1 and -2 each show an error toast, 0
            // queues directly or after confirmation, and any other value is shown to the user as a
            // count.
            int result = FileUtils.countSelectedItemsTimed(type, targetPath, entries, checked, comicSource);
            if (result == -1) {
                Toast.makeText(this, 2131886338, 0).show();
                return;
            }
            if (result == -2) {
                Toast.makeText(this, 2131886339, 0).show();
                return;
            }
            String info = getResources().getString(2131886124) + "\n\n" + dirCount + " " + getResources().getString(2131886259);
            // With result 0 the index panel queues at once and the directory panel asks first;
            // other fragment names queue nothing.
            if (result == 0) {
                if (fragmentName.equals("SlideIndexFragment")) {
                    transferFiles(type, targetPath, checked, false, result);
                    return;
                }
                if (fragmentName.equals("SlideDirFragment")) {
                    dialogs.showConfirm(filter_select, 2131886260, info, this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            ListActivity.this.transferFiles(type, targetPath, checked, false, result);
                        }
                    });
                    return;
                }
            } else {
                // For result 3 the text gains a "[ 3" line followed by the resource string and "
                // ]"; the dialog returns a Boolean in message.obj that becomes queueTransfer's
                // fourth argument.
                String infoWithCount = info + "\n\n[ " + result + getResources().getString(2131886217) + " ]";
                dialogs.showConfirmWithInfo(filter_select, 2131886260, infoWithCount, this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        ListActivity.this.transferFiles(type, targetPath, checked, (Boolean) message.obj, result);
                    }
                });
            }
        }
    }

    public void refreshList() {
        // Choices are cleared before reloading because the checked positions would otherwise point
        // into the replaced fileList.
        listView.clearChoices();
        openByType(currentType, currentPath, false, false, false, null);
    }

    /**
     * Choices are cleared and choice mode set to NONE (0) before the swap; the view state is saved
     * before setAdapter and restored after, so the scroll position survives the new adapter.
     */
    public void resetAdapter(AbsListView view, BaseAdapter adapter) {
        view.clearChoices();
        view.setChoiceMode(0);
        Parcelable parcelable = view.onSaveInstanceState();
        view.setAdapter(adapter);
        view.onRestoreInstanceState(parcelable);
    }

    /*
     * Runs the main browsing screen, where four lists (listType 0 to 3) sit in a pager and local
     * storage or remote SMB and FTP hosts can be opened. onCreate copies preferences and ReaderConfig
     * into fields, binds the views, and registers broadcast receivers once the pager has been laid
     * out; onDestroy undoes this and tolerates a run of onCreate that stopped early. currentPath,
     * storageType, hostKey, listType and entries are shared by the lifecycle callbacks, the menu
     * handlers and the file helpers. Multi-select starts with startSelectionMode and ends through the
     * back key or finishActionMode. loadGeneration lets a background reachability probe notice that a
     * newer load has replaced it.
     */

    private int startScrollY;
    /**
     * Saved and restored with the instance state, defaulting to 1. saveSampleImage reopens the
     * Pictures folder only when this is 1.
     */
    int storageType;
    LinearLayout sidePanel;
    FrameLayout bottomPanel;
    FrameLayout selectionPanel;
    private boolean inAppUser;
    /**
     * A value larger than the one captured by checkRemoteItems means a newer load has started, and
     * that probe drops its result.
     */
    int loadGeneration = 0;
    ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
    /**
     * Destination point that checked rows move toward in animateCheckedItems; both coordinates
     * start at 0.
     */
    private float targetX = 0.0F;
    private float targetY = 0.0F;

    /**
     * Reopens the current storage type and path each time the "FCMService" broadcast registered in
     * onCreate arrives.
     */
    private class FcmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ListActivity activity = ListActivity.this;
            activity.openByType(activity.storageType, activity.currentPath, false, false, false, null);
        }
    }

    /**
     * Fades out the checked rows; with few checked rows they also move toward the target point.
     */
    public void animateCheckedItems() {
        // The list returns null here when it has no checked-state array, and then nothing is
        // animated.
        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
        if (checkedItemPositions != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int visibleChecked = 0;
            // Counts checked rows from the first visible position through one past the last
            // visible one.
            for (; firstVisiblePosition < listView.getLastVisiblePosition() + 2; firstVisiblePosition++) {
                if (checkedItemPositions.get(firstVisiblePosition)) {
                    visibleChecked++;
                }
            }
            // More than 40 checked rows means fade only. Example: 12 checked rows get fade plus
            // move, while 41 checked rows only fade.
            int moveItems = visibleChecked > 40 ? 0 : 1;
            // One fade instance is shared by every animated row, so all of them use the same 170
            // ms timing.
            Animation fade = new AlphaAnimation(1.0F, 0.0F);
            fade.setDuration(170L);
            for (int index = 0; index < checkedItemPositions.size(); index++) {
                if (checkedItemPositions.valueAt(index)) {
                    int keyAt = checkedItemPositions.keyAt(index);
                    AbsListView list = listView;
                    // The child index is the position minus the first visible position, so checked
                    // rows scrolled out of view give null and are skipped.
                    View childAt = list.getChildAt(keyAt - list.getFirstVisiblePosition());
                    if (childAt != null) {
                        if (moveItems != 0) {
                            // The end offsets are the target minus the row's own position.
                            // Example: with targetX 0 and a row at x 40, the x offset is -40.
                            Animation move = new TranslateAnimation(1, 0.0F, -1, targetX - childAt.getX(), 1, 0.0F, -1,
                                    targetY - childAt.getY());
                            move.setDuration(135L);
                            AnimationSet set = new AnimationSet(false);
                            set.addAnimation(fade);
                            set.addAnimation(move);
                            // Fill-after keeps the rows in their faded, moved end state after the
                            // animation stops.
                            set.setFillAfter(true);
                            childAt.startAnimation(set);
                        } else {
                            fade.setFillAfter(true);
                            childAt.startAnimation(fade);
                        }
                    }
                }
            }
        }
    }

    public void incrementBackCount() {
        // Called from onDestroy, so the counter rises once per teardown.
        backCount++;
    }

    /**
     * Slides the first panel down and out while the second one fades in.
     */
    public void dismissPanel(FrameLayout dismissed, FrameLayout shown) {
        // Offsets are relative to the view itself: it moves from its own place down by one full
        // view height.
        Animation slide = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
        slide.setDuration(200L);
        Animation fade = new AlphaAnimation(0.0F, 1.0F);
        fade.setDuration(200L);
        dismissed.startAnimation(slide);
        shown.startAnimation(fade);
        // Visibility changes at once; 8 is GONE and 0 is VISIBLE, and the animations run on the
        // views as they switch.
        dismissed.setVisibility(8);
        shown.setVisibility(0);
    }

    public void clearScanQueue() {
        if (pagerController != null) {
            pagerController.clearQueue();
        }
    }

    public void fadeIn(LinearLayout layout) {
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(200L);
        layout.startAnimation(animation);
    }

    /**
     * Fades the first panel out while the second one slides up into view.
     */
    public void revealPanel(FrameLayout hidden, FrameLayout shown) {
        Animation fade = new AlphaAnimation(1.0F, 0.0F);
        // The fade runs 900 ms while the slide runs 200 ms, and the hidden panel is set GONE at
        // once.
        fade.setDuration(900L);
        Animation slide = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
        slide.setDuration(200L);
        hidden.startAnimation(fade);
        shown.startAnimation(slide);
        hidden.setVisibility(8);
        shown.setVisibility(0);
    }

    public void maybeShowReview() {
        // Asks for a review only after more than 15 launches and only with a network connection; a
        // 15th launch never asks, a 16th one does.
        if (new BaseDataPrefs(this).getLaunchCount() > 15 && ScreenUtils.isNetworkConnected(this)) {
            FileUtils.requestReview(this);
        }
    }

    /**
     * Returns 1 if the remote file could be read, 2 on a timeout, 0 otherwise.
     */
    public int checkConnection(FtpClient client, String path) {
        int result = 0;
        try {
            // A null stream means the server refused the retrieval, and this counts as unreachable
            // (0).
            InputStream stream = client.retrieveFileStream(path);
            if (stream == null) {
                return 0;
            }
            // Reading a single byte proves that data actually flows. The transfer is then aborted,
            // and the pending reply is completed so the client can take the next command.
            stream.read();
            client.abortTransfer();
            client.completeTransfer();
            return 1;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result = 2;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void transferFiles(int mode, String target, SparseBooleanArray array, boolean flag, int option) {
        // The copy reports back through a main-looper handler; any message it sends reloads the
        // list, posted on rootLayout.
        FileUtils.runPasteOperation(this, mode, currentPath, target, entries, array, flag, option, comicSource, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                ListActivity.this.rootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        ListActivity.this.refreshList();
                    }
                });
            }
        });
    }

    /**
     * Probes the first large remote file to record whether the current host is reachable.
     */
    public void checkRemoteItems(ArrayList list, ItemViewParams reader, FtpClient client) {
        // Only hosts of type 0 are probed; other host types leave the status untouched.
        if (comicSource.getFtpHost().columns == 0) {
            StoragePaths paths = new StoragePaths(PathUtils.getCachePath(this), PathUtils.getThumbPath(this), PathUtils.getTempPath(this), PathUtils.getDataPath(this));
            // Captures the current load generation so that a probe outliving its load can be
            // detected.
            int generation = loadGeneration;
            int index = 0;
            while (index < list.size()) {
                ComicItem item = new ComicItem((FileMetadata) list.get(index), true, this, reader, paths);
                check: {
                    // Folders and files of 500000 bytes or less are skipped. Example: for a
                    // folder, a 200 KB file and a 3 MB file, only the 3 MB file is probed.
                    if (item.type != 0 && item.id > 500000L) {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            // When connect returns false, the loop moves on to the next large
                            // file.
                            if (!client.fileExists(client.getWorkingDirectory(), item.filePath, item.fileName)) {
                                break check;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        int status = checkConnection(client, item.filePath);
                        // a newer load has started meanwhile
                        if (loadGeneration > generation) {
                            return;
                        }
                        // The status goes to the session's host record and the stored one. The
                        // method returns after this first probe, so at most one file is ever
                        // checked.
                        comicSource.getFtpHost().columns = status;
                        HostConnectionDao dao = HostConnectionDao.open(this, true);
                        dao.updateAsync(comicSource.getFtpHost().sortOrder, status);
                        dao.close();
                        return;
                    }
                }
                index++;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When request 301 ends with anything but RESULT_OK (-1), the whole task is closed through
        // finishAffinity.
        if (requestCode == 301 && resultCode != -1) {
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed() {
        // An open selection action mode takes the back press first; only without one does normal
        // back handling run.
        if (isActionModeActive()) {
            finishActionMode();
            return;
        }
        navigateBack();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        computeGridLayout();
        BaseAdapter adapter = itemAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SlideListFragment panel = detailPanel;
        if (panel != null) {
            // Shrinks the content horizontally around its right edge to make room for the side
            // panel. Example: width 1080 and offset 270 give a scale of 810/1080 = 0.75.
            int offset = panel.drawerInset;
            int width = FileUtils.getWindowWidth(this);
            float widthF = width;
            contentLayout.setPivotX(widthF);
            contentLayout.setScaleX((width - offset) / widthF);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppContextHolder.init(getApplicationContext());
        appManager = PageCache.getInstance();
        comicSource = AppContext.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        // When the cache is not valid, the activity finishes before any view or receiver exists;
        // onDestroy's null checks cover that state.
        if (!appManager.isValid(this)) {
            finish();
            return;
        }
        PathUtils.init(this, appManager);
        // An expired version asks for the store's update first (request 301), as the reader does.
        PathUtils.checkForUpdate(this, appManager);
        initSettings();
        BaseDataPrefs prefs = new BaseDataPrefs(this);
        scrollState = prefs.getRemoteConfigAdSize();
        adsEnabled = prefs.isRemoteConfigAdAbuse();
        inAppUser = prefs.isInappUser();
        // A user who has bought gets the pages without the banner strips from the start.
        compactLayout = inAppUser;
        // The Application counts the launches; after enough of them a review is asked for.
        maybeShowReview();
        // Users who have not bought see ads, so their consent is asked for first.
        if (!inAppUser) {
            ConsentHelper.requestConsentInfo(this);
        }
        ReaderConfig config = new ReaderConfig(this, null, 0);
        // The profile is created inline and its theme is applied before setContentView, which must
        // come after setTheme for the theme to take effect.
        setTheme(FileUtils.getThemeDialogStyle(this, (currentProfile = new SettingsStore(this)).getSystemTheme()));
        loadStyleResources();
        PathUtils.setStatusBar(this, 0, !currentProfile.getMenuListStatusbar(), -16777216);
        archivePassword = config.prefKey;
        showThumbnails = config.tapToTurn;
        showHidden = config.showTitle;
        showFolders = config.showClock;
        scrollbarOnLeft = config.pageMode;
        sortField = config.lineSpacing;
        filterMode = config.lineSpacing;
        columnCount = config.marginSize;
        showThumbnails2 = config.nightMode;
        itemGridColumns = config.brightnessLevel;
        itemGridTextVisible = config.autoRotate;
        gridSquareCell = config.keepAwake;
        highlightColor = config.textColor;
        // The View and Sort dialogs start from the saved settings too.
        gridColumns = itemGridColumns;
        gridTextVisible = itemGridTextVisible;
        gridBackground = highlightColor;
        sortMode = sortField;
        checkedItems = currentProfile.getHistSingle();
        // The list's mode (0 plain rows, 1 rows with covers, 2 grid), which the rows and the cover scan read.
        listMode = itemListMode = currentProfile.getMenuListMode();
        rootPath = Environment.getExternalStorageDirectory().getPath();
        // Without a saved bundle, fileInfo is not set. With one, missing values fall back to
        // external storage, storage 1, position 0 and host key -1.
        if (bundle != null) {
            String string = bundle.getString("restore_url", Environment.getExternalStorageDirectory().getPath());
            int storage = bundle.getInt("restore_storage", 1);
            int position = bundle.getInt("restore_position", 0);
            int key = bundle.getInt("restore_hostkey", -1);
            fileInfo = new RecentEntry(string, storage, position, key);
        }
        // Runs after fileInfo is built, so the startup options can use the restored location.
        loadStartupOptions();
        setContentView(2131492896);
        appManager.attach(this);
        toolbar = (Toolbar) findViewById(2131297239);
        loadingBar = (LoadingProgressBar) findViewById(2131297240);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(2131230946);
        rootLayout = (LinearLayout) findViewById(2131296724);
        contentLayout = (LinearLayout) findViewById(2131296725);
        sidePanel = (LinearLayout) findViewById(2131296726);
        bottomBar = (LinearLayout) findViewById(2131296727);
        bindViews();
        // The handler is registered before the pager is set up, so messages from the cache reach
        // this activity from then on.
        appManager.setHandler(messageHandler);
        setupViewPager();
        viewPager.setCurrentItem(listType);
        sidePanel.bringToFront();
        // The side panel and bottom bar are raised above other views but stay INVISIBLE (4), which
        // keeps their layout space.
        sidePanel.setVisibility(4);
        bottomBar.bringToFront();
        bottomBar.setVisibility(4);
        mediaReceiver = new MediaReceiver();
        fcmReceiver = new FcmReceiver();
        // Registration is deferred to a runnable posted on the pager, so it happens on the main
        // thread after the current layout pass.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                IntentFilter mountFilter = new IntentFilter();
                mountFilter.addAction("android.intent.action.MEDIA_MOUNTED");
                mountFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
                mountFilter.addDataScheme("file");
                IntentFilter usbFilter = new IntentFilter();
                usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                ListActivity activity = ListActivity.this;
                activity.registerReceiver(activity.mediaReceiver, mountFilter);
                ListActivity activity1 = ListActivity.this;
                // The same media receiver is registered twice, once for mount changes on file URIs
                // and once for USB attach and detach.
                activity1.registerReceiver(activity1.mediaReceiver, usbFilter);
                ListActivity activity2 = ListActivity.this;
                // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach
                // the FCM receiver.
                activity2.registerReceiver(activity2.fcmReceiver, new IntentFilter("FCMService"), 4);
            }
        });
        pagerController = new ScanTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only list type 1 keeps a reference to the menu and adjusts its items; any other value
        // inflates nothing.
        int type = listType;
        if (type == 0) {
            getMenuInflater().inflate(2131623943, menu);
        } else if (type == 1) {
            getMenuInflater().inflate(2131623945, menu);
            this.optionsMenu = menu;
            setupSearchMenu(menu);
        } else if (type == 2) {
            getMenuInflater().inflate(2131623941, menu);
        } else if (type == 3) {
            getMenuInflater().inflate(2131623947, menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        AdView banner = autoRefreshA;
        if (banner != null) {
            banner.destroy();
        }
        AdView banner1 = autoRefreshB;
        if (banner1 != null) {
            banner1.destroy();
        }
        BroadcastReceiver receiver = mediaReceiver;
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens when the activity is destroyed before the posted
            // registration ran.
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        BroadcastReceiver receiver1 = fcmReceiver;
        if (receiver1 != null) {
            try {
                unregisterReceiver(receiver1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        clearScanQueue();
        incrementBackCount();
        ScanTask task = pagerController;
        if (task != null) {
            task.shutdown();
        }
        // The cache is reset and the pager adapter is detached, so no pages stay tied to this
        // destroyed activity.
        appManager.reset();
        ViewPager pager = viewPager;
        if (pager != null) {
            pager.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 82 is the menu key
        if (keyCode != 82) {
            return super.onKeyDown(keyCode, event);
        }
        // Same action as the home button: the detail panel is ensured first and then toggled.
        ensureDetailPanel();
        toggleDetailPanel();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                {
                    ensureDetailPanel();
                    toggleDetailPanel();
                    return true;
                }
            case 2131296785:
                finishAffinity();
                return true;
            case 2131296786:
                new VersionDialog(this);
                return true;
            case 2131296787:
                new HistoryClearDialog(this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // After history is cleared, folders reload and redraw; the root path loads
                        // when the app starts at root, and then the folder view updates.
                        ListActivity.this.buildRootList();
                        ListActivity.this.folderAdapter.notifyDataSetChanged();
                        if (FileUtils.isStartAtRoot(ListActivity.this)) {
                            ListActivity activity = ListActivity.this;
                            activity.loadDirectory(activity.rootPath, true, false, false, null);
                        }
                        ListActivity.this.restoreStoragePath();
                    }
                });
                return true;
            case 2131296791:
                colorPickerDialog.showServerTypes(this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // arg1 chooses the form: 0 gives SMB v1 with type 2, 1 gives SMB v2/3 with
                        // type 5, and 2 gives FTP. Each form, once submitted, reopens the current
                        // list type with a null path.
                        if (message.arg1 == 0) {
                            ListActivity activity = ListActivity.this;
                            activity.colorPickerDialog.showServerForm(activity, "SMB v1 Server", 2, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity activity = ListActivity.this;
                                    activity.loadByType(activity.listType, null, false, false, false);
                                }
                            });
                        }
                        if (message.arg1 == 1) {
                            ListActivity activity = ListActivity.this;
                            activity.colorPickerDialog.showServerForm(activity, "SMB v2,3 Server", 5, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity activity = ListActivity.this;
                                    activity.loadByType(activity.listType, null, false, false, false);
                                }
                            });
                        }
                        if (message.arg1 == 2) {
                            ListActivity activity = ListActivity.this;
                            activity.colorPickerDialog.showFtpForm(activity, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity activity = ListActivity.this;
                                    activity.loadByType(activity.listType, null, false, false, false);
                                }
                            });
                        }
                    }
                });
                return true;
            case 2131296793:
                startSelectionMode();
                return true;
            case 2131296794:
                {
                    Intent intent = new Intent(this, ChkActivity.class);
                    intent.putExtra("is_inapp_user", inAppUser);
                    chkLauncher.launch(intent);
                    return true;
                }
            case 2131296796:
                // Handled as consumed with no action.
                return true;
            case 2131296797:
                startActivity(new Intent(this, SettingActivity.class));
                // Settings replace this screen; the browser is finished, not kept on the back
                // stack.
                finish();
                return true;
            case 2131296798:
                new ServerEntryDialog(appManager, this, storageType, hostName, currentPath, hostKey, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // After a server entry is saved, the pager returns to page 0, and the
                        // server list appears 300 ms later so the page change can settle first.
                        ListActivity.this.viewPager.setCurrentItem(0);
                        ListActivity.this.viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ListActivity.this.showServerList();
                            }
                        }, 300L);
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        AdView banner = autoRefreshA;
        if (banner != null) {
            banner.pause();
        }
        AdView banner1 = autoRefreshB;
        if (banner1 != null) {
            banner1.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView banner = autoRefreshA;
        if (banner != null && listType == 0) {
            banner.resume();
        }
        AdView banner1 = autoRefreshB;
        if (banner1 != null && listType == 2) {
            banner1.resume();
        }
        // A pending change from the cache is consumed exactly once. If the current path no longer
        // exists, external storage reopens; otherwise the path reloads only when it is marked
        // changed.
        if (appManager.pending != null) {
            if (currentPath != null) {
                if (!new File(currentPath).exists()) {
                    loadByType(listType, Environment.getExternalStorageDirectory().getPath(), true, false, false);
                } else if (appManager.pending.changed) {
                    loadByType(listType, currentPath, false, false, false);
                }
            }
            // The pending state is cleared even when currentPath is null and nothing was reopened.
            appManager.reset();
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("restore_url", currentPath);
        bundle.putInt("restore_storage", storageType);
        bundle.putInt("restore_hostkey", hostKey);
        // The scroll position is saved only for list type 1 with a MixedListAdapter; every other
        // case restores to position 0.
        if (listType == 1 && itemAdapter instanceof MixedListAdapter) {
            bundle.putInt("restore_position", listView.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(bundle);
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
     * Whether any checked entry is of type 4; shows a toast when none is.
     */
    public boolean hasSelectedType4(SparseBooleanArray array) {
        int index = 0;
        boolean found;
        while (true) {
            // An empty or all-unchecked array ends with false and shows the toast.
            if (index >= array.size()) {
                found = false;
                break;
            }
            if (array.valueAt(index)) {
                int keyAt = array.keyAt(index);
                // Stops at the first checked entry of file type 4; the checked key indexes entries
                // directly.
                if (((ComicItem) entries.get(keyAt)).type == 4) {
                    found = true;
                    break;
                }
            }
            index++;
        }
        if (!found) {
            Toast.makeText(this, 2131886321, 0).show();
        }
        return found;
    }

    public void finishActionMode() {
        ActionMode mode = actionMode;
        if (mode != null) {
            mode.finish();
        }
    }

    public void startSelectionMode() {
        // The callback is created once and reused by every later selection session.
        if (selectionCallback == null) {
            selectionCallback = new ActionModeCallback();
        }
        actionMode = toolbar.startActionMode(selectionCallback);
        setSelectionMode(true, listType);
    }

    /**
     * Creates a folder under Pictures and fills it with either a sample image or the checked entries.
     */
    public void saveSampleImage(String folderName, boolean copySelected, SparseBooleanArray array) {
        // Works in the public Pictures directory and creates the named folder there before writing
        // into it.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        String target = path + "/" + folderName;
        FileUtils.createLocalFolder(this, path, folderName);
        if (!copySelected) {
            try {
                // Decodes a bundled image and writes it as PNG; the quality value of 100 has no
                // effect on PNG output, which is lossless.
                FileOutputStream stream = new FileOutputStream(target + "/sample.png");
                BitmapFactory.decodeResource(getResources(), 2131231034)
                        .compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A media scan is requested so that the new image shows up in galleries.
            FileUtils.scanMediaFile(this, target + "/sample.png", false);
        } else if (copySelected) {
            // Copies the checked entries with mode 1 and a plain Handler, so the copy's completion
            // message does not refresh the list.
            FileUtils.runPasteOperation(this, 1, currentPath, target, entries, array, false, 0, comicSource, new Handler());
        }
        // Only storage type 1 reopens the Pictures folder so the result is visible.
        if (storageType == 1) {
            loadByType(listType, path, true, false, false);
        }
    }

    public void setSelectionMode(boolean enabled, int type) {
        if (enabled) {
            selectionMode = true;
            if (type == 0) {
                // Choice mode 2 is CHOICE_MODE_MULTIPLE. For list type 1, the bottom panel is also
                // swapped for the selection panel.
                folderList.setChoiceMode(2);
                return;
            }
            if (type == 1) {
                revealPanel(bottomPanel, selectionPanel);
                listView.setChoiceMode(2);
                return;
            }
            if (type == 2) {
                fileList.setChoiceMode(2);
                return;
            }
            if (type == 3) {
                detailList.setChoiceMode(2);
                return;
            }
        } else {
            selectionMode = false;
            if (type == 0) {
                resetAdapter(folderList, folderAdapter);
            }
            if (type == 1) {
                // Leaving selection on list type 1 swaps the panels back. With no rows checked,
                // the choice mode is simply reset to none (0) and clearSelection is not called.
                dismissPanel(selectionPanel, bottomPanel);
                if (listView.getCheckedItemCount() > 0) {
                    resetAdapter(listView, itemAdapter);
                } else {
                    listView.setChoiceMode(0);
                }
            }
            if (type == 2) {
                resetAdapter(fileList, gridAdapter);
            }
            if (type == 3) {
                resetAdapter(detailList, detailAdapter);
            }
        }
    }

    /*
     * Shows a list of comic entries and fills in their thumbnails in the background, then reacts to
     * reader results and storage changes. ScanTask copies the entry list into a shared queue and seeds
     * up to four worker chains. Each chain handles one item, then polls the next from that queue. Each
     * item is extracted, rendered or downloaded according to its source and type; the item's
     * memory-cache entry is then dropped and a redraw is posted to the main thread. MessageHandler
     * reads a result Bundle to refresh items and scroll the list to a title. MediaReceiver collapses
     * bursts of mount and USB broadcasts into one delayed reload, and RefreshReceiver reloads the
     * current path.
     */

    /**
     * The same options object is passed to every displayImage call made by the scan task.
     * One options object is shared by every image request from the grid.
     */
    final ImageLoadListener imageOptions = new ImageLoadListener();
    /**
     * Passed to both displayImage and makeThumbnail alongside the image loader.
     */
    DisplayImageOptions bookmarkStore;
    ImageFAButton drawerHandle;

    // ── Background Scan Task ──
    /** Creates thumbnails for the list entries on background pools. */
    public class ScanTask {
        /**
         * Single-thread pool for items whose source is 3 or 4; the other sources share the
         * four-thread pool.
         */
        private ThreadPoolExecutor slowPool = null;
        private ThreadPoolExecutor fastPool = null;
        protected Handler mainHandler = new Handler(Looper.getMainLooper());
        private String cacheDir;
        /**
         * Shared by all worker threads of both pools; LinkedBlockingQueue makes concurrent poll
         * calls return distinct items.
         */
        private LinkedBlockingQueue pendingQueue;
        private int thumbSizeLimit;
        /**
         * Snapshot of currentPage taken in prepareDirs, so a scan keeps one subfolder even if
         * currentPage changes later.
         */
        private int storageIndex;

        /**
         * Pools are built here, so submitLoad works as soon as the task exists; the dimension is
         * truncated to a whole pixel count.
         */
        public ScanTask() {
            this.cacheDir = PathUtils.getThumbPath(ListActivity.this);
            this.thumbSizeLimit = (int) getResources().getDimension(2131165271);
            createPools();
        }

        // ── Internal Methods ──
        private void submitLoad(final String tag, final ComicItem item) {
            // A null item ends a chain, which happens whenever the queue runs dry.
            if (item == null) return;
            // The runnable processes its item, then pulls the next one itself, so each seed
            // becomes a sequential chain rather than one task per entry.
            final Runnable task = new Runnable() {
                @Override public void run() {
                    // An FTP cover is read over the one session of AppContext, which a listing or
                    // an opening waits for; other sources share nothing here.
                    synchronized (item.source == 3 ? comicSource.getFtpClient() : this) {
                        loadItem(item);
                    }
                    // Another chain may empty the queue between the check and the poll; the
                    // resulting null is absorbed by the guard above.
                    if (!pendingQueue.isEmpty()) {
                        submitLoad(tag, (ComicItem) pendingQueue.poll());
                    }
                }
            };
            // Sources 3 and 4 run one at a time; every other source runs on up to four threads.
            if (item.source == 3 || item.source == 4) {
                // After shutdown the item is dropped without notice, and its chain stops.
                if (slowPool.isShutdown() || slowPool.isTerminated()) return;
                slowPool.execute(task);
            } else {
                if (fastPool.isShutdown() || fastPool.isTerminated()) return;
                fastPool.execute(task);
            }
        }

        /**
         * Writes a cover image for the item into target. Zip archives use ZipImageSource, other
         * archives use ArchivePageLoader, type 3 is rendered through PdfHelper and type 4 through
         * DocumentHelper; other types write nothing.
         */
        private void extractEntry(ComicItem item, File target) {
            // Local items have their type detected from the path first, so archiveType is set
            // before the branch below reads it.
            if (item.source == 1) {
                FileUtils.readLocalArchiveType(item);
            }
            int type = item.archiveType;
            if (type == 1) {
                ZipImageSource unzipper = new ZipImageSource();
                unzipper.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                unzipper.extractFirstImage(item.filePath, target.getParent(), target.getName(), item.source);
                unzipper.close();
            } else if (type == 2) {
                // Local archives are read without a free-space check and without cleanup; sources
                // 2, 5, 3 and 4 need hasFreeSpace(item.id) and call cleanup before close. Any
                // other source writes nothing.
                if (item.source == 1) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.close();
                }
                if (item.source == 2 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.releaseResources();
                    archiveReader.close();
                }
                if (item.source == 5 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.releaseResources();
                    archiveReader.close();
                }
                if (item.source == 3 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.releaseResources();
                    archiveReader.close();
                }
                if (item.source == 4 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.releaseResources();
                    archiveReader.close();
                }
            } else {
                if (type == 3) {
                    try {
                        // Renders page 0 at half the window height and half the window width into
                        // the target folder.
                        PdfHelper.exportPage(ListActivity.this, item.source, item.filePath, item.folder, item.id,
                                target.getParent(), target.getName(), 0,
                                FileUtils.getWindowHeight(ListActivity.this) / 2,
                                FileUtils.getWindowWidth(ListActivity.this) / 2);
                        return;
                    } catch (Exception | Error stop) {
                        stop.printStackTrace();
                        return;
                    }
                }
                if (type == 4) {
                    try {
                        DocumentHelper.extractCover(item, target.getParent(), target.getName());
                    } catch (Exception | Error e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

        /**
         * The list must only be touched on the main thread, so the redraw is posted through
         * mainHandler.
         */
        private void postRefresh(final ComicItem item) {
            Runnable refresh = new Runnable() {
                @Override public void run() {
                    refreshItemView(item);
                }
            };
            mainHandler.post(refresh);
        }

        /**
         * The position comes from viewMode, which startLoading sets to each entry's index.
         */
        private void refreshItemView(ComicItem item) {
            int pos = item.viewMode;
            // Rows outside the visible range are skipped; they load their image when they are
            // bound again.
            if (listView.getFirstVisiblePosition() > pos || pos > listView.getLastVisiblePosition()) return;

            // The ImageView is found by its position tag, boxed as an Integer, so it must carry
            // that tag to be found.
            ImageView imgv = (ImageView) listView.findViewWithTag(pos);
            if (imgv == null) return;

            if (listView.getAdapter() instanceof FilterListAdapter) {
                // A recycled row can hold another item; comparing the id stored under
                // R.id.folder_timestamp keeps one item's image from drawing into another row.
                long id = (Long) imgv.getTag(R.id.folder_timestamp);
                if (item.id != id) return;
                try {
                    imageLoader.displayImage(item.cachePath, imgv, bookmarkStore, imageOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Items that belong to a folder other than the one now shown are ignored, so a
                // late result from an earlier folder cannot draw.
                if (!item.category.equals(currentPath)) return;
                try {
                    imageLoader.displayImage(item.cachePath, imgv, bookmarkStore, imageOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Creates the shared zip/ folder and a per-index folder, for example cacheDir + "2/" when
         * currentPage is 2; mkdirs does nothing if a folder already exists.
         */
        private void prepareDirs() {
            storageIndex = ListActivity.this.currentPage;
            String zipCache = cacheDir + "zip/";
            String pageCache = cacheDir + storageIndex + "/";
            new File(zipCache).mkdirs();
            new File(pageCache).mkdirs();

            // Reselects the active server or account with its own values before any fetch on a
            // worker thread.
            if (columnCount == 2) {
                comicSource.selectSmbServer(comicSource.getSmb1Host().sortOrder);
            }
            if (columnCount == 5) {
                comicSource.selectSmb2Server(comicSource.getSmb2Host().sortOrder);
            }
        }

        /**
         * Items with a null cache path or an id below 100 are skipped. Only types 2 and 4 do any
         * work.
         */
        private void loadItem(ComicItem item) {
            if (item == null || item.cachePath == null || item.id < 100) return;
            // Type 2 keeps two files per id in zip/: the extracted cover named by the id and a
            // smaller copy with the "_s" suffix.
            if (item.type == 2) {
                String zipCachePath = cacheDir + "zip/" + item.id;
                String zipThumbPath = cacheDir + "zip/" + item.id + "_s";
                File zipBig = new File(zipCachePath);
                File zipSmall = new File(zipThumbPath);
                // A file counts as present only if it exists and has a positive modification time.
                boolean zipCacheValid = zipBig.exists() && zipBig.lastModified() > 0;
                boolean zipThumbValid = zipSmall.exists() && zipSmall.lastModified() > 0;
                // With neither file present, the cover is extracted, the stale memory-cache entry
                // is evicted and the row is redrawn.
                if (!zipCacheValid && !zipThumbValid) {
                    extractEntry(item, zipBig);
                    MemoryCacheUtils.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                    postRefresh(item);
                } else {
                    // Nothing is done while the current time is below the fixed offset used for
                    // backdating below.
                    long daysAgo = System.currentTimeMillis() - 4320000000L;
                    if (0 > daysAgo) return;
                    // Only the large file exists: it is backdated by the fixed offset, and a small
                    // copy is made only when storageIndex does not exceed thumbSizeLimit.
                    if (zipCacheValid && !zipThumbValid) {
                        zipBig.setLastModified(System.currentTimeMillis() - 4320000000L);
                        if (storageIndex > thumbSizeLimit) return;
                        fileOps.saveThumbnail(zipBig.getPath(), zipSmall.getPath(), thumbSizeLimit, imageLoader, bookmarkStore);
                    } else if (!zipCacheValid && zipThumbValid) {
                        if (storageIndex <= thumbSizeLimit) {
                            zipSmall.setLastModified(System.currentTimeMillis());
                            return;
                        }
                        extractEntry(item, zipBig);
                        MemoryCacheUtils.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                        postRefresh(item);
                    } else {
                        // Both files exist: the large one is backdated and the small one touched.
                        zipBig.setLastModified(System.currentTimeMillis() - 4320000000L);
                        zipSmall.setLastModified(System.currentTimeMillis());
                    }
                }
            } else if (item.type != 4) {
                return;
            } else {
                if (item.source == 1) {
                    // For example, id 1234, fileName "a.jpg" and storageIndex 0 give cacheDir +
                    // "0/1234_a.jpg".
                    String thumbPath = cacheDir + storageIndex + "/" + item.id + "_" + item.fileName;
                    File thumbFile = new File(thumbPath);
                    if (!thumbFile.exists()) {
                        fileOps.saveThumbnail(item.filePath, thumbFile.getPath(), storageIndex, imageLoader, bookmarkStore);
                        return;
                    }
                    // An existing thumbnail only gets a fresh modification time.
                    thumbFile.setLastModified(System.currentTimeMillis());
                    return;
                }
                if (item.source == 2) {
                    // Remote sources download to cachePath only when no file is there yet, then
                    // evict and redraw as above.
                    if (new File(item.cachePath).exists()) return;
                    fileOps.downloadWebFile(item.filePath, item.cachePath, comicSource);
                    MemoryCacheUtils.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                    postRefresh(item);
                    return;
                }
                if (item.source == 5) {
                    if (new File(item.cachePath).exists()) return;
                    fileOps.downloadSmbFile(item.filePath, item.cachePath, comicSource);
                    MemoryCacheUtils.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                    postRefresh(item);
                    return;
                }
                // Any other source, including 4, stops here without a thumbnail.
                if (item.source != 3) return;
                if (new File(item.cachePath).exists()) return;
                fileOps.downloadFtpFile(item.filePath, item.cachePath, comicSource);
                MemoryCacheUtils.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                postRefresh(item);
            }
        }

        /**
         * Core size equals maximum size and the queues are unbounded, so extra tasks wait in line
         * and the pool never grows past 1 or 4 threads.
         */
        private void createPools() {
            slowPool = new ThreadPoolExecutor(1, 1, 60000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            // Lets even core threads exit after 60 seconds idle, so an idle activity holds no
            // threads.
            slowPool.allowCoreThreadTimeOut(true);
            fastPool = new ThreadPoolExecutor(4, 4, 60000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            fastPool.allowCoreThreadTimeOut(true);
        }

        /**
         * Tasks already queued still run; later submitLoad calls see the shut pool and return at
         * once.
         */
        public void shutdown() {
            slowPool.shutdown();
            fastPool.shutdown();
        }

        /**
         * Must run before results are drawn, because prepareDirs sets storageIndex and creates the
         * cache folders.
         */
        public void startLoading(int param) {
            prepareDirs();
            // Chains still running read the pendingQueue field each time, so after it is replaced
            // below they continue with the new entries.
            if (pendingQueue != null) {
                pendingQueue.clear();
            }
            // Stores each entry's index so refreshItemView can find its row by tag.
            for (int i = 0; i < entries.size(); i++) {
                ((ComicItem) entries.get(i)).viewMode = i;
            }
            // A shallow copy, so later edits to entries do not change what this scan visits.
            pendingQueue = new LinkedBlockingQueue((ArrayList) entries.clone());
            ComicItem first = (ComicItem) pendingQueue.poll();
            // Seeds four chains; with only two entries, C and D poll null and return at once.
            submitLoad("A", first);
            submitLoad("B", (ComicItem) pendingQueue.poll());
            submitLoad("C", (ComicItem) pendingQueue.poll());
            submitLoad("D", (ComicItem) pendingQueue.poll());
        }

        /**
         * Chains finish their current item and then stop, because they poll an empty queue.
         */
        public void clearQueue() {
            if (pendingQueue != null) {
                pendingQueue.clear();
            }
        }
    }

    /** Open button click: open the first history entry. */
    public void setupOpenButton() {
        // With showFolders false the button is hidden and gets no listener.
        if (!showFolders) {
            actionFab.hide();
            return;
        }
        actionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                HistoryDao dao = HistoryDao.getInstance(ListActivity.this, false);
                // Asks history for one recent entry; an empty result shows a toast and opens
                // nothing.
                FileInfo[] favs = dao.getRecent(1);
                dao.close();
                if (favs.length == 0) {
                    Toast.makeText(ListActivity.this, 2131886334, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Built from the activity's current display settings, with -1 for the last two
                // values.
                ItemViewParams opts = new ItemViewParams(
                        sortField, itemListMode, showHidden,
                        itemGridColumns, itemGridTextVisible, -1, -1);
                StoragePaths paths = new StoragePaths(
                        PathUtils.getThumbPath(ListActivity.this),
                        PathUtils.getBookmarkPath(ListActivity.this),
                        PathUtils.getUnzipPath(ListActivity.this),
                        PathUtils.getSinglePath(ListActivity.this));
                ComicItem item = new ComicItem(favs[0], opts, paths, ListActivity.this);
                PageIndexer pageInfo = new PageIndexer(ListActivity.this, showHidden, item.id);
                // Page data is applied only if the indexer could load it for this item id.
                if (pageInfo.isLoaded()) {
                    item.applyPageInfo(ListActivity.this, pageInfo);
                }
                openItem(0, item, -1, true, null);
            }
        });
    }

    /** Saves the item as a favorite entry and reloads the slide panel. */
    public void recordHistory(String host, ComicItem ref) {
        // Turns the small-thumbnail name into the full cover name, for example ".../zip/1234_s"
        // into ".../zip/1234"; the pattern is only digits plus "_s", so replaceFirst treats it
        // literally.
        String pagePath = ref.cachePath;
        if (pagePath != null && pagePath.contains(ref.id + "_s")) {
            pagePath = pagePath.replaceFirst(ref.id + "_s", String.valueOf(ref.id));
        }
        // Item fields are stored in TransferInfo fields of other names: id in length, type in
        // progress, source in retries, the cover path in mimeType and position in priority.
        TransferInfo fav = new TransferInfo();
        fav.name = host;
        fav.path = ref.filePath;
        fav.url = ref.category;
        fav.title = ref.folder;
        fav.length = ref.id;
        fav.progress = ref.type;
        fav.retries = ref.source;
        fav.mimeType = pagePath;
        fav.priority = ref.position;

        FavoriteDao dao = FavoriteDao.getInstance(this, true);
        dao.addFavorite(fav);
        dao.close();
        // Reloads the slide panel so the new entry appears at once.
        detailPanel.loadSlides(columnCount3, false);
    }

    // ── Message Handler ──
    class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Missing Bundle keys read as false, 0 or null, so a sparse message takes the
            // non-archive branches.
            int what = msg.what;
            boolean isLastPage = msg.arg1 != 0;
            int currentTabPos = viewPager.getCurrentItem();
            Bundle refreshForFlag = msg.getData();
            boolean archivetf = refreshForFlag.getBoolean("archivetf");
            int storage = refreshForFlag.getInt("storage");
            int listPosition = refreshForFlag.getInt("listPosition");
            String parentUrl = refreshForFlag.getString("parenturl");
            long fileSize = refreshForFlag.getLong("fileSize");
            FileInfo histItem = (FileInfo) refreshForFlag.getParcelable("HistItem");
            boolean isLastPage2 = refreshForFlag.getBoolean("isLastPage");
            boolean isBookmarkUpdate = refreshForFlag.getBoolean("isBookmarkUpdate");
            updateFirstEntry(histItem);
            markSelectedItem(parentUrl, histItem);

            // Tab 1 gets the full handling; other tabs only refresh archive items.
            if (currentTabPos == 1) {
                if (archivetf) {
                    // A listPosition of -1 means the caller did not know the row, so the item is
                    // found by its parent path and size.
                    if (listPosition == -1) {
                        refreshItemForPath(parentUrl, fileSize, histItem);
                    } else {
                        refreshItemAt(listPosition, histItem);
                    }
                } else if (isLastPage) {
                    // Same folder: remote storages 2, 5 and 3 need a redraw first, then the list
                    // scrolls to the title.
                    if (parentUrl.equals(currentPath)) {
                        if (storage == 2 || storage == 5 || storage == 3) {
                            itemAdapter.notifyDataSetChanged();
                        }
                        createScrollHandler(histItem.title, false).sendEmptyMessage(0);  // Scroll to specific comic
                    } else {
                        // Other folder: the scroll handler is passed to openByType, so the scroll
                        // runs after the new folder loads.
                        Handler handler = createScrollHandler(histItem.title, true);
                        openByType(columnCount, parentUrl, true, false, false, handler);
                    }
                }
            } else if (archivetf) {
                refreshItemForPath(parentUrl, fileSize, histItem);
            }

            insertRecentEntry(histItem);
            // A bookmark change rebuilds the file list.
            if (isBookmarkUpdate) {
                buildFileList();
            }
            if (countView2 != null) {
                setCountText(countView2, favoriteItems.size(), -1);
            }
            // This flag comes from the Bundle, not from arg1, and triggers the storage permission
            // check.
            if (isLastPage2) {
                // The permission itself, as loadDirectory checks it: asked for only when missing.
                if (!FileUtils.hasStorageAccess(ListActivity.this)) FileUtils.requestStoragePermission(ListActivity.this, permissionLauncher, manageStorageLauncher, writePermissionLauncher);
            }
        }

        /**
         * Finds the first entry whose fileName matches and scrolls so it is in view.
         */
        private Handler createScrollHandler(String fileName, boolean switchToFolderMode) {
            return new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    int targetPos = -1;
                    for (int i = 0; i < entries.size(); i++) {
                        ComicItem comic = (ComicItem) entries.get(i);
                        if (fileName.equals(comic.fileName)) {
                            targetPos = i;
                            break;
                        }
                    }
                    // A match at position 0 needs no scroll, and a missing title does nothing.
                    if (targetPos <= 0) return;
                    // Before layout there are no visible rows, so one row is measured. For
                    // example, a 1200 px list with 200 px rows fits 6 rows, and the selection goes
                    // to the target minus 4.
                    if (listView.getLastVisiblePosition() == -1) {
                        View tempView = itemAdapter.getView(0, null, listView);
                        tempView.measure(0, 0);
                        int itemHeight = tempView.getMeasuredHeight();
                        if (itemHeight != 0) {
                            int visibleRows = listView.getHeight() / itemHeight;
                            listView.setSelection(targetPos - visibleRows * 2 / 3);
                        }
                    } else if (!switchToFolderMode && listView.getLastVisiblePosition() >= targetPos) {
                        if (targetPos <= listView.getFirstVisiblePosition()) {
                            listView.setSelection(targetPos);
                        }
                    } else if (listView instanceof GridView) {
                        // For grids, the target is placed about two thirds of the way down the
                        // laid-out children.
                        listView.setSelection(targetPos - listView.getChildCount() * 2 / 3);
                    } else {
                        // For example, with rows 10 to 20 visible and a target of 30, the
                        // selection is 21, so the target becomes the last visible row.
                        int visible = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                        listView.setSelection(targetPos - visible + 1);
                    }
                }
            };
        }
    }

    // ── Media and USB Receiver ──
    private class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any of the four events shows the loading bar until the delayed message is handled.
            if (action.equals("android.intent.action.MEDIA_MOUNTED")
                    || action.equals("android.intent.action.MEDIA_UNMOUNTED")
                    || action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")
                    || action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                // USB attach schedules a mount message after 5 seconds without cancelling earlier
                // ones.
                handler.sendMessageDelayed(handler.obtainMessage(0), 5000L);
            }
            if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                // A mount cancels pending mount messages and reschedules at 2 seconds. For
                // example, an attach at 0 s followed by a mount at 1 s leaves one message, handled
                // at 3 s.
                handler.removeMessages(0);
                handler.sendMessageDelayed(handler.obtainMessage(0), 2000L);
            }
            if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                // Detach and unmount pair up the same way with message 1, using 4 and 2 second
                // delays.
                handler.sendMessageDelayed(handler.obtainMessage(1), 4000L);
            }
            if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                handler.removeMessages(1);
                handler.sendMessageDelayed(handler.obtainMessage(1), 2000L);
            }
        }

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {  // Device mounted
                    // Acts only if no message of the same kind is still queued, so one burst
                    // causes a single reload.
                    if (!hasMessages(0)) {
                        loadingBar.setVisibility(View.GONE);
                        handleMounted(outerActivity());
                    }
                }
                if (msg.what == 1) {  // Device unmounted
                    if (!hasMessages(1)) {
                        loadingBar.setVisibility(View.GONE);
                        handleUnmounted(outerActivity());
                    }
                }
            }
        };

        private void handleMounted(Context context) {
            Log.d("debug UsbReceiver", "-----------onMemcardMounted--------------");
            // Reloads storage roots, then favorites, whose paths may point to the new storage.
            buildRootList();
            refreshFavorites();
        }

        private void handleUnmounted(Context context) {
            Log.d("debug UsbReceiver", "-----------onMemorycardUnMounted--------------");
            // Runs only once the folder list exists.
            if (folderList != null) {
                buildRootList();
                String currentPath = ListActivity.this.currentPath;
                if (currentPath == null) {
                    loadDirectory(ListActivity.this.rootPath, true, false, false, null);
                } else if (!currentPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                    loadDirectory(ListActivity.this.rootPath, true, false, false, null);
                }
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Gives the handler the outer activity as the Context for the mount callbacks.
         */
        final ListActivity outerActivity() {
            return ListActivity.this;
        }
    }

    // ── Refresh Broadcast Receiver ──
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the current path in the current mode, without a scroll target.
            openByType(columnCount, currentPath, false, false, false, null);
        }
    }

    /*
     * Hosts a four-page tab pager whose pages hold a folder list, a main file list, a grid and a
     * detailed list. The pager adapter inflates each page on demand and stores that page's widgets in
     * activity fields, which the shared list-loading and listener methods then read. This is why a
     * page's adapter field is cleared right before its loader runs. Three list adapters draw ComicItem
     * or Options rows from lists they are given, reusing recycled views through a holder kept under a
     * view tag. All adapters share activity state such as selectionMode, scrollbarOnLeft, imageLoader,
     * bookmarkStore and imageOptions.
     */

	
	/**
	 * Pages are a fixed set of four, and every instantiateItem call inflates a new view. Any
	 * activity field bound in an earlier call then points at a view that may already have been
	 * removed from the pager.
	 */
	private class TabPagerAdapter extends PagerAdapter
	{
		// 1: only pages 0 and 2 are recreated, 2: only page 1 is recreated
		private int notificationFlag = 0;
		private LayoutInflater inflater;
		private final BaseDataPrefs dbHandler;
		
		TabPagerAdapter() {
			inflater = getLayoutInflater();
			dbHandler = new BaseDataPrefs(ListActivity.this);
		}
		
		/**
		 * ViewPager calls getItemPosition synchronously from notifyDataSetChanged, so the flag
		 * only needs to be set around the super call. While it is 1, pages 0 and 2 are rebuilt and
		 * page 1 is kept. Resetting it to 0 afterwards means any unflagged notification rebuilds
		 * every page.
		 */
		private void notifyTabsChanged()
		{
			notificationFlag = 1;
			super.notifyDataSetChanged();
			notificationFlag = 0;
		}
		
		/**
		 * Same pattern as notifyTabsChanged, but only page 1 is rebuilt and pages 0, 2 and 3 keep
		 * their views.
		 */
		private void notifyTabsRemoved()
		{
			notificationFlag = 2;
			super.notifyDataSetChanged();
			notificationFlag = 0;
		}
		
		@Override
		public int getCount()
		{
			// Positions are therefore always 0 to 3, the only values instantiateItem builds a view
			// for; getPageTitle returns null for anything else.
			return 4;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page View itself as its key object, so the key and the
			// view are the same instance.
			return view.equals(object);
		}
		
		@Override
		public CharSequence getPageTitle(int i)
		{
			if(i == 0) return getResources().getString(R.string.actFolders);
			else if (i == 1) return getResources().getString(R.string.actFileList);
			else if (i == 2) return getResources().getString(R.string.actFiles);
			else if (i == 3) return getResources().getString(R.string.actFilesDetail);
			else return null;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Only detaches the view; activity fields that reference its widgets keep those
			// references until the page is instantiated again.
			container.removeView((View) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Stays null unless position is 0 to 3; getCount keeps it within that range, which the
			// setTag call below depends on.
			View view = null;
			
			if (position == 0)
			{
				// Both branches inflate the same layout; only the non-compact one also loads an ad
				// banner, identified here by the number 1.
				if(compactLayout)
				{
					view = inflater.inflate(R.layout.folders_fragment, container, false);
					folderList = view.findViewById(R.id.folderList);
					actionFab = view.findViewById(R.id.fabButton);
				}
				else
				{
					view = inflater.inflate(R.layout.folders_fragment, container, false);
					folderList = view.findViewById(R.id.folderList);
					actionFab = view.findViewById(R.id.fabButton);
					LinearLayout adBanner = view.findViewById(R.id.adBanner);
					loadAdBanner(adBanner,1);
				}
				// When scrollbarOnLeft is set, the scrollbar moves to the left edge. MixedListAdapter in
				// mode 1 widens row left padding by the scrollbar size to match.
				if (scrollbarOnLeft)
					folderList.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
				
				// Cleared before loadStorageRoots so that call does not see an adapter built for
				// the previous page view.
				folderAdapter = null;
				buildRootList();
				setupOpenButton();
				setupFolderListeners();
			}
			else if (position == 1)
			{
				// A value of 2 selects the grid layout with itemGridColumns columns (3 by default);
				// any other value uses the single-column list layout.
				if (itemListMode == 2)
				{
					view = inflater.inflate(R.layout.file_list_fragment_grid, container, false);
					emptyLayout = view.findViewById(R.id.emptyLayout);
					listView = view.findViewById(R.id.fileList);
					((GridView)listView).setNumColumns(itemGridColumns);
					// Only the grid variant paints the empty layout with highlightColor.
					emptyLayout.setBackgroundColor(highlightColor);
				}
				else
				{	view = inflater.inflate(R.layout.file_list_fragment, container, false);	
					emptyLayout = view.findViewById(R.id.emptyLayout);
					listView = view.findViewById(R.id.fileList);
				}
				titleView = view.findViewById(R.id.listTitle);
				if(!showThumbnails2)
					titleView.setVisibility(View.GONE);

				if (scrollbarOnLeft)
					listView.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
			
				contentContainer = view.findViewById(R.id.contentContainer);
				adContainer = view.findViewById(R.id.adLayout);
				// The ad container on this page is always hidden when the page is built.
				adContainer.setVisibility(View.GONE);
				
				backButton = view.findViewById(R.id.backButton);
				bookmarkButton = view.findViewById(R.id.faveButton);
				menuButton = view.findViewById(R.id.moreButton);
				deleteButton = view.findViewById(R.id.deleteButton);

				menuButton2 = view.findViewById(R.id.moreButton2);
				copyButton = view.findViewById(R.id.copyButton);
				copyButton2 = view.findViewById(R.id.addFavoriteButton);
				renameButton = view.findViewById(R.id.renameButton);
				cancelButton = view.findViewById(R.id.cancelButton);

				// Runs only after all nine button fields above have been looked up in this page's
				// view.
				bindPagerButtons();
				setupClickListeners();
						
				countView = view.findViewById(R.id.count);
				
				// A pending recent entry takes priority: it is opened and then cleared, so
				// recreating page 1 later does not open it again. Without one, a directory load
				// happens only when no itemAdapter exists yet. Without storage access, the count
				// view instead shows entries.size() with the add-folder text.
				if(fileInfo == null)
				{
					if(itemAdapter == null)
					{
						if(FileUtils.hasStorageAccess(ListActivity.this))
							loadDirectory(rootPath,true,false,false,null);
						else setCountText(countView,entries.size(),R.string.sAddFolder);
					}
				}
				else
				{
					openRecentEntry(fileInfo);
					fileInfo = null;
				}
				setupListListeners();
			}
			else if (position == 2)
			{
				if (compactLayout)
				{
					view = inflater.inflate(R.layout.file_list_fragment_1, container, false);
					fileList = view.findViewById(R.id.fileListG_1);
					countView2 = view.findViewById(R.id.count_1);
				}
				else
				{
					view = inflater.inflate(R.layout.file_list_fragment_1, container, false);
					fileList = view.findViewById(R.id.fileListG_1);
					countView2 = view.findViewById(R.id.count_1);
					LinearLayout adBanner = view.findViewById(R.id.adBanner_1);
					loadAdBanner(adBanner,2);
				}
				if (scrollbarOnLeft)
					fileList.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
				
				// Cleared before refreshFavorites so that call does not reuse the adapter from the
				// discarded grid.
				gridAdapter = null;
				refreshFavorites();
				setupFileListListeners();
			}
			else if (position == 3)
			{
				view = inflater.inflate(R.layout.file_list_fragment_2, container, false);
				detailList = view.findViewById(R.id.fileListG_2);
				emptyView = view.findViewById(R.id.emptyView_2);
				
				if (scrollbarOnLeft)
					detailList.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
			
				// Cleared before buildFileList for the same reason, since detailList was just
				// replaced.
				detailAdapter = null;
				buildFileList();
				setupDetailListListeners();
			}
			
			// getItemPosition reads this Integer back to decide whether a page is rebuilt, so
			// every page view must carry it.
			view.setTag(Integer.valueOf(position));
			container.addView(view);
			return view;
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// Example: during notifyTabsChanged, the view tagged 1 returns POSITION_UNCHANGED and
			// stays, while the view tagged 2 returns POSITION_NONE and is destroyed and
			// instantiated again. With the flag at 0, every page returns POSITION_NONE.
			int position = ((Integer) ((View) object).getTag()).intValue();
			if (notificationFlag == 1)
			{
				return position == 0 || position == 2 ? POSITION_NONE : POSITION_UNCHANGED;
			}
			else if (notificationFlag == 2)
			{
				return position == 1 ? POSITION_NONE : POSITION_UNCHANGED;
			}
			else
				return POSITION_NONE;
		}
	}

	/**
	 * Cached per inflated row and stored under R.id.list_tag, which leaves the view's plain tag
	 * unused; only MixedListAdapter fills badgeView.
	 */
	private class CardViewHolder
	{
		LinearLayout container;
		ImageView icon, checkIcon;
		TextView nameText, dateText, sizeText, badgeView;
	}

	/**
	 * Search-result adapter: the query is lowercased once at construction, and getTimestamp
	 * reports when this adapter was created.
	 */
	public class FilterListAdapter extends ListAdapter
	{
		ArrayList items;
		final int mode;
		final boolean exactMatch;
		final String lowerQuery;
		long timestamp;

		public FilterListAdapter(ArrayList items, int mode, boolean exactMatch, String query)
		{
			this.items = items;
			this.mode = mode;
			this.exactMatch = exactMatch;
			this.lowerQuery = query.toLowerCase();
			this.timestamp = System.currentTimeMillis();
		}

		@Override
		public List getList()
		{
			return items;
		}

		public String getQuery()
		{
			return lowerQuery;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public int getCount()
		{
			return items.size();
		}

		public Object getItem(int position)
		{
			// Returns the position, not the element; callers must index getList() to reach the
			// ComicItem.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 5;
		}

		/**
		 * Mode 1 gives type 0 for fileType 0 or 6, otherwise 1. Mode 2 gives type 2 for fileType
		 * 0, 6 or 1, otherwise 3. Any other mode gives 0 or 4. Example: fileType 2 in mode 2 gives
		 * type 3 and card_item_2_a. The five results match getViewTypeCount, so recycled views
		 * always come from the same layout.
		 */
		public int getItemViewType(int position)
		{
			ComicItem item = (ComicItem) items.get(position);
			if(mode == 1) return item.type == 0 || item.type == 6 ? 0 : 1;
			else if(mode == 2) return item.type == 0 || item.type == 6 || item.type == 1 ? 2 : 3;
			else return item.type == 0 || item.type == 6 ? 0 : 4;
		}

		// Highlight for the part of the name that matches the query
		ForegroundColorSpan cyanSpan = new ForegroundColorSpan(Color.parseColor("#E91E63"));
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

		public View getView(int position, View view, ViewGroup parent)
		{
			CardViewHolder viewHolder;
			// A holder is built only for a newly inflated row; a recycled row brings its holder
			// from the list_tag.
			if (view == null)
			{
				viewHolder = new CardViewHolder();

				int viewType = getItemViewType(position);
				if(viewType == 0) view = getLayoutInflater().inflate(R.layout.card_item, parent, false);
				else if(viewType == 1)view = getLayoutInflater().inflate(R.layout.card_item_b, parent, false);
				else if(viewType == 2)view = getLayoutInflater().inflate(R.layout.card_item_1_a, parent, false);
				else if(viewType == 3)view = getLayoutInflater().inflate(R.layout.card_item_2_a, parent, false);
				else view = getLayoutInflater().inflate(R.layout.card_item_a, parent, false);

				viewHolder.icon = view.findViewById(R.id.fileIcon);
				viewHolder.checkIcon = view.findViewById(R.id.fileCheck);
				viewHolder.container = view.findViewById(R.id.fileIcons);
				viewHolder.nameText = view.findViewById(R.id.fileName);
				viewHolder.sizeText = view.findViewById(R.id.fileSize);
				viewHolder.dateText = view.findViewById(R.id.fileDate);

				// Only on Android 9 (API 28) is the icon switched to a software layer.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
					viewHolder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				view.setTag(R.id.list_tag, viewHolder);
			}
			else viewHolder = (CardViewHolder) view.getTag(R.id.list_tag);

			ComicItem item = (ComicItem) items.get(position);

			viewHolder.icon.setImageResource(item.iconRes);
			SpannableString spannableString = new SpannableString(item.fileName);
			// Lowercasing both sides makes the match case-insensitive, and only the first
			// occurrence is styled. Example: name "Batman Vol 2" with query "vol" gives index 7,
			// so both spans cover characters 7 to 10, exclusive.
			int index = item.fileName.toLowerCase().indexOf(lowerQuery);
			if(index >= 0)
			{
				spannableString.setSpan(cyanSpan, index, index + lowerQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(boldSpan, index, index + lowerQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			viewHolder.nameText.setText(spannableString);
			// In search results the size field shows the item's location rather than its size.
			viewHolder.sizeText.setText(item.category);
			viewHolder.dateText.setText(item.summary);

			// Thumbnails load only in modes other than 0 and only for fileType 2 or 4. The
			// fallback background color, keyed by item.timestamp, applies when the thumbnail file
			// is absent and the exactMatch/columnCount test passes.
			if(mode != 0)
			{
				if(item.type == 2 || item.type == 4)
				{
					imageLoader.displayImage(item.cachePath, viewHolder.checkIcon, bookmarkStore, imageOptions);
					if((!exactMatch
						|| columnCount == 2
						|| columnCount == 5
						|| columnCount == 3)
						&& !new File(item.cachePath).exists())
						viewHolder.checkIcon.setBackgroundColor(thumbColors.colorFor(item.id));
				}
			}

			// The icon carries both the row position and the item's timestamp for code that reads
			// its tags later.
			viewHolder.checkIcon.setTag(Integer.valueOf(position));
			viewHolder.checkIcon.setTag(R.id.folder_timestamp, item.id);
			viewHolder.sizeText.setVisibility(View.VISIBLE);
			// Visibility and background are reassigned on every bind because a recycled row still
			// holds the previous item's values.
			viewHolder.container.setVisibility(item.progressVisibility);
			view.setBackgroundResource(item.placeholderRes);
			view.setVisibility(item.visibility);

			// While selection mode is on, any running row animation is cleared.
			if (selectionMode)
				view.clearAnimation();

			return view;
		}
	}

	/**
	 * Main list adapter. It uses the same view-type mapping as FilterListAdapter, but mode 2
	 * inflates card_item_1 and card_item_2, and it shows size, badge and per-item enabled state.
	 */
	private class MixedListAdapter extends ListAdapter
	{
		ArrayList items;
		int mode;
		
		public MixedListAdapter(ArrayList items, int mode)
		{
			this.items = items;
			this.mode = mode;
		}

		@Override
		public List getList()
		{
			return items;
		}
		
		public int getCount()
		{
			return items.size();
		}
	
		public Object getItem(int position)
		{
			return position;
		}
	
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 5;
		}

		public int getItemViewType(int position)
		{
			ComicItem item = (ComicItem) items.get(position);
			if(mode == 1) return item.type == 0 || item.type == 6 ? 0 : 1;
			else if(mode == 2) return item.type == 0 || item.type == 6 || item.type == 1 ? 2 : 3;
			else return item.type == 0 || item.type == 6 ? 0 : 4;
		}
	
		@Override
		public boolean isEnabled(int position)
		{
			// A position outside the list is logged and treated as enabled instead of throwing.
			try
			{
				// exists is false only for the rows of types 1 and 5, so folders and books take taps.
				return ((ComicItem) items.get(position)).exists;
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			return true;
		}
	
		public View getView(int position, View view, ViewGroup parent)
		{
			CardViewHolder viewHolder;
			if (view == null)
			{
				viewHolder = new CardViewHolder();
				
				int viewType = getItemViewType(position);
				if(viewType == 0) view = getLayoutInflater().inflate(R.layout.card_item, parent, false);
				else if(viewType == 1) view = getLayoutInflater().inflate(R.layout.card_item_b, parent, false);
				else if(viewType == 2) view = getLayoutInflater().inflate(R.layout.card_item_1, parent, false);
				else if(viewType == 3) view = getLayoutInflater().inflate(R.layout.card_item_2, parent, false);
				else view = getLayoutInflater().inflate(R.layout.card_item_a, parent, false);
				
				
				viewHolder.icon = view.findViewById(R.id.fileIcon);
				viewHolder.checkIcon = view.findViewById(R.id.fileCheck);
				viewHolder.container = view.findViewById(R.id.fileIcons);
				viewHolder.nameText = view.findViewById(R.id.fileName);
				viewHolder.sizeText = view.findViewById(R.id.fileSize);
				viewHolder.dateText = view.findViewById(R.id.fileDate);
				viewHolder.badgeView = view.findViewById(R.id.fileBadge);
							
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
					viewHolder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				
				// Example: with a scrollbar size of 10, the left padding becomes 22. It is applied
				// only when a row is inflated, so recycled rows keep the padding from their
				// creation.
				if(scrollbarOnLeft && mode == 1)
				{
					if(listView != null)
					view.setPadding(listView.getScrollBarSize()*2+2, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
				view.setTag(R.id.list_tag, viewHolder);
			} 
			else viewHolder = (CardViewHolder) view.getTag(R.id.list_tag);
			
			ComicItem item = (ComicItem) items.get(position);
			
			viewHolder.icon.setImageResource(item.iconRes);
			viewHolder.nameText.setText(item.fileName);
			viewHolder.dateText.setText(item.summary);
			viewHolder.sizeText.setText(item.detailText);
			
			if(mode != 0)
			{
				// In mode 2 the thumbnail gets the shared itemLayoutParams on every bind.
				if(mode == 2) viewHolder.checkIcon.setLayoutParams(itemLayoutParams);
				if(item.type == 2 || item.type == 4)
				{
					imageLoader.displayImage(item.cachePath, viewHolder.checkIcon, bookmarkStore, imageOptions);
					// Here the fallback color depends on storageType 2, 5 or 3 rather than on the
					// search flags.
					if((item.source == 2
						|| item.source == 5
						|| item.source == 3)
						&& !new File(item.cachePath).exists())
					viewHolder.checkIcon.setBackgroundColor(thumbColors.colorFor(item.id));
				}

			}

			viewHolder.checkIcon.setTag(Integer.valueOf(position));
			// The badge is set on every bind, so every layout inflated above must contain
			// R.id.fileBadge.
			viewHolder.sizeText.setVisibility(item.menuVisibility);
			if(item.selected) viewHolder.badgeView.setVisibility(View.VISIBLE);
			else viewHolder.badgeView.setVisibility(View.GONE);
			viewHolder.container.setVisibility(item.progressVisibility);
			view.setBackgroundResource(item.placeholderRes);
			view.setVisibility(item.visibility);

			if (selectionMode)
				view.clearAnimation();

			return view;
		}
	}
	
	/**
	 * Renders Options entries from the list captured at construction. A null entry leaves a
	 * recycled row showing its previous content.
	 */
	private class FolderAdapter extends BaseAdapter
	{
		ArrayList items = allItems;
		
		public FolderAdapter()
		{
		}

		public int getCount()
		{
			return items.size();
		}
	
		public Object getItem(int position)
		{
			return position;
		}
	
		public long getItemId(int position)
		{
			return position;
		}
	
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				// No holder is used here; each bind looks up its five child views again.
				view = getLayoutInflater().inflate(R.layout.folder_item, parent, false);
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
					view.findViewById(R.id.directoryIcon).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			Options file = (Options) items.get(position);
			
			if(file != null)
			{
				ImageView icon = view.findViewById(R.id.directoryIcon);
				TextView locationText = view.findViewById(R.id.directoryLabel);
				TextView localLiveText = view.findViewById(R.id.folderBadge);
				TextView nameText = view.findViewById(R.id.directoryName);
				TextView sizeText = view.findViewById(R.id.directorySize);
						
				icon.setImageResource(file.flags);
				locationText.setText(file.label);
				// For pageIndex 2, 5 or 3, the protocol name is put on a line above lastError.
				if(file.pageIndex != 2
				&& file.pageIndex != 5
				&& file.pageIndex != 3)
					sizeText.setText(file.lastError);
				else sizeText.setText(FileUtils.getProtocolName(file.pageIndex) + "\n" + file.lastError);
				
				// The first row joins tag and query with exactly one slash. Example: tag "/sdcard"
				// or "/sdcard/" with query "Comics" both give "/sdcard/Comics". Other rows append
				// suffix only when it is not null.
				if (position == 0)
				{
					if (showThumbnails)
					{
						if (file.tag.endsWith("/")) nameText.setText(file.tag + file.query);
						else nameText.setText(file.tag + "/" + file.query);
					}
					else nameText.setText(file.tag);
				}
				else if (file.filter == null) nameText.setText(file.tag);
				else nameText.setText(file.tag + file.filter);
				
				// Badge stays visible for 8 seconds after the entry was refreshed
				if (System.currentTimeMillis() - file.cacheTime < 8000L)
					localLiveText.setVisibility(View.VISIBLE);
				else localLiveText.setVisibility(View.GONE);
				
				// Clears row animations while selection mode is on, as the other adapters do.
				if (selectionMode) view.clearAnimation();
				
			}
			return view;
		}
	}

    /*
     * Displays FileInfo records as list rows and grid cells inside an activity, and sends each row's
     * menu actions back into the activity's shared state. ComicListAdapter sorts records into three
     * row layouts using FileInfo.type and width. GridAdapter works out a thumbnail path, a
     * strike-through state and progress text for each record, and hands button clicks to a dialog or a
     * popup menu. Menu actions change checkedItems, favoriteItems and HistoryDao records, then refresh
     * adapters and counts in a fixed order. Both adapters read activity fields such as sortField,
     * actionMode and selectionMode while binding, so changes to them show only after the next
     * notifyDataSetChanged.
     */

    /**
     * Holds the state that the adapters and listeners read while binding and that row actions change;
     * the inner classes reach into these fields directly rather than receiving copies.
     */

    private int adapterType;


    /**
     * Caches the subviews of one inflated grid cell; it is stored as the view's tag so that
     * recycled views skip the findViewById calls.
     */
    private static class ItemViewHolder {
        TextView badgeText;
        TextView dateText;
        TextView detailText;
        TextView footerText;
        ImageView cover;
        ImageButton menuButton;
        ProgressBar progressBar;
        LinearLayout rowLayout;
        TextView sizeText;
        TextView subtitleText;
        TextView titleText;
    }

    RefCountedBatch pageLoader;
    boolean previousStretchMode = false;


    /**
     * Sorts FileInfo records into header, item and single-layout rows; each row type has its own
     * layout and its own set of filled RowHolder fields.
     */
    class ComicListAdapter extends BaseAdapter {
        // The row listeners (ItemMenuClickListener, ScrollToItemHandler) reach the list through it.
        final ListActivity activity = ListActivity.this;
        ArrayList items;
        int TYPE_HEADER = 0;
        int TYPE_ITEM = 1;
        int TYPE_FOOTER = 2;

        @Override
        public int getItemViewType(int position) {
            FileInfo item = (FileInfo) items.get(position);
            if (item.type == -1) {
                return TYPE_HEADER;
            }
            if (item.width == 2) {
                return TYPE_ITEM;
            }
            return TYPE_FOOTER;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        public ComicListAdapter(ArrayList items2) {
            items = items2;
        }

        @Override
        public boolean isEnabled(int position) {
            return ((FileInfo) items.get(position)).type != -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            RowHolder holder;
            // Inflation and the holder lookups happen only for new views, and the holder fields
            // that a layout lacks are set to null so later binding code can't touch views of
            // another layout.
            if (convertView == null) {
                holder = new RowHolder();
                int type = getItemViewType(position);
                if (type == TYPE_HEADER) {
                    view = getLayoutInflater().inflate(R.layout.item_header, parent, false);
                    holder.headerText = (TextView) view.findViewById(R.id.textView1);
                    holder.titleText = null;
                    holder.footerText = null;
                    holder.pageText = null;
                    holder.totalText = null;
                    holder.percentText = null;
                    holder.dateText = null;
                    holder.noteText = null;
                    holder.menuButton = null;
                } else if (type == TYPE_ITEM) {
                    view = getLayoutInflater().inflate(R.layout.item_file, parent, false);
                    holder.headerText = null;
                    holder.titleText = (TextView) view.findViewById(R.id.text1);
                    holder.footerText = null;
                    holder.pageText = (TextView) view.findViewById(R.id.progress);
                    holder.totalText = (TextView) view.findViewById(R.id.end);
                    holder.percentText = (TextView) view.findViewById(R.id.percent);
                    holder.dateText = (TextView) view.findViewById(R.id.date);
                    holder.noteText = (TextView) view.findViewById(R.id.item_memo);
                    holder.menuButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
                } else if (type == TYPE_FOOTER) {
                    view = getLayoutInflater().inflate(R.layout.item_single, parent, false);
                    holder.headerText = null;
                    holder.titleText = (TextView) view.findViewById(R.id.text1);
                    holder.footerText = (TextView) view.findViewById(R.id.text2);
                    holder.pageText = null;
                    holder.totalText = null;
                    holder.percentText = (TextView) view.findViewById(R.id.percent);
                    holder.dateText = (TextView) view.findViewById(R.id.date);
                    holder.noteText = (TextView) view.findViewById(R.id.item_memo);
                    holder.menuButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
                } else {
                    view = convertView;
                }
                view.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
                view = convertView;
            }
            final FileInfo item = (FileInfo) items.get(position);
            // The type is worked out again here because a recycled view skips the branch above,
            // but it still matches this position thanks to the per-type recycle pools.
            int type2 = getItemViewType(position);
            if (type2 == TYPE_HEADER) {
                holder.headerText.setText(item.title);
            } else if (type2 == TYPE_ITEM) {
                holder.titleText.setText(item.codec);
                // sampleRate is shown one-based: a stored 0 appears as page 1, with channels as
                // the total beside it.
                holder.pageText.setText(String.valueOf(item.sampleRate + 1));
                holder.totalText.setText(String.valueOf(item.channels));
                int percent = FileUtils.getProgressPercent(item.sampleRate, item.channels);
                holder.percentText.setText(percent + "%");
                holder.dateText.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(item.timestamp));
                holder.noteText.setText(item.extra3);
            } else if (type2 == TYPE_FOOTER) {
                holder.titleText.setText(null);
                holder.footerText.setText(item.title);
                holder.percentText.setText(null);
                holder.dateText.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(item.timestamp));
                holder.noteText.setText(item.extra3);
            }
            if (type2 == TYPE_ITEM || type2 == TYPE_FOOTER) {
                // The paint flags are read from percentText and applied to dateText; a missing
                // file at item.author swaps in a fixed flag value.
                int flag = holder.percentText.getPaintFlags();
                // strike through entries whose local file is gone
                if (item.height == 1 && !new File(item.author).exists()) {
                    flag = 1297;
                }
                holder.dateText.setPaintFlags(flag);
                // Empty or null codec and note text hide their views, so the row collapses rather
                // than showing a blank line.
                if (item.codec == null || item.codec.isEmpty()) {
                    holder.titleText.setVisibility(View.GONE);
                } else {
                    holder.titleText.setVisibility(View.VISIBLE);
                }
                if (item.extra3 == null || item.extra3.isEmpty()) {
                    holder.noteText.setVisibility(View.GONE);
                } else {
                    holder.noteText.setVisibility(View.VISIBLE);
                }
                // A new popup and listener are built on every bind, so a recycled row's button
                // always acts on the record now in that row, not the one it showed before.
                final PopupMenu popupMenu = new PopupMenu(ListActivity.this, holder.menuButton);
                popupMenu.getMenuInflater().inflate(R.menu.single_item, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new ItemMenuClickListener(this, item));
                holder.menuButton.setFocusable(false);
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.show();
                    }
                });
            }
            return view;
        }

        /**
         * One holder type serves all three layouts; which fields are non-null depends on the row
         * type picked when the view was inflated.
         */
        private class RowHolder {
            TextView dateText;
            TextView footerText;
            TextView headerText;
            ImageButton menuButton;
            TextView noteText;
            TextView pageText;
            TextView percentText;
            TextView titleText;
            TextView totalText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Counts the non-header rows by calling isEnabled on each one; for example, [header, item,
         * item, header, item] gives 3.
         */
        public int countEnabled() {
            int enabled = 0;
            for (int i = 0; i < getCount(); i++) {
                if (isEnabled(i)) {
                    enabled++;
                }
            }
            return enabled;
        }
    }

    /**
     * Binds FileInfo records to grid cells with a cover, title, size, date and progress, and
     * attaches a per-item menu button whose actions depend on item.width.
     */
    private class GridAdapter extends BaseAdapter {
        ArrayList items;

        public GridAdapter(ArrayList items2) {
            items = items2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String thumbPath;

            ItemViewHolder holder;
            View v;
            if (convertView == null) {
                holder = new ItemViewHolder();
                v = getLayoutInflater().inflate(R.layout.item_grid, parent, false);
                holder.cover = (ImageView) v.findViewById(R.id.cover);
                holder.menuButton = (ImageButton) v.findViewById(R.id.buttonMenu);
                holder.titleText = (TextView) v.findViewById(R.id.title);
                holder.subtitleText = (TextView) v.findViewById(R.id.subtitleText);
                holder.detailText = (TextView) v.findViewById(R.id.detailText);
                holder.dateText = (TextView) v.findViewById(R.id.dateText);
                holder.sizeText = (TextView) v.findViewById(R.id.fileSize);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.statusBar);
                holder.rowLayout = (LinearLayout) v.findViewById(R.id.layout1);
                holder.badgeText = (TextView) v.findViewById(R.id.indexBadge);
                holder.footerText = (TextView) v.findViewById(R.id.progressStatus);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
                v = convertView;
            }
            final FileInfo item = (FileInfo) items.get(position);
            // Storage paths and view parameters are rebuilt for every cell from the current
            // activity fields.
            StoragePaths ctx = new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this));
            ItemViewParams viewOpts = new ItemViewParams(sortField, itemListMode, showHidden, itemGridColumns, itemGridTextVisible, -1, -1);
            // Thumbnail path choice: width 2 uses ComicItem.getThumbPath, height 1 or 4 uses
            // resolveCachePath, and anything else joins the single-file directory with size and
            // title, such as size 1234 and title "a.zip" giving the directory plus "1234_a.zip".
            if (item.width == 2) {
                thumbPath = ComicItem.getThumbPath(ListActivity.this, item.size, ctx.storagePath, viewOpts.thumbSize);
            } else if (item.height == 1 || item.height == 4) {
                thumbPath = ComicItem.resolveCachePath(ListActivity.this, item.height, item.size, item.title, ctx.storagePath, viewOpts.thumbSize, item.author, item.thumbnail);
            } else {
                thumbPath = FileUtils.buildThumbnailDir(PathUtils.getSinglePath(ListActivity.this), item.url) + item.size + "_" + item.title;
            }
            // 0 and 4 are View.VISIBLE and View.INVISIBLE; a width-4 item that is not enabled
            // hides both the progress bar and its row while keeping their space.
            int progressVisibility = 0;
            if (item.width == 4 && !item.enabled) {
                progressVisibility = 4;
            }
            int flag = holder.detailText.getPaintFlags();
            // strike through entries whose file or folder is gone
            if ((item.height == 1 && !new File(item.author).exists()) || (item.height == 4 && !UriUtils.isDirectoryUri(ListActivity.this, Uri.parse(item.thumbnail)))) {
                flag = 1297;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(item.timestamp);
            holder.progressBar.setVisibility(progressVisibility);
            holder.rowLayout.setVisibility(progressVisibility);
            int percent = FileUtils.getProgressPercent(item.sampleRate, item.channels);
            // Width-4 titles put the folder name on the first line and the title on a second,
            // smaller line in the date colour. For url "/sdcard/Comics" and title "vol1.zip" the
            // text is "Comics\nvol1.zip", and the span runs from 7 to 15.
            if (item.width == 4) {
                String current = new File(item.url).getName();
                String selectedText = "\n" + item.title;
                SpannableString spanText = new SpannableString(current + selectedText);
                spanText.setSpan(new RelativeSizeSpan(0.88f), current.length() + 1, spanText.length(), 33);
                spanText.setSpan(new ForegroundColorSpan(holder.dateText.getTextColors().getDefaultColor()), current.length() + 1, spanText.length(), 33);
                holder.titleText.setText(spanText);
            } else {
                holder.titleText.setText(item.title);
            }
            holder.titleText.setPaintFlags(flag);
            // Only heights 2, 3 and 5 get a protocol label; other heights clear the subtitle so a
            // recycled cell doesn't keep an old label.
            if (item.height == 2 || item.height == 5 || item.height == 3) {
                holder.subtitleText.setText(FileUtils.getProtocolName(item.height));
            } else {
                holder.subtitleText.setText(null);
            }
            holder.detailText.setText(FileUtils.formatFileSize(ListActivity.this, item.size));
            // With the progress row hidden or no frames, the date goes in dateText and sizeText is
            // cleared; otherwise codec takes dateText and the date moves to sizeText.
            if (progressVisibility != 0 || item.frames <= 0) {
                holder.dateText.setText(date);
                holder.sizeText.setText(null);
            } else {
                holder.dateText.setText(item.codec);
                holder.sizeText.setText(date);
            }
            holder.progressBar.setProgress(percent);
            // Shows the one-based position over the total, so sampleRate 4 and channels 20 read
            // "5/20".
            holder.badgeText.setText((item.sampleRate + 1) + "/" + item.channels);
            holder.footerText.setText(percent + "%");
            holder.menuButton.setFocusable(false);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu;
                    if (item.width == 2) {
                        // The dialog reports its choice through this main-looper handler: what 0
                        // opens the FileInfo parcelled under "HistItem", 1 deletes, 2 locates, and
                        // any other value is ignored.
                        permissionHelper.showItemDialog(item, ListActivity.this, new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0:
                                        openItem((FileInfo) msg.getData().getParcelable("HistItem"));
                                        return;
                                    case 1:
                                        deleteItem();
                                        return;
                                    case 2:
                                        locateItem();
                                        return;
                                    default:
                                        return;
                                }
                            }
                        });
                    }
                    if (item.width == 4) {
                        popupMenu = new PopupMenu(ListActivity.this, v);
                        popupMenu.getMenuInflater().inflate(R.menu.exclude_item, popupMenu.getMenu());
                        String fileName = new File(item.url).getName();
                        // The default storage folder gets neither exclude option; otherwise an
                        // enabled item offers only "add" and a disabled one only "remove", each
                        // title formatted with the folder's name.
                        if (FileUtils.isDefaultStorageFolder(item.url)) {
                            popupMenu.getMenu().findItem(R.id.exclude_add).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exclude_remove).setVisible(false);
                        } else if (item.enabled) {
                            String title = String.format(ListActivity.this.getResources().getString(R.string.action_exclude_add), fileName);
                            popupMenu.getMenu().findItem(R.id.exclude_add).setTitle(title);
                            popupMenu.getMenu().findItem(R.id.exclude_remove).setVisible(false);
                        } else {
                            String title2 = String.format(ListActivity.this.getResources().getString(R.string.action_exclude_remove), fileName);
                            popupMenu.getMenu().findItem(R.id.exclude_add).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exclude_remove).setTitle(title2);
                        }
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The menu ids map to actions as written: exclude_detail deletes,
                                // exclude_remove re-enables, exclude_add disables and exclude_only
                                // locates.
                                switch (item.getItemId()) {
                                    case R.id.exclude_detail:
                                        deleteItem();
                                        return true;
                                    case R.id.exclude_remove:
                                        includeItem();
                                        return true;
                                    case R.id.exclude_add:
                                        excludeItem();
                                        return true;
                                    case R.id.exclude_only:
                                        locateItem();
                                        return true;
                                    default:
                                        return onMenuItemClick(item);
                                }
                            }
                        });
                        popupMenu.show();
                    }
                }

                // Clears history and reloads the item's directory; once the handler is called, the
                // first entry whose fileName equals item.title is selected, and with no match the
                // list position is left alone.
                private void locateItem() {
                    clearHistory();
                    reloadDirectory(item.height, item.url, item.duration, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            int pos = -1;
                            int i = 0;
                            while (true) {
                                if (i >= entries.size()) {
                                    break;
                                } else if (item.title.equals(((ComicItem) entries.get(i)).fileName)) {
                                    pos = i;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            if (pos >= 0) {
                                listView.setSelection(pos);
                            }
                        }
                    });
                }

                // excludeItem and includeItem flip enabled, update the url set, save the whole set
                // and then refresh, so the saved state always matches the in-memory flag.
                private void excludeItem() {
                    item.enabled = false;
                    checkedItems.add(item.url);
                    currentProfile.setHistSingle(checkedItems);
                    refreshFavorites();
                }

                private void includeItem() {
                    item.enabled = true;
                    checkedItems.remove(item.url);
                    currentProfile.setHistSingle(checkedItems);
                    refreshFavorites();
                }

                // Enabled items are deleted as a whole entry, others by size alone. The dao is
                // closed before the UI work begins, and the count is set only after favoriteItems
                // has shrunk.
                private void deleteItem() {
                    HistoryDao dbHelper = HistoryDao.getInstance(ListActivity.this, true);
                    if (item.enabled) {
                        dbHelper.deleteEntry(item);
                    } else {
                        dbHelper.deleteBySize(item.size);
                    }
                    dbHelper.close();
                    favoriteItems.remove(item);
                    refreshFavoriteEnabled();
                    gridAdapter.notifyDataSetChanged();
                    finishActionMode();
                    setCountText(countView2, favoriteItems.size(), -1);
                    restoreStoragePath();
                    folderAdapter.notifyDataSetChanged();
                    // Deleting the entry for the current path also calls expandSearchView.
                    if (item.url.equals(currentPath)) {
                        expandSearchView();
                    }
                }

                // Builds a ComicItem from the parcelled record using the current settings; the
                // outer item's width, not histItem's, picks between openItemAt and openItem.
                private void openItem(FileInfo histItem) {
                    ComicItem comicItem = new ComicItem(histItem, new ItemViewParams(sortField, itemListMode, showHidden, itemGridColumns, itemGridTextVisible, -1, -1), new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)), ListActivity.this);
                    if (item.width == 2) {
                        openItemAt(2, comicItem, position);
                    }
                    if (item.width == 4) {
                        ListActivity.this.openItem(0, comicItem, -1, true, null);
                    }
                }
            });
            imageLoader.displayImage(thumbPath, holder.cover, bookmarkStore, imageOptions);
            // Passes the path, cover view, bookmarkStore and shared options to displayImage; when
            // no file exists at thumbPath, the cover also gets a background colour from
            // thumbColors keyed on item.size.
            if (!new File(thumbPath).exists()) {
                holder.cover.setBackgroundColor(thumbColors.colorFor(item.size));
            }
            if (selectionMode) {
                v.clearAnimation();
            }
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            if (actionMode == null) {
                FileInfo item = (FileInfo) items.get(position);
                if (item.height == 1) {
                    return new File(item.author).exists();
                }
            }
            return true;
        }
    }
    /**
     * Accepts every drag action Android defines for DragEvent (1 started, 2 location, 3 drop, 4
     * ended, 5 entered, 6 exited) and rejects anything else; only start and end do work.
     */
    private class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // DragEvent actions: 1 started, 2 location, 3 drop, 4 ended, 5 entered, 6 exited.
            // Returning true for started keeps this view receiving the later events.
            switch (event.getAction()) {
                case 1:
                    animateCheckedItems();
                    return true;
                case 2:
                case 3:
                    break;
                case 4:
                    // Posting delays the adapter refresh until the current drag-ended dispatch has
                    // returned, instead of refreshing while the event is still being delivered.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            itemAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case 5:
                case 6:
                    return true;
                default:
                    return false;
            }
            return true;
        }
    }

    /*
     * Recursively walks a folder tree on one of five backends (local files as mode 1, SMB 2, FTP 3, a
     * document-based listing 4, WebDAV 5), collecting every entry whose name passes a query filter and
     * showing the matches in the activity's list. LoadTask.begin records the current backCount as its
     * generation and installs the adapter. loadInBackground then runs the matching scan method, which
     * sorts each directory's matches, turns them into FileMetadata and pushes directories and files
     * onto two separate queues. Each scanned directory posts a progress update that drains both queues
     * into the shared items list, directories ahead of files. Once backCount grows past the recorded
     * generation, scans, updates and completion all stop.
     */

    private ActivityResultLauncher mediaPermissionLauncher;
    /**
     * One search run. The kind codes written into FileMetadata (1 local, 2 SMB, 3 FTP, 4 document
     * listing, 5 WebDAV) match the mode values that loadInBackground dispatches on.
     */
    private class LoadTask extends TaskExecutor {
        /**
         * Stays 0 until begin runs, so if backCount is already positive, any generation check made
         * before begin shuts the task down.
         */
        int generation = 0;
        final int mode;
        final String title, path, filter;
        /**
         * Filled by the scan and emptied by populateList from the runnable that showProgress
         * posts; the concurrent queues let both sides work without extra locking.
         */
        final ConcurrentLinkedQueue dirs = new ConcurrentLinkedQueue();
        final ConcurrentLinkedQueue files = new ConcurrentLinkedQueue();
        final ArrayList items = new ArrayList();
        FtpClient ftpClient = null;
        String host = null;
        /**
         * nextIndex numbers image entries across the whole run, not per directory. insertPos marks
         * the end of the directory block at the front of items.
         */
        int nextIndex = 0, insertPos = 0;

        LoadTask(int i, int i2, String str, String str2, String str3) {
            super(i);
            this.mode = i2;
            this.title = str;
            this.path = str2;
            this.filter = str3;
        }

        /**
         * Builds the WebDAV entry. depth encodes the entry type: 0 for a directory (the same isDirectory()
         * test scanDav uses to route to the directory queue), 2 archive, 4 image, 6 anything else.
         */
        private FileMetadata davEntry(SmbFile entry) throws SmbException {
            FileMetadata fileMetadata = new FileMetadata();
            String name = entry.getName();
            int depth = 0;
            // Trims one trailing slash, so "vol1/" is stored as "vol1" and the archive and image
            // checks see the bare name.
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            fileMetadata.setName(name);
            fileMetadata.setPath(entry.getPath());
            fileMetadata.setMimeType(entry.getParent());
            fileMetadata.setChecksum(null);
            fileMetadata.setKind(5);
            fileMetadata.setHidden(entry.isFile());
            fileMetadata.setLastModified(entry.length());
            if (!entry.isDirectory()) {
                depth = FileUtils.isArchiveFile(name) ? 2 : FileUtils.isImageFile(name) ? 4 : 6;
            }
            fileMetadata.setDepth(depth);
            // Only images get a rank. If three images and a folder arrive in that order, the
            // images get ranks 0, 1 and 2 and the folder gets -1.
            if (depth == 4) {
                fileMetadata.setRank(this.nextIndex);
                this.nextIndex++;
            } else {
                fileMetadata.setRank(-1);
            }
            return fileMetadata;
        }

        /**
         * The path is built as the parent path plus "/" plus the name, so "/comics" and "a.zip"
         * give "/comics/a.zip". The parent path itself goes into the field set by setMimeType, as
         * localEntry does with File.getParent.
         */
        private FileMetadata ftpEntry(ItemChooser providedFile, FTPFile ftpEntry) {
            FileMetadata fileMetadata = new FileMetadata();
            String name = ftpEntry.getName();
            fileMetadata.setName(name);
            fileMetadata.setPath(providedFile.getPath() + "/" + name);
            fileMetadata.setMimeType(providedFile.getPath());
            fileMetadata.setChecksum(null);
            fileMetadata.setKind(3);
            fileMetadata.setHidden(ftpEntry.isFile());
            fileMetadata.setLastModified(ftpEntry.getSize());
            // A directory, detected by i() (the same test scanFtp uses for the directory queue),
            // gets depth 0; otherwise the name decides between 2, 4 and 6.
            int depth = ftpEntry.isDirectory() ? 0 : FileUtils.isArchiveFile(name) ? 2 : FileUtils.isImageFile(name) ? 4 : 6;
            fileMetadata.setDepth(depth);
            if (depth == 4) {
                fileMetadata.setRank(this.nextIndex);
                this.nextIndex++;
            } else {
                fileMetadata.setRank(-1);
            }
            return fileMetadata;
        }

        /**
         * Uses the string returned by getMimeType both as the stored name and for the archive and
         * image checks. The depth is 0 when isVisible() is true, matching the test scanMedia uses
         * to queue directories.
         */
        private FileMetadata mediaEntry(FileStatus mediaBoard2) {
            FileMetadata fileMetadata = new FileMetadata();
            String mimeType = mediaBoard2.getMimeType();
            fileMetadata.setName(mimeType);
            fileMetadata.setPath(mediaBoard2.getPath());
            fileMetadata.setMimeType(mediaBoard2.getParent());
            fileMetadata.setChecksum(mediaBoard2.getName());
            fileMetadata.setKind(4);
            fileMetadata.setHidden(mediaBoard2.isHidden());
            fileMetadata.setLastModified(mediaBoard2.getSize());
            int depth = mediaBoard2.isVisible() ? 0 : FileUtils.isArchiveFile(mimeType) ? 2 : FileUtils.isImageFile(mimeType) ? 4 : 6;
            fileMetadata.setDepth(depth);
            if (depth == 4) {
                fileMetadata.setRank(this.nextIndex);
                this.nextIndex++;
            } else {
                fileMetadata.setRank(-1);
            }
            return fileMetadata;
        }

        /**
         * Mirrors davEntry for SMB: trims a trailing slash and leaves depth 0 when G() is true,
         * which is the test scanSmb uses to queue directories.
         */
        private FileMetadata smbEntry(SmbFile document) throws SmbException {
            FileMetadata fileMetadata = new FileMetadata();
            String name = document.getName();
            int depth = 0;
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            fileMetadata.setName(name);
            fileMetadata.setPath(document.getPath());
            fileMetadata.setMimeType(document.getParent());
            fileMetadata.setChecksum(null);
            fileMetadata.setKind(2);
            fileMetadata.setHidden(document.isFile());
            fileMetadata.setLastModified(document.length());
            if (!document.isDirectory()) {
                depth = FileUtils.isArchiveFile(name) ? 2 : FileUtils.isImageFile(name) ? 4 : 6;
            }
            fileMetadata.setDepth(depth);
            if (depth == 4) {
                fileMetadata.setRank(this.nextIndex);
                this.nextIndex++;
            } else {
                fileMetadata.setRank(-1);
            }
            return fileMetadata;
        }

        /**
         * Classifies by File.isDirectory first, so a folder named "x.zip" still gets depth 0 and
         * no rank.
         */
        private FileMetadata localEntry(File file) {
            FileMetadata fileMetadata = new FileMetadata();
            fileMetadata.setName(file.getName());
            fileMetadata.setPath(file.getPath());
            fileMetadata.setMimeType(file.getParent());
            fileMetadata.setChecksum(null);
            fileMetadata.setKind(1);
            fileMetadata.setHidden(file.isFile());
            fileMetadata.setLastModified(file.length());
            String name = file.getName();
            int depth = file.isDirectory() ? 0 : FileUtils.isArchiveFile(name) ? 2 : FileUtils.isImageFile(name) ? 4 : 6;
            fileMetadata.setDepth(depth);
            // Only images get a running index
            if (depth == 4) {
                fileMetadata.setRank(this.nextIndex);
                this.nextIndex++;
            } else {
                fileMetadata.setRank(-1);
            }
            return fileMetadata;
        }

        /**
         * Depth-first: this directory's matches are queued and reported before any subdirectory is
         * visited. Recursion has no depth limit.
         */
        private void scanLocal(Queue queue, Queue queue2, String str, String str2) {
            // Checked on every directory, so a superseded search stops at its next directory
            // rather than finishing the tree.
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            File file = new File(str);
            if (file.exists() && file.isDirectory()) {
                // Only entries passing the query filter become list items. Subdirectories are then
                // re-listed separately below, so every folder is searched, including folders whose
                // own name does not match.
                File[] listFiles = file.listFiles(new FileFilter(str2));
                if (listFiles != null) {
                    Arrays.sort(listFiles, new FileQueryComparator(str2));
                    for (int i = 0; i < listFiles.length; i++) {
                        File file2 = listFiles[i];
                        if (file2.isDirectory()) {
                            queue.add(localEntry(file2));
                        } else {
                            queue2.add(localEntry(file2));
                        }
                    }
                    // Posted only when the listing succeeded. An unreadable directory posts
                    // nothing, and an empty match list posts a count of 0, which updates just the
                    // title.
                    showProgress(str, listFiles.length);
                }
                File[] listFiles2 = file.listFiles(new DirectoryFilter());
                if (listFiles2 != null) {
                    for (int i2 = 0; i2 < listFiles2.length; i2++) {
                        scanLocal(queue, queue2, listFiles2[i2].getPath(), str2);
                    }
                }
            }
        }

        /**
         * Relies on ftpClient and host having been set by loadInBackground before the first call.
         * Subdirectory paths are built by appending "/" and the child name to the current path.
         */
        private void scanFtp(Queue queue, Queue queue2, String str, String str2) throws IOException {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            ItemChooser providedFile = new ItemChooser(this.ftpClient, str);
            if (providedFile.isAccessible() && providedFile.isDirectory()) {
                FTPFile[] ftpFiles = this.ftpClient.listFiles(providedFile.getPath(), new FtpFilter(str2));
                if (ftpFiles != null) {
                    Arrays.sort(ftpFiles, new ItemQueryComparator(str2));
                    for (int i = 0; i < ftpFiles.length; i++) {
                        FTPFile ftpEntry = ftpFiles[i];
                        if (ftpEntry.isDirectory()) {
                            queue.add(ftpEntry(providedFile, ftpEntry));
                        } else {
                            queue2.add(ftpEntry(providedFile, ftpEntry));
                        }
                    }
                    showProgress("ftp://" + this.host + str, ftpFiles.length);
                }
                FTPFile[] ftpDirs = this.ftpClient.listFiles(providedFile.getPath(), new DirectoryFilter2());
                if (ftpDirs != null) {
                    for (int i2 = 0; i2 < ftpDirs.length; i2++) {
                        scanFtp(queue, queue2, str + "/" + ftpDirs[i2].getName(), str2);
                    }
                }
            }
        }

        /**
         * Children are fetched twice from UriUtils.listChildren: once for the query-matched
         * entries and once for the subdirectories to descend into.
         */
        private void scanMedia(Queue queue, Queue queue2, String str, String str2) {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            DocumentFile documentFileForFile = UriUtils.getDocumentFileForFile(ListActivity.this, new File(str));
            if (documentFileForFile.exists() && documentFileForFile.isDirectory()) {
                FileStatus[] listChildren = UriUtils.listChildren(ListActivity.this, str, documentFileForFile.getUri());
                FileStatus[] matching = new MediaFilter(str2).filter(listChildren);
                if (matching != null) {
                    Arrays.sort(matching, new FileItemQueryComparator(str2));
                    for (int i = 0; i < matching.length; i++) {
                        FileStatus mediaBoard2 = matching[i];
                        // isVisible() routes an entry to the directory queue here and gives it
                        // depth 0 in mediaEntry.
                        if (mediaBoard2.isVisible()) {
                            queue.add(mediaEntry(mediaBoard2));
                        } else {
                            queue2.add(mediaEntry(mediaBoard2));
                        }
                    }
                    showProgress(str, matching.length);
                }
                FileStatus[] listChildren2 = UriUtils.listChildren(ListActivity.this, str, documentFileForFile.getUri());
                FileStatus[] filterVisible = new VisiblePartFilter().filterVisible(listChildren2);
                if (filterVisible != null) {
                    for (int i2 = 0; i2 < filterVisible.length; i2++) {
                        scanMedia(queue, queue2, filterVisible[i2].getPath(), str2);
                    }
                }
            }
        }

        /**
         * Same walk as scanLocal, against SMB entries built with the shared SMB configuration;
         * child paths come from z().
         */
        private void scanSmb(Queue queue, Queue queue2, String str, String str2) throws SmbException, MalformedURLException {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            SmbFile document = new SmbFile(str, ListActivity.this.comicSource.getSmb1Context());
            if (document.exists() && document.isDirectory()) {
                SmbFile[] children = document.listFiles(new SmbFilter2(str2));
                if (children != null) {
                    // Arrays.sort on objects is stable, so after the second sort by query, entries
                    // that tie keep the order set by this first sort.
                    Arrays.sort(children, new DocumentComparator(ListActivity.this, 0));
                    Arrays.sort(children, new DocumentQueryComparator(str2));
                    for (int i = 0; i < children.length; i++) {
                        SmbFile child = children[i];
                        if (child.isDirectory()) {
                            queue.add(smbEntry(child));
                        } else {
                            queue2.add(smbEntry(child));
                        }
                    }
                    showProgress(str, children.length);
                }
                SmbFile[] subDirs = document.listFiles(new DocumentFilter());
                if (subDirs != null) {
                    for (int i2 = 0; i2 < subDirs.length; i2++) {
                        scanSmb(queue, queue2, subDirs[i2].getPath(), str2);
                    }
                }
            }
        }

        /**
         * WebDAV counterpart of scanSmb, including the two-pass stable sort; child paths come from
         * j().
         */
        private void scanDav(Queue queue, Queue queue2, String str, String str2) throws SmbException, MalformedURLException {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            SmbFile entry = new SmbFile(str, ListActivity.this.comicSource.getSmb2Context());
            if (entry.exists() && entry.isDirectory()) {
                SmbFile[] children = entry.listFiles(new SmbFilter2(str2));
                if (children != null) {
                    Arrays.sort(children, new EntryComparator(ListActivity.this, 0));
                    Arrays.sort(children, new EntryQueryComparator(str2));
                    for (int i = 0; i < children.length; i++) {
                        SmbFile child = children[i];
                        if (child.isDirectory()) {
                            queue.add(davEntry(child));
                        } else {
                            queue2.add(davEntry(child));
                        }
                    }
                    showProgress(str, children.length);
                }
                SmbFile[] subDirs = entry.listFiles(new EntryFilter());
                if (subDirs != null) {
                    for (int i2 = 0; i2 < subDirs.length; i2++) {
                        scanDav(queue, queue2, subDirs[i2].getPath(), str2);
                    }
                }
            }
        }

        /**
         * Runs on the main-thread side of showProgress. It drains everything queued so far, which
         * can include entries from directories scanned after the one that posted.
         */
        private void populateList() {
            int i;
            int i2 = (int) ListActivity.this.getResources().getDimension(R.dimen.grid_column_padding);
            int i3 = ListActivity.this.columnCount;
            // Picks the backend view option: code 2 reads the SMB setting, 5 the WebDAV setting, 3
            // the FTP setting, and 1 or any other value uses -1.
            if (i3 != 1) {
                if (i3 == 2) {
                    i = ListActivity.this.comicSource.getSmb1Host().sortOrder;
                } else if (i3 == 5) {
                    i = ListActivity.this.comicSource.getSmb2Host().sortOrder;
                } else {
                    i = i3 == 3 ? ListActivity.this.comicSource.getFtpHost().sortOrder : -1;
                }
            } else {
                i = -1;
            }
            ItemViewParams itemViewParams = new ItemViewParams(ListActivity.this.sortField, ListActivity.this.itemListMode, ListActivity.this.showHidden, ListActivity.this.itemGridColumns, ListActivity.this.itemGridTextVisible, i2, i);
            StoragePaths storagePaths = new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this));
            ListActivity listActivity = ListActivity.this;
            listActivity.chapterCount = listActivity.chapterCount + this.dirs.size() + this.files.size();
            // Directories are inserted at insertPos so they stay in one block ahead of all files.
            // With items [D1, F1] and insertPos 1, a batch with D2 and F2 gives [D1, D2, F1, F2].
            while (!this.dirs.isEmpty()) {
                ComicItem comicItem = new ComicItem((FileMetadata) this.dirs.poll(), true, ListActivity.this, itemViewParams, storagePaths);
                this.items.add(this.insertPos, comicItem);
                this.insertPos++;
            }
            while (!this.files.isEmpty()) {
                ComicItem comicItem2 = new ComicItem((FileMetadata) this.files.poll(), true, ListActivity.this, itemViewParams, storagePaths);
                this.items.add(comicItem2);
            }
            ListActivity listActivity2 = ListActivity.this;
            ListActivity.this.setCountText(listActivity2.countView, this.items.size(), R.string.chapter);
            ListActivity.this.itemAdapter.notifyDataSetChanged();
        }

        /**
         * Order matters: the count is shown, items is copied into entries (ArrayList.clone is
         * shallow, so the ComicItem objects are shared), and only then are stopScan and
         * onListLoaded called.
         */
        private void onLoadFinished() {
            ListActivity listActivity = ListActivity.this;
            listActivity.setCountText(listActivity.countView, this.items.size(), R.string.chapter);
            ListActivity.this.entries = (ArrayList) this.items.clone();
            ListActivity.this.clearScanQueue();
            ListActivity.this.onListLoaded();
        }

        /**
         * The condition holds only when columnCount is 3, so only FTP lets a setting turn previews
         * off; every other code keeps them on. A new adapter wraps the same items list the scan
         * fills, so later notifyDataSetChanged calls refresh it.
         */
        private void installAdapter(String str) {
            ListActivity listActivity = ListActivity.this;
            int i = listActivity.columnCount;
            boolean z = true;
            if (!(i == 1 || i == 2 || i == 5 || i != 3)) {
                z = listActivity.comicSource.getFtpHost().limit == 1;
            }
            ListActivity.this.chapterCount = 0;
            ListActivity listActivity2 = ListActivity.this;
            listActivity2.itemAdapter = new FilterListAdapter(this.items, listActivity2.itemListMode, z, str);
            ListActivity listActivity3 = ListActivity.this;
            listActivity3.listView.setAdapter(listActivity3.itemAdapter);
        }

        @Override
        public void onComplete() {
            if (this.generation >= ListActivity.this.backCount) {
                int i = this.mode;
                if (i == 1) {
                    ListActivity.this.titleView.setText(ListActivity.this.currentPath);
                } else if (i == 2) {
                    ListActivity.this.titleView.setText(ListActivity.this.currentPath);
                } else if (i == 5) {
                    ListActivity.this.titleView.setText(ListActivity.this.currentPath);
                } else if (i == 3) {
                    ListActivity.this.titleView.setText("ftp://" + this.host + ListActivity.this.currentPath);
                } else if (i == 4) {
                    ListActivity.this.titleView.setText(ListActivity.this.currentPath);
                }
                onLoadFinished();
            }
        }

        /**
         * The callback argument is not used; the work is queued through addPending and runs
         * loadInBackground.
         */
        public void startLoading(Callback callback) {
            addPending(new Runnable() {
                @Override
                public void run() {
                    LoadTask.this.loadInBackground();
                }
            });
        }

        /**
         * Hands the directory name and match count to the main side through postToMain; the
         * parameters are final because the anonymous Runnable captures them.
         */
        protected void showProgress(final String str, final int i) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    LoadTask.this.updateProgress(str, i);
                }
            });
        }

        /**
         * Rechecks the generation because the posted update can run after a newer search has
         * started.
         */
        protected void updateProgress(String str, int i) {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            ListActivity.this.titleView.setText(str);
            if (i > 0) {
                populateList();
            }
        }

        /**
         * Must run before the scan so generation matches backCount. It installs the adapter and
         * keeps the same items list as searchState.
         */
        public void begin() {
            this.generation = ListActivity.this.backCount;
            installAdapter(this.filter);
            ListActivity listActivity = ListActivity.this;
            listActivity.searchState = new RefCountedBatch(this.filter, this.title, this.path, this.items);
        }

        /**
         * Dispatches on mode. A failure inside a scan is printed and swallowed, so whatever was
         * queued before it stays and the task still completes. FTP connects first so that
         * ftpClient and host exist before scanFtp runs.
         */
        protected void loadInBackground() {
            int i = this.mode;
            if (i == 1) {
                scanLocal(this.dirs, this.files, this.path, this.filter);
            } else if (i == 2) {
                try {
                    scanSmb(this.dirs, this.files, this.path, this.filter);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (SmbException e2) {
                    e2.printStackTrace();
                }
            } else if (i == 5) {
                try {
                    scanDav(this.dirs, this.files, this.path, this.filter);
                } catch (MalformedURLException e3) {
                    e3.printStackTrace();
                } catch (SmbException e4) {
                    e4.printStackTrace();
                }
            } else if (i == 3) {
                // The scan holds the shared FTP session, as the list's cover scan does.
                synchronized (ListActivity.this.comicSource.getFtpClient()) {
                    ListActivity.this.comicSource.resetSession();
                    this.ftpClient = ListActivity.this.comicSource.getFtpClient();
                    this.host = this.ftpClient.getRemoteAddress().getHostName();
                    try {
                        scanFtp(this.dirs, this.files, this.path, this.filter);
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
            } else if (i == 4) {
                scanMedia(this.dirs, this.files, this.path, this.filter);
            }
        }
    }

    /*
     * This activity shows one of four list kinds, chosen by listType, and ActionModeCallback runs a
     * multi-select action mode over the list that matches it. When the mode starts, listType is copied
     * into selectionType, that kind's menu is inflated, and a custom view is installed whose button
     * toggles select-all and shows a checked/total count. Each delete action first needs at least one
     * checked row. It then shows a dialog from permissionHelper with a main-looper Handler, which
     * reads the checked positions, removes the records through a DAO and refreshes the views. Two drag
     * shadow builders draw a dragged view at a reduced size.
     */


    public class ActionModeCallback implements ActionMode.Callback {
        Button actionButton;
        /**
         * Copied from listType when the mode is created, so the button, the title and the final
         * setSelectionMode call keep addressing the list the mode started with.
         */
        int selectionType;

        /**
         * The click listener is attached first, then updateTitle(true) clears earlier choices and
         * writes the first count, and only then is the view handed to the action mode.
         */
        public void initCustomView(ActionMode actionMode) {
            View toolbar = View.inflate(ListActivity.this, 2131492928, null);
            actionButton = toolbar.findViewById(2131296660);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the loadingTask drawer is open, so no selection
                    // changes happen behind it.
                    if (loadingTask != null && loadingTask.isDrawerOpen()) {
                        return;
                    }
                    if (selectionType == 0) {
                        selectPages();
                    } else if (selectionType == 1) {
                        selectChapters();
                    } else if (selectionType == 2) {
                        selectFiles();
                    } else if (selectionType == 3) {
                        selectItems();
                    }
                    // The title is refreshed without clearing, so the checks just made stay in
                    // place.
                    updateTitle(false);
                }
            });
            updateTitle(true);
            actionMode.setCustomView(toolbar);
        }

        /**
         * Builds "checked/total label", for example 3 of 10 folder rows checked gives "3/10 " plus
         * the resource string. clearChoices always acts on listView, whatever selectionType is.
         */
        public void updateTitle(boolean clearListSelection) {
            if (clearListSelection) {
                listView.clearChoices();
            }
            String titleString = null;
            if (selectionType == 0) {
                titleString = folderList.getCheckedItemCount() + "/" + folderAdapter.getCount()
                        + " " + getResources().getString(2131886116);
            } else if (selectionType == 1) {
                titleString = listView.getCheckedItemCount() + "/" + chapterCount + " "
                        + getResources().getString(2131886116);
            } else if (selectionType == 2) {
                titleString = fileList.getCheckedItemCount() + "/" + gridAdapter.getCount()
                        + " " + getResources().getString(2131886116);
            } else if (selectionType == 3) {
                // Uses countEnabled as the total, because selectItems can only check enabled rows.
                titleString = detailList.getCheckedItemCount() + "/" + detailAdapter.countEnabled() + " "
                        + getResources().getString(2131886116);
            }
            actionButton.setText(titleString);
        }

        /**
         * Toggles chapter checks. With 5 entries of which 4 exist, 4 checked unchecks those four,
         * while 2 checked checks all four. Rows whose exists flag is false are never touched.
         */
        public void selectChapters() {
            int selectedCount = listView.getCheckedItemCount();
            int existingCount = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (((ComicItem) entries.get(i)).exists) {
                    existingCount++;
                }
            }
            if (selectedCount == existingCount) {
                for (int i = 0; i < entries.size(); i++) {
                    if (((ComicItem) entries.get(i)).exists) {
                        listView.setItemChecked(i, false);
                    }
                }
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    if (((ComicItem) entries.get(i)).exists) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }

        /**
         * Select-all toggle: if every row in the grid is checked, all are cleared; otherwise all
         * are checked.
         */
        public void selectFiles() {
            int selectedCount = fileList.getCheckedItemCount();
            int totalCount = gridAdapter.getCount();
            if (selectedCount == totalCount) {
                for (int i = 0; i < totalCount; i++) {
                    fileList.setItemChecked(i, false);
                }
            } else {
                for (int i = 0; i < totalCount; i++) {
                    fileList.setItemChecked(i, true);
                }
            }
        }

        /**
         * Same toggle as selectFiles, applied to folderList and folderAdapter.
         */
        public void selectPages() {
            int checkedCount = folderList.getCheckedItemCount();
            int itemCount = folderAdapter.getCount();
            if (checkedCount == itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    folderList.setItemChecked(i, false);
                }
            } else {
                for (int i = 0; i < itemCount; i++) {
                    folderList.setItemChecked(i, true);
                }
            }

        }

        /**
         * The comparison is against the enabled count, not getCount, and the loops skip disabled
         * rows. A list with some disabled rows can still reach the fully checked state this way.
         */
        public void selectItems() {
            int checkedCount = detailList.getCheckedItemCount();
            int enabledCount = detailAdapter.countEnabled();
            int totalCount = detailAdapter.getCount();
            if (checkedCount == enabledCount) {
                for (int i = 0; i < totalCount; i++) {
                    if (detailAdapter.isEnabled(i)) {
                        detailList.setItemChecked(i, false);
                    }
                }
            } else {
                for (int i = 0; i < totalCount; i++) {
                    if (detailAdapter.isEnabled(i)) {
                        detailList.setItemChecked(i, true);
                    }
                }
            }

        }

        /**
         * For every delete action, an empty selection shows a toast and returns true without
         * opening a dialog. Unknown item ids return false so other handlers can take them.
         */
        @Override
        public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
            switch (arg1.getItemId()) {
                case 2131296792:
                    if (folderList.getCheckedItemCount() == 0) {
                        Toast.makeText(ListActivity.this, 2131886318, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    permissionHelper.showDeleteHostsDialog(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            SparseBooleanArray folders = folderList.getCheckedItemPositions();
                            HashSet selectedItems = new HashSet();
                            for (int i = 0; i < folders.size(); i++) {
                                if (folders.valueAt(i)) {
                                    // If position 0 is among the checked rows, currentProfile is
                                    // reset before its host is deleted.
                                    if (folders.keyAt(i) == 0) {
                                        currentProfile.clearMenuRecentPath();
                                    }
                                    // A HashSet collects the hosts, so each Options object appears
                                    // at most once in the array passed to deleteHosts.
                                    selectedItems.add((Options) allItems.get(folders.keyAt(i)));
                                }
                            }
                            Options[] hosts = ((Options[]) selectedItems.toArray(new Options[selectedItems.size()]));
                            HostConnectionDao store = HostConnectionDao.open(ListActivity.this, true);
                            store.deleteHosts(hosts);
                            store.close();
                            // The list is reloaded only after the store is closed, so it reflects
                            // the deletion.
                            loadByType(listType, null, false, false, false);
                        }
                    });
                    break;
                case 2131296790:
                    if (fileList.getCheckedItemCount() == 0) {
                        Toast.makeText(ListActivity.this, 2131886318, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    permissionHelper.showDeleteHistoryDialog(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            SparseBooleanArray favorites = fileList.getCheckedItemPositions();
                            ArrayList items = new ArrayList();
                            boolean exists = false;
                            for (int i = 0; i < favorites.size(); i++) {
                                if (favorites.valueAt(i)) {
                                    FileInfo item = (FileInfo) favoriteItems.get(favorites.keyAt(i));
                                    items.add(item);
                                    // The path check runs only when a path is open; it compares
                                    // the start of item.author with currentPath.
                                    if (currentPath != null) {
                                        if (item.author.startsWith(currentPath)) {
                                            exists = true;
                                        }
                                    }
                                }
                            }

                            HistoryDao library = HistoryDao.getInstance(ListActivity.this, true);
                            for (int i = 0; i < items.size(); i++) {
                                FileInfo item = (FileInfo) items.get(i);
                                // Enabled entries are deleted as whole entries; the others are
                                // deleted by their size value.
                                if (item.enabled) {
                                    library.deleteEntry(item);
                                } else {
                                    library.deleteBySize(item.size);
                                }
                            }
                            library.close();

                            // The rows are removed from favoriteItems before updateFileList and
                            // notifyDataSetChanged, so the grid no longer shows them.
                            favoriteItems.removeAll(items);
                            refreshFavoriteEnabled();
                            gridAdapter.notifyDataSetChanged();
                            finishActionMode();

                            // The count view is updated after finishActionMode, using the list
                            // size once the rows are removed.
                            setCountText(countView2, favoriteItems.size(), -1);
                            restoreStoragePath();
                            folderAdapter.notifyDataSetChanged();
                            // a removed entry lay under the path that is open now
                            if (exists) {
                                resetCurrentPath();
                            }
                        }
                    });
                    break;
                case 2131296795:
                    if (detailList.getCheckedItemCount() == 0) {
                        Toast.makeText(ListActivity.this, 2131886318, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    permissionHelper.showDeleteBookmarksDialog(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            SparseBooleanArray bookmarks = detailList.getCheckedItemPositions();
                            ArrayList items = new ArrayList();
                            long[] ids = new long[bookmarks.size()];
                            for (int i = 0; i < bookmarks.size(); i++) {
                                if (bookmarks.valueAt(i)) {
                                    ids[i] = ((FileInfo) albumItems.get(bookmarks.keyAt(i))).type;
                                    items.add((FileInfo) albumItems.get(bookmarks.keyAt(i)));
                                }
                            }
                            // The records are deleted from storage before albumItems is changed,
                            // and the list is then refreshed and the mode closed.
                            BookmarkDao store = BookmarkDao.open(ListActivity.this, true);
                            store.deleteBookmarks(ids);
                            store.close();
                            albumItems.removeAll(items);
                            buildFileList();
                            finishActionMode();
                        }
                    });
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
            // The snapshot is taken before the custom view is built, because initCustomView and
            // updateTitle read selectionType.
            selectionType = listType;
            if (listType == 0) {
                getMenuInflater().inflate(2131623944, arg1);
            } else if (listType == 1) {
                // chapter selection has no menu
            } else if (listType == 2) {
                getMenuInflater().inflate(2131623942, arg1);
            } else if (listType == 3) {
                getMenuInflater().inflate(2131623948, arg1);
            }
            initCustomView(arg0);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
            // Leaves selection mode for the list the mode was started on, not for whatever
            // listType now holds.
            setSelectionMode(false, selectionType);
            actionMode = null;
            if (loadingTask != null) {
                loadingTask.closeDrawer();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            // Returning false reports that the menu was not changed, so it keeps the items
            // inflated in onCreateActionMode.
            return false;
        }
    }

    /**
     * The result launchers are registered here, in onCreate, since AndroidX accepts them only
     * before the activity is STARTED; the shared image loader is set up with them.
     */
    private void initSettings() {
        registerActivityLaunchers();
        initImageLoader();
    }

    /**
     * A saved location starts the pager on the file list (page 1), whose page reopens it through
     * openRecentEntry; without one the folders page comes first.
     */
    private void loadStartupOptions() {
        currentTab = listType = fileInfo != null ? 1 : 0;
    }

    /**
     * Looks up the views outside the pager pages (the two bottom panels; the side panel found in
     * onCreate is the slide panel that holds detailPanel, and the drawers' overlays are the panels
     * that opening them shows) and installs the list callbacks; runs after setContentView and
     * before the pager is built.
     */
    private void bindViews() {
        slidePanel = sidePanel;
        slideOverlay = slidePanel;
        bottomPanel = (FrameLayout) findViewById(R.id.bottom_panel);
        selectionPanel = (FrameLayout) findViewById(R.id.selection_panel);
        // The file list's bottom bars (edit, view, sort, new folder; during a selection select,
        // move/copy and close), and the right drawer that holds the move/copy destination list.
        editButton = findViewById(R.id.edit_button);
        viewModeButton = findViewById(R.id.view_mode_button);
        sortButton = findViewById(R.id.sort_button);
        newFolderButton = findViewById(R.id.new_folder_button);
        selectButton = findViewById(R.id.select_button);
        transferButton = findViewById(R.id.transfer_button);
        closeButton = findViewById(R.id.close_button);
        buttonBar = findViewById(R.id.button_bar);
        transferLayout = bottomBar;
        overlayView = transferLayout;
        initActionCallbacks();
    }

    /**
     * Buttons of the file list page: back leaves the folder, the bookmark button adds the current
     * folder to the favourites, the menu button opens the options menu and cancel ends the
     * selection.
     */
    private void bindPagerButtons() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.addToFavorites();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOptionsMenu();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActionMode();
            }
        });
    }

    /**
     * The side panel stays INVISIBLE until it is first used; it is shown, and the drawer in it
     * opens or closes.
     */
    private void toggleDetailPanel() {
        slidePanel.setVisibility(View.VISIBLE);
        if (detailPanel.isDrawerOpen()) {
            detailPanel.closeDrawer();
        } else if (!detailPanel.drawerLayout.isLaidOut()) {
            // The first open makes the panel's fragment; a drawer opened before its first layout
            // reports no open, so it opens once laid out.
            detailPanel.drawerLayout.post(detailPanel::openDrawer);
        } else {
            detailPanel.openDrawer();
        }
    }

    /**
     * Shows the saved servers: the folders list, where they follow the storage roots, is rebuilt
     * and scrolled to its last row.
     */
    private void showServerList() {
        buildRootList();
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
        folderList.setSelection(allItems.size() - 1);
    }

    /**
     * Storage access was just granted: the roots and the start folder are listed again.
     */
    private void onStorageAccessGranted() {
        buildRootList();
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
        loadDirectory(rootPath, true, false, false, null);
    }

    /**
     * The open folder lay under a removed entry: the list goes back to the storage root.
     */
    private void resetCurrentPath() {
        currentPath = null;
        loadDirectory(rootPath, true, false, false, null);
    }

    /**
     * A search scan has finished: the progress bar goes and the rows it added are drawn.
     */
    private void onListLoaded() {
        loadingBar.setVisibility(View.GONE);
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a container at its saved page.
     */
    private void openItemAt(int type, ComicItem item, int position) {
        openItem(type, item, position, true, null);
    }

    private void resetScroll() {
        listView.setSelection(0);
    }

    /**
     * The title row of the file list shows only when showThumbnails2 is set, as the page builds
     * it.
     */
    private void updateHeader() {
        titleView.setVisibility(showThumbnails2 ? View.VISIBLE : View.GONE);
    }

    /**
     * The empty layout shows only while the list has no entries.
     */
    private void refreshViews() {
        emptyLayout.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a count, followed by the text textId names unless it is -1.
     */
    void setCountText(TextView view, int count, int textId) {
        if (view == null) {
            return;
        }
        view.setText(textId == -1 ? String.valueOf(count) : count + " " + getString(textId));
    }

    /**
     * The slide panel, shown while the slide drawer is open; the drawer hides it again when it
     * closes, so the list takes the touches.
     */
    View slideOverlay;

    /**
     * The move/copy drawer's panel (transferLayout), which the transfer button shows; the drawer
     * hides it again when it closes.
     */
    View overlayView;

    /**
     * The slide drawer opened: its panel shows, and the content shrinks around its
     * right edge by the drawer's inset, as onConfigurationChanged does.
     */
    void onSlideDrawerOpened(SlideListFragment panel) {
        slideOverlay.setVisibility(View.VISIBLE);
        float width = FileUtils.getWindowWidth(this);
        contentLayout.setPivotX(width);
        contentLayout.setScaleX((width - panel.drawerInset) / width);
    }

    /**
     * The slide drawer closed: the content gets its full width back.
     */
    void onSlideDrawerClosed(SlideListFragment panel) {
        contentLayout.setScaleX(1.0F);
    }

    /**
     * The search was dropped: the progress of its scan is hidden and the unfiltered list's count
     * comes back.
     */
    void resetSearchView() {
        loadingBar.setVisibility(View.GONE);
        setCountText(countView, entries.size(), R.string.all_manga_list);
    }

    /**
     * Base of the file list's adapters (plain listings and search results): a BaseAdapter that
     * also hands out the list it draws, so a tap can index the row the adapter shows.
     */
    abstract static class ListAdapter extends BaseAdapter {
        public abstract List getList();
    }

    /**
     * A main-looper Handler that the search box hands its queries to; scheduleSearch posts the
     * query as a delayed message, so a newer query can replace one still waiting.
     */
    abstract static class DelayedHandler extends Handler {
        DelayedHandler(Looper looper) {
            super(looper);
        }

        abstract void scheduleSearch(long delay, String word);
    }

    /**
     * A location to reopen: the path, its source type (1 local, 2 and 5 remote shares, 3 FTP, 4
     * local media), the list position to scroll to and the saved host's key. onCreate builds one
     * from the saved instance state and page 1 opens it once through openRecentEntry.
     */
    static class RecentEntry {
        private final String path;
        private final int type;
        private final int position;
        private final int id;

        RecentEntry(String path, int type, int position, int id) {
            this.path = path;
            this.type = type;
            this.position = position;
            this.id = id;
        }

        String getPath() {
            return path;
        }

        int getType() {
            return type;
        }

        int getPosition() {
            return position;
        }

        int getId() {
            return id;
        }
    }
}
