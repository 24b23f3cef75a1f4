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
package com.veltazo.comicscreen;

import app.prefs.ComicItem;
import app.prefs.FileEntry;

import prefs2.FavoriteItem;
import app.prefs2.FileInfo;
import app.prefs2.FileMetadata;
import app.prefs2.Options;
import app.prefs2.RefCountedBatch;
import app.prefs2.StoragePaths;

import app.reader.AppContext;
import app.reader.PageCache;
import app.reader.PathUtils;

import app.sort.ColorPalette;
import app.sort.ItemViewParams;

import list.DelayedHandler;
import list.ListAdapter;

import app.archive.ColorPickerDialog;
import app.archive.FavoriteDao;
import archive.FileUtils;
import app.archive.HostConnectionDao;
import app.archive.UriUtils;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import com.veltazo.widget.ListViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class ListActivity extends AppCompatActivity {
    Toolbar toolbar;
    LinearLayout headerPanel;
    TextView titleView;
    String currentTitle;
    public String currentPath;
    String hostName;
    int listType;
    int hostKey;
    int filterMode;
    ListViewPager viewPager;
    TextView countView;
    AbsListView folderList;
    AbsListView fileList;
    FolderAdapter folderAdapter;
    ListView albumList;
    AppContext comicSource;
    /**
     * Root entries as Options objects, refilled from scratch by buildRootList; the folder list
     * adapter is built over this content.
     */
    ArrayList allItems = new ArrayList();
    /**
     * ComicItem rows for the directory in showDirectory; list positions from callbacks index
     * straight into this list.
     */
    ArrayList entries = new ArrayList();
    /**
     * FileInfo entries kept most-recent-first by insertRecentEntry, with at most one entry per
     * size value.
     */
    ArrayList favoriteItems = new ArrayList();
    ArrayList albumItems = new ArrayList();
    AbsListView listView;
    ListAdapter itemAdapter;
    ListCallbacks callbacks;
    /**
     * Number of entries whose ComicItem reports exists, recounted on every showDirectory call.
     */
    int chapterCount = 0;
    boolean selectionMode = false;
    ActionModeCallback selectionCallback;
    /**
     * Incremented once per startSearch call.
     */
    int backCount = 0;
    public SlideListFragment detailPanel;
    LinearLayout contentLayout;
    FrameLayout contentContainer;
    LinearLayout slidePanel;
    boolean isLoading = false;
    ColorPickerDialog permissionHelper = new ColorPickerDialog();
    public int columnCount4 = 3;
    int sortField = 0;
    int columnCount2 = 0;
    boolean showHidden = false;
    boolean ascending = false;
    private int columns;
    int columnCount3 = 0;
    boolean showHidden2 = false;
    private PageCache appManager;
    GridAdapter gridAdapter;
    private int iconResId;
    private int lastPosition;
    RefCountedBatch searchState;
    ImageButton bookmarkButton;
    MessageHandler messageHandler = new MessageHandler();
    ColorPalette bookmarkStore2 = new ColorPalette();
    MenuItem.OnActionExpandListener searchExpandListener;
    MenuItem.OnActionExpandListener expandListener;
    private int deviceGroupId;
    private int otherGroupId;
    /**
     * Source type of the shown directory, copied from showDirectory's type argument; 1 enables
     * live search while typing, and addToFavorites branches on 1 to 5.
     */
    int columnCount;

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
        loadStorageRoots();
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
            option4.label = FileUtils.getStorageVolumeLabel(this, rootPath);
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
                option5.label = FileUtils.getStorageVolumeLabel(this, volumePath);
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
        final MenuItem selectItem = menu.findItem(R.id.ic_menu_select);
        final MenuItem searchItem = menu.findItem(R.id.ic_menu_subscribe);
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
                        stopScan();
                        resetSearch();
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
                ComicItem mangaItem = new ComicItem(chapter, new ItemViewParams(sortField, columnCount2, showHidden, columnCount4, showHidden2, -1, -1), new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)), ListActivity.this);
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
                    openSlides(index, path, "SlideIndexFragment", listView.getCheckedItemCount(), listView.getCheckedItemPositions());
                } else {
                    SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
                    sparseBooleanArray.put(position, true);
                    openSlides(index, path, "SlideIndexFragment", 1, sparseBooleanArray);
                }
            }

            @Override
            public void onEntryRenamed(String oldPath, String newPath) {
                // The list is refreshed only when the renamed path is the directory shown now; the
                // detail panel reloads in either case.
                if (currentPath.equals(oldPath)) {
                    refreshPath(listType, newPath, true, false, false);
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
                        FavoriteItem favoriteInfo = new FavoriteItem();
                        favoriteInfo.name = String.valueOf(message.obj);
                        favoriteInfo.path = currentPath;
                        favoriteInfo.url = currentTitle;
                        favoriteInfo.length = file.length();
                        favoriteInfo.progress = 0;
                        favoriteInfo.sourceType = columnCount;
                        // The extra key depends on source type: 2 uses the host id, 5 the server
                        // id and 3 the account id as priority, 4 stores a document URI in title,
                        // and 1 adds nothing.
                        if (columnCount != 1) {
                            if (columnCount == 2) {
                                favoriteInfo.priority = comicSource.getHost().id;
                            } else if (columnCount == 5) {
                                favoriteInfo.priority = comicSource.getServer().id;
                            } else if (columnCount == 3) {
                                favoriteInfo.priority = comicSource.getAccount().getId();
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
                openSlides(index, path, "SlideDirFragment", listView.getCheckedItemCount(), listView.getCheckedItemPositions());
            }
        };
    }

    /**
     * Creates the detail fragment only once, placing it in the slide_panel container; later calls
     * return the same instance.
     */
    private SlideListFragment ensureDetailPanel() {
        if (detailPanel == null) {
            FragmentTransaction transaction = S().o();
            detailPanel = new SlideListFragment();
            transaction.n(R.id.slide_panel, detailPanel);
            transaction.h();
            S().e0();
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
        currentPath = path;
        hostName = name;
        appManager.watchPath = path;
        columnCount = type;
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
            ListAdapter mixedListAdapter = new MixedListAdapter(entries, columnCount2);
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
            stopScan();
            updateHeader();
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
                    viewPager.P(1, true);
                }
            }
        }, 350);
    }

    /**
     * Each search is counted in backCount and its task runs prepare, execute and finish in order
     * on the calling thread.
     */
    private void startSearch(String word) {
        backCount++;
        SearchTask searchTask = new SearchTask(1, columnCount, currentTitle, currentPath, word);
        searchTask.prepare();
        searchTask.execute(null);
        searchTask.finish();
    }

    private void setupListListeners2() {
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
                ComicItem mangaItem = new ComicItem(item, new ItemViewParams(sortField, columnCount2, showHidden, columnCount4, showHidden2, -1, -1), new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)), ListActivity.this);
                ComicItem item2 = mangaItem;
                openItem(3, item2, position, true, null);
            }
        });
        albumList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // A long press starts selection if needed, then checks the pressed row and updates
                // the title.
                if (!selectionMode) {
                    startActionMode();
                }
                albumList.setItemChecked(position, true);
                selectionCallback.updateTitle(false);
                return true;
            }
        });
    }

    /**
     * Actions raised by the list and its panel; initActionCallbacks supplies the one
     * implementation, which reads the activity's selection state and current path.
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
}
