package com.veltazo.comicscreen;

import H4.HistoryStore;
import I4.BookInfo;
import I4.BookPrefs;
import I4.ChapterEntry;
import I4.EntryList;
import I4.ViewerOptions;
import Q4.AvifHelper;
import Q4.ImageInfo;
import Q4.ImageSizeReader;
import S4.ArchiveHandle;
import S4.HalfPageTracker;
import S4.ImageFile;
import U4.PrefUtils;
import U4.ViewerConfig;
import V4.ImageLoader;
import V4.PagerView;
import Z4.DeviceBridge;
import Z4.EntryTransformer;
import Z4.FolderDocument;
import Z4.ViewerUtils;
import app.dialog.PageSnackbar;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.S_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageScrollViewH;
import com.veltazo.widget.ImageScrollViewV;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.ImageToolbar;
import com.veltazo.widget.MenuViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Full-screen image viewer that pages through a folder, an archive or a single list of files, and
 * rebuilds the page list when split mode, orientation or grouping changes.
 */
public class ImgActivity extends AppCompatActivity {

	Handler mainHandler;
	int currentOrientation;
	String[] pageNames;
	int pageCount;
	LinearLayout menuLayout;
	ViewerConfig viewerConfig;
	boolean autoSplitMode;
	private ContentObserver contentObserver;
	private HistoryStore historyStore;
	TextView pageNumberText;
	private Menu optionsMenu;
	ImageLoader pageLoader;
	public PagerView pager;
	boolean menuShown;
	private GestureDetector gestureDetector;
	ImageToolbar toolbar;
	private int launchSource;
	TextView pageIndicator;
	ImageSeekBar pageSeekBar;
	ViewerOptions viewerOptions;
	MenuViewPager menuPager;
	private boolean bookmarked;
	MenuPagerAdapter menuPagerAdapter;
	private int layoutWidth;
	private int layoutHeight;
	int[] pageOrder;
	private boolean favorite;
	ImageButton prevBookButton;
	int storageType;
	int chapterIndex;
	int activeIconRes;
	int sortOrder;
	ImageButton nextBookButton;
	int fitIconPortraitFlip;
	ImageButton lockButton;
	int fitIconFitXY;
	boolean menuOpen;
	int fitIconPortraitFlipAlt;
	boolean keepScreenOn;
	boolean fullscreen;
	int heightValue;
	int brightness;
	int centerIconRes;
	Button retryButton;
	ImageButton viewModeButton;
	int filterMode;
	int fitMode;
	private GestureListener gestureListener;
	Animation fadeAnimation;
	int bottomInset;
	BookInfo bookInfo;
	int fitHeight;
	boolean leftToRight;
	ArchiveHandle archiveHandle;
	int modeIconOverride;
	PageChangeHandler messageHandler;
	Intent launchIntent;
	ImageListFragment detailFragment;
	int splitMode = 0;
	boolean keepZoom = false;
	float currentScale = 1.0F;
	boolean pageLockEnabled = false;
	int pageLockState = 0;
	boolean peekEnabled = false;
	float peekRatio = 0.0F;
	String folderPath = null;
	String bookTitle = null;
	String bookId = null;
	String pathPrefix = null;
	String rootPath = null;
	public DeviceBridge bookDocument = null;
	EntryList entryList = new EntryList();
	EntryList rawPages = new EntryList();
	EntryList pageMap = new EntryList();
	ArrayList chapterList = new ArrayList<>();
	EntryTransformer pageSorter = new EntryTransformer();
	/**
	 * Synchronized because indices may be added from a loading thread while the UI thread reads
	 * them; boxed Integer page indices.
	 */
	final Set availablePages = Collections.synchronizedSet(new HashSet<>());
	private int lastPosition = 0;
	private HalfPageTracker halfTracker = new HalfPageTracker();

	// Returns 2 for animated images on API 28+, 1 when a custom decoder is needed, otherwise 0.
	private int detectImageType(String path) {
		ImageFile imageFile = new ImageFile(path);
		if (!imageFile.open()) {
			return 0;
		}
		ImageInfo info = ImageSizeReader.read(imageFile);
		// A zero size or unknown format falls through to 0 and leaves the file open, as do the
		// early returns for types 1 and 2.
		if (info.format != null && info.size != 0) {
			if (needsCustomDecoder(imageFile, info)) {
				return 1;
			}
			int sdk = Build.VERSION.SDK_INT;
			// Animated types are reported only on API 28 and up; on older releases such files are
			// handled as type 0.
			if (sdk >= 28 && info.format.toLowerCase().endsWith("gif")) {
				return 2;
			}
			if (sdk >= 28 && info.format.toLowerCase().endsWith("webp") && ImageSizeReader.isAnimatedWebp(imageFile)) {
				return 2;
			}
			if (sdk >= 28 && info.format.toLowerCase().endsWith("avif") && AvifHelper.isAnimated(imageFile)) {
				return 2;
			}
			imageFile.close();
		}
		return 0;
	}

	private void fitParentWidth(View view, int width, int height) {
		View parent = (View) view.getParent();
		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		// Width comes from fitting the image to the pager height, reduced by the peek share when
		// peeking. Example: height 2000 with peekRatio 0.25 leaves 1500 to fit into.
		layoutParams.width = ViewerUtils.fitInto(width, height, Integer.MAX_VALUE,
				peekEnabled ? (int) (pager.getMeasuredHeight() - pager.getMeasuredHeight() * peekRatio) : pager.getMeasuredHeight()).getWidth();
		parent.setLayoutParams(layoutParams);
	}

	private void ensureAdapter() {
		// A ViewPager host and a RecyclerView host need different adapter types; an adapter is
		// created only when the current one is of the wrong kind.
		if (pager instanceof ViewPager) {
			if (!(pageLoader instanceof ImagePagerAdapter)) {
				ImageLoader loader = pageLoader = new ImagePagerAdapter(pageNames);
				pager.setAdapter(loader.getPagerAdapter());
				pageLoader.setReady(true);
				setupViewPager(pager.getViewPager());
			}
			return;
		}
		if (!(pageLoader instanceof RecyclerPageAdapter)) {
			ImageLoader loader = pageLoader = new RecyclerPageAdapter(pageNames);
			pager.setAdapter(loader.getRecyclerAdapter());
			pageLoader.setReady(true);
			setupRecyclerView(pager.getViewRecycler());
		}
		// The recycler setup is refreshed on every call, even when the adapter is kept.
		updateRecyclerView(pager.getViewRecycler());
	}

	private void fitParentHeight(View view, int width, int height) {
		View parent = (View) view.getParent();
		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		int available;
		if (peekEnabled) {
			available = (int) (pager.getMeasuredWidth() - pager.getMeasuredWidth() * peekRatio);
		} else {
			available = pager.getMeasuredWidth();
		}
		// In split mode 2 a portrait page gets half the width, because two pages share the screen.
		layoutParams.height = ViewerUtils.fitInto(width, height, splitMode == 2 && width <= height ? available / 2 : available, Integer.MAX_VALUE).getHeight();
		parent.setLayoutParams(layoutParams);
	}

	private void resetAdapter(int position, float offset) {
		if (pager instanceof ViewPager) {
			// The ViewPager path sets the position before marking the loader ready and refreshing,
			// while the recycler path marks it ready first. Keep each order as it is when changing
			// either path.
			ImageLoader loader = pageLoader = new ImagePagerAdapter(pageNames);
			pager.setAdapter(loader.getPagerAdapter());
			pager.setPosition(position, offset);
			pageLoader.setReady(true);
			pageLoader.refresh();
			setupViewPager(pager.getViewPager());
			return;
		}
		ImageLoader loader = pageLoader = new RecyclerPageAdapter(pageNames);
		pager.setAdapter(loader.getRecyclerAdapter());
		updateRecyclerView(pager.getViewRecycler());
		pageLoader.setReady(true);
		pager.setPosition(position, offset);
		setupRecyclerView(pager.getViewRecycler());
	}

	private void fitParentHeightSplit(View view, int width, int height) {
		View parent = (View) view.getParent();
		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		int available;
		if (peekEnabled) {
			available = (int) (pager.getMeasuredWidth() - pager.getMeasuredWidth() * peekRatio);
		} else {
			available = pager.getMeasuredWidth();
		}
		int mode = splitMode;
		// Mode 1 halves a landscape image's width, since only one half is shown. Mode 2 halves the
		// space a portrait image gets, since two sit side by side.
		if (mode == 1 && width > height) {
			width /= 2;
		} else if (mode == 2 && width <= height) {
			available /= 2;
		}
		layoutParams.height = ViewerUtils.fitInto(width, height, available, Integer.MAX_VALUE).getHeight();
		parent.setLayoutParams(layoutParams);
	}

	private void refreshPages(int mode, int position, float offset) {
		refreshPagesWhenReady(mode, position, offset, -1);
	}

	private void clearImageTags(ImageView view) {
		view.setTag(2131297204, null);
		view.setTag(2131297205, null);
		view.setTag(2131297202, null);
		view.setTag(2131297201, null);
		view.setTag(2131297203, null);
	}

	private void applyScrollContainer(ImageView view, int width, int height) {
		if (view != null) {
			ViewParent parent = view.getParent();
			boolean portrait = isPortrait(currentOrientation);
			int mode = fitMode;
			if (mode == 0 && portrait) {
				// In fit mode 0 in portrait, only images more than twice as tall as wide get a
				// vertical scroller. Example: 1000x2500 is wrapped, 1000x1800 is not.
				if (height > width * 2 && !(parent instanceof ImageScrollViewV)) {
					LinearLayout layout = (LinearLayout) parent;
					ImageScrollViewV scrollView = new ImageScrollViewV(this);
					wrapInVerticalScroll(layout, scrollView, view);
					if (height > 15000) {
						scrollView.setVerticalScrollBarEnabled(true);
					}
					// The cap keeps 65% of the scaled height. Example: view width 1000 and image
					// 1000x3000 give 1950.
					view.setMaxHeight(view.getWidth() * height / width * 65 / 100);
				}
			} else if (mode == 1 && !portrait) {
				if (!(parent instanceof ImageScrollViewH)
						&& (float) height / width < (float) view.getMeasuredHeight() / view.getMeasuredWidth()) {
					wrapInHorizontalScroll((LinearLayout) parent, new ImageScrollViewH(this), view);
				}
			} else if (mode == 2 && portrait && !(parent instanceof ImageScrollViewV)
					&& (float) height / width > (float) view.getMeasuredHeight() / view.getMeasuredWidth()) {
				LinearLayout layout = (LinearLayout) parent;
				ImageScrollViewV scrollView = new ImageScrollViewV(this);
				wrapInVerticalScroll(layout, scrollView, view);
				if (height > 15000) {
					scrollView.setVerticalScrollBarEnabled(true);
				}
			}
			ViewParent container = view.getParent();
			if (fitMode == 1) {
				ViewParent outer = container.getParent();
				if (container instanceof ImageScrollViewH) {
					int currentItem = pager.getCurrentItem();
					int tagValue = (Integer) view.getTag();
					// Tags above 100000 carry an offset of 100000 and are reduced to the page
					// index before comparing. A page behind the current item is scrolled to its
					// far end, 66 being FOCUS_RIGHT.
					if (currentItem > (tagValue > 100000 ? tagValue - 100000 : tagValue) && !keepZoom) {
						ImageScrollViewH scrollView = (ImageScrollViewH) container;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(66);
							}
						});
					}
				} else if (outer instanceof ImageScrollViewH) {
					int currentItem = pager.getCurrentItem();
					int tagValue = (Integer) view.getTag();
					if (currentItem > (tagValue > 100000 ? tagValue - 100000 : tagValue)) {
						ImageScrollViewH scrollView = (ImageScrollViewH) outer;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(66);
							}
						});
					}
				}
			}
			if (container instanceof ImageScrollViewV) {
				View verticalScroll = (ImageScrollViewV) container;
				// Right-to-left reading is shown by turning the view 180 degrees. For vertical
				// scrolling the scroller is turned instead of the image.
				if (!leftToRight) {
					verticalScroll.setRotation(180.0F);
				}
				// Zoom is restored in a post so the scroller has laid out its child first; this
				// branch then returns early.
				if (keepZoom && currentScale > 1.0F) {
					verticalScroll.post(new Runnable() {
						@Override
						public void run() {
							ImgActivity.this.restoreZoom((ImagePhotoView) view);
						}
					});
					return;
				}
			} else if (container instanceof ImageScrollViewH) {
				if (!leftToRight) {
					view.setRotation(180.0F);
				}
				if (keepZoom && currentScale > 1.0F) {
					((View) container).post(new Runnable() {
						@Override
						public void run() {
							ImgActivity.this.restoreZoom((ImagePhotoView) view);
						}
					});
					return;
				}
			} else {
				if (!leftToRight) {
					view.setRotation(180.0F);
				}
				if (keepZoom && currentScale > 1.0F) {
					restoreZoom((ImagePhotoView) view);
				}
			}
		}
	}

	private void refreshPagesKeepingHalf(int mode, int position, float offset) {
		int shift;
		// Only split modes 1 and 2 take part in half tracking. Mode 2 records which half was
		// showing, and mode 1 later uses that record to pick the matching half's offset.
		if (!pageMap.isEmpty() && pageLoader != null && (mode == 1 || mode == 2)) {
			int page = (Integer) pageMap.get(position, 100);
			int half = (Integer) pageMap.get(position, 106);
			if (mode == 1) {
				shift = halfTracker.offsetFor(page, leftToRight);
			} else {
				if (mode == 2) {
					halfTracker.remember(page, half);
				}
				shift = 0;
			}
		} else {
			shift = 0;
		}
		refreshPagesWhenReady(mode, position, offset, shift);
	}

	// Ctrl+Shift shortcuts for page navigation.
	private boolean handleShortcut(KeyEvent event) {
		// 0x1000 is META_CTRL_ON and 1 is META_SHIFT_ON; both must be held. Key codes
		// 42/44/50/92/93 are N, P, V, PAGE_UP and PAGE_DOWN.
		boolean ctrl = (event.getMetaState() & 0x1000) != 0;
		boolean shift = (event.getMetaState() & 1) != 0;
		if (ctrl && shift) {
			int keyCode = event.getKeyCode();
			if (keyCode == 42) {
				moveNext(false);
				return true;
			}
			if (keyCode == 44) {
				movePrevious(false);
				return true;
			}
			if (keyCode == 50) {
				View button = this.viewModeButton;
				if (button != null) {
					button.performClick();
				}
				return true;
			}
			if (keyCode == 92) {
				moveNext(true);
				return true;
			}
			if (keyCode == 93) {
				movePrevious(true);
				return true;
			}
		}
		return false;
	}

	// Applies the refresh now, or keeps it in a handler until the page list is ready.
	private void refreshPagesWhenReady(int mode, int position, float offset, int shift) {
		// When there is no page map or loader yet, only the last requested refresh is kept. It
		// runs when something sends a message to mainHandler; a later call replaces the handler.
		if (!pageMap.isEmpty() && pageLoader != null) {
			applyPageRefresh(mode, position, offset, shift);
			return;
		}
		mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				ImgActivity.this.applyPageRefresh(mode, position, offset, shift);
			}
		};
	}

	private void showJumpSnackbar(int page) {
		// Records the page and scroll offset before the jump, so the back button can return there.
		int previousPage = (Integer) pageMap.get(pager.getCurrentItem(), 100);
		float previousOffset = pager.getCurrentItemOffset();
		PageSnackbar snackbar = PageSnackbar.make((FrameLayout) findCachedView(2131296605), -2);
		Runnable dismissTask = new Runnable() {
			@Override
			public void run() {
				snackbar.dismiss();
			}
		};
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snackbar.getView().removeCallbacks(dismissTask);
				snackbar.dismiss();
			}
		};
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snackbar.getView().removeCallbacks(dismissTask);
				int position = ImgActivity.this.findPosition(previousPage, 0);
				ImgActivity.this.pager.setPosition(position, previousOffset);
			}
		};
		View.OnClickListener jumpListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snackbar.getView().removeCallbacks(dismissTask);
				int position = ImgActivity.this.findPosition(page, 0);
				ImgActivity.this.pager.setPosition(position, 0.0F);
			}
		};
		snackbar.setButtons(closeListener, backListener);
		snackbar.setAction("P. " + String.valueOf(page + 1), jumpListener);
		snackbar.getView().setBackgroundColor(Color.parseColor("#77000000"));
		// Closes on its own after 4.5 s unless a button press removes the pending dismiss first.
		snackbar.getView().postDelayed(dismissTask, 4500L);
		snackbar.getView().setFitsSystemWindows(false);
		S_2.r0(snackbar.getView(), null);
		snackbar.show();
	}

	private void applyPageRefresh(int mode, int position, float offset, int shift) {
		// Column 100 holds the page number. The target position is looked up again because the
		// page list may have been rebuilt with a different number of entries.
		int page = (Integer) pageMap.get(position, 100);
		rememberPage(page);
		int target = findPosition(page, shift);
		// Prepares the neighbours of the target, and two pages each way when peeking shows
		// adjacent pages.
		preparePage(target - 1);
		preparePage(target);
		preparePage(target + 1);
		if (peekEnabled) {
			preparePage(target + 2);
			preparePage(target - 2);
		}
		pageLoader.setPages(pageNames);
		pageLoader.refresh();
		pager.setPosition(target, offset);
		updateSeekPosition(target);
		updatePageLabel(target);
		// When the target equals the requested position, no page change happens, so the shown and
		// selected callbacks are called here directly.
		if (position == target) {
			onPageShown(target);
			onPageSelected(target);
		}
		if (hasPageListPanel()) {
			getPageListPanel().refreshPages();
		}
	}

	private void showLinkSnackbar(String url) {
		PageSnackbar snackbar = PageSnackbar.make((FrameLayout) findCachedView(2131296605), -2);
		Runnable dismissTask = new Runnable() {
			@Override
			public void run() {
				snackbar.dismiss();
			}
		};
		View.OnClickListener openListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				// The link is opened only when some activity can handle the VIEW intent, which
				// avoids an ActivityNotFoundException.
				if (intent.resolveActivity(ImgActivity.this.getPackageManager()) != null) {
					ImgActivity.this.startActivity(intent);
				}
			}
		};
		snackbar.setLinkAction(String.valueOf(url), openListener);
		snackbar.getView().setBackgroundColor(Color.parseColor("#77000000"));
		snackbar.getView().postDelayed(dismissTask, 3000L);
		snackbar.getView().setFitsSystemWindows(false);
		S_2.r0(snackbar.getView(), null);
		snackbar.show();
	}

	private void rebuildPages(int direction) {
		ImageLoader loader = pageLoader;
		if (loader != null && loader.isDirty()) {
			regroupPages(direction);
			// Pending changes are applied from the current item, or else the whole list is
			// replaced and every item notified.
			if (pageLoader.pendingCount() > 0) {
				pageLoader.applyPending(pager.getCurrentItem(), pageLoader.pendingCount());
			} else {
				pageLoader.setPages(pageNames);
				pageLoader.notifyAllChanged();
			}
			pageLoader.setDirty(false);
		}
	}

	private void regroupPages(int direction) {
		if (splitMode != 0) {
			int currentItem = pager.getCurrentItem();
			Integer page = (Integer) pageMap.get(currentItem, 101);
			int pageValue = page;
			int mode = splitMode;
			int target = 0;
			if (mode == 1) {
				Integer half = (Integer) pageMap.get(currentItem, 106);
				// Split mode 1 first looks for the same page and half. If that fails, it falls
				// back to the first entry of that page.
				int found = (pageMap = pageSorter.splitPages(rawPages, leftToRight)).indexOfBoth(101, page, 106, half, -1);
				target = found == -1 ? pageMap.indexOf(101, page, 0) : found;
			} else if (mode == 2) {
				if (direction == 2) {
					pageMap = pageSorter.pairPagesShifted(rawPages, pageMap, pageValue, currentItem);
				} else {
					// Pairing is rebuilt only for direction 1 or 2; any other direction leaves the
					// pages unchanged.
					if (direction != 1) {
						return;
					}
					pageMap = pageSorter.pairPages(rawPages, pageMap, pageValue, currentItem);
				}
				target = pageMap.indexOfAny(101, 108, page, 0);
			}
			// pageNames and pageCount must be kept in step with pageMap after every regrouping.
			pageCount = (pageNames = pageMap.toNames()).length;
			if (currentItem != target) {
				pageLoader.moveTo(target);
			}
		}
	}

	private void loadFileEntries() {
		String prefix = folderPath + "/";
		pathPrefix = prefix;
		int type = storageType;
		if (type == 1) {
			rootPath = prefix;
		} else if (type == 4) {
			rootPath = prefix;
		} else {
			rootPath = bookInfo.basePath;
		}
		if (launchSource == 11) {
			bookTitle = launchIntent.getStringExtra("searchWord");
		} else {
			bookTitle = new File(bookInfo.path).getName();
		}
		ArrayList list = launchIntent.hasExtra("singleLists") ? launchIntent.getStringArrayListExtra("singleLists") : null;
		// A failed load keeps the previous entryList, and layout continues with it.
		try {
			String directory = bookInfo.path + "/";
			String name = bookInfo.name;
			entryList = ((FolderDocument) bookDocument).loadEntries(this, directory, name, viewerOptions.getSortType(), sortOrder, PrefUtils.readSetting(this), list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		applyLayout(entryList, sortOrder, splitMode, peekEnabled);
		rawPages = entryList.copy();
		int typeAfterLoad = storageType;
		// For storage types 1 and 4 every entry is marked available at once; other types are left
		// to be filled elsewhere.
		if (typeAfterLoad == 1 || typeAfterLoad == 4) {
			for (int i = 0; i < entryList.size(); i++) {
				availablePages.add(i);
			}
		}
	}

	/**
	 * Synchronized because pageNames and pageMap are replaced here and may be updated from outside
	 * the UI thread.
	 */
	private synchronized void updateSplitPages(int id, int value) {
		int mode = splitMode;
		if (mode != 0) {
			int index = 0;
			if (mode == 1) {
				String[] oldNames = pageNames.clone();
				String[] newNames = (pageMap = pageSorter.splitPages(rawPages, leftToRight)).toNames();
				pageNames = newNames;
				pageCount = newNames.length;
				pageLoader.setPages(newNames);
				int max = Math.max(oldNames.length, pageNames.length);
				// Notify from the first page whose name changed.
				for (; index < max; index++) {
					String oldName = "";
					String newName = "";
					if (index < oldNames.length) {
						oldName = oldNames[index];
					}
					String[] names = pageNames;
					if (index < names.length) {
						newName = names[index];
					}
					if (oldName.length() != newName.length() || !oldName.equals(newName)) {
						pageLoader.getRecyclerAdapter().A(index);
						return;
					}
				}
				return;
			}
			if (mode == 2) {
				// In mode 2 only the one entry whose column 104 matches id gets its column 105
				// updated.
				int position = pageMap.indexOf(104, id, 0);
				pageMap.set(position, 105, value);
				pageLoader.getRecyclerAdapter().y(position);
			}
		}
	}

	private void loadFolderEntries(String folder) {
		BookInfo info = this.bookInfo;
		chapterIndex = info.chapterIndex;
		bookTitle = info.title;
		pathPrefix = folder + "/";
		rootPath = folder;
		EntryList entries = entryList = ((FolderDocument) bookDocument).loadFolder(folder);
		chapterList = pageSorter.buildChapters(bookTitle, entries);
		boolean exists = BookPrefs.getPrefsFile(this, bookId).exists();
		int index = 0;
		if (exists) {
			String string = BookPrefs.getPrefs(this, bookId).getString("page_arrys17", null);
			// A saved page order is used only when its length matches the current entry count;
			// otherwise the folder order stays.
			if (string != null && (pageOrder = ViewerUtils.parseIntArray(string, 0)).length == entryList.size()) {
				entryList = pageSorter.applyOrder(entryList, pageOrder);
				messageHandler = null;
			}
		}
		applyLayout(entryList, sortOrder, splitMode, peekEnabled);
		int chapter = chapterIndex;
		// Chapter 0 and -1 both mean the whole book, and are stored as 0.
		if (chapter != -1 && chapter != 0) {
			String chapterPath = String.valueOf(((ChapterEntry) chapterList.get(chapter)).path);
			rawPages = pageSorter.filterByChapter(entryList, chapterPath);
			toolbar.post(new Runnable() {
				@Override
				public void run() {
					ImgActivity activity = ImgActivity.this;
					activity.toolbar.setSubtitle(activity.formatSubtitle(chapterPath));
				}
			});
		} else {
			chapterIndex = 0;
			rawPages = entryList.copy();
		}
		for (; index < entryList.size(); index++) {
			availablePages.add(index);
		}
	}

	private void onDisplayChanged() {
		PagerView view = pager;
		if (view instanceof RecyclerView) {
			view.getViewRecycler().Q1();
		}
		// While the display changes, the page lock drops to state 1 and goes back to 2 after two
		// seconds.
		if (pageLockEnabled && pageLockState == 2) {
			pageLockState = 1;
			pager.postDelayed(new Runnable() {
				@Override
				public void run() {
					ImgActivity.this.pageLockState = 2;
				}
			}, 2000L);
		}
		// With auto split, portrait uses mode 1 (split one page into halves) and landscape uses
		// mode 2 (two pages side by side).
		if (autoSplitMode) {
			if (isPortrait(currentOrientation)) {
				splitMode = 1;
			} else {
				splitMode = 2;
			}
			refreshPagesKeepingHalf(splitMode, pager.getCurrentItem(), pager.getCurrentItemOffset());
		} else {
			ImageLoader loader = pageLoader;
			if (loader != null) {
				loader.refresh();
			}
		}
		refreshLayout();
	}
}
