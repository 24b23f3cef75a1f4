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
package com.veltazo.comicscreen;

import ads.AdBanner;
import ads.AdBannerHelper;

import adapter.ListAdapter;

import app.archive.ColorPickerDialog;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import app.archive.HostConnectionDao;
import archive.NetworkState;
import app.archive.ReaderConfig;

import app.dialog.HistoryClearDialog;
import app.dialog.ServerEntryDialog;
import app.dialog.VersionDialog;

import net.socket.FtpClient;

import app.prefs2.FileMetadata;
import model.RestoreState;
import app.prefs2.StoragePaths;

import parser.EntryReader;

import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;

import app.reader.AppContext;
import app.reader.AppContextHolder;
import app.reader.PageCache;
import app.reader.PathUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltazo.widget.ListViewPager;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Set;

public class ListActivity extends AppCompatActivity {
    /**
     * PageCache singleton: its pending field is read and cleared in onResume, and it is reset
     * again in onDestroy.
     */
    private PageCache appManager;
    private int startScrollY;
    /**
     * AppContext singleton whose host and session status checkRemoteItems writes; it is also
     * passed to every copy.
     */
    AppContext comicSource;
    LinearLayout.LayoutParams itemLayoutParams;
    private FirebaseAnalytics analytics;
    Toolbar toolbar;
    LoadingProgressBar loadingBar;
    ActionMode actionMode;
    private BroadcastReceiver mediaReceiver;
    /**
     * Selects the active list (0 to 3). It picks the menu resource, which ad banner may resume,
     * and which list view a selection targets.
     */
    int listType;
    ActionModeCallback selectionCallback;
    private BroadcastReceiver fcmReceiver;
    /**
     * Saved and restored with the instance state, defaulting to 1. saveSampleImage reopens the
     * Pictures folder only when this is 1.
     */
    int storageType;
    /**
     * Restored with a default of -1 when the saved bundle has no value.
     */
    int hostKey;
    private ActivityResultLauncher chkLauncher;
    public String currentPath;
    String hostName;
    /**
     * Resumed only while listType is 0, but paused and destroyed whatever the list type.
     */
    private AdBannerHelper autoRefreshA;
    String rootPath;
    /**
     * Resumed only while listType is 2, but paused and destroyed whatever the list type.
     */
    private AdBannerHelper autoRefreshB;
    LinearLayout rootLayout;
    public SlideListFragment detailPanel;
    LinearLayout contentLayout;
    LinearLayout sidePanel;
    LinearLayout bottomBar;
    ListViewPager viewPager;
    /**
     * Assigned last in onCreate, so it stays null if onCreate finishes early; clearScanQueue and
     * onDestroy check for that.
     */
    ScanTask pagerController;
    LinearLayout emptyLayout;
    private int scrollState;
    FrameLayout bottomPanel;
    private boolean adsEnabled;
    FrameLayout selectionPanel;
    private boolean inAppUser;
    ImageButton backButton;
    String archivePassword;
    ImageButton bookmarkButton;
    int sortField;
    TextView countView;
    AbsListView folderList;
    FolderAdapter folderAdapter;
    SettingsStore currentProfile;
    AbsListView listView;
    ListAdapter itemAdapter;
    AbsListView fileList;
    GridAdapter gridAdapter;
    Menu optionsMenu;
    ListView detailList;
    ComicListAdapter detailAdapter;
    /**
     * Set only when onCreate receives a saved bundle; otherwise it keeps its default.
     */
    RestoreState fileInfo;
    Set checkedItems;
    /**
     * Indexed by checked list positions in hasSelectedType4 and handed to the copy helpers, so it
     * must stay aligned with the list's rows; elements are cast to ComicItem.
     */
    ArrayList entries = new ArrayList<>();
    /**
     * A value larger than the one captured by checkRemoteItems means a newer load has started, and
     * that probe drops its result.
     */
    int loadGeneration = 0;
    boolean selectionMode = false;
    int backCount = 0;
    boolean showThumbnails = true;
    boolean showHidden = true;
    boolean showFolders = true;
    boolean ascending = false;
    int filterMode = 0;
    int columnCount = 0;
    boolean showThumbnails2 = false;
    int loadCount = 0;
    public int columnCount4 = 3;
    boolean showHidden2 = false;
    boolean isLoading = false;
    /**
     * Default only; onCreate replaces it with the color from ReaderConfig.
     */
    int highlightColor = Color.parseColor("#99BBBBBB");
    FileBrowser fileOps = new FileBrowser();
    ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
    ListHandler messageHandler = new ListHandler();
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
            activity.openStorage(activity.storageType, activity.currentPath, false, false, false, null);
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
        if (new BaseDataPrefs(this).getLaunchCount() > 15 && NetworkState.isConnected(this)) {
            FileUtils.showReviewDialog(this);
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
        FileUtils.copyFiles(this, mode, currentPath, target, entries, array, flag, option, comicSource, new Handler(Looper.getMainLooper()) {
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
    public void checkRemoteItems(ArrayList list, EntryReader reader, FtpClient client) {
        // Only hosts of type 0 are probed; other host types leave the status untouched.
        if (comicSource.getHost().getType() == 0) {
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
                    if (item.isFile && item.size > 500000L) {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            // When connect returns false, the loop moves on to the next large
                            // file.
                            if (!client.connect(item.host, item.path, item.name)) {
                                break check;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        int status = checkConnection(client, item.path);
                        // a newer load has started meanwhile
                        if (loadGeneration > generation) {
                            return;
                        }
                        // The status goes to the host, the session and the stored host record. The
                        // method returns after this first probe, so at most one file is ever
                        // checked.
                        comicSource.getHost().setStatus(status);
                        comicSource.getSession().setStatus(status);
                        HostConnectionDao dao = HostConnectionDao.open(this, true);
                        dao.updateStatus(comicSource.getHost().getId(), status);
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
        handleBack();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateOrientation();
        BaseAdapter adapter = itemAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SlideListFragment panel = detailPanel;
        if (panel != null) {
            // Shrinks the content horizontally around its right edge to make room for the side
            // panel. Example: width 1080 and offset 270 give a scale of 810/1080 = 0.75.
            int offset = panel.panelOffset;
            int width = FileUtils.getScreenWidth(this);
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
        initSettings();
        BaseDataPrefs prefs = new BaseDataPrefs(this);
        scrollState = prefs.getScrollState();
        adsEnabled = prefs.isAdsEnabled();
        inAppUser = prefs.isInAppUser();
        ReaderConfig config = new ReaderConfig(this, null, 0);
        // The profile is created inline and its theme is applied before setContentView, which must
        // come after setTheme for the theme to take effect.
        setTheme(FileUtils.getThemeResId(this, (currentProfile = new SettingsStore(this)).getBaseTheme()));
        applyTheme();
        PathUtils.setStatusBar(this, 0, !currentProfile.isLightStatusBar(), -16777216);
        archivePassword = config.archivePassword;
        showThumbnails = config.showThumbnails;
        showHidden = config.showHidden;
        showFolders = config.showFolders;
        ascending = config.ascending;
        sortField = config.sortField;
        filterMode = config.filterMode;
        columnCount = config.columnCount;
        showThumbnails2 = config.showThumbnails2;
        columnCount4 = config.columnCount4;
        showHidden2 = config.showHidden2;
        isLoading = config.isLoading;
        highlightColor = config.highlightColor;
        checkedItems = currentProfile.getCheckedItems();
        rootPath = Environment.getExternalStorageDirectory().getPath();
        // Without a saved bundle, fileInfo is not set. With one, missing values fall back to
        // external storage, storage 1, position 0 and host key -1.
        if (bundle != null) {
            String string = bundle.getString("restore_url", Environment.getExternalStorageDirectory().getPath());
            int storage = bundle.getInt("restore_storage", 1);
            int position = bundle.getInt("restore_position", 0);
            int key = bundle.getInt("restore_hostkey", -1);
            fileInfo = new RestoreState(string, storage, position, key);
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
        setupPager();
        sidePanel.bringToFront();
        // The side panel and bottom bar are raised above other views but stay INVISIBLE (4), which
        // keeps their layout space.
        sidePanel.setVisibility(4);
        bottomBar.bringToFront();
        bottomBar.setVisibility(4);
        mediaReceiver = new StorageReceiver();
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
            updateMenuItems(menu);
        } else if (type == 2) {
            getMenuInflater().inflate(2131623941, menu);
        } else if (type == 3) {
            getMenuInflater().inflate(2131623947, menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        AdBanner banner = autoRefreshA;
        if (banner != null) {
            banner.destroy();
        }
        AdBanner banner1 = autoRefreshB;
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
                        ListActivity.this.loadFolders();
                        ListActivity.this.folderAdapter.notifyDataSetChanged();
                        if (FileUtils.isStartAtRoot(ListActivity.this)) {
                            ListActivity activity = ListActivity.this;
                            activity.loadDirectory(activity.rootPath, true, false, false, null);
                        }
                        ListActivity.this.updateFolderView();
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
                                    activity.openPath(activity.listType, null, false, false, false);
                                }
                            });
                        }
                        if (message.arg1 == 1) {
                            ListActivity activity = ListActivity.this;
                            activity.colorPickerDialog.showServerForm(activity, "SMB v2,3 Server", 5, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity activity = ListActivity.this;
                                    activity.openPath(activity.listType, null, false, false, false);
                                }
                            });
                        }
                        if (message.arg1 == 2) {
                            ListActivity activity = ListActivity.this;
                            activity.colorPickerDialog.showFtpForm(activity, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity activity = ListActivity.this;
                                    activity.openPath(activity.listType, null, false, false, false);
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
        AdBanner banner = autoRefreshA;
        if (banner != null) {
            banner.pause();
        }
        AdBanner banner1 = autoRefreshB;
        if (banner1 != null) {
            banner1.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdBanner banner = autoRefreshA;
        if (banner != null && listType == 0) {
            banner.resume();
        }
        AdBanner banner1 = autoRefreshB;
        if (banner1 != null && listType == 2) {
            banner1.resume();
        }
        // A pending change from the cache is consumed exactly once. If the current path no longer
        // exists, external storage reopens; otherwise the path reloads only when it is marked
        // changed.
        if (appManager.pending != null) {
            if (currentPath != null) {
                if (!new File(currentPath).exists()) {
                    openPath(listType, Environment.getExternalStorageDirectory().getPath(), true, false, false);
                } else if (appManager.pending.changed) {
                    openPath(listType, currentPath, false, false, false);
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
        // The scroll position is saved only for list type 1 with an ItemListAdapter; every other
        // case restores to position 0.
        if (listType == 1 && itemAdapter instanceof ItemListAdapter) {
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
                if (((ComicItem) entries.get(keyAt)).fileType == 4) {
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
        FileUtils.createFolder(this, path, folderName);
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
            FileUtils.scanMedia(this, target + "/sample.png", false);
        } else if (copySelected) {
            // Copies the checked entries with mode 1 and a plain Handler, so the copy's completion
            // message does not refresh the list.
            FileUtils.copyFiles(this, 1, currentPath, target, entries, array, false, 0, comicSource, new Handler());
        }
        // Only storage type 1 reopens the Pictures folder so the result is visible.
        if (storageType == 1) {
            openPath(listType, path, true, false, false);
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
                clearSelection(folderList, folderAdapter);
            }
            if (type == 1) {
                // Leaving selection on list type 1 swaps the panels back. With no rows checked,
                // the choice mode is simply reset to none (0) and clearSelection is not called.
                dismissPanel(selectionPanel, bottomPanel);
                if (listView.getCheckedItemCount() > 0) {
                    clearSelection(listView, itemAdapter);
                } else {
                    listView.setChoiceMode(0);
                }
            }
            if (type == 2) {
                clearSelection(fileList, gridAdapter);
            }
            if (type == 3) {
                clearSelection(detailList, detailAdapter);
            }
        }
    }
}
