package com.veltazo.comicscreen;

import archive.ArchiveReader;
import archive.CloudArchiveReader;
import archive.NetworkArchiveReader;
import archive.StreamArchiveReader;
import common.AdBannerHelper;
import common.ImageLoaderConfig;
import app.reader.PageCache;
import core.Storage;
import core.ViewTracker;
import data.AppPrefs;
import data.ListDirItem;
import data.PageList;
import data.ReaderPrefs;
import databinding.ActivityImgBinding;
import download.ArchiveDownloader;
import items.BookmarkItem;
import items.HistoryItem;
import items.HostItem;
import app.archive.ArchivePageLoader;
import util.BrightnessUtils;
import util.CachePageLoader;
import util.HostDatabase;
import util.LocalPageLoader;
import util.NetworkHelper;
import util.PageLoader;
import util.ReaderSettings;
import util.RemotePageLoader;
import util.ScreenLock;
import util.Utils;
import com.veltazo.comicscreen.PageAdapter;
import view.ReaderPager;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.LoadingProgressBar;
import com.veltazo.widget.MenuViewPager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ImgActivity extends AppCompatActivity {
	boolean longPressMenu;
	LinearLayout buttonPanel;
	int zoomMode;
	boolean doubleTapZoom;
	private ViewTracker viewTracker;
	boolean pinchZoom;
	LinearLayout navPanel;
	PageCache pageCache;
	private ConnectivityManager.NetworkCallback networkCallback;
	boolean reverseTapZones;
	ViewGroup controlsView;
	private ContentObserver settingsObserver;
	private ActivityImgBinding binding;
	private androidx.activity.result.c_2 openLauncher;
	private androidx.activity.result.c_2 chkLauncher;
	float[] colorMatrix;
	private Menu optionsMenu;
	public int pageGap;
	private FirebaseAnalytics analytics;
	public int pageGapColor;
	private ImageLoaderConfig imageLoaderConfig;
	int orientationMode;
	private AdBannerHelper adBannerHelper;
	boolean autoCrop;
	private BookmarkItem bookmarkItem;
	boolean autoSplit;
	boolean splitRightFirst;
	PageAdapter pageAdapter;
	boolean sharpen;
	public ReaderPager pager;
	int sharpenLevel;
	boolean grayscale;
	boolean colorAdjust;
	private int lastOrientation;
	float contrast;
	private Uri contentUri;
	LinearLayout menuLayout;
	float gamma;
	private GestureDetector gestureDetector;
	boolean smoothScaling;
	private int callPageMode;
	LoadingProgressBar loadingBar;
	int backgroundColor;
	private boolean isFlagLightUpdated;
	private boolean isNextBtn;
	LinearLayout contentLayout;
	private boolean menuShown;
	CoordinatorLayout rootLayout;
	private int launchCount;
	public int menuColor;
	TextView pageIndicator;
	private long lastLaunchTime;
	public int menuTextColor;
	ImageSeekBar pageSeekBar;
	private boolean ratingShown;
	ReaderPrefs readerPrefs;
	MenuViewPager menuPager;
	private boolean keepScreenOn;
	MenuPagerAdapter menuPagerAdapter;
	private int volumeKeyMode;
	private int tapZoneMode;
	private boolean premiumUser;
	private boolean confirmOnExit;
	int loaderType;
	ImageButton prevButton;
	private boolean autoHideMenu;
	int sourceType;
	private boolean skipRecentDialog;
	int totalPages;
	private boolean rememberPosition;
	int startOffset;
	private float[] tapZoneBounds;
	int pageNo;
	int targetPage;
	String rootPath;
	int scrollPosition;
	ImageButton nextButton;
	int targetOffset;
	boolean fullScreen;
	float scrollOffset;
	boolean dualPage;
	Thread loadThread;
	boolean showStatusBar;
	boolean invertColors;
	boolean showNavigationBar;
	boolean customBrightness;
	boolean animatePageTurn;
	public ArchiveReader archiveReader;
	int brightnessLevel;
	boolean volumeKeyPaging;
	Button retryButton;
	int animationSpeed;
	private ReaderHelper readerHelper;
	ImageButton cancelButton;
	int fitMode;
	private TouchHandler touchHandler;
	boolean continuousMode;
	AutoHideHandler autoHideHandler;
	ListDirItem bookInfo;
	boolean rightToLeft;
	ImageLoadHandler imageLoadHandler;
	HostItem host;
	boolean horizontalScroll;
	PageChangeHandler pageChangeHandler;
	Intent launchIntent;
	boolean tapToTurn;
	MenuController menuController;
	private long startTime = System.currentTimeMillis();
	private boolean isCreated = false;
	private boolean stopped = false;
	private boolean released = false;
	int tapZoneLayout = 0;
	boolean showPageIndicator = false;
	boolean showFileName = false;
	boolean showBattery = false;
	boolean zoomLock = false;
	float zoomScale = 1.0F;
	boolean slideshow = false;
	boolean slideshowLoop = false;
	boolean slideshowRandom = false;
	int slideshowInterval = 0;
	boolean autoScroll = false;
	int autoScrollSpeed = 0;
	boolean showProgress = false;
	boolean showSeekBar = false;
	int seekBarPosition = 0;
	boolean marginEnabled = false;
	float marginRatio = 0.0F;
	String bookTitle = null;
	String fileSizeText = null;
	boolean isDirectOpen = false;
	public PageLoader pageLoader = null;
	PageList pageList = new PageList();
	PageList pageInfoList = new PageList();
	Set hiddenPages = new HashSet<>();
	Set leftRotatedPages = new HashSet<>();
	Set rightRotatedPages = new HashSet<>();
	Set splitPages = new HashSet<>();
	Set bookmarkedPages = new HashSet<>();
	private HashSet loadingPages = new HashSet<>();
	private HashSet loadedPages = new HashSet<>();
	private HashSet failedPages = new HashSet<>();
	private HashSet decodedPages = new HashSet<>();
	private HashSet queuedPages = new HashSet<>();
	int pendingCount = 0;
	final Set activeTasks = Collections.synchronizedSet(new HashSet<>());
	private int retryCount = 0;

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

	static class PageChangeHandler extends Handler {
		WeakReference activityRef;

		PageChangeHandler(ImgActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			ImgActivity activity = (ImgActivity) activityRef.get();
			if (activity != null) {
				activity.onPageMessage(message.arg1);
			}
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
			this.bookInfo = (ListDirItem) launchIntent.getParcelableExtra("ListDirItem");
		} else {
			this.bookInfo = (ListDirItem) bundle.getParcelable("ListDirItem");
		}
		if (this.bookInfo.sourceType == 3) {
			HostDatabase hostDb = HostDatabase.open(this, false);
			host = hostDb.getHost(this.bookInfo.hostId);
			hostDb.close();
		}
		AppPrefs prefs = new AppPrefs(this);
		launchCount = prefs.getLaunchCount();
		lastLaunchTime = prefs.getLastLaunchTime();
		ratingShown = prefs.isRatingShown();
		keepScreenOn = prefs.isKeepScreenOn();
		volumeKeyMode = prefs.getVolumeKeyMode();
		tapZoneMode = prefs.getTapZoneMode();
		premiumUser = prefs.isPremiumUser();
		confirmOnExit = prefs.isConfirmOnExit();
		autoHideMenu = prefs.isAutoHideMenu();
		skipRecentDialog = prefs.isSkipRecentDialog();
		rememberPosition = prefs.isRememberPosition();
		tapZoneBounds = prefs.getTapZoneBounds();
		ReaderSettings settings = new ReaderSettings(this, launchIntent, 1);
		setTheme(Utils.getThemeResId(this, (readerPrefs = new ReaderPrefs(this)).getTheme()));
		prepareTheme();
		// Dual page is resolved against the orientation mode and written back into the settings as
		// well, so both copies agree.
		boolean resolvedDualPage = settings.dualPage = Storage.resolveDualPage(this, 1, settings.dualPage, settings.orientationMode);
		rootPath = settings.rootPath;
		fullScreen = settings.fullScreen;
		dualPage = resolvedDualPage;
		showStatusBar = settings.showStatusBar;
		showNavigationBar = settings.showNavigationBar;
		animatePageTurn = settings.animatePageTurn;
		volumeKeyPaging = settings.volumeKeyPaging;
		animationSpeed = settings.animationSpeed;
		invertColors = settings.invertColors;
		customBrightness = settings.customBrightness;
		brightnessLevel = settings.brightnessLevel;
		hiddenPages = settings.hiddenPages;
		leftRotatedPages = settings.leftRotatedPages;
		rightRotatedPages = settings.rightRotatedPages;
		splitPages = settings.splitPages;
		bookmarkedPages = settings.bookmarkedPages;
		autoCrop = settings.autoCrop;
		autoSplit = settings.autoSplit;
		splitRightFirst = settings.splitRightFirst;
		sharpen = settings.sharpen;
		sharpenLevel = settings.sharpenLevel;
		grayscale = settings.grayscale;
		colorAdjust = settings.colorAdjust;
		contrast = settings.contrast;
		gamma = settings.gamma;
		smoothScaling = settings.smoothScaling;
		backgroundColor = settings.backgroundColor;
		fitMode = settings.fitMode;
		tapToTurn = settings.tapToTurn;
		longPressMenu = settings.longPressMenu;
		doubleTapZoom = settings.doubleTapZoom;
		pinchZoom = settings.pinchZoom;
		zoomMode = settings.zoomMode;
		tapZoneLayout = settings.tapZoneLayout;
		reverseTapZones = settings.reverseTapZones;
		showPageIndicator = settings.showPageIndicator;
		showFileName = settings.showFileName;
		showBattery = settings.showBattery;
		colorMatrix = settings.colorMatrix;
		pageGap = settings.pageGap;
		pageGapColor = settings.pageGapColor;
		zoomLock = settings.zoomLock;
		zoomScale = settings.zoomScale;
		orientationMode = settings.orientationMode;
		continuousMode = settings.continuousMode;
		rightToLeft = settings.rightToLeft;
		horizontalScroll = settings.horizontalScroll;
		slideshow = settings.slideshow;
		slideshowLoop = settings.slideshowLoop;
		slideshowRandom = settings.slideshowRandom;
		slideshowInterval = settings.slideshowInterval;
		autoScroll = settings.autoScroll;
		autoScrollSpeed = settings.autoScrollSpeed;
		showProgress = settings.showProgress;
		showSeekBar = settings.showSeekBar;
		seekBarPosition = settings.seekBarPosition;
		marginEnabled = settings.marginEnabled;
		marginRatio = settings.marginRatio;
		menuColor = settings.menuColor;
		menuTextColor = settings.menuTextColor;
		ListDirItem book = this.bookInfo;
		bookTitle = book.title;
		fileSizeText = String.valueOf(book.fileSize);
		ListDirItem listItem = this.bookInfo;
		totalPages = listItem.totalPages;
		startOffset = 0;
		pageNo = listItem.pageNo;
		scrollPosition = listItem.scrollPosition;
		scrollOffset = listItem.scrollOffset;
		isDirectOpen = listItem.isDirectOpen;
		loaderType = listItem.loaderType;
		sourceType = listItem.sourceType;
		// On recreation, books from source types 2, 5 and 3 are not restored and the activity just
		// finishes.
		if (bundle != null) {
			HistoryItem history = (HistoryItem) bundle.getParcelable("HistItem");
			int type = sourceType;
			if (type == 2 || type == 5 || type == 3) {
				finish();
				return;
			}
			// Direct opens take page count and position from the saved history item; other opens
			// prefer a saved page number and otherwise, for source type 1, look the page up by
			// title and path in the current sort order.
			if (isDirectOpen) {
				totalPages = history.totalPages;
				pageNo = history.pageNo;
				scrollPosition = history.scrollPosition;
				scrollOffset = history.scrollOffset;
			} else {
				if (bundle.containsKey("page_no")) {
					pageNo = bundle.getInt("page_no", -1);
				} else if (sourceType == 1) {
					pageNo = Utils.findPageNo(this, history.title, history.path, readerPrefs.getSortOrder());
				}
				scrollPosition = history.scrollPosition;
				scrollOffset = history.scrollOffset;
			}
		}
		setContentView((binding = ActivityImgBinding.inflate(getLayoutInflater())).getRoot());
		viewTracker.attach(this);
		BrightnessUtils.apply(this, settings.customBrightness, settings.brightnessLevel);
		initWindow();
		initActionBar();
		initGestures();
		menuLayout = (LinearLayout) findViewByResId(2131296630);
		menuPager = (MenuViewPager) findViewByResId(2131296631);
		initMenuPager();
		applyLayoutOptions(continuousMode, rightToLeft);
		readerHelper = new ReaderHelper(this);
		touchHandler = new TouchHandler(this);
		autoHideHandler = new AutoHideHandler(this);
		imageLoadHandler = new ImageLoadHandler(this);
		pageChangeHandler = new PageChangeHandler(this);
		contentLayout = (LinearLayout) findViewByResId(2131296672);
		rootLayout = (CoordinatorLayout) findViewByResId(2131296628);
		pageIndicator = (TextView) findViewByResId(2131296632);
		pageSeekBar = (ImageSeekBar) findViewByResId(2131296627);
		applyScreenOrientation(orientationMode);
		initSeekBar();
		// The helper init and keep-screen-on step only run for users who are not premium.
		if (!premiumUser) {
			readerHelper.init();
			if (keepScreenOn) {
				ScreenLock.keepScreenOn(this);
			}
		}
		retryButton = (Button) findViewByResId(2131296606);
		cancelButton = (ImageButton) findViewByResId(2131296607);
		buttonPanel = (LinearLayout) findViewByResId(2131296614);
		navPanel = (LinearLayout) findViewByResId(2131296610);
		initRetryButtons();
		initButtonPanel();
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
		(loadThread = new Thread(new Runnable() {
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
						if (ImgActivity.this.bookInfo.fileSize * 5L > fs.getFreeBytes()) {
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
						ListDirItem item;
						new ArchiveDownloader(activity = ImgActivity.this, activity.rootPath, (item = activity.bookInfo).sourceType, item.fileSize, item.path,
								item.uri, item.fileName, item.charset, listener);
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
						File file = new File(ArchiveDownloader.getDownloadPath(activity = ImgActivity.this, activity.bookInfo.fileSize));
						ImgActivity activity1 = ImgActivity.this;
						File cacheFile = Storage.getCacheFile(activity1, activity1.bookInfo.fileSize);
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
						if (ImgActivity.this.bookInfo.loaderType == 4) {
							downloadCallback.onConfirm();
							return;
						}
						new NetworkHelper().confirmDownload(ImgActivity.this, downloadCallback);
					}
				});
			}

			private void loadFromCache() {
				ImgActivity.this.pageLoader = new CachePageLoader();
				ImgActivity activity = ImgActivity.this;
				PageLoader loader = activity.pageLoader;
				int source = activity.sourceType;
				ListDirItem item = activity.bookInfo;
				loader.load(source, item.path, item.uri, item.fileSize, item.sortMode, activity.rootPath, 1, true, activity.activeTasks);
				ImgActivity.this.collectPages();
				// An empty page list is reported as a failure instead of opening a viewer with no
				// pages.
				finishLoad(ImgActivity.this.pageList.size() == 0 ? 2131886315 : 0);
			}

			private void loadDownloaded() {
				ImgActivity activity = ImgActivity.this;
				// After a download the book is treated as source type 1, and the options menu is
				// rebuilt so it reflects that new source.
				activity.sourceType = 1;
				activity.invalidateOptionsMenu();
				ImgActivity.this.pageLoader = new CachePageLoader();
				ImgActivity activity1 = ImgActivity.this;
				PageLoader loader = activity1.pageLoader;
				int source = activity1.sourceType;
				ListDirItem item = activity1.bookInfo;
				loader.load(source, item.path, item.uri, item.fileSize, item.sortMode, activity1.rootPath, 1, true, activity1.activeTasks);
				ImgActivity activity2 = ImgActivity.this;
				String downloadPath = ArchiveDownloader.getDownloadPath(activity2, activity2.bookInfo.fileSize);
				// Pages are collected from the download path rather than the book's own path, so
				// the list reflects the downloaded copy.
				ImgActivity.this.collectPagesFromPath(downloadPath);
				finishLoad(ImgActivity.this.pageList.size() == 0 ? 2131886317 : 0);
			}

			@Override
			public void run() {
				ImgActivity activity = ImgActivity.this;
				// Only direct opens pick a loader by loader type; every other open reads pages
				// through the cache loader.
				if (activity.isDirectOpen) {
					ListDirItem item = activity.bookInfo;
					int loader = item.loaderType;
					int messageRes = 2131886317;
					if (loader == 1) {
						activity.pageLoader = new LocalPageLoader();
					} else if (loader == 2) {
						activity.pageLoader = new RemotePageLoader();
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
							int source = item.sourceType;
							if (source == 1) {
								activity.archiveReader = new ArchiveReader(item.path);
							} else if (source == 2) {
								activity.archiveReader = new StreamArchiveReader(item.path);
							} else if (source == 5) {
								activity.archiveReader = new CloudArchiveReader(item.path);
							} else if (source == 3) {
								activity.archiveReader = new NetworkArchiveReader(item.path, item.fileSize);
							} else if (source == 4) {
								Uri uri = Uri.parse(item.uri);
								ImgActivity.this.archiveReader = new ArchiveReader(uri);
							}
							ImgActivity activity1 = ImgActivity.this;
							String charset = activity1.bookInfo.charset;
							if (charset != null) {
								activity1.archiveReader.setCharset(charset);
							}
							ImgActivity activity2 = ImgActivity.this;
							activity2.archiveReader.open(activity2, activity2.bookInfo.sourceType, 1);
							ImgActivity.this.archiveReader.readEntries();
							ImgActivity activity3 = ImgActivity.this;
							activity3.pageLoader = new ArchivePageLoader(activity3.archiveReader);
							ImgActivity activity4 = ImgActivity.this;
							// The page change handler is cleared once an archive has been opened,
							// so no page messages are delivered through it for archive reading.
							activity4.pageChangeHandler = null;
							int openedSource = activity4.bookInfo.sourceType;
							// For source types 2, 5 and 3 the loading bar is hidden when the first
							// page arrives, and since the callback may fire on any thread it is
							// done on the main looper.
							if (openedSource == 2 || openedSource == 5 || openedSource == 3) {
								((ArchivePageLoader) activity4.pageLoader).setLoadListener(new ArchivePageLoader.LoadListener() {
									@Override
									public void onFirstPageLoaded() {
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
					PageLoader pages = activity1.pageLoader;
					int source = activity1.sourceType;
					ListDirItem item1 = activity1.bookInfo;
					int result = pages.load(source, item1.path, item1.uri, item1.fileSize, item1.sortMode, activity1.rootPath, 1, true, activity1.activeTasks);
					// A failed load of a source type 3 book deletes its cached data, so the next
					// attempt does not reuse a partial cache.
					if (result != 0) {
						ImgActivity activity2 = ImgActivity.this;
						ListDirItem item2 = activity2.bookInfo;
						if (item2.sourceType == 3) {
							Utils.deleteCache(activity2, item2.fileSize);
						}
					}
					if (result == 0) {
						ImgActivity activity2 = ImgActivity.this;
						String charset = activity2.bookInfo.charset;
						if (charset != null) {
							activity2.pageLoader.setCharset(charset);
						}
						// The preparation thread runs its own looper so the helper's handler has a
						// queue; join blocks the load thread until that looper quits, and an
						// interrupt only logs and carries on.
						if (ImgActivity.this.pageLoader.needsPreparation()) {
							// Preparation runs on its own looper thread; wait for it to end.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									Looper.prepare();
									Handler handler = new Handler();
									NetworkHelper helper = new NetworkHelper();
									ImgActivity activity = ImgActivity.this;
									helper.prepare(activity, activity.pageLoader, activity.bookInfo, handler);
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
						if (ImgActivity.this.pageLoader.needsDownload()) {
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

	private void applyScrollPadding() {
		// Half of the margin goes on each side of the scroll axis; with a width of 1000 and a
		// ratio of 0.1, each side gets 50 pixels, and the layout is then redone at its current
		// position.
		if (horizontalScroll) {
			int margin = (int) (pager.getMeasuredWidth() * marginRatio);
			View viewRecycler = pager.getViewRecycler();
			int halfMargin = margin / 2;
			viewRecycler.setPadding(halfMargin, 0, halfMargin, 0);
			pageAdapter.getLayout().relayout(0, pageAdapter.getLayout().getPosition(), 0);
			return;
		}
		int margin = (int) (pager.getMeasuredHeight() * marginRatio);
		View viewRecycler = pager.getViewRecycler();
		int halfMargin = margin / 2;
		viewRecycler.setPadding(0, halfMargin, 0, halfMargin);
		pageAdapter.getLayout().relayout(0, pageAdapter.getLayout().getPosition(), 1);
	}

	private final void autoConnect() {
		AppPrefs prefs = new AppPrefs(this);
		boolean enabled = prefs.isAutoConnect();
		String user = prefs.getConnectUser();
		String password = prefs.getConnectPassword();
		// Stored credentials are read every time, but a connection is only made when auto connect
		// is enabled.
		if (enabled) {
			new NetworkHelper().connect(this, user, password);
		}
	}

	private void resizeParent(View view, int width, int height) {
		View parent = (View) view.getParent();
		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		// The parent width is the page scaled to fit the pager height, less the margin share when
		// margins are on; with a height of 2000 and a ratio of 0.1, pages fit 1800 pixels.
		layoutParams.width = Utils.scaleToFit(width, height, Integer.MAX_VALUE,
				marginEnabled ? (int) (pager.getMeasuredHeight() - pager.getMeasuredHeight() * marginRatio) : pager.getMeasuredHeight()).getWidth();
		parent.setLayoutParams(layoutParams);
	}

	private void applyPagePadding() {
		int margin = (int) (pager.getMeasuredWidth() * marginRatio);
		// Attribute 106 gives the side of the current page; the full margin goes on one edge, and
		// which edge depends on reading direction and on whether the side is 0.
		int side = (Integer) pageInfoList.getAttribute(pager.getCurrentItem(), 106);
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
}
