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
package com.veltazo.comicscreen;

import app.prefs.ComicItem;
import app.prefs2.FileInfo;
import app.prefs2.StoragePaths;
import app.prefs2.TransferInfo;

import app.sort.ColorPalette;
import app.sort.ImageLoadListener;
import app.sort.ItemViewParams;

import app.archive.ArchivePageLoader;
import app.archive.FavoriteDao;
import archive.FileSourceFactory;
import app.archive.FileUtils;
import app.archive.HistoryDao;
import app.archive.PageIndexer;
import app.archive.ZipImageSource;

import adapter.ListAdapter;
import cache.FileCopier;
import document.DocumentHelper;
import imageloader.ImageCache;
import imageloader.ImageLoader;
import app.pdf.PdfHelper;
import app.reader.AppContext;
import app.reader.PathUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.veltazo.widget.ImageFAButton;
import com.veltazo.widget.ListViewPager;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListActivity extends AppCompatActivity {
    Stack backStack = new Stack();

    // ── Fields ──
    /** Items displayed in the current list. */
    ArrayList entries = new ArrayList();
    ArrayList albumItems = new ArrayList();

    AbsListView listView;
    AbsListView folderList;
    /**
     * Also used by the scroll handler to measure one row before the list has been laid out.
     */
    ListAdapter itemAdapter;

    /** Thumbnail cache subfolder index used by the scan task. */
    int currentPage = 0;

    ImageLoader imageLoader = null;

    GridAdapter gridAdapter;
    /**
     * The same options object is passed to every displayImage call made by the scan task.
     */
    final ImageLoadListener imageOptions = new ImageLoadListener();
    boolean showThumbnails = true;
    /** When false the open button is hidden. */
    boolean showFolders = true;
    /** Loading overlay progress bar. */
    LoadingProgressBar loadingBar;
    boolean isLoading = false;
    public SlideListFragment detailPanel;

    int sortField = 0;
    int columnCount2 = 0;
    boolean showHidden = false;
    int columnCount3 = 0;
    public int columnCount4 = 3;
    boolean showHidden2 = false;
    boolean ascending = false;
    /** Multi-select highlight color. */
    int highlightColor = Color.parseColor("#99BBBBBB");
    /**
     * Compared with an item's category before a thumbnail is drawn, and with the parent path of
     * reader results; a null value makes an unmount reload the root.
     */
    public String currentPath;
    String rootPath;
    /**
     * Passed to every server, cloud and network fetch; prepareDirs reselects its server or account
     * before a scan.
     */
    AppContext comicSource;
    /** Multi-select mode active. */
    ActionMode actionMode;
    /** Multi-select callback. */
    ActionModeCallback selectionCallback;
    FileSourceFactory fileOps = new FileSourceFactory();
    /**
     * Passed to both displayImage and makeThumbnail alongside the image loader.
     */
    ImageCache bookmarkStore;
    ListViewPager viewPager;
    ImageFAButton drawerHandle;
    ColorPalette bookmarkStore2 = new ColorPalette();
    TextView countView2;
    int filterMode;
    /** Current archive password. */
    String archivePassword;
    /**
     * Mode value: 2 makes prepareDirs reselect the server and 5 reselects the account; it is also
     * passed to openByType on reloads.
     */
    int columnCount = 0;
    MenuItem.OnActionExpandListener expandListener;
    private int pendingSeek = 0;
    private int iconResId;
    private int columns;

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
                    loadItem(item);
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
                FileUtils.detectFileTypePath(item);
            }
            int type = item.archiveType;
            if (type == 1) {
                ZipImageSource unzipper = new ZipImageSource();
                unzipper.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                unzipper.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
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
                    archiveReader.cleanup();
                    archiveReader.close();
                }
                if (item.source == 5 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.cleanup();
                    archiveReader.close();
                }
                if (item.source == 3 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.cleanup();
                    archiveReader.close();
                }
                if (item.source == 4 && PathUtils.hasFreeSpace(item.id)) {
                    ArchivePageLoader archiveReader = new ArchivePageLoader();
                    archiveReader.openSession(item.source, item.filePath, item.folder, item.id, item.folderPath, archivePassword, 0, false, null);
                    archiveReader.extractCover(item.filePath, target.getParent(), target.getName(), item.source);
                    archiveReader.cleanup();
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
                // R.id.tv_space keeps one item's image from drawing into another row.
                long id = (Long) imgv.getTag(R.id.tv_space);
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
                comicSource.selectServer(comicSource.getServer().url);
            }
            if (columnCount == 5) {
                comicSource.selectAccount(comicSource.getAccount().id);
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
                    FileCopier.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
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
                        fileOps.makeThumbnail(zipBig.getPath(), zipSmall.getPath(), thumbSizeLimit, imageLoader, bookmarkStore);
                    } else if (!zipCacheValid && zipThumbValid) {
                        if (storageIndex <= thumbSizeLimit) {
                            zipSmall.setLastModified(System.currentTimeMillis());
                            return;
                        }
                        extractEntry(item, zipBig);
                        FileCopier.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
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
                        fileOps.makeThumbnail(item.filePath, thumbFile.getPath(), storageIndex, imageLoader, bookmarkStore);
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
                    fileOps.fetchFromServer(item.filePath, item.cachePath, comicSource);
                    FileCopier.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                    postRefresh(item);
                    return;
                }
                if (item.source == 5) {
                    if (new File(item.cachePath).exists()) return;
                    fileOps.fetchFromCloud(item.filePath, item.cachePath, comicSource);
                    FileCopier.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
                    postRefresh(item);
                    return;
                }
                // Any other source, including 4, stops here without a thumbnail.
                if (item.source != 3) return;
                if (new File(item.cachePath).exists()) return;
                fileOps.fetchFromNetwork(item.filePath, item.cachePath, comicSource);
                FileCopier.removeFromCache(item.cachePath, imageLoader.getMemoryCache());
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
            drawerHandle.hide();
            return;
        }
        drawerHandle.setOnClickListener(new View.OnClickListener() {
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
                        sortField, columnCount2, showHidden,
                        columnCount4, showHidden2, -1, -1);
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
            updateReadState(histItem);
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
                updateCountLabel(countView2, 1, -1);
            }
            // This flag comes from the Bundle, not from arg1, and triggers the storage permission
            // check.
            if (isLastPage2) {
                checkStoragePermission();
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
            loadStorageRoots();
            refreshFavorites();
        }

        private void handleUnmounted(Context context) {
            Log.d("debug UsbReceiver", "-----------onMemorycardUnMounted--------------");
            // Runs only once the folder list exists.
            if (folderList != null) {
                loadStorageRoots();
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
}
