/*
 * Two lists are driven here: a source list backed by allItems, whose clicks pick a local, SMB,
 * CIFS or FTP loader by each entry's pageIndex, and a file list backed by favoriteItems, whose
 * clicks build a ComicItem and pass it through openItem's checks to a background LoadItemTask.
 * Long presses either open a per-source options dialog or start multi-select. Those dialogs get a
 * main-looper Handler that refreshes the list when they finish. updateFirstEntry keeps the first
 * source row in step with a file, and clicking position 0 later reloads and scrolls to it.
 * computeAdSize, setupAdListener and releaseAdLifecycle handle the two i_2 fields, choosing sizes
 * from scrollState and the screen width.
 */
package com.veltazo.comicscreen;

import app.archive.ColorPickerDialog;
import app.archive.FileUtils;
import app.archive.Hasher;
import app.archive.UriUtils;
import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.prefs2.FileInfo;
import app.prefs2.Options;
import app.prefs2.PageSize;
import app.prefs2.RefCountedBatch;
import app.prefs2.StoragePaths;
import app.reader.AppContext;
import app.reader.PathUtils;
import app.sort.ColorPalette;
import app.sort.ItemViewParams;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import n1.d_2;
import n1.h_2;
import n1.i_2;

public class ListActivity extends AppCompatActivity{
	private i_2 autoRefreshA, autoRefreshB;
	/**
	 * Builds an h_2 from the smallest screen width in dp and from scrollState. Below 300 dp the
	 * window's own size is measured instead, and a window under 150 on either side returns h_2.i
	 * at once.
	 */
	private final h_2 computeAdSize() {
		int screenDp = getResources().getConfiguration().smallestScreenWidthDp;
		if (screenDp < 300) {
			PageSize windowSize = FileUtils.getWindowSize(this);
			if (windowSize.getWidth() < 150 || windowSize.getHeight() < 150) {
				return h_2.i;
			}
			// Converts both window sides to dp and keeps the smaller one, which matches what
			// smallestScreenWidthDp measures.
			screenDp = Math.min(
				FileUtils.pxToDp(this, windowSize.getWidth()),
				FileUtils.pxToDp(this, windowSize.getHeight())
			);
		}
		int adWidth = screenDp;
		h_2 adSize;
		switch (scrollState) {
			case 0: {
				// For states 0 and 1 the width bands below are never consulted; only the 600 dp
				// threshold decides.
				adSize = screenDp >= 600 ? h_2.j : h_2.i;
				break;
			}
			case 1: {
				adSize = screenDp >= 600 ? new h_2(adWidth, 64) : new h_2(adWidth, 56);
				break;
			}
			default: {
				adSize = h_2.a(this, adWidth);
				int targetH;
				// States 2 to 5 raise the target height by 2 per state within each width band; for
				// example, state 3 with a width of 600 gives 66, because 600 is above 550 but not
				// above 650.
				switch (scrollState) {
					case 2:
						if (adWidth > 650)      targetH = 70;
						else if (adWidth > 550) targetH = 64;
						else                    targetH = 58;
						break;
					case 3:
						if (adWidth > 650)      targetH = 72;
						else if (adWidth > 550) targetH = 66;
						else                    targetH = 60;
						break;
					case 4:
						if (adWidth > 650)      targetH = 74;
						else if (adWidth > 550) targetH = 68;
						else                    targetH = 62;
						break;
					case 5:
						if (adWidth > 650)      targetH = 76;
						else if (adWidth > 550) targetH = 70;
						else                    targetH = 64;
						break;
					default:
						// Any other state returns the h_2.a result unchanged unless the width is
						// under 10.
						return adWidth < 10 ? h_2.i : adSize;
				}
				// Keep the adaptive height when it is smaller than the target height
				if (adSize.b() > 0 && adSize.b() < targetH) {
					adSize = new h_2(adWidth, adSize.b());
				} else {
					// Also taken when b() is zero or negative, so the height is always positive;
					// with target 66, a b() of 80 yields 66, capping the height.
					adSize = new h_2(adWidth, targetH);
				}
			}
		}
		return adSize;
	}
	private final void setupAdListener(
		final BaseDataPrefs prefs,
		final LinearLayout container,
		final i_2 adView,
		final int adUnitId
	) {
		adView.setAdListener(new d_2() {
			// Records the event in prefs before handing the container to scheduleAdReveal.
			@Override public void j() {
				super.j();
				prefs.addAdClick();
				scheduleAdReveal(prefs, container);
			}

			@Override public void h() {
				super.h();
				// Slot 1 skips c() while listType is 0 and any other slot skips it while listType
				// is 2, so c() runs in every list type except the one tied to that slot.
				boolean shouldSkipAd;
				if(adUnitId == 1){
					shouldSkipAd = listType == 0;
				}else {
					shouldSkipAd = listType == 2;
				}
				if(!shouldSkipAd) {
					adView.c();
				}
			}
		});
	}

  /**
   * Calls a() and then nulls the field, so releasing the same slot twice does nothing the second
   * time.
   */
  private final void releaseAdLifecycle(int whichSlot) {
      if(whichSlot == 1 && autoRefreshA != null){
        autoRefreshA.a();
        autoRefreshA = null;
      }
      if(whichSlot == 2 && autoRefreshB != null){
        autoRefreshB.a();
        autoRefreshB = null;
      }
  }
	Menu optionsMenu;
	AbsListView fileList;
	FolderAdapter folderAdapter;
	String archivePassword;

	MenuItem.OnActionExpandListener searchExpandListener;
	MenuItem.OnActionExpandListener expandListener;
	/**
	 * allItems backs folderList by position, entries holds the loaded ComicItem rows searched
	 * after a position-0 reload, and favoriteItems backs fileList by position; clicks cast the
	 * element at the clicked position, so these lists must stay in adapter order.
	 */
	ArrayList allItems = new ArrayList();
	ArrayList entries = new ArrayList();
	ArrayList favoriteItems = new ArrayList();
	ArrayList albumItems = new ArrayList();
	RefCountedBatch refCountedBatch;

	LoadingProgressBar loadingBar;
	AbsListView folderList;
	AbsListView listView;
	LinearLayout bottomBar;
	Set checkedItems;
	SettingsStore currentProfile;

	int sortField = 0;
	ListCallbacks callbacks;
	int filterMode;
	boolean selectionMode = false;
	AppContext appContext;
  ColorPalette bookmarkStore2 = new ColorPalette();

	private float dragX = 0f, dragY = 0f;

  private ActivityResultLauncher permissionLauncher;

  private ActivityResultLauncher allFilesLauncher;

  private ActivityResultLauncher manageStorageLauncher;

	/**
	 * Every entry starts disabled, and only width-4 entries outside the default storage folder are
	 * considered. A url found in checkedItems stays disabled and its later copies are kept. An
	 * unchecked url is enabled on its first copy and its later copies are removed. For [A, A, B]
	 * with only B checked, the first A is enabled, the second A is removed and B stays disabled.
	 */
	private void refreshFavoriteEnabled() {
		HashSet processed = new HashSet();
		for (Iterator i = favoriteItems.iterator(); i.hasNext(); ) {
			FileInfo comic = (FileInfo) i.next();
			comic.enabled = false;
			if (comic.width == 4) {
				// Default storage folders are never added to processed, so their duplicates are
				// neither enabled nor removed.
				if (FileUtils.isDefaultStorageFolder(comic.url)) {
					comic.enabled = false;
				} else {
					if (checkedItems.contains(comic.url)) {
						if (processed.contains(comic.url)) {
							continue;
						}
						processed.add(comic.url);
					} else {
						if (processed.contains(comic.url)) {
							// Removal goes through the iterator; removing from favoriteItems
							// directly inside this loop would throw
							// ConcurrentModificationException.
							i.remove();
							continue;
						}
						comic.enabled = true;
						processed.add(comic.url);
					}
				}
			} else {
				continue;
			}
		}
	}

	// Compares a hash of the app's identifying string with the expected values
	private final boolean checkSignature(Context context) {
		String source = PathUtils.getPackageSignature(context) + context.getResources().getString(2131886140);
		String hash = new Hasher().hash(source);
		return hash.equals("b69d2d3d6b04d5612aa55654f1bb3ac45a3b44807749ed7c0fb6f41e8210525e")
				|| hash.equals("72f99484398f47eb32172531eae373091769a4b24a2a382dfc855574f40eb064");
	}

	ActionModeCallback selectionCallback;
  private int scrollState;
  boolean showThumbnails = true;
	boolean isLoading = false;
  int columnCount2 = 0;
  boolean showHidden = false;
  private int columnCount3;
  public int columnCount4 = 3;
  boolean showHidden2 = false;
  int listType;
  int selectedIndex = 0;
  private int scrollOffset;
  private int scrollTop;
  ColorPickerDialog permissionHelper = new ColorPickerDialog();

  /**
   * Stops the scan and updates the back count before any check, so both happen even when the item
   * is then rejected. Items without hasIcon, source 6 items and source 1 items lacking storage
   * access return early; the source 1 case launches the access request instead of loading.
   */
  private void openItem(int type, ComicItem options, int index, boolean positionOnly, ArrayList checkedItemsAll) {
    stopScan();
    bumpBackCount();
	if(options.hasIcon == false){
			Toast.makeText(this, 2131886402, Toast.LENGTH_SHORT).show();
			return;
	}
	final ComicItem target;
	if(!positionOnly) {
		if (options.isContainer) {
			try {
				// Only container items are cloned, and only for a full open; if clone throws, the
				// trace is printed and the original item is used.
				options = options.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	target = options;

	if(target.source == 1) {
		if(!FileUtils.hasStorageAccess(this)) {
			FileUtils.requestStorageAccess(this, permissionLauncher, allFilesLauncher, manageStorageLauncher);
			return;
		}
	}

	if(target.source == 6){
			Toast.makeText(this, 2131886380, Toast.LENGTH_SHORT).show();
			return;
	}

	// For source 4 the folder is replaced by the document URI for filePath when it is not a
	// document URI, or is one without a persisted permission. If no document file is found or a()
	// is false, the old folder is kept.
	if(target.source == 4) {
		if (!checkStorageAccess(target.filePath)) return;

		if (!UriUtils.isDocumentUri(this, target.folder)) {
			Q.a_2 docFile = UriUtils.getDocumentFileForFile(this, new File(target.filePath));
			if (docFile != null && docFile.a()) {
				target.folder = docFile.g().toString();
			}
		} else if (!UriUtils.hasPersistedPermission(this, target.folder)) {
			Q.a_2 docFile = UriUtils.getDocumentFileForFile(this, new File(target.filePath));
			if (docFile != null && docFile.a()) {
				target.folder = docFile.g().toString();
			}
		}
	}

    startLoadTask(type, target, index, positionOnly, checkedItemsAll);

  }

	private void showSourceActions(final int index, final Options option) {
        // Runs on the main thread when a dialog reports back, rereading the thumbnail flag from
        // currentProfile before refreshList redraws the current listType.
        Handler refreshHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				showThumbnails = currentProfile.isShowThumbnails();
				refreshList(listType, null, false, false, false);
			}
        };
        // Index 0 is tested first, then a non-null folder, then pageIndex 1, 2, 5 or 3; any other
        // pageIndex shows no dialog. Both SMB variants share one dialog, told apart by the title
        // and the 2 or 5 passed.
        if(index == 0) {
			permissionHelper.showRecentOptions(this, option, showThumbnails, refreshHandler);
		} else if(option.folder != null) {
			permissionHelper.showShortcutOptions(this, option, refreshHandler);
		} else if(option.pageIndex == 1){
			permissionHelper.showFolderOptions(this, option, refreshHandler);

		} else if(option.pageIndex == 2) {
			permissionHelper.showSmbOptions(this, "SMB v1 Server", 2, option, refreshHandler);
        } else if(option.pageIndex == 5) {
			permissionHelper.showSmbOptions(this, "SMB v2,3 Server", 5,  option, refreshHandler);
        } else if(option.pageIndex == 3) {
			permissionHelper.showFtpOptions(this, option, refreshHandler);

        }
    }

	private void setupFileListListeners() {
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (selectionMode) {
					selectionCallback.updateTitle(false);
				} else {
					// The position indexes favoriteItems directly, and ItemViewParams takes the
					// sort and column fields as they are at click time.
					FileInfo comic = (FileInfo) favoriteItems.get(position);
					ComicItem item = new ComicItem(comic,
						new ItemViewParams(sortField, columnCount2, showHidden, columnCount4, showHidden2, -1, -1),
						new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getTempPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)),
						ListActivity.this);
					if (item.available) {
						// A container with a stored page of 0 or more opens at that page;
						// everything else goes through openItem as type 2. Unavailable items are
						// ignored without a message.
						if (item.isContainer && item.currentPage > -1) {
							openAtPage(2, item, position);
						} else {
							openItem(2, item, position, false, null);
						}
					}
				}
			}
		}
		);
		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (!selectionMode) {
					startActionMode();
				}
				// Returning true consumes the long press, so the click listener does not also fire
				// for it.
				fileList.setItemChecked(position, true);
				selectionCallback.updateTitle(false);
				return true;
			}
		});
	}

    private final void setupFolderListeners() {
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					Options item = (Options) allItems.get(position);
					// Clears the row's new marker on its first click, whether or not selection
					// mode is active.
					if (view.findViewById(R.id.iconNew).getVisibility() == View.VISIBLE) {
						view.findViewById(R.id.iconNew).setVisibility(View.GONE);
					}
					if (selectionMode) {
						selectionCallback.updateTitle(false);
					} else {
						clearHistory();
						if (position == 0) {
							Handler onCompleteHandler = null;
							// The reload gets a handler only when thumbnails are shown and the
							// entry has a query. The handler scrolls listView to the first entry
							// whose fileName equals the query and leaves the position alone when
							// none matches.
							if (showThumbnails && !item.query.isEmpty()) {
			                    onCompleteHandler = new Handler(Looper.getMainLooper()){
									@Override
									public void handleMessage(Message message) {
										int scrollTo = -1;
										for(int x = 0; x < entries.size(); x++) {
											ComicItem g = (ComicItem) entries.get(x);
											if(item.query.equals(g.fileName)) {
												scrollTo = x;
												break;
											}
										}
										if(scrollTo >= 0) {
											listView.setSelection(scrollTo);
										}
									}
			                    };

							}
							reloadDirectory(item.pageIndex, item.tag, item.sortOrder, onCompleteHandler);
						} else if (item.pageIndex == 1) {
							loadDirectory(item.tag, true, true, false, null);
						} else if (item.pageIndex == 2) {
							appContext.selectSmbServer(item.sortOrder);
							String smbUrl = item.folder == null ? "smb://" + item.tag + "/" : "smb://" + item.tag + item.folder + "/";
							loadSmbDirectory(smbUrl, true, true, false, null);
						} else if (item.pageIndex == 5) {
							appContext.selectSmb2Server(item.sortOrder);
							String smbUrl = item.folder == null ? "smb://" + item.tag + "/" : "smb://" + item.tag + item.folder + "/";
							loadCifsDirectory(smbUrl, true, true, false, null);
						} else if (item.pageIndex == 3) {
							// The server is selected, loaded and connected before the session's
							// working directory is read, because the path is built from it.
							appContext.selectFtpServer(archivePassword, item.sortOrder);
							appContext.loadFtpServer(archivePassword, item.sortOrder);
							appContext.connectFtp();
							String currentFtpPath = appContext.getFtpSession().getWorkingDirectory();
							// A null folder opens the working directory. At root "/" the folder is
							// used as is; otherwise the two are joined, so "/home" and "/comics"
							// give "/home/comics".
							String ftpPath = item.folder == null ? currentFtpPath : currentFtpPath.equals("/") ? item.folder : currentFtpPath + item.folder;
							loadFtpDirectory(ftpPath, true, true, false, null);
						} else if (item.pageIndex == 6){
							    Toast.makeText(ListActivity.this, 2131886380, Toast.LENGTH_SHORT).show();
						} else if (item.pageIndex == 4) {
							loadLocalDirectory(item.tag, true, true, false, null);
						}
					}
				}
			});
        folderList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
					Options item = (Options) allItems.get(position);
					showSourceActions(position, item);
					return true;
				}
			});
    }

	private void startLoadTask(int type, ComicItem option, int index, boolean positionOnly, ArrayList checkedItemsAll) {
		loadingBar.setVisibility(View.VISIBLE);
		// Shows loadingBar first, then runs LoadItemTask on a new thread on every call, keeping
		// the load off the UI thread.
		new Thread(new LoadItemTask(this, option, positionOnly, type, checkedItemsAll, index)).start();
    }

    public int dpToPx(int i) {
        // Scales by display density and truncates toward zero: 16 dp at density 2.0 gives 32 px,
        // and 10 dp at density 1.5 gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics());
    }

    /**
     * Copies the file's duration, height, url and title into the first source entry's sortOrder,
     * pageIndex, tag and query, which a position-0 click later uses to reload and scroll. An empty
     * list is left alone, and an entry whose tag and query already match is skipped, so the
     * adapter is only notified when something changed.
     */
    private void updateFirstEntry(FileInfo comic) {
        if(allItems.size() == 0) {
            return;
        }
        Options o = (Options) allItems.get(0);
        if(o.tag.equals(comic.url) && o.query.equals(comic.title)) {
            return;
        }
        o.sortOrder = comic.duration;
        o.pageIndex = comic.height;
        o.tag = comic.url;
        o.query = comic.title;
        folderAdapter.notifyDataSetChanged();
    }
}
