package com.veltazo.comicscreen;
import app.prefs2.ModeSelector;
import app.prefs2.FileObject;
import app.prefs.EntryList;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.reader.AppContextHolder;
import app.reader.AppContext;
import app.reader.PageCache;
import app.reader.PathUtils;
import app.image.AsyncImageLoader;
import app.archive.DeviceBridge;
import archive.MenuDialogs;
import app.archive.UriOpener;
import app.archive.ScreenUtils;
import app.archive.EntryTransformer;
import app.archive.ArchivePageLoader;
import app.dialog.RangeFilterDialog;
import app.dialog.KeyBindingDialog;
import app.dialog.DisplayOptionsDialog;
import cache.ImageCache;
import pages.ImageLoader;
import pages.PagerView;
import history.HistoryStore;
import compat.WindowFlagHelper;
import ads.AdController;
import ads.AdLifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltazo.widget.ImageToolbar;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Reader screen for one book. It is set up after the launch intent is resolved, and it holds the
 * pager, its page maps, the key bindings and the display options read from appSettings.
 */
public class ImgActivity extends AppCompatActivity {
    BridgeActivity controlsFragment;
    ImageListFragment detailFragment;
    private Menu optionsMenu;
    private ActivityResultLauncher<Intent> chkLauncher;
    private HistoryStore binding;
    private long lastTapTime;
    private long startTime = System.currentTimeMillis();
    private FirebaseAnalytics analytics;
    /**
     * isCreated guards onDestroy, so teardown only runs after setup has finished. isReleased is
     * set when state is saved and cleared on pause, so the current page is not reported twice on
     * destroy.
     */
    private boolean isCreated = false, isCreated2 = false, isReleased = false;
    Intent launchIntent;
    private int pageMode;
    private boolean isDualPage;
    private boolean isInappUser;
    private int callerType;
    private Uri fileUri;
    private AdBannerHelper adBannerHelper;
    private AdController adView;

    private PageCache settings;
    CoordinatorLayout rootLayout;
    ImageCache imageCache;
    AppContext appState;
    ViewGroup controlsView;
    LinearLayout bottomBar;
    ImageToolbar toolbar;
    LoadingProgressBar loadingBar;
    ImageButton menuButton, closeButton, prevButton, orientationButton;
    ImageButton backButton, rotateButton, rotateButton2, extraButton2;

    public PagerView pager;
    ImagePagerAdapter pagerAdapter;
    private ConnectivityManager.NetworkCallback networkCallback;
    ImageLoader pageLoader;
    private ContentObserver settingsObserver;
    Animation fadeAnimation;
    ComicItem bookInfo;
    SettingsStore appSettings;

    int fitIconPortraitNormal, pageCount, pageSpacing, heightValue, layoutMode, currentOrientation;
    int filterMode;
    public int backgroundColor, colorFilter;
    int pendingAction, activeIconRes, inactiveIconRes, currentIndex, lastScrollPos;
    int[] pageOrder;
    float brightness, contrast;

    boolean landscapeLockSetting, autoCrop, fitToWidth, isDoublePage, fitWidth, doublePageMode;
    boolean frameBottomVisible, frameLeftGravity, fitToScreen, flipState;
    boolean orientSensorEnabled, orientSensorLock, portraitLockSetting, isBookFlipMode, isBookShelf;
    boolean isFirstLoad, isBookmarked, gridMode, isReadMode = false, landscapeCutout, portraitCutout, autoAdvance = true;

    String bookId, filePath = null, chapterKey = null;

    int viewMode = 0, pendingScrollPos = -1;

    public DeviceBridge bookDocument = null;
    /**
     * This set and the Set fields below are raw types. The key sets hold key codes as decimal
     * strings, matching String.valueOf(keyCode) in onKeyDown and onKeyUp.
     */
    private HashSet loadedPages = new HashSet<>();
    private ModeSelector bitmapCache = new ModeSelector();
    boolean allowSave = true;

    EntryTransformer pageSorter = new EntryTransformer();
    EntryList pageList = new EntryList();
    EntryList rawPages = new EntryList();
    EntryList pageMap = new EntryList();
    private float[] buttonBounds;
    Set nextPageKeys = new HashSet<>();
    Set prevPageKeys = new HashSet<>();
    Set firstPageKeys = new HashSet<>();
    Set lastPageKeys = new HashSet<>();
    Set menuKeys = new HashSet<>();

    AsyncImageLoader animator = null;
    int loadedCount = 0;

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
            fadeAnimation = AnimationUtils.loadAnimation(this, 2130771985);
        } else {
            fadeAnimation = AnimationUtils.loadAnimation(this, 2130771984);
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
    }

    /**
     * pageMap is rebuilt from rawPages through pageSorter. Callers must run this after rawPages
     * changes, because pager positions are mapped through pageMap.
     */
    public void rebuildPageMap() {
        this.pageMap = pageSorter.transform(this.rawPages);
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
                WindowFlagHelper.setCutoutMode(attributes, 1);
                getWindow().setAttributes(attributes);
            } else if (landscapeCutout && configuration.orientation == 2) {
                WindowManager.LayoutParams attributes2 = getWindow().getAttributes();
                WindowFlagHelper.setCutoutMode(attributes2, 1);
                getWindow().setAttributes(attributes2);
            } else {
                WindowManager.LayoutParams attributes3 = getWindow().getAttributes();
                WindowFlagHelper.setCutoutMode(attributes3, 2);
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
        settings = PageCache.getInstance();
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
                    setupFromIntent(savedInstanceState);
                }
            };
            new UriOpener(this, launchIntent, fileUri, callback);
        } else {
            setupFromIntent(savedInstanceState);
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
        // applyFilterMode is re-applied because optionsMenu has just been replaced and the filter
        // state must show on the new items.
        applyFilterMode(filterMode, false);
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
        AdLifecycle ad = adView;
        if (ad != null) {
            ad.destroy();
        }
        if (pager != null) {
            // Nearby page views are recycled before the pager itself is released.
            this.recycleNearbyViews();
            pager.release();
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
                showBookmarkDialog();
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
                // pageLoader.refresh().
                new RangeFilterDialog(this, appSettings, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        colorFilter = appSettings.getColorFilter();
                        backgroundColor = appSettings.getBackgroundColor();
                        pageLoader.refresh();
                    }
                });
                return true;
            case 2131296779:
                if (!isPagerReady()) {
                    return true;
                }
                showSettingsDialog();
                return true;
            case 2131296780:
                if (!isPagerReady()) {
                    return true;
                }
                new MenuDialogs().showFilterDialog(this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        filterMode = message.arg1;
                        applyFilterMode(filterMode, true);
                        pageLoader.refresh();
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
                        nextPageKeys = appSettings.getNextPageKeys();
                        prevPageKeys = appSettings.getPrevPageKeys();
                        firstPageKeys = appSettings.getFirstPageKeys();
                        lastPageKeys = appSettings.getLastPageKeys();
                        menuKeys = appSettings.getMenuKeys();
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
                    reloadPage(bookDocument, pager.getCurrentItem());
                    reloadPage(bookDocument, pager.getCurrentItem() + 1);
                    reloadPage(bookDocument, pager.getCurrentItem() + 2);
                    reloadPage(bookDocument, pager.getCurrentItem() - 1);
                    // The current item offset is kept, so reloading does not move the reader's
                    // scroll position.
                    scrollToPage(viewMode, pager.getCurrentItem(), pager.getCurrentItemOffset());
                } else {
                    reloadPage(bookDocument, pager.getCurrentItem());
                    reloadPage(bookDocument, pager.getCurrentItem() + 1);
                    reloadPage(bookDocument, pager.getCurrentItem() + 2);
                    scrollToPage(viewMode, pager.getCurrentItem(), pager.getCurrentItemOffset());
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
                    if (detailFragment.isOpen()) {
                        detailFragment.hideList();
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
                    handleHomeAction();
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
        AdLifecycle ad = adView;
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
        AdLifecycle ad = adView;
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
        return ScreenUtils.isPortrait(orientation);
    }
}
