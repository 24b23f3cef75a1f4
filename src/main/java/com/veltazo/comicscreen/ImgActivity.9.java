package com.veltazo.comicscreen;


import app.prefs2.ExpiryTimer;
import app.prefs2.ImageRegion;
import app.prefs2.PageSize;

import app.archive.ArchiveBridge;
import app.archive.FileBrowser;
import app.archive.ScreenUtils;
import app.archive.EntryTransformer;
import app.archive.DeviceBridge;
import app.archive.FileUtils;
import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.EntryList;
import app.prefs.SettingsStore;
import app.reader.PageCache;
import app.reader.PathUtils;
import app.image.PageOptions;
import app.image.DecodeOptions;
import app.image.FitMode;
import app.image.AnimatedImageDrawable2;
import assist.FailReason;
import listener.SimpleImageListener;
import ads.AdListener;
import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import ads.LoadAdError;
import pageview.ImageLoader;
import pageview.PagerView;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageScrollViewH;
import com.veltazo.widget.ImageViewPager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ImgActivity extends AppCompatActivity
{
	private int brightness2;

	int filterMode;

	private Menu optionsMenu;
	Animation fadeAnimation;

	ComicItem bookInfo;
	SettingsStore appSettings;
	private PageCache settings;
	Intent launchIntent;
	ImageLoader pageLoader;

	public PagerView pager;
	CoordinatorLayout coordinatorLayout;
	ImagePagerAdapter2 pagerAdapter;
	ImageListFragment detailFragment;

	int fitIconRes;
	int centerIconRes;
	int lastPageChanged;
	int autoIconRes;
	int inactiveIconRes;
	int activeIconRes;

	boolean fitHeight = false;
	boolean contrastEnabled = false;
	boolean filterEnabled = false;

	ImageButton closeButton;
	ImageButton menuButton;
	ImageButton shareButton;
	ImageButton modeButton;
	ImageButton fitButton;
	ImageButton grayButton;
	TextView pageIndicator;
	Handler mainHandler;
	Handler pageHandler;

	int bottomInset;
	int currentOrientation;
	int topInset;
	int rotationMode;
	int viewMode3;

	float density;

	private int adSizeMode;
	private AdView adView;
	private ExpiryTimer adRefreshTimer;
	private AdRequest bookmarkStore;
	private boolean adsEnabled;
	private boolean adsEnabled2;
	private boolean bannerShown;
	private int lastOffset;
	private ConnectivityManager.NetworkCallback networkCallback;
	private GestureListener bottomMenuController;

	boolean isDoublePage;
	boolean forcedMode;
	boolean isCropped = false;

	boolean isHorizontal;
	boolean isBookmarked;
	boolean flipState;
	boolean frameBottomVisible;

	int lastScrollPos;

	String chapterKey = null;

	boolean animating = false;
	boolean isArchive = false;

	int viewMode2;
	int layoutMode;
	int scrollMode;
	int viewMode = 0;
	int backgroundColor;

	boolean cropEnabled = false;

	private long lastTapTime;
	int pageCount;

	int currentPage2;
	int bookmarkPage;
	public DeviceBridge bookDocument = null;
	int[] pageOrder;
	EntryList pageMap = new EntryList();
	final EffectCallbacks decodeCallback = new EffectCallbacks();

	boolean autoAdvance = true;
	String[] pageNames;
	int currentPage;

	Set bookmarkedPages = new HashSet<Object>();
	EntryTransformer pageSorter = new EntryTransformer();
	private int lastPosition = 0;

	public void preloadPages() {
		int currentPage2;

		// Both branches do the same work. Pages are rebuilt for the current mode and the
		// remembered page is mapped to an index; then the neighbours at ±1 are loaded, and also ±2
		// while animating.
		if (this.isArchive) {
			this.applyDisplayMode(this.currentPage2);
			currentPage2 = this.currentPage2;
			if (currentPage2 != -1) {
				this.currentPage = this.findPageIndex(currentPage2,
						this.bookmarkPage);
			}
			// loadPageAt gets indices just outside the range at either end, for example -1 on the
			// first page.
			this.loadPageAt(this.currentPage - 1);
			this.loadPageAt(this.currentPage);
			this.loadPageAt(this.currentPage + 1);
			if (this.animating) {
				this.loadPageAt(this.currentPage + 2);
				this.loadPageAt(this.currentPage - 2);
			}
		} else {
			this.applyDisplayMode(this.currentPage2);
			currentPage2 = this.currentPage2;
			if (currentPage2 != -1) {
				this.currentPage = this.findPageIndex(currentPage2,
						this.bookmarkPage);
			}
			this.loadPageAt(this.currentPage - 1);
			this.loadPageAt(this.currentPage);
			this.loadPageAt(this.currentPage + 1);
			if (this.animating) {
				this.loadPageAt(this.currentPage + 2);
				this.loadPageAt(this.currentPage - 2);
			}
		}
		this.resetAdapter(this.currentPage, this.density);
		this.updatePageIndicator(this.currentPage);
		this.syncSeekBar(this.currentPage);
		this.cachePage(this.bookDocument, this.currentPage + 2);
		this.cachePage(this.bookDocument, this.currentPage - 2);

		// Loading starts only when no explicit page order is set. Whether it starts depends on
		// viewMode2, layoutMode, pending document work and the presence of sourceInfo.
		if (this.pageOrder == null) {
			if (this.viewMode2 == 1) {
				if ((this.layoutMode == 1) || (this.layoutMode == 2) || (this.layoutMode == 5) || (this.layoutMode == 4)) {
					this.startLoading();
				}
			} else if (this.viewMode2 == 2) {
				if (this.bookDocument.hasPendingWork()) {
					this.startLoading();
				} else if ((this.layoutMode == 1) || (this.layoutMode == 2) || (this.layoutMode == 5) || (this.layoutMode == 4)) {
					if (this.bookInfo.sourceInfo == null) {
						this.startLoading();
					}
				}
			} else if (this.viewMode2 == 4) {
				this.startLoading();
			} else if (this.viewMode2 != 3) {
				if (!this.isArchive && ((this.layoutMode == 1) || (this.layoutMode == 4))) {
					this.startLoading();
				}
			}
		}

		if ((!this.adsEnabled2) && (!this.appSettings.getTutorialComplete())) {
			this.showBottomBar();
		}

		DeviceBridge document = this.bookDocument;
		if (document instanceof ArchiveBridge && !((ArchiveBridge) document).isReady2()) {
			Toast.makeText(getApplicationContext(), 2131886327, 0).show();
		}

		// In viewMode2 3 a missing or zero-length cache file means the content is not yet
		// available, so the loading view is shown over the pager.
		if (this.viewMode2 == 3) {
			File cacheFile = new File(this.bookInfo.cachePath);
			if ((!cacheFile.exists()) || (cacheFile.length() == 0L))
				this.showLoadingView(0, this.pager.getView(), null);
		}
		this.settings.setCurrentPath(this.chapterKey);
		this.settings.touchParentDir(this.chapterKey);

		Handler handler = this.mainHandler;
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}

		registerRotationObserver();
		installCrashHandler();
		checkNetworkUpdate();
	}

	public void refreshThumbnails() {
		this.pageLoader.setPageUrls(this.pageNames);
		this.pageLoader.load();
	}

	public void setDisplayMode(int mode) {

		if (mode == 0) {
			this.viewMode = 0;
			this.forcedMode = false;
			this.modeButton.setImageResource(this.fitIconRes);
		} else if (mode == 1) {
			this.viewMode = 1;
			this.forcedMode = false;
			this.modeButton.setImageResource(this.centerIconRes);
		} else if (mode == 2) {
			this.viewMode = 2;
			this.forcedMode = false;
			this.modeButton.setImageResource(this.lastPageChanged);
		} else {
			if (this.shouldUseDualPage(this.currentOrientation)) {
				this.viewMode = 1;
			} else {
				this.viewMode = 2;
			}

			this.forcedMode = true;
			this.modeButton.setImageResource(this.autoIconRes);
		}

		// The current item and offset are passed so the reading position is kept when the page
		// list is rebuilt for the new mode.
		this.scrollToPage(this.viewMode, this.pager.getCurrentItem(),
				this.pager.getCurrentItemOffset());
		this.appSettings.setImgPagemodeDefault(mode);
	}

	public void applyDisplayMode(int pageIndex) {
		String[] unsortedPageNames;
		if (this.viewMode == 0) {
			this.rebuildPageMap();
		}

		if (this.viewMode == 1) {
			this.rebuildSortedPages();
		}

		if (this.viewMode == 2) {
			this.rebuildDisplayPages(pageIndex);
		}

		// pageNames and pageCount always come from pageMap after a rebuild, so the two stay
		// consistent with each other.
		unsortedPageNames = this.pageMap.getPaths();
		this.pageNames = unsortedPageNames;
		this.pageCount = unsortedPageNames.length;
	}

	public void scrollPrevious(boolean smooth) {
		if (this.pager instanceof RecyclerView) {
			int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
			int dx;
			int dy;
			if (this.isHorizontal) {
				// The scroll runs along one axis only. The cross axis takes the recycler's current
				// X or Y, and the step is negated to move backwards.
				dx = (int) this.pager.getViewRecycler().getX();
				dy = (this.pager.getView().getMeasuredHeight() - margin) * -1;
			} else {
				int width = this.pager.getView().getMeasuredWidth() - margin;
				dy = (int) this.pager.getViewRecycler().getY();
				dx = width * -1;
			}

			if (smooth) {
				this.pager.getViewRecycler().W1(dx, dy);
				return;
			}

			this.pager.getViewRecycler().U1(dx, dy);
			return;
		}

		if (this.scrollMode == 1) {
			// Page containers are tagged with their position plus 100000000.
			int tag = this.pager.getCurrentItem() + 100000000;
			View page = (ViewGroup) this.pager.findViewWithTag(tag);
			if (page == null) {
				return;
			}

			HorizontalScrollView scrollView = (HorizontalScrollView) page.findViewById(2131296624);
			if (scrollView != null && scrollView.canScrollHorizontally(-1)) {
				int scrollX = scrollView.getScrollX();
				int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
				// This mirrors scrollNext. A scroll offset at or below the margin counts as the
				// left edge, so the pager moves to the previous page instead of scrolling a
				// sliver.
				if (scrollX > margin) {
					int distance = -scrollView.getMeasuredWidth() + margin;
					if (smooth) {
						scrollView.smoothScrollBy(distance, 0);
						return;
					}

					scrollView.scrollBy(distance, 0);
					return;
				}
			}
		}

		this.notifyPageLeaving(this.pager.getCurrentItem());
		this.pager.getViewPager().setCurrentItem(this.pager.getCurrentItem() - 1, smooth);
		this.refreshPages(1);
	}

	public void scrollNext(boolean smooth) {
		if (!(this.pager instanceof RecyclerView)) {
			// Within one wide page, scroll horizontally by a screen width less the margin before
			// changing page. The pager only advances once the remaining scroll is within the
			// margin.
			if (this.scrollMode == 1) {
				int tag = this.pager.getCurrentItem() + 100000000;
				View page = (ViewGroup) this.pager.findViewWithTag(tag);
				if (page == null) {
					return;
				}

				ImageScrollViewH scrollView = (ImageScrollViewH) page.findViewById(2131296624);
				if (scrollView != null && scrollView.canScrollHorizontally(1)) {
					// This is the unscrolled width to the right of the viewport. For example, a
					// range of 3000, scrollX of 1800 and width of 1080 leave 120, and with a
					// margin of 150 the page changes instead of scrolling.
					int remaining = scrollView.computeHorizontalScrollRange() - (scrollView.getScrollX() + scrollView.getMeasuredWidth());
					int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
					if (remaining > margin) {
						int distance = scrollView.getMeasuredWidth() - margin;
						if (smooth) {
							scrollView.smoothScrollBy(distance, 0);
							return;
						}

						scrollView.scrollBy(distance, 0);
						return;
					}
				}
			}

			// On the last page the next step runs out of pages. If the chapter end controls are
			// visible, go to the next chapter instead of calling setCurrentItem past the end.
			if (this.pager.getCurrentItem() == this.pageCount - 1) {
				if (this.adsEnabled2 && this.closeButton.getVisibility() == 0) {
					this.goToNextChapter(true);
					return;
				}
				this.showNavButton();
			}

			this.notifyPageLeaving(this.pager.getCurrentItem());
			this.pager.getViewPager().setCurrentItem(this.pager.getCurrentItem() + 1, smooth);
			this.refreshPages(2);
			return;
		}

		// The step is one viewport less the margin, so consecutive screens overlap by the margin.
		// For example, a height of 2000 px with a 100 px margin moves 1900 px.
		int margin = (int) FileUtils.spToPx(this, this.lastScrollPos);
		int dx;
		int dy;
		if (this.isHorizontal) {
			dx = (int) this.pager.getViewRecycler().getX();
			dy = this.pager.getView().getMeasuredHeight() - margin;
		} else {
			dx = this.pager.getView().getMeasuredWidth() - margin;
			dy = (int) this.pager.getViewRecycler().getY();
		}

		if (smooth) {
			this.pager.getViewRecycler().W1(dx, dy);
		} else {
			// Before the jump, if S1(1) reports false the recycler is first moved by one pixel
			// each way with W1 and then scrolled by the full step.
			if (!this.pager.getViewRecycler().S1(1)) {
				this.pager.getViewRecycler().W1(1, 1);
			}

			this.pager.getViewRecycler().U1(dx, dy);
		}

		if (this.adsEnabled2 && this.closeButton.getVisibility() == 0) {
			this.goToNextChapter(true);
		}
	}

	public void showImageDetail(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			DecodeOptions options = new DecodeOptions(this.flipState, this.viewMode, this.cropEnabled, this.fitHeight, this.isCropped, this.contrastEnabled, this.filterEnabled, this.backgroundColor);
			if (this.viewMode == 1) {
				int position = (Integer) imageView.getTag();
				// In mode 1 the view's tag is a position in pageMap, and entry 106 of that
				// position holds the page attribute.
				options.setPageAttribute((Integer) this.pageMap.valueAt(position, 106));
			}

			FitMode buildFitMode = this.buildFitMode();

			String key = (String) imageView.getTag(2131297205);
			int cacheSize = (Integer) imageView.getTag(2131297202);
			ImageRegion region = (ImageRegion) imageView.getTag(2131297201);
			if (region != null) {
				region.setCacheSize(cacheSize);
			}

			// Decoding is skipped for a page with a nonzero attribute, or while crop is on, unless
			// a region tag is present.
			if ((options.getPageAttribute() == 0 || region != null) && (!this.cropEnabled || region != null))
				AnimatedImageDrawable2.startDecode(this
						, (ImagePhotoView) imageView
						, key
						, null
						, options
						, buildFitMode
						, null
						, this.decodeCallback
						, bitmap
						, cacheSize
						, region
				);
		}
	}

	public void showMenuItem() {
		int mode = this.layoutMode;
		if (mode != 1 && mode != 4) {
			return;
		}
		this.optionsMenu.findItem(2131296783).setVisible(true);
	}

	private class AdBannerHelper {
		private int screenWidthDp;
		final ImgActivity activity;

		private AdBannerHelper(ImgActivity appCompatActivity) {
			this.activity = appCompatActivity;
		}

		private final void scheduleHideAd(final BaseDataPrefs prefs, final ViewGroup row) {
			if (ImgActivity.this.adsEnabled) {
				// Four or more ad clicks in the last 40 seconds hide the banner row. It is shown
				// again after 10 seconds for each click in the last 10 minutes, so 5 clicks give a
				// 50-second delay.
				int count = prefs.countAdClicksLast40Sec();
				long delay = prefs.countAdClicksLast10Min() * 10000;
				if (count >= 4) {
					row.setVisibility(4);
					(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
						@Override
						public void run() {
							row.setVisibility(0);
						}
					},
							delay);
				}
			}
		}

		// Ads are shown only when the hashed package name and resource string match a known build.
		private final boolean isAdsAllowed(Context ctx) {
			// The package name and string resource are concatenated, SHA-256 hashed and compared
			// with two fixed hex digests. Any other combination leaves the banner removed with no
			// ad requested.
			String source = PathUtils.getPackageName2(ctx) + ctx.getResources().getString(2131886140);
			String key = new FileBrowser().sha256Hex(source);
			return key.equals("b69d2d3d6b04d5612aa55654f1bb3ac45a3b44807749ed7c0fb6f41e8210525e")
					|| key.equals("72f99484398f47eb32172531eae373091769a4b24a2a382dfc855574f40eb064");
		}

		/**
		 * The banner height grows with screen width in bands: up to 550, up to 650 and above 650
		 * dp. Modes 0 and 1 return fixed sizes. In the other height modes the adaptive inline
		 * height wins when it is positive and smaller than the table value.
		 */
		private final AdSize chooseAdSize(int screenWidthDp) {
			if (ImgActivity.this.adSizeMode == 0) {
				if (screenWidthDp < 600) {
					return AdSize.i;
				}
				return AdSize.j;
			}
			int mode = ImgActivity.this.adSizeMode;
			int height = 64;
			if (mode == 1) {
				if (screenWidthDp < 600) {
					return new AdSize(screenWidthDp, 56);
				}
				return new AdSize(screenWidthDp, 64);
			}
			AdSize inlineAnchorAd2 = AdSize.a(this.activity, screenWidthDp);
			if (ImgActivity.this.adSizeMode == 2) {
				if (screenWidthDp <= 650) {
					if (screenWidthDp <= 550) {
						height = 58;
					}
				} else {
					height = 70;
				}
			} else if (ImgActivity.this.adSizeMode == 3) {
				if (screenWidthDp > 650) {
					height = 72;
				} else if (screenWidthDp > 550) {
					height = 66;
				} else {
					height = 60;
				}
			} else if (ImgActivity.this.adSizeMode == 4) {
				if (screenWidthDp > 650) {
					height = 74;
				} else if (screenWidthDp > 550) {
					height = 68;
				} else {
					height = 62;
				}
			} else {
				// For unknown modes the adaptive size is returned directly. A width under 10 dp
				// falls back to the standard banner size.
				if (ImgActivity.this.adSizeMode != 5) {
					if (screenWidthDp < 10) {
						return AdSize.i;
					}
					return inlineAnchorAd2;
				}
				if (screenWidthDp > 650) {
					height = 76;
				} else if (screenWidthDp > 550) {
					height = 70;
				}
			}

			if (inlineAnchorAd2.b() > 0 && inlineAnchorAd2.b() < height) {
				return new AdSize(screenWidthDp, inlineAnchorAd2.b());
			}
			return new AdSize(screenWidthDp, height);
		}

		private final void loadAdForScreen() {
			int width = ImgActivity.this.getResources().getConfiguration().smallestScreenWidthDp;
			this.loadAdBanner(width);
		}

		private final void loadAdBanner(int widthDp) {
			// smallestScreenWidthDp below 300 is replaced by the smaller window dimension in dp.
			if (widthDp < 300) {
				PageSize windowSize = FileUtils.getWindowSize(ImgActivity.this);
				widthDp = Math.min(FileUtils.pxToDp(ImgActivity.this, windowSize.getWidth()), FileUtils.pxToDp(ImgActivity.this, windowSize.getHeight()));
			}

			AdSize adSize = this.chooseAdSize(widthDp);
			this.screenWidthDp = widthDp;
			int adHeightPx = FileUtils.dpToPxFromActivity(this.activity, adSize.b());
			LinearLayout banner = (LinearLayout) ImgActivity.this.findViewByResId(2131296615);
			// The row reserves the ad height plus its padding before loading, so the layout does
			// not jump when the ad arrives.
			banner.setMinimumHeight(adHeightPx + banner.getPaddingTop() + banner.getPaddingBottom());

			// Any previous AdView is released first, so at most one banner is held at a time.
			if (this.activity.adView != null) {
				this.activity.adView.a();
				this.activity.adView = null;
			}

			if (!isAdsAllowed(this.activity)) {
				return;
			}

			BaseDataPrefs prefs = new BaseDataPrefs(this.activity);
			prefs.incrementAdRequestCount();
			AdView view = new AdView(this.activity);
			view.setAdSize(adSize);
			// After more than five requests a different ad unit key is used.
			if (prefs.getAdRequestCount() > 5) {
				view.setAdUnitId(PathUtils.makeKey(this.activity, "ERRPMof2pZgQviW3oDTJSN5cSKoTDEia9Yrc-tlCamvd6WFMTopdx0dDn7huZSjQ"));
			} else {
				view.setAdUnitId(PathUtils.makeKey(this.activity, "ERRPMof2pZgQviW3oDTJSOhrwUQFNCXjiRS780qLB0QBLcf6WuURcLpKjTKs0jJm"));
			}

			banner.removeAllViews();
			banner.setVisibility(View.VISIBLE);
			banner.addView(view);
			this.scheduleHideAd(prefs, banner);
			this.attachAdListener(prefs, banner, view);
			ImgActivity.this.bookmarkStore = new AdRequest.Builder().build();
			view.loadAd(ImgActivity.this.bookmarkStore);
			ImgActivity.this.adRefreshTimer = new ExpiryTimer(ImgActivity.this.lastOffset);
			this.activity.adView = view;
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!ImgActivity.this.isFinishing() && ImgActivity.this.isAtLeastStarted()) {
						if (!ImgActivity.this.autoAdvance && ImgActivity.this.adView != null && ImgActivity.this.adRefreshTimer != null) {
							ImgActivity.this.adView.loadAd(ImgActivity.this.bookmarkStore);
							ImgActivity.this.adRefreshTimer.touch();
						}

					}
				}
			}, 60000L);
		}

		private final void removeAdBanner() {
			if (ImgActivity.this.adView != null) {
				// The listener is cleared before releasing the view, so no callbacks arrive after
				// removal.
				ImgActivity.this.adView.setAdListener(null);
				ImgActivity.this.adView.a();
				ImgActivity.this.adView = null;
			}

			ImgActivity.this.adRefreshTimer = null;
			LinearLayout banner = (LinearLayout) ImgActivity.this.findViewByResId(2131296615);
			banner.removeAllViews();
			banner.setMinimumHeight(0);
		}

		private final void attachAdListener(final BaseDataPrefs prefs, final LinearLayout row, AdView view) {
			view.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					Log.e("debug AdsFail", "-------- onAdFailedToLoad --------");
					super.onAdFailedToLoad(loadAdError);
					loadAdError.a();
					loadAdError.c();
					ImgActivity.this.bottomMenuController.retryLoadAd(loadAdError);
				}

				@Override
				public void f() {
					super.f();
					ImgActivity.this.bottomMenuController.refreshInterstitial(1);
				}

				@Override
				public void j() {
					super.j();
					prefs.addAdClick();
					AdBannerHelper.this.scheduleHideAd(prefs, row);
				}
			});
		}
	}

	private class GestureListener {
		final Context context;
		BaseDataPrefs interstitial;

		private GestureListener(Context context) {
			this.context = context;
			this.interstitial = new BaseDataPrefs(context);
		}

		private final void refreshInterstitial(int type) {
			if (type == 1) {
				this.interstitial.clearAdFailCountAdmob();
			}
		}

		/**
		 * The check runs on a background thread. It is then gated on Play Services status,
		 * airplane mode and connectivity before any failure is counted.
		 */
		private void retryLoadAd(final LoadAdError loadAdError) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					GestureListener.this.checkAndReload(loadAdError);
				}
			})).start();
		}

		private void checkAndReload(LoadAdError loadAdError) {
			final boolean isVpnConnected;
			String ANDROID_DEBUG_DB_KEY = "debug AdsFail";
			if (!ScreenUtils.isStatusOk(this.context)) {
				Log.e(ANDROID_DEBUG_DB_KEY, "-------- isGooglePlayServicesAvailable false --------");
				return;
			}

			if (ScreenUtils.isAirplaneModeOn(this.context)) {
				Log.e(ANDROID_DEBUG_DB_KEY, "-------- isAirPlaneMode true --------");
				return;
			}

			if (!ScreenUtils.isNetworkConnected(this.context)) {
				Log.e(ANDROID_DEBUG_DB_KEY, "-------- isNetworkConnected false --------");
				return;
			}

			// The failure count is raised at once when a VPN is up. Without a VPN it is raised
			// only later, once private DNS is reported active.
			isVpnConnected = ScreenUtils.isVpnConnected(this.context);
			if (isVpnConnected) {
				this.interstitial.incrementAdFailCountAdmob();
			}

			this.registerNetworkCallback(new Runnable() {
				@Override
				public void run() {
					if (!isVpnConnected) {
						GestureListener.this.interstitial.incrementAdFailCountAdmob();
					}

				}
			});
			Log.e(ANDROID_DEBUG_DB_KEY, "checkAdError:  errorCode: " + loadAdError.a() + " Message: " + loadAdError.c());
		}

		private void registerNetworkCallback(final Runnable callback) {
			// The callback is registered at most once per activity and only on API 28+, where
			// private DNS state is available.
			if (Build.VERSION.SDK_INT >= 28 && ImgActivity.this.networkCallback == null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
				ImgActivity.this.networkCallback = new ConnectivityManager.NetworkCallback() {
					@Override
					public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
						super.onLinkPropertiesChanged(network, linkProperties);
						boolean connected = linkProperties.isPrivateDnsActive();
						linkProperties.getPrivateDnsServerName();
						if (connected) {
							callback.run();
						}
					}
				};
				connectivityManager.registerDefaultNetworkCallback(ImgActivity.this.networkCallback);
			}
		}
	}

	private class ImageLoadListener extends SimpleImageListener {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onBitmapDecoded(String uri, View view, Bitmap loadedBitmap) {
			// The parent switches to a software layer only when the decoded bitmap exceeds the
			// cache size in either dimension. Null or smaller bitmaps leave it unchanged.
			if (loadedBitmap == null
					|| loadedBitmap.getWidth() <= ImgActivity.this.settings.getCacheSize()
					&& loadedBitmap.getHeight() <= ImgActivity.this.settings.getCacheSize()) {
				return;
			}
			((View) view.getParent()).setLayerType(1, null);
		}

		@Override
		public void onLoadingComplete(String uri, View view, Bitmap loadedBitmap) {
			// A null bitmap is logged and then rethrown, so the failure still surfaces.
			try {
				loadedBitmap.getWidth();
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				throw ex;
			}
			int screenWidth = loadedBitmap.getWidth();
			int screenHeight = loadedBitmap.getHeight();

			if (view != null && ImgActivity.this.pager instanceof androidx.viewpager.widget.ViewPager) {
				ImgActivity.this.fitImageToPager((ImagePhotoView) view, screenWidth, screenHeight);
				// The view's tag is its page index. It is posted to pageHandler as the message
				// code.
				int pageNum = (Integer) view.getTag();
				Handler handler = ImgActivity.this.pageHandler;
				if (handler != null) {
					handler.sendEmptyMessage(pageNum);
				}

			} else if (view != null && ImgActivity.this.pager instanceof RecyclerView) {
				if (ImgActivity.this.isHorizontal)
					ImgActivity.this.fitViewToPageScroll(view, screenWidth, screenHeight);
				else
					ImgActivity.this.fitViewToPage(view, screenWidth, screenHeight);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Only out-of-memory failures are reported. The menu item is offered only in layout
			// modes 1 and 4.
			if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
				Toast.makeText(ImgActivity.this, 2131886323, 0).show();
				ImgActivity.this.showMenuItem();
			}
		}
	}

	private class MenuItemListener implements PageOptions {
		@Override
		public void onImageLoaded(ImageView imageView) {
			if (imageView != null && ImgActivity.this.pager instanceof ImageViewPager) {
				Drawable drawable = imageView.getDrawable();
				int screenWidth = drawable.getIntrinsicWidth();
				int screenHeight = drawable.getIntrinsicHeight();
				ImgActivity.this.fitImageToPager((ImagePhotoView) imageView, screenWidth, screenHeight);
				int index = (Integer) imageView.getTag();
				Handler handler = ImgActivity.this.pageHandler;
				if (handler != null) {
					handler.sendEmptyMessage(index);
				}
			} else if (imageView != null && ImgActivity.this.pager instanceof RecyclerView) {
				Drawable drawable = imageView.getDrawable();
				int screenWidth = drawable.getIntrinsicWidth();
				int screenHeight = drawable.getIntrinsicHeight();
				if (ImgActivity.this.isHorizontal)
					ImgActivity.this.fitViewToPageScroll(imageView, screenWidth, screenHeight);
				else
					ImgActivity.this.fitViewToPage(imageView, screenWidth, screenHeight);
			}
		}

		@Override
		public void onError(Exception exception) {
			Log.e("debug TileBitmap", "Image can't be decoded onError");
		}

		@Override
		public void onCleared() {
		}
	}
}
