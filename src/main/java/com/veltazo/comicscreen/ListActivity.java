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

import ads.AdBannerHelper;

import adapter.ListAdapter;

import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import data.ItemRecord;
import app.prefs.SettingsStore;

import image.ImageCache;
import image.ImageLoader;

import model.BookmarkStore;
import app.prefs2.FileMetadata;
import model.ItemEntry;
import model.SearchState;
import app.prefs2.StorageConstants;
import model.StorageEntry;

import scroll.ImageScrollListener;

import app.prefs2.FileInfo;
import app.reader.PageCache;

import app.sort.ColorPalette;
import app.sort.ImageLoadListener;
import app.sort.ItemViewParams;

import app.archive.ColorPickerDialog;
import app.archive.FileBrowser;
import util.FileUtils;
import app.archive.FlagSet;
import app.archive.HistoryDao;
import app.archive.HostConnectionDao;
import util.ResultFlags;
import app.archive.ScreenUtils;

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
    private PageCache appManager;
    private int iconResId;
    FileInfo fileInfo;
    LinearLayout.LayoutParams itemLayoutParams;
    private int secondaryIconResId;
    private FirebaseAnalytics analytics;
    Toolbar toolbar;
    private BroadcastReceiver mediaReceiver;
    LoadingProgressBar loadingBar;
    ActionMode actionMode;
    private BroadcastReceiver fcmReceiver;
    int listType;
    ActionModeCallback selectionCallback;
    ActivityResultLauncher launcher;
    int hostKey;
    private ActivityResultLauncher permissionLauncher;
    int columnCount;
    private ActivityResultLauncher chkLauncher;
    String rootPath;
    private ActivityResultLauncher manageStorageLauncher;
    public String currentPath;
    private ActivityResultLauncher writePermissionLauncher;
    String hostName;
    private AdBannerHelper autoRefreshA;
    String currentTitle;
    private AdBannerHelper autoRefreshB;
    LinearLayout headerPanel;
    public SlideListFragment detailPanel;
    LinearLayout bottomBar;
    BrowserFragment loadingTask;
    LinearLayout emptyLayout;
    LinearLayout statusPanel;
    ImageCache imageCache;
    ListViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    ScanTask pagerController;
    LinearLayout footerPanel;
    TextView titleView;
    private int columns;
    FrameLayout adContainer;
    private boolean showThumbnails2;
    FrameLayout contentContainer;
    private boolean compactLayout;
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
    AbsListView folderList;
    ItemAdapter folderAdapter;
    SettingsStore currentProfile;
    AbsListView listView;
    ListAdapter itemAdapter;
    ListCallbacks callbacks;
    AbsListView fileList;
    GridAdapter gridAdapter;
    /**
     * A non-null value means a search is active: row taps then go through navigateHistory instead
     * of openByType, and the settings launcher clears toolbar focus first.
     */
    SearchState searchState;
    Menu optionsMenu;
    ListView detailList;
    MenuItem.OnActionExpandListener expandListener;
    ComicListAdapter detailAdapter;
    MenuItem.OnActionExpandListener searchExpandListener;
    BookmarkStore bookmarkStore;
    Set checkedItems;
    private int retryCount;

    ArrayList allItems = new ArrayList<>();
    /**
     * Indexed by list position when a drag starts, and scanned by fileName when the "go to"
     * snackbar action scrolls to a search hit.
     */
    ArrayList entries = new ArrayList<>();
    /**
     * Refilled in place by refreshFavorites, so a GridAdapter already built on this list only
     * needs notifyDataSetChanged to show the new rows.
     */
    ArrayList favoriteItems = new ArrayList<>();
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
     */
    int loadCount = 0;
    int chapterCount = 0;
    int backCount = 0;
    /**
     * When true, a row tap only updates the selection and a long press adds the row to the checked
     * set instead of starting a new action mode.
     */
    boolean selectionMode = false;
    ImageLoader imageLoader = null;
    final ImageLoadListener imageListener = new ImageLoadListener();
    int currentPage = 0;
    boolean showThumbnails = true;
    boolean showFolders = true;
    boolean ascending = true;
    boolean isLoading = false;
    int sortField = 0;
    int columnCount2 = 0;
    boolean showHidden = false;
    int columnCount3 = 0;
    public int columnCount4 = 3;
    boolean showHidden2 = false;
    boolean adsEnabled = false;
    int highlightColor = Color.parseColor("#99BBBBBB");
    FileBrowser fileOps = new FileBrowser();
    ColorPickerDialog permissionHelper = new ColorPickerDialog();
    MessageHandler messageHandler = new MessageHandler();
    ColorPalette bookmarkStore2 = new ColorPalette();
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
     * Receives list events: counts, renames, deletes, moves, opened and started items, cleared
     * lists and page changes, with positions, paths and ItemRecord values as arguments.
     */
    public interface ListCallbacks {
        void addToFavorites();
        void onCountChanged(int count);
        void onEntryRenamed(String path, String newName);
        void onItemDeleted(ItemRecord item);
        void onItemMoved(int position, String newPath);
        void onItemOpened(ItemRecord item);
        void onItemStarted(int type, String path, int position);
        void onListCleared();
        void onPageChanged(int columnCount);
    }

    /**
     * Drag shadow sized so the dragged row appears 80 dp tall whatever its real height; used when
     * columnCount2 is 2.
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
     * Drag shadow drawn at half the row's size, used whenever columnCount2 is not 2.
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
     * Accepts every drag action Android defines for DragEvent (1 started, 2 location, 3 drop, 4
     * ended, 5 entered, 6 exited) and rejects anything else; only start and end do work.
     */
    private class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            switch (dragEvent.getAction()) {
                case 1:
                    ListActivity.this.onDragStarted();
                    return true;
                case 2:
                case 3:
                    return true;
                case 4:
                    // Posting defers the refresh until the drag dispatch has returned, so the
                    // adapter rebinds its rows after the drag ends, including the row that was
                    // hidden when the drag began.
                    ListActivity.this.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            ListActivity.this.itemAdapter.notifyDataSetChanged();
                        }
                    });
                    return true;
                case 5:
                case 6:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Returns the first HistoryDao row for the given parent path whose stored values match any of
     * the given numbers, or null; an empty array returns null without opening the database.
     */
    private ItemEntry findFirstMatch(String filePath, long[] fileIds) {
        if (fileIds.length == 0) {
            return null;
        }
        // The DAO handle is opened for this single query and closed before the result is used, so
        // callers never hold it.
        HistoryDao historyDao = HistoryDao.getInstance(this, false);
        ItemEntry[] entries = historyDao.getByParentPathAndSizes(filePath, fileIds);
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
            fileIds[i] = ((FileMetadata) fileList.get(i)).lastModified;
        }
        ItemEntry dbItem = findFirstMatch(currentPath, fileIds);
        if (dbItem != null) {
            bookmarkButton.setImageResource(iconResId);
        } else {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
        }
        // The matched row's fileSize is the result; -1 means no match, which also covers an empty
        // file list.
        return dbItem != null ? dbItem.fileSize : -1;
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
            FileUtils.requestStorageAccess(this, permissionLauncher, manageStorageLauncher, writePermissionLauncher);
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
                columnCount2,
                this.showHidden,
                columnCount4,
                showHidden2,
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
        transaction.n(R.id.main_container, this.loadingTask);
        transaction.g();
        this.getSupportFragmentManager().e0();
    }

    /**
     * Creates the five result launchers; loadDirectory passes the last three to
     * FileUtils.requestStorageAccess, so they must exist before any directory load.
     */
    private void registerActivityLaunchers() {
        this.launcher = registerForActivityResult(new d.d_2(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                handleResult((ActivityResult) obj);
            }

            public void handleResult(ActivityResult result) {
                // Any active search is closed and reset before the returned flags are applied.
                if (searchState != null) {
                    toolbar.clearFocus();
                }
                resetSearchState();
                int optionsHash = result.b();
                FlagSet flags = new FlagSet(optionsHash);
                // On a theme change the brightness is re-applied using the profile's settings for
                // the current light or dark mode, as decided by FileUtils.isLightTheme.
                if (flags.isThemeChanged()) {
                    boolean systemLight = FileUtils.isLightTheme(ListActivity.this, ListActivity.this.currentProfile.getThemeMode());
                    ScreenUtils.setScreenBrightness(ListActivity.this, ListActivity.this.currentProfile.getBrightness(systemLight), ListActivity.this.currentProfile.getBrightnessMode(systemLight));
                }
                // The preference is re-read only when the returned flag differs from the cached
                // field, so an unchanged layout does not trigger a pager refresh.
                if (flags.isCompactLayout() != compactLayout) {
                    BaseDataPrefs prefs = new BaseDataPrefs(ListActivity.this);
                    compactLayout = prefs.isCompactLayout();
                    pagerAdapter.H();
                }

            }
        });


        this.permissionLauncher = registerForActivityResult(new d.d_2(), new ActivityResultCallback() {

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
                HostConnectionDao db = HostConnectionDao.getInstance(ListActivity.this, true);
                // Skipped when no root was found or the path is already known, either from
                // appManager's path set or from a HostConnectionDao row, so the same folder is
                // never stored twice.
                if (root != null &&
                        storageInfos.contains(str) == false &&
                        db.count(str) == 0) {
                    StorageEntry entry = new StorageEntry();
                    entry.type = 4;
                    entry.name = new File(str).getName();
                    entry.path = str;
                    entry.extra = "";
                    db.insert(entry);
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
                if (aa2.b() == RESULT_OK) {
                    Uri uri = aa2.a().getData();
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
                            loadStorageRoots();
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
        this.chkLauncher = registerForActivityResult(new d.d_2(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                handleResult((ActivityResult) obj);
            }

            public void handleResult(ActivityResult result) {
                int optionsHash = result.b();
                ResultFlags flags = new ResultFlags(optionsHash);
                if (flags.isLayoutChanged()) {
                    BaseDataPrefs prefs = new BaseDataPrefs(ListActivity.this);
                    compactLayout = prefs.isCompactLayout();
                    pagerAdapter.H();
                }
            }
        });

        // Ignores the result itself and checks the all-files-access state, since that is what
        // decides whether the listing can proceed.
        this.manageStorageLauncher = registerForActivityResult(new d.d_2(), new ActivityResultCallback() {

            @Override
            public void onActivityResult(Object obj) {
                onActivityResult((ActivityResult) obj);
            }

            public void onActivityResult(ActivityResult request) {
                // On success the detail panel, if shown, is reloaded with columnCount3.
                if (Environment.isExternalStorageManager()) {
                    onStorageAccessGranted();
                    if (detailPanel != null) {
                        detailPanel.reload(columnCount3, false);
                    }
                }
            }
        });
        // Receives the single-permission result as a Boolean.
        this.writePermissionLauncher = registerForActivityResult(new d.c_2(), new ActivityResultCallback() {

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
                        detailPanel.reload(columnCount3, false);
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
                    selectionCallback.updateSelection(false);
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
                        openComicItem(me, item, position, false, imagePaths);
                    } else {
                        openComicItem(me, item, position, false, null);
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
                    }).p0(Color.parseColor("#d4e157"));
                    tooltip.G().setBackgroundColor(Color.parseColor("#dd222222"));
                    tooltip.W();
                    return true;
                }

                // Dragging needs a detail panel whose Z1() check passes; the clip data carries the
                // row position as text and the row view itself as local state.
                if (detailPanel != null && detailPanel.Z1()) {
                    ClipData dragData = ClipData.newPlainText("position", String.valueOf(position));
                    ComicItem item = ((ComicItem) entries.get(position));
                    detailPanel.setDragSourceType(item.source);
                    View.DragShadowBuilder shadow;
                    // The shadow choice follows columnCount2: 2 scales the row to 80 dp, anything
                    // else halves it.
                    if (columnCount2 == 2) {
                        shadow = new ScaledDragShadow(view);
                    } else {
                        shadow = new FullSizeDragShadow(view);
                    }
                    // In selection mode the row stays visible and checked; otherwise it is tinted
                    // and hidden until the drag-ended refresh in DragListener.
                    if (selectionMode) {
                        listView.setItemChecked(position, true);
                        selectionCallback.updateSelection(false);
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
                    if (!isSelectable(currentPath)) {
                        return true;
                    }
                    startActionMode();
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, true);
                }
                // All non-drag branches end here so the action mode reflects the new checked row.
                selectionCallback.updateSelection(false);
                return true;
            }
        });
        this.listView.setOnDragListener(new DragListener());
        // A ListGridView passes in its own scroll listener so it keeps getting scroll events next
        // to the ImageScrollListener that drives imageLoader.
        if (this.listView instanceof ListGridView) {
            ImageScrollListener listener = new ImageScrollListener(this.imageLoader, false, true, ((ListGridView) this.listView).getScrollListener());
            this.listView.setOnScrollListener(listener);
        } else {
            ImageScrollListener listener = new ImageScrollListener(this.imageLoader, false, true);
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
        ItemEntry[] records = db.getLatestPerSize(300);
        db.close();

        this.favoriteItems.clear();
        // Cleared and refilled in place rather than replaced, keeping the list that an existing
        // GridAdapter points to.
        this.favoriteItems.addAll(Arrays.asList(records));

        refreshListState();
        finishActionMode();

        // The existing adapter is reused only if fileList is currently showing it; otherwise a new
        // GridAdapter is built over favoriteItems, and in both cases the count view gets the new
        // size with -1 as its third argument.
        if (this.gridAdapter != null && fileList.getAdapter() == this.gridAdapter) {
            this.gridAdapter.notifyDataSetChanged();
            updateCountView(this.countView2, this.favoriteItems.size(), -1);
        } else {
            this.gridAdapter = new GridAdapter(this.favoriteItems);
            fileList.setAdapter(this.gridAdapter);
            updateCountView(this.countView2, this.favoriteItems.size(), -1);
        }
    }
}
