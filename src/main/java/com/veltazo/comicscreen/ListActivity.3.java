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
package com.veltazo.comicscreen;

import M5.F_2;
import M5.G_2;

import W5.a0_2;
import W5.t_2;

import app.adapter.ListAdapter;

import app.archive.BookmarkDao;
import app.archive.ColorPickerDialog;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import app.archive.HistoryDao;
import app.archive.PageIndexer;
import app.archive.UriUtils;

import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;

import app.prefs2.FileInfo;
import app.prefs2.Options;
import app.prefs2.ProvidedFile;
import app.prefs2.RecentEntry;
import app.prefs2.RefCountedBatch;
import app.prefs2.StorageConstants;
import app.prefs2.StoragePaths;

import app.reader.AppContext;
import app.reader.PageCache;
import app.reader.PathUtils;

import app.sort.ColorPalette;
import app.sort.ItemViewParams;

import n1.i_2;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Stack;

public class ListActivity extends AppCompatActivity {

    /**
     * These strings are never used directly; loadAdBanner passes one of them through
     * PathUtils.makeKey to get the unit id, the first for position 1 and the second for any other
     * position.
     */
    private static final String BANNER_KEY_PRIMARY = "ERRPMof2pZgQviW3oDTJSEePVsBFV6s-aXzVzCa8lipLZjsphsUulx1OEAiqSTqL";
    private static final String BANNER_KEY_SECONDARY = "ERRPMof2pZgQviW3oDTJSCcAPUEffGHYEompTZT3HljuBByAYwRKZ8pUjH3lEgP3";

    private int iconResId;
    MenuItem.OnActionExpandListener expandListener;
    MenuItem.OnActionExpandListener searchExpandListener;
    ListView detailList;
    ComicListAdapter detailAdapter;
    /**
     * Holds the list rows, and restoreStoragePath reads its first element as an Options, so index
     * 0 must always be an Options whenever the list is non-empty.
     */
    ArrayList allItems = new ArrayList();
    /**
     * Rows of the current directory or search snapshot, shown through itemAdapter;
     * applyHistoryState replaces it with a copy of the snapshot's items.
     */
    ArrayList entries = new ArrayList();
    ArrayList favoriteItems = new ArrayList();
    /**
     * Bookmark rows built by buildFileList: item rows with group header rows of type -1 between
     * them, edited in place by removeEmptyHeaders.
     */
    ArrayList albumItems = new ArrayList();
    ListAdapter itemAdapter;
    AbsListView listView;
    public String currentPath;
    int filterMode;
    String hostName;
    String currentTitle;

    String archivePassword;

    Toolbar toolbar;
    TextView titleView;
    TextView countView;
    ListCallbacks callbacks;
    /**
     * Saved search state whose reference count decides which branch navigateHistory takes; null
     * means no search state is active, and clearHistory resets it to null.
     */
    RefCountedBatch searchState;
    String rootPath;

    Stack backStack = new Stack();
    /**
     * Generation counter for directory loads, only read and written on the main thread; a
     * delivered result with an index lower than the current value is stale and is ignored.
     */
    int loadCount = 0;
    private int lastPosition;
    private float dragY = 0;

    int currentPage = 0;
    int columnCount2 = 0;
    boolean showHidden = false;
    int columnCount3 = 0;
    public int columnCount4 = 3;
    boolean showHidden2 = false;
    boolean ascending = false;
    Menu optionsMenu;
    int sortField;

    AppContext comicSource;
    private PageCache appManager;

    FileBrowser fileOps = new FileBrowser();
    ColorPickerDialog permissionHelper = new ColorPickerDialog();
    int deviceGroupId;

    private int hostKey;

    ColorPalette bookmarkStore2 = new ColorPalette();

    private i_2 autoRefreshA;
    private i_2 autoRefreshB;

    private boolean adsEnabled;

    LoadingProgressBar loadingBar;
    FrameLayout contentContainer;
    FrameLayout adContainer;
    TextView emptyView;
    SettingsStore currentProfile;
    private int pendingSeek = 0;
    
    ImageButton menuButton2;

    private ActivityResultLauncher permissionLauncher;
    private ActivityResultLauncher allFilesLauncher;
    private ActivityResultLauncher manageStorageLauncher;

    /**
     * Rebuilds albumItems from two bookmark queries: latest type-2 bookmarks grouped by size, then
     * type-4 bookmarks grouped by url, with a header row before each group.
     */
    private void buildFileList() {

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
        ItemViewParams params = new ItemViewParams( this.sortField, this.columnCount2, this.showHidden,
                                                    this.columnCount4, this.showHidden2, this.currentPage, comicSource.getSettings().getSortMode() );
        Runnable task = new Runnable() { public void run() {

                String newTitle = "";
                ArrayList list = null;
                int code = 0;
                ProvidedFile parent = null;
                try {
                    // Collapses doubled slashes. For example "/a//b" becomes "/a/b", while "///"
                    // becomes "//" because replaceAll does not rescan the text it has already
                    // replaced.
                    String cleanPath = path.replaceAll("//", "/");

                    w7.g_2 client = comicSource.getFtpClient();
                    // A failed directory change is raised as NullPointerException so it takes the
                    // same catch path as real failures, ending in the no-such-directory toast.
                    if ( ! client.u0(cleanPath) ) throw new NullPointerException();
                    newTitle = "ftp://" + client.n().getHostName();
                    parent = new ProvidedFile( client, cleanPath);

                    list = fileOps.listFtpDirectory(ListActivity.this, client, parent, params);
                    prefetchLargeItems(list, params, client);

                } catch (IOException | NullPointerException | x7.n_2 | IllegalArgumentException e) {
                    code = R.string.toast_no_such_dir;
                    e.printStackTrace();
                }

                // The thread name was set to the generation number before start, so parsing it
                // recovers this load's index for the staleness check.
                postResult(newTitle, parent, list, code, Integer.parseInt(Thread.currentThread().getName()));
            }
            private void postResult(String title, ProvidedFile parent, ArrayList list, int resultCode, int idx) {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post( () -> deliverResult(title, parent, list, resultCode, idx) );
            }
            
            private void deliverResult(String title, ProvidedFile parent, ArrayList list, int resultCode, int idx) {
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
        Thread worker = new Thread(task);
        // The counter is incremented before start and stored in the name, so this thread is the
        // newest load until another loader increments it again.
        worker.setName(String.valueOf(++loadCount));
        worker.start();
    }

    /**
     * Lists a t_2 location from the web context in the background and shows it as source type 2;
     * code stays 1 unless listing finishes without an exception.
     */
    private void loadSmbDirectory(String path, boolean setPath, boolean storeHistory, boolean storeIntent, Handler handler) {
        loadingBar.setVisibility(View.VISIBLE);

        ItemViewParams params = new ItemViewParams( this.sortField, this.columnCount2, this.showHidden,
                                                    this.columnCount4, this.showHidden2, this.currentPage, comicSource.getWebContext().sortMode );
        Runnable task = new Runnable() { public void run() {

                ArrayList list = null;
                t_2 document = null;
                int code = 1;
                String cause = "";
                try {
                    document = new t_2(path, comicSource.getWebContext());
                    list = fileOps.listWebDirectory(ListActivity.this, document, params);
                    code = 0;

                } catch (MalformedURLException e) {
                } catch (a0_2 e) {
                    // Only logon and plain-text-password failures keep their message, to show it
                    // in a long toast; every other failure ends in the generic short toast.
                    if ( e.getMessage().startsWith("Logon failure") ) cause = e.getMessage();
                } catch (RuntimeException e) {
                    if ( e.getMessage().startsWith("Plain text passwords") ) cause = e.getMessage();
                }
                postResult(document, list, code, Integer.parseInt(Thread.currentThread().getName()), cause);
            }
            private void postResult(t_2 document, ArrayList list, int resultCode, int idx, String cause) {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post( () -> deliverResult(document, list, resultCode, idx, cause) );
            }

            private void deliverResult(t_2 document, ArrayList list, int resultCode, int idx, String cause) {
                loadingBar.setVisibility(View.GONE);
                if (loadCount > idx) return;

                if ( resultCode == 0) {
                    String remotePath = document.w();
                    // Drops one trailing slash so the name passed to showDirectory has no empty
                    // last segment, for example "dir/" becomes "dir".
                    if ( remotePath.endsWith("/") ) remotePath = remotePath.substring(0, remotePath.length() - 1);
                    ListActivity.this.showDirectory( "", document.y(), document.z(), remotePath,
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
     * Same flow as loadSmbDirectory, but uses G_2 with the SMB context and reports source type 5;
     * both must keep the same error and staleness handling.
     */
    private void loadCifsDirectory(String path, boolean setPath, boolean storeHistory, boolean storeIntent, Handler handler) {
        loadingBar.setVisibility(View.VISIBLE);

        ItemViewParams params = new ItemViewParams( this.sortField, this.columnCount2, this.showHidden,
                                                    this.columnCount4, this.showHidden2, this.currentPage, comicSource.getSmbContext().id );
        Runnable task = new Runnable() { public void run() {

                ArrayList list = null;
                G_2 archive = null;
                int code = 1;
                String cause = "";
                try {
                    archive = new G_2(path, comicSource.getSmbContext());
                    list = fileOps.listSmbDirectory(ListActivity.this, archive, params);
                    code = 0;

                } catch (MalformedURLException e) {
                } catch (F_2 e) {
                    // As in the other share loader, only the two recognised messages are shown; a
                    // MalformedURLException leaves cause empty and gives the short toast.
                    if ( e.getMessage().startsWith("Logon failure") ) cause = e.getMessage();
                } catch (RuntimeException e) {
                    if ( e.getMessage().startsWith("Plain text passwords") ) cause = e.getMessage();
                }
                postResult(archive, list, code, Integer.parseInt(Thread.currentThread().getName()), cause);
            }
            private void postResult(G_2 archive, ArrayList list, int resultCode, int idx, String cause) {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post( () -> deliverResult(archive, list, resultCode, idx, cause) );
            }

            private void deliverResult(G_2 archive, ArrayList list, int resultCode, int idx, String cause) {
                loadingBar.setVisibility(View.GONE);
                if (loadCount > idx) return;

                if ( resultCode == 0) {
                    String remotePath = archive.Y();
                    if ( remotePath.endsWith("/") ) remotePath = remotePath.substring(0, remotePath.length() - 1);
                    ListActivity.this.showDirectory( "", archive.d0(), archive.j(), remotePath,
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

        ItemViewParams params = new ItemViewParams( this.sortField, this.columnCount2, this.showHidden,
                                                    this.columnCount4, this.showHidden2, this.currentPage, -1 );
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

        this.bumpBackCount();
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

            comicSource.selectWebSource(hostId);
            this.loadSmbDirectory( path, true, true, false, handler );

        } else if ( type == 5 ) {

            comicSource.selectCifsSource(hostId);
            this.loadCifsDirectory( path, true, true, false, handler );

        } else if ( type == 3 ) {

            // For FTP the password and key for hostId are applied and the session is reset before
            // loading, so the new listing uses a session with those credentials.
            comicSource.applyArchivePassword( this.archivePassword, hostId);
            comicSource.applyArchiveKey( this.archivePassword, hostId);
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

        resetAdSlot(position);

        n1.h_2 size = buildAdSize();
        int reserve = this.adHeightPx( size.b() );
        slot.setMinimumHeight( reserve + slot.getPaddingTop() );

        if (! isAdEnabled(ListActivity.this) ) return;

        BaseDataPrefs adHistory = new BaseDataPrefs(this);
        // Old click records are expired before scheduleAdReveal counts recent clicks, so the
        // counts cover only the current time windows.
        adHistory.expireOldAdClicks();

        i_2 view = new i_2(this);
        view.setAdSize(size);

        if (position == 1) view.setAdUnitId( PathUtils.makeKey(ListActivity.this, BANNER_KEY_PRIMARY) );
        else view.setAdUnitId( PathUtils.makeKey(ListActivity.this, BANNER_KEY_SECONDARY) );

        // Earlier children are removed so the slot always holds exactly one view for this
        // position.
        slot.removeAllViews();
        slot.addView(view);

        this.scheduleAdReveal(adHistory, slot);
        this.bindAdView(adHistory, slot, view, position);

        view.b(new n1.g_2.a_2().k());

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
            this.bumpBackCount();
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
        if (mostRecentItem == null || ( ! mostRecentItem.author.equals(currentProfile.getProfileId()) )) {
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
                FileUtils.checkHostReachable( this, hostId, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        if (msg.what == 0) ListActivity.this.loadDirectory(rootPath, true, false, false, null);
                        else {
                            comicSource.selectWebSource(hostId);
                            ListActivity.this.loadSmbDirectory( path, true, false, false, handler );
                        }
                    }
                } );
            } else if ( kind == 5 ) {

                FileUtils.checkHostReachable( this, hostId, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        if (msg.what == 0) ListActivity.this.loadDirectory(rootPath, true, false, false, null);
                        else {
                            comicSource.selectCifsSource(hostId);
                            ListActivity.this.loadCifsDirectory( path, true, false, false, handler );
                        }
                    }
                } );

            } else if ( kind == 3 ) {

                FileUtils.checkHostReachable( this, hostId, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        if (msg.what == 0) ListActivity.this.loadDirectory(rootPath, true, false, false, null);
                        else {
                            comicSource.applyArchivePassword(archivePassword, hostId);
                            comicSource.applyArchiveKey(archivePassword, hostId);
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
        this.itemAdapter = new FilterListAdapter( this.entries, this.columnCount2, true, snapshot.getKey() );
        this.listView.setAdapter( (FilterListAdapter) this.itemAdapter );
        this.stopScan();

        refreshViews();
        refreshHeader();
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
        ItemViewParams params = new ItemViewParams( this.sortField, this.columnCount2, this.showHidden,
                                                    this.columnCount4, this.showHidden2, -1, -1 );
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
        String aPath = FileUtils.findParentInSet(appManager.getPathSet(), requestPath);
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
            if ( requestPath.startsWith(StorageConstants.storageDir) ) FileUtils.requestStorageAccess(this, permissionLauncher, allFilesLauncher, manageStorageLauncher);
            else FileUtils.openTreePicker(this, permissionHelper, permissionLauncher, driveId);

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

        if ( FileUtils.isPrimaryStoragePath(this, filePath) ) return true;

        boolean isWriteAccess = FileUtils.matchesExcludedName(filePath);
        if (! isWriteAccess ) return true;

        boolean isWritable = FileUtils.isWritableDirectory(filePath);
        if (isWritable) return true;

        String aPath = FileUtils.findParentInSet(appManager.getPathSet(), filePath);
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
            FileUtils.openTreePicker(this, permissionHelper, permissionLauncher, driveId);
            return false;
        }
    }
}
