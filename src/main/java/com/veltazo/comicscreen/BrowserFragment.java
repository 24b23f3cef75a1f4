/*
 * Shows a folder list inside a right-hand drawer, where the user picks the destination folder for
 * a move. The sources are a local folder, an FTP client, two SMB contexts and a folder checked by
 * validateSafFolder. loadInBackground passes a numeric source and path to dispatchLoad on a worker
 * thread. Each loader builds a fresh row list, where row 0 stands for the current folder and row 1
 * for its parent, then posts a new FileAdapter to the main thread. The click handler reads that
 * adapter's list: row 0 reports currentPath through the host's callbacks, and other rows start a
 * new load. The host must be a ListActivity, since the loaders, the click handler and the drawer
 * listener all cast context to it.
 */
package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import app.prefs2.FileMetadata;
import app.prefs2.ItemChooser;
import app.prefs2.StoragePaths;

import app.reader.PathUtils;

import app.reader.AppContext;

import app.sort.ItemViewParams;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.archive.FileBrowser;
import app.archive.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import net.socket.FtpClient;

public class BrowserFragment extends Fragment {

    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Inflated from the loader layout; the close, open and query methods below all act on its
     * right-hand drawer.
     */
    DrawerLayout drawerLayout;

    /**
     * Host stored in onAttach; cast to ListActivity wherever sort settings, fileOps, callbacks or
     * overlayView are needed.
     */
    Context context;

    /**
     * Replaced by every load. The click handler looks rows up in this adapter's own list rather
     * than in items, because loadStorageRoot fills a local list and leaves items unchanged.
     */
    FileAdapter adapter;

    /**
     * Drawable ids set by initIconResources: folderIcon marks the parent row and fileIcon the
     * current path row.
     */
    private int folderIcon;
    private int fileIcon;

    /**
     * Raw list of ComicItem rows; each background loader assigns a new list here before filling
     * it.
     */
    ArrayList items = new ArrayList();

    /**
     * Folder the list stands for; every loader sets it before listing, and row 0 hands it to
     * onItemMoved.
     */
    String currentPath;

    public BrowserFragment() {}

    /**
     * Both onAttach overloads store the host and set the icon ids, so these are ready before
     * onCreateView whichever one the framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        initIconResources();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        initIconResources();
    }

    public void initIconResources() {
        folderIcon =  R.drawable.ic_action_directory;
        fileIcon = R.drawable.ic_action_chapter;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.loader, container, false);

        drawerLayout = view.findViewById(R.id.drawer_layout);

        progressBar = view.findViewById(R.id.progressBar);
        listView = (ListView) view.findViewById(R.id.list);
        // adapter is still null before the first load, which leaves the list empty; on a recreated
        // view it brings back the last adapter built.
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // Both listeners use drawerLayout and listView, so they are set up only after the lookups
        // above.
        setupDrawerListener();
        setupItemClick();
        return view;
    }

    /**
     * Runs the load on a new thread and returns at once. A failed load hides the progress bar,
     * shows the error and leaves the previous list on screen. Loads run one at a time.
     */
    public void loadInBackground(final int source, final String path) {
        // Any exception, including a runtime one from a cast, lands in the catch below. A load
        // that fails its validation returns normally and changes nothing on screen.
        Thread thread = new Thread(() -> {
            try {
                synchronized (BrowserFragment.this) {
                    dispatchLoad(source, path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Views may be touched only on the main thread, so the error is posted there;
                // e.toString() gives the exception class and its message.
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                });
            }
        });
        thread.start();
    }

    /**
     * Maps the source code to a loader: 1 local folder, 2 SMB1 context, 5 SMB2 context, 3 FTP, 4
     * validateSafFolder path. Any other value loads nothing and keeps the current list.
     */
    private void dispatchLoad(int source, String path) throws IOException {
        if (source == 1) {
            loadFolder(source, path);
        } else if (source == 2) {
            loadZipArchive(source, path);
        } else if (source == 5) {
            loadRarArchive(source, path);
        } else if (source == 3) {
            // The move's folder list holds the shared FTP session, as the list's cover scan does.
            synchronized (AppContext.getInstance().getFtpClient()) {
                loadCatalog(source, path);
            }
        } else if (source == 4) {
            loadDirectory(source, path);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadFolder(int source, String path) {

        // A failed check returns before the progress bar is shown, so items, currentPath and the
        // list stay as they were.
        if(!FileUtils.validateLocalFolder(context, path)) return;

        // Posted because this runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(() -> progressBar.setVisibility(View.VISIBLE));

        // Only the sort field comes from the host; the other arguments are the same in every
        // loader.
        ItemViewParams params = new ItemViewParams(
                ((ListActivity) context).sortField, 0, false, 3, false, -1, -1);

        // Four folders from PathUtils, handed to every ComicItem built from the listing.
        StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(context),
                                            PathUtils.getBookmarkPath(context),
                                            PathUtils.getUnzipPath(context),
                                            PathUtils.getSinglePath(context));

        // Each load fills a new list, so the adapter posted by the last load keeps reading its own
        // list on the main thread. The new adapter is attached only after the list is rebuilt.
        items = new ArrayList();

        // Set on the worker thread before the listing, so it already names the new folder while
        // the old list is still on screen.
        currentPath = path;

        // Row 0 shows the path label. Picking it reports currentPath, not this row's filePath.
        ComicItem item = new ComicItem();
        item.fileName = getResources().getString(R.string.path);
        item.source = source;
        item.filePath = path;
        item.iconRes = fileIcon;
        items.add(item);

        // Row 1 shows the full path but opens the parent. For /sdcard/Comics it reads
        // /sdcard/Comics and opens /sdcard. At the root /, getParent returns null.
        File file = new File(path);
        item = new ComicItem();
        item.fileName = file.getPath();
        item.source = source;
        item.filePath = file.getParent();
        item.iconRes = folderIcon;
        items.add(item);

        // Entries follow the two fixed rows, so metadata index i ends up at row i + 2.
        ArrayList<FileMetadata> metadata = ((ListActivity) context).fileOps.listLocalFiles(context, path, params);

        for (int i = 0; i < metadata.size(); i++) {

            ComicItem ci = new ComicItem(metadata.get(i), false,context, params, paths);
            items.add(ci);
        }

        // Built on the worker thread, but attached only on the main thread in the post below.
        adapter = new FileAdapter(context, items.size(), items);

        new Handler(Looper.getMainLooper()).post(() -> {
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.INVISIBLE);
        });
    }

    @SuppressWarnings("unchecked")
    private void loadCatalog(int source, String path) throws IOException {

        // The same client whose monitor dispatchLoad holds, so other code locking on it waits
        // until this listing ends.
        FtpClient ftpClient = AppContext.getInstance().getFtpClient();

        ItemChooser providedFile;

        // A null path posts an error toast and returns before any field or view changes.
        if (path != null) {
            providedFile = new ItemChooser(ftpClient, path);
        }
        else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.catalogPathError, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // As with the local loader, a failed check returns before the progress bar appears.
        if(!FileUtils.validateRemoteFolder(context, providedFile, path)) return;

        new Handler(Looper.getMainLooper()).post(() -> progressBar.setVisibility(View.VISIBLE));

        ItemViewParams params = new ItemViewParams(
                ((ListActivity) context).sortField, 0, false, 3, false, -1, -1);

        StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(context),
                PathUtils.getBookmarkPath(context),
                PathUtils.getUnzipPath(context),
                PathUtils.getSinglePath(context));

        items = new ArrayList();

        this.currentPath = path;

        ComicItem item = new ComicItem();
        item.fileName = getResources().getString(R.string.path);
        item.source = source;
        item.filePath = path;
        item.iconRes = fileIcon;
        items.add(item);

        item = new ComicItem();
        // Unlike the local loader, row 1 shows the name ItemChooser reports, not the full path.
        item.fileName = providedFile.getFileName();
        item.source = source;
        item.filePath = providedFile.getParentPath();
        item.iconRes = folderIcon;
        items.add(item);

        // Listed through the shared FTP client with the same sort params.
        ArrayList<FileMetadata> metadata = ((ListActivity) context).fileOps.listFtpDirectory(context, ftpClient, providedFile, params);

        for (int i = 0; i < metadata.size(); i++) {

            ComicItem ci = new ComicItem(metadata.get(i), false, context, params, paths);
            items.add(ci);
        }

        adapter = new FileAdapter(context, items.size(), items);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Lists a folder through the SMB1 context held by AppContext, using fileOps.listWebDirectory.
     */
    @SuppressWarnings("unchecked")
    private void loadZipArchive(int source, String path) throws SmbException, MalformedURLException {

        AppContext appContext = AppContext.getInstance();

        if(!FileUtils.validateSmb1Folder(context, appContext, path)) return;

        new Handler(Looper.getMainLooper()).post(() -> progressBar.setVisibility(View.VISIBLE));

        ItemViewParams params = new ItemViewParams(
                ((ListActivity) context).sortField, 0, false, 3, false, -1, -1);

        StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(context),
                PathUtils.getBookmarkPath(context),
                PathUtils.getUnzipPath(context),
                PathUtils.getSinglePath(context));

        items = new ArrayList();

        this.currentPath = path;

        ComicItem item = new ComicItem();
        item.fileName = getResources().getString(R.string.path);
        item.source = source;
        item.filePath = path;
        item.iconRes = fileIcon;
        items.add(item);

        // SmbFile parses a URL, so a path that is not a valid smb URL throws
        // MalformedURLException, which loadInBackground shows as a toast.
        SmbFile archive = new SmbFile(path, appContext.getSmb1Context());

        item = new ComicItem();
        // Row 1 takes the name and parent URL from jcifs, which marks folders with a trailing
        // slash.
        item.fileName = archive.getName();
        item.source = source;
        item.filePath = archive.getParent();
        item.iconRes = folderIcon;
        items.add(item);

        ArrayList<FileMetadata> metadata = ((ListActivity) context).fileOps.listWebDirectory(context, archive, params);

        for (int i = 0; i < metadata.size(); i++) {

            ComicItem ci = new ComicItem(metadata.get(i), false,context, params, paths);
            items.add(ci);
        }

        adapter = new FileAdapter(context, items.size(), items);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Mirrors the SMB1 loader but uses the SMB2 context, and a fresh FileBrowser for the listing
     * instead of the host's fileOps.
     */
    @SuppressWarnings("unchecked")
    private void loadRarArchive(int source, String path) throws SmbException, MalformedURLException {

        AppContext appContext = AppContext.getInstance();

        if(!FileUtils.validateSmb2Folder(context, appContext, path)) return;

        new Handler(Looper.getMainLooper()).post(() -> progressBar.setVisibility(View.VISIBLE));

        ItemViewParams params = new ItemViewParams(
                ((ListActivity) context).sortField, 0, false, 3, false, -1, -1);

        StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(context),
                PathUtils.getBookmarkPath(context),
                PathUtils.getUnzipPath(context),
                PathUtils.getSinglePath(context));

        items = new ArrayList();

        this.currentPath = path;

        ComicItem item = new ComicItem();
        item.fileName = getResources().getString(R.string.path);
        item.source = source;
        item.filePath = path;
        item.iconRes = fileIcon;
        items.add(item);

        SmbFile archive = new SmbFile(path, appContext.getSmb2Context());

        item = new ComicItem();
        item.fileName = archive.getName();
        item.source = source;
        item.filePath = archive.getParent();
        item.iconRes = folderIcon;
        items.add(item);

        FileBrowser br = new FileBrowser();
        ArrayList<FileMetadata> metadata = br.listSmbDirectory(context, archive, params);

        for (int i = 0; i < metadata.size(); i++) {

            ComicItem ci = new ComicItem(metadata.get(i), false,context, params, paths);
            items.add(ci);
        }

        adapter = new FileAdapter(context, items.size(), items);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Path checked by validateSafFolder and listed by fileOps.listMediaFolder; the two fixed rows
     * are built as in loadFolder.
     */
    @SuppressWarnings("unchecked")
    private void loadDirectory(int source, String path) {

        if(!FileUtils.validateSafFolder(context, path)) return;

        new Handler(Looper.getMainLooper()).post(() -> progressBar.setVisibility(View.VISIBLE));

        ItemViewParams params = new ItemViewParams(
                ((ListActivity) context).sortField, 0, false, 3, false, -1, -1);

        StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(context),
                PathUtils.getBookmarkPath(context),
                PathUtils.getUnzipPath(context),
                PathUtils.getSinglePath(context));

        items = new ArrayList();
        currentPath = path;

        ComicItem item = new ComicItem();
        item.fileName = getResources().getString(R.string.path);
        item.source = source;
        item.filePath = path;
        item.iconRes = fileIcon;
        items.add(item);

        File file = new File(path);
        item = new ComicItem();
        item.fileName = file.getPath();
        item.source = source;
        item.filePath = file.getParent();
        item.iconRes = folderIcon;
        items.add(item);

        ArrayList<FileMetadata> metadata = ((ListActivity) context).fileOps.listMediaFolder(context, path, params);

        for (int i = 0; i < metadata.size(); i++) {

            ComicItem ci = new ComicItem(metadata.get(i), false,context, params, paths);
            items.add(ci);
        }

        adapter = new FileAdapter(context, items.size(), items);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Runs on the caller's thread with no lock and no progress bar, and sets the adapter on
     * listView directly, so it belongs on the main thread, as in the click handler.
     */
    @SuppressWarnings("unchecked")
    public void loadStorageRoot(int source, String path) {

        ItemViewParams params = new ItemViewParams(
                ((ListActivity) context).sortField, 0, false, 3, false, -1, -1);

        StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(context),
                PathUtils.getBookmarkPath(context),
                PathUtils.getUnzipPath(context),
                PathUtils.getSinglePath(context));

        // A list of its own, so a load still running on another thread keeps filling only its list.
        ArrayList items = new ArrayList();
        currentPath = path;

        ComicItem item = new ComicItem();
        item.fileName = getResources().getString(R.string.path);
        item.source = source;
        item.filePath = path;
        item.iconRes = fileIcon;
        items.add(item);

        // Row 1 again opens the parent of path, so from a storage root it steps above that root.
        File file = new File(path);
        item = new ComicItem();
        item.fileName = file.getPath();
        item.source = source;
        item.filePath = file.getParent();
        item.iconRes = folderIcon;
        items.add(item);

        // External storage first, followed by the other storage roots
        String[] storageRootList = FileUtils.concatStrings(
                new String[]{ Environment.getExternalStorageDirectory().getPath()},
                FileUtils.getStorageRootList(context));

        // Each root becomes a row through fileToItem, in the order of the joined array.
        ComicItem ci;
        for (int i = 0; i < storageRootList.length; i++) {
            File f = new File(storageRootList[i]);
            FileMetadata fm = ((ListActivity) context).fileOps.fileToItem(context, f);
            ci = new ComicItem(fm, false,context, params, paths);
            items.add(ci);
        }

        // The items field keeps the last background list; only this adapter holds the root rows.
        adapter = new FileAdapter(context, items.size(), items);
        listView.setAdapter(adapter);
    }

    /**
     * Shows each ComicItem as its icon and fileName. It keeps its own reference to the list so the
     * click handler can find rows by position.
     */
    private class FileAdapter extends ArrayAdapter {

        ArrayList items;

        public FileAdapter(Context context, int textViewResourceId, ArrayList items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            // A recycled row view is reused as it is; only its icon and text are set again below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item, null);
                
                
                // Only on API level 28 the image view gets a software layer; other levels keep the
                // default layer.
                if(Build.VERSION.SDK_INT == 28) {
                    ImageView iv = v.findViewById(R.id.item_image);
                    iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                

            }
            ComicItem item = (ComicItem) items.get(position);

            if (item != null) {
                ImageView imageView = v.findViewById(R.id.item_image);
                TextView listText = v.findViewById(R.id.list_label);
                imageView.setImageResource(item.iconRes);
                listText.setText(item.fileName);
            }
            return v;
        }
    }

    /**
     * Only the close event does work: it hides the host's overlayView.
     */
    public void setupDrawerListener(){

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
            @Override
            public void onDrawerOpened(View drawerView) {

            }
            @Override
            public void onDrawerClosed(View drawerView) {

                ((ListActivity)context).overlayView.setVisibility(View.INVISIBLE);
            }
        });
    }


    public void setupItemClick(){

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapter, View view, int pos, long id) {
                // Position counts from the top of this adapter's list, so 0 and 1 are the two
                // fixed rows.
                ComicItem item = (ComicItem) BrowserFragment.this.adapter.items.get(pos);

                // Row 0 is the current path entry, row 1 the parent folder; picking row 0 makes
                // this folder the destination of the checked rows.
                if (pos == 0) {
                    ((ListActivity) context).callbacks.onItemMoved(item.source, currentPath);
                } else if (pos == 1) {
                    // Stepping up from a local folder that FileUtils.isBookmarked accepts shows
                    // the storage roots instead, built right away on this thread.
                    if (item.source == 1

                            && FileUtils.isBookmarked(currentPath)) {
                        loadStorageRoot(item.source, FileUtils.getExternalRootDir().getPath());

                    } else loadInBackground(item.source, item.filePath);

                } else {
                    // A row with available set only shows the mnu_ao message. Any other entry
                    // loads its own path with the row's source.
                    if (item.available) {
                        Toast.makeText(context, R.string.mnu_ao, Toast.LENGTH_SHORT).show();
                    } else{
                        loadInBackground(item.source, item.filePath);
                    }

                }
            }
        });
    }


    /**
     * All three drawer methods use Gravity.RIGHT; openDrawer does so whatever gravity it is given.
     */
    public void  closeDrawer(){
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void openDrawer(int gravity){
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public Boolean isDrawerOpen(){
       return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }
}
