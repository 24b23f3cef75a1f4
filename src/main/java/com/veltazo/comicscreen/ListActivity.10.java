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
package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import M5.F_2;
import M5.G_2;

import app.prefs2.FileMetadata;
import app.prefs2.FileStatus;
import app.prefs2.PageLoader;
import app.prefs2.ProvidedFile;
import app.prefs2.StoragePaths;
import app.prefs2.TaskExecutor;

import W5.a0_2;
import W5.t_2;

import app.sort.ColorPalette;
import app.sort.DavFilter;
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
import app.sort.ItemViewParams;
import app.sort.MediaFilter;
import app.sort.SmbFilter2;
import app.sort.VisiblePartFilter;

import app.archive.FileUtils;
import app.archive.UriUtils;

import app.reader.AppContext;
import app.reader.PathUtils;

import app.adapter.ListAdapter;

import app.ads.AdBannerHelper;

import android.content.BroadcastReceiver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ListActivity extends AppCompatActivity {
    AppContext comicSource;
    public String currentPath;
    private int filterMode;
    /**
     * Compared against the same codes as LoadTask.mode (1, 2, 3, 5) to pick the per-backend view
     * option and whether FTP previews are on.
     */
    int columnCount;
    Stack backStack = new Stack<>();
    AbsListView listView;
    GridAdapter gridAdapter;
    int columns;
    ArrayList allItems = new ArrayList<>();
    ArrayList entries = new ArrayList<>();
    TextView titleView, countView;
    /**
     * backCount acts as a load generation: a LoadTask keeps the value it saw in begin and abandons
     * its work once this counter is larger. chapterCount is reset to 0 by installAdapter and grows
     * by the number of entries each populateList drains.
     */
    int chapterCount = 0, currentPage = 0, backCount = 0;
    LinearLayout bottomBar;
    ImageButton menuButton2;
    ListAdapter itemAdapter;

    boolean showThumbnails2 = true, isLoading = false;

    PageLoader pageLoader;
    int sortField = 0, columnCount2 = 0;
    boolean showHidden = false;
    int columnCount3 = 0;
    public int columnCount4 = 3;
    boolean showHidden2 = false;
    private BroadcastReceiver mediaReceiver, fcmReceiver;
    private ActivityResultLauncher mediaPermissionLauncher;
    private AdBannerHelper autoRefreshB;
    FrameLayout adContainer;
    ColorPalette bookmarkStore2 = new ColorPalette();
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
        w7.g_2 ftpClient = null;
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
         * Builds the WebDAV entry. depth encodes the entry type: 0 for a directory (the same o0()
         * test scanDav uses to route to the directory queue), 2 archive, 4 image, 6 anything else.
         */
        private FileMetadata davEntry(G_2 entry) throws F_2 {
            FileMetadata fileMetadata = new FileMetadata();
            String name = entry.Y();
            int depth = 0;
            // Trims one trailing slash, so "vol1/" is stored as "vol1" and the archive and image
            // checks see the bare name.
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            fileMetadata.setName(name);
            fileMetadata.setPath(entry.j());
            fileMetadata.setMimeType(entry.d0());
            fileMetadata.setChecksum((String) null);
            fileMetadata.setKind(5);
            fileMetadata.setHidden(entry.t0());
            fileMetadata.setLastModified(entry.A0());
            if (!entry.o0()) {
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
        private FileMetadata ftpEntry(ProvidedFile providedFile, w7.k_2 ftpEntry) {
            FileMetadata fileMetadata = new FileMetadata();
            String name = ftpEntry.c();
            fileMetadata.setName(name);
            fileMetadata.setPath(providedFile.getPath() + "/" + name);
            fileMetadata.setMimeType(providedFile.getPath());
            fileMetadata.setChecksum((String) null);
            fileMetadata.setKind(3);
            fileMetadata.setHidden(ftpEntry.j());
            fileMetadata.setLastModified(ftpEntry.e());
            // A directory, detected by i() (the same test scanFtp uses for the directory queue),
            // gets depth 0; otherwise the name decides between 2, 4 and 6.
            int depth = ftpEntry.i() ? 0 : FileUtils.isArchiveFile(name) ? 2 : FileUtils.isImageFile(name) ? 4 : 6;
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
            fileMetadata.setMimeType(mediaBoard2.getParent2());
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
        private FileMetadata smbEntry(t_2 document) throws a0_2 {
            FileMetadata fileMetadata = new FileMetadata();
            String name = document.w();
            int depth = 0;
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            fileMetadata.setName(name);
            fileMetadata.setPath(document.z());
            fileMetadata.setMimeType(document.y());
            fileMetadata.setChecksum((String) null);
            fileMetadata.setKind(2);
            fileMetadata.setHidden(document.H());
            fileMetadata.setLastModified(document.M());
            if (!document.G()) {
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
            fileMetadata.setChecksum((String) null);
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
            ProvidedFile providedFile = new ProvidedFile(this.ftpClient, str);
            if (providedFile.isAccessible() && providedFile.isDirectory()) {
                w7.k_2[] ftpFiles = this.ftpClient.V0(providedFile.getPath(), new FtpFilter(str2));
                if (ftpFiles != null) {
                    Arrays.sort(ftpFiles, new ItemQueryComparator(str2));
                    for (int i = 0; i < ftpFiles.length; i++) {
                        w7.k_2 ftpEntry = ftpFiles[i];
                        if (ftpEntry.i()) {
                            queue.add(ftpEntry(providedFile, ftpEntry));
                        } else {
                            queue2.add(ftpEntry(providedFile, ftpEntry));
                        }
                    }
                    showProgress("ftp://" + this.host + str, ftpFiles.length);
                }
                w7.k_2[] ftpDirs = this.ftpClient.V0(providedFile.getPath(), new DirectoryFilter2());
                if (ftpDirs != null) {
                    for (int i2 = 0; i2 < ftpDirs.length; i2++) {
                        scanFtp(queue, queue2, str + "/" + ftpDirs[i2].c(), str2);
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
            Q.a_2 documentFileForFile = UriUtils.getDocumentFileForFile(ListActivity.this, new File(str));
            if (documentFileForFile.d() && documentFileForFile.h()) {
                FileStatus[] listChildren = UriUtils.listChildren(ListActivity.this, str, documentFileForFile.g());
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
                FileStatus[] listChildren2 = UriUtils.listChildren(ListActivity.this, str, documentFileForFile.g());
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
        private void scanSmb(Queue queue, Queue queue2, String str, String str2) throws a0_2, MalformedURLException {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            t_2 document = new t_2(str, ListActivity.this.comicSource.getSmbConfig());
            if (document.q() && document.G()) {
                t_2[] children = document.O(new SmbFilter2(str2));
                if (children != null) {
                    // Arrays.sort on objects is stable, so after the second sort by query, entries
                    // that tie keep the order set by this first sort.
                    Arrays.sort(children, new DocumentComparator(ListActivity.this, 0));
                    Arrays.sort(children, new DocumentQueryComparator(str2));
                    for (int i = 0; i < children.length; i++) {
                        t_2 child = children[i];
                        if (child.G()) {
                            queue.add(smbEntry(child));
                        } else {
                            queue2.add(smbEntry(child));
                        }
                    }
                    showProgress(str, children.length);
                }
                t_2[] subDirs = document.O(new DocumentFilter());
                if (subDirs != null) {
                    for (int i2 = 0; i2 < subDirs.length; i2++) {
                        scanSmb(queue, queue2, subDirs[i2].z(), str2);
                    }
                }
            }
        }

        /**
         * WebDAV counterpart of scanSmb, including the two-pass stable sort; child paths come from
         * j().
         */
        private void scanDav(Queue queue, Queue queue2, String str, String str2) throws F_2, MalformedURLException {
            if (this.generation < ListActivity.this.backCount) {
                shutdown(true);
                return;
            }
            G_2 entry = new G_2(str, ListActivity.this.comicSource.getDavConfig());
            if (entry.J() && entry.o0()) {
                G_2[] children = entry.D0(new DavFilter(str2));
                if (children != null) {
                    Arrays.sort(children, new EntryComparator(ListActivity.this, 0));
                    Arrays.sort(children, new EntryQueryComparator(str2));
                    for (int i = 0; i < children.length; i++) {
                        G_2 child = children[i];
                        if (child.o0()) {
                            queue.add(davEntry(child));
                        } else {
                            queue2.add(davEntry(child));
                        }
                    }
                    showProgress(str, children.length);
                }
                G_2[] subDirs = entry.D0(new EntryFilter());
                if (subDirs != null) {
                    for (int i2 = 0; i2 < subDirs.length; i2++) {
                        scanDav(queue, queue2, subDirs[i2].j(), str2);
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
                    i = ListActivity.this.comicSource.getSmbConfig().viewOption;
                } else if (i3 == 5) {
                    i = ListActivity.this.comicSource.getDavConfig().viewOption;
                } else {
                    i = i3 == 3 ? ListActivity.this.comicSource.getFtpConfig().getViewOption() : -1;
                }
            } else {
                i = -1;
            }
            ItemViewParams itemViewParams = new ItemViewParams(ListActivity.this.sortField, ListActivity.this.columnCount2, ListActivity.this.showHidden, ListActivity.this.columnCount4, ListActivity.this.showHidden2, i2, i);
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
            ListActivity.this.stopScan();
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
                z = listActivity.comicSource.getFtpConfig().isPreviewEnabled();
            }
            ListActivity.this.chapterCount = 0;
            ListActivity listActivity2 = ListActivity.this;
            listActivity2.itemAdapter = new FilterListAdapter(this.items, listActivity2.columnCount2, z, str);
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
         * creates a PageLoader over the same items list.
         */
        public void begin() {
            this.generation = ListActivity.this.backCount;
            installAdapter(this.filter);
            ListActivity listActivity = ListActivity.this;
            listActivity.pageLoader = new PageLoader(this.filter, this.title, this.path, this.items);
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
                } catch (a0_2 e2) {
                    e2.printStackTrace();
                }
            } else if (i == 5) {
                try {
                    scanDav(this.dirs, this.files, this.path, this.filter);
                } catch (MalformedURLException e3) {
                    e3.printStackTrace();
                } catch (F_2 e4) {
                    e4.printStackTrace();
                }
            } else if (i == 3) {
                ListActivity.this.comicSource.connectFtp();
                this.ftpClient = ListActivity.this.comicSource.getFtpClient();
                this.host = this.ftpClient.n().getHostName();
                try {
                    scanFtp(this.dirs, this.files, this.path, this.filter);
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            } else if (i == 4) {
                scanMedia(this.dirs, this.files, this.path, this.filter);
            }
        }
    }
}
