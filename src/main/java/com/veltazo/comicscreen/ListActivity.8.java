/*
 * Hosts a four-page tab pager whose pages hold a folder list, a main file list, a grid and a
 * detailed list. The pager adapter inflates each page on demand and stores that page's widgets in
 * activity fields, which the shared list-loading and listener methods then read. This is why a
 * page's adapter field is cleared right before its loader runs. Three list adapters draw ComicItem
 * or Options rows from lists they are given, reusing recycled views through a holder kept under a
 * view tag. All adapters share activity state such as selectionMode, isLoading, imageLoader,
 * bookmarkStore and imageOptions.
 */
package com.veltazo.comicscreen;

import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs2.Options;
import storage.RecentEntry;
import adapter.ListAdapter;
import app.sort.ColorPalette;
import app.sort.ImageLoadListener;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import imageloader.ImageCache;
import imageloader.ImageLoader;

import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import com.veltazo.widget.ImageFAButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListActivity extends AppCompatActivity
{
	ActionMode actionMode;
	FrameLayout contentContainer, adContainer;
	LinearLayout emptyLayout;
	/**
	 * Each of these is reassigned whenever its page is instantiated again, so it always refers to
	 * the most recently inflated page view.
	 */
	AbsListView folderList, fileList, listView;
	ListView detailList;
	FolderAdapter folderAdapter;
	ListAdapter itemAdapter;
	GridAdapter gridAdapter;
	ComicListAdapter detailAdapter;
	TextView countView2, countView, emptyView, titleView;
	androidx.activity.result.c_2 resultLauncher;
	
	/**
	 * Pages are a fixed set of four, and every instantiateItem call inflates a new view. Any
	 * activity field bound in an earlier call then points at a view that may already have been
	 * removed from the pager.
	 */
	private class TabPagerAdapter extends PagerAdapter
	{
		// 1: only pages 0 and 2 are recreated, 2: only page 1 is recreated
		private int notificationFlag = 0;
		private LayoutInflater inflater;
		private final BaseDataPrefs dbHandler;
		
		TabPagerAdapter() {
			inflater = getLayoutInflater();
			dbHandler = new BaseDataPrefs(ListActivity.this);
		}
		
		/**
		 * ViewPager calls getItemPosition synchronously from notifyDataSetChanged, so the flag
		 * only needs to be set around the super call. While it is 1, pages 0 and 2 are rebuilt and
		 * page 1 is kept. Resetting it to 0 afterwards means any unflagged notification rebuilds
		 * every page.
		 */
		private void notifyTabsChanged()
		{
			notificationFlag = 1;
			super.notifyDataSetChanged();
			notificationFlag = 0;
		}
		
		/**
		 * Same pattern as notifyTabsChanged, but only page 1 is rebuilt and pages 0, 2 and 3 keep
		 * their views.
		 */
		private void notifyTabsRemoved()
		{
			notificationFlag = 2;
			super.notifyDataSetChanged();
			notificationFlag = 0;
		}
		
		@Override
		public int getCount()
		{
			// Positions are therefore always 0 to 3, the only values instantiateItem builds a view
			// for; getPageTitle returns null for anything else.
			return 4;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page View itself as its key object, so the key and the
			// view are the same instance.
			return view.equals(object);
		}
		
		@Override
		public CharSequence getPageTitle(int i)
		{
			if(i == 0) return getResources().getString(R.string.actFolders);
			else if (i == 1) return getResources().getString(R.string.actFileList);
			else if (i == 2) return getResources().getString(R.string.actFiles);
			else if (i == 3) return getResources().getString(R.string.actFilesDetail);
			else return null;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Only detaches the view; activity fields that reference its widgets keep those
			// references until the page is instantiated again.
			container.removeView((View) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Stays null unless position is 0 to 3; getCount keeps it within that range, which the
			// setTag call below depends on.
			View view = null;
			
			if (position == 0)
			{
				// Both branches inflate the same layout; only the non-compact one also loads an ad
				// banner, identified here by the number 1.
				if(compactLayout)
				{
					view = inflater.inflate(R.layout.folders_fragment, container, false);
					folderList = view.findViewById(R.id.folderList);
					actionFab = view.findViewById(R.id.fabButton);
				}
				else
				{
					view = inflater.inflate(R.layout.folders_fragment, container, false);
					folderList = view.findViewById(R.id.folderList);
					actionFab = view.findViewById(R.id.fabButton);
					LinearLayout adBanner = view.findViewById(R.id.adBanner);
					loadAdBanner(adBanner,1);
				}
				// When isLoading is set, the scrollbar moves to the left edge. MixedListAdapter in
				// mode 1 widens row left padding by the scrollbar size to match.
				if (isLoading)
					folderList.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
				
				// Cleared before loadStorageRoots so that call does not see an adapter built for
				// the previous page view.
				folderAdapter = null;
				loadStorageRoots();
				setupOpenButton();
				setupFolderListeners();
			}
			else if (position == 1)
			{
				// A value of 2 selects the grid layout with columnCount4 columns (3 by default);
				// any other value uses the single-column list layout.
				if (columnCount2 == 2)
				{
					view = inflater.inflate(R.layout.file_list_fragment_grid, container, false);
					emptyLayout = view.findViewById(R.id.emptyLayout);
					listView = view.findViewById(R.id.fileList);
					((GridView)listView).setNumColumns(columnCount4);
					// Only the grid variant paints the empty layout with highlightColor.
					emptyLayout.setBackgroundColor(highlightColor);
				}
				else
				{	view = inflater.inflate(R.layout.file_list_fragment, container, false);	
					emptyLayout = view.findViewById(R.id.emptyLayout);
					listView = view.findViewById(R.id.fileList);
				}
				titleView = view.findViewById(R.id.listTitle);
				if(!showThumbnails2)
					titleView.setVisibility(View.GONE);

				if (isLoading)
					listView.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
			
				contentContainer = view.findViewById(R.id.contentContainer);
				adContainer = view.findViewById(R.id.adLayout);
				// The ad container on this page is always hidden when the page is built.
				adContainer.setVisibility(View.GONE);
				
				backButton = view.findViewById(R.id.backButton);
				bookmarkButton = view.findViewById(R.id.faveButton);
				menuButton = view.findViewById(R.id.moreButton);
				deleteButton = view.findViewById(R.id.deleteButton);

				menuButton2 = view.findViewById(R.id.moreButton2);
				copyButton = view.findViewById(R.id.copyButton);
				copyButton2 = view.findViewById(R.id.addFavoriteButton);
				renameButton = view.findViewById(R.id.renameButton);
				cancelButton = view.findViewById(R.id.cancelButton);

				// Runs only after all nine button fields above have been looked up in this page's
				// view.
				bindPagerButtons();
						
				countView = view.findViewById(R.id.count);
				
				// A pending recent entry takes priority: it is opened and then cleared, so
				// recreating page 1 later does not open it again. Without one, a directory load
				// happens only when no itemAdapter exists yet. Without storage access, the count
				// view instead shows entries.size() with the add-folder text.
				if(fileInfo == null)
				{
					if(itemAdapter == null)
					{
						if(FileUtils.hasStorageAccess(ListActivity.this))
							loadDirectory(rootPath,true,false,false,null);
						else showCountText(countView,entries.size(),R.string.sAddFolder);
					}
				}
				else
				{
					openRecentEntry(fileInfo);
					fileInfo = null;
				}
				setupListListeners();
			}
			else if (position == 2)
			{
				if (compactLayout)
				{
					view = inflater.inflate(R.layout.file_list_fragment_1, container, false);
					fileList = view.findViewById(R.id.fileListG_1);
					countView2 = view.findViewById(R.id.count_1);
				}
				else
				{
					view = inflater.inflate(R.layout.file_list_fragment_1, container, false);
					fileList = view.findViewById(R.id.fileListG_1);
					countView2 = view.findViewById(R.id.count_1);
					LinearLayout adBanner = view.findViewById(R.id.adBanner_1);
					loadAdBanner(adBanner,2);
				}
				if (isLoading)
					fileList.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
				
				// Cleared before refreshFavorites so that call does not reuse the adapter from the
				// discarded grid.
				gridAdapter = null;
				refreshFavorites();
				setupGridListeners();
			}
			else if (position == 3)
			{
				view = inflater.inflate(R.layout.file_list_fragment_2, container, false);
				detailList = view.findViewById(R.id.fileListG_2);
				emptyView = view.findViewById(R.id.emptyView_2);
				
				if (isLoading)
					detailList.setVerticalScrollbarPosition(AbsListView.SCROLLBAR_POSITION_LEFT);
			
				// Cleared before buildFileList for the same reason, since detailList was just
				// replaced.
				detailAdapter = null;
				buildFileList();
				setupListListeners2();
			}
			
			// getItemPosition reads this Integer back to decide whether a page is rebuilt, so
			// every page view must carry it.
			view.setTag(Integer.valueOf(position));
			container.addView(view);
			return view;
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// Example: during notifyTabsChanged, the view tagged 1 returns POSITION_UNCHANGED and
			// stays, while the view tagged 2 returns POSITION_NONE and is destroyed and
			// instantiated again. With the flag at 0, every page returns POSITION_NONE.
			int position = ((Integer) ((View) object).getTag()).intValue();
			if (notificationFlag == 1)
			{
				return position == 0 || position == 2 ? POSITION_NONE : POSITION_UNCHANGED;
			}
			else if (notificationFlag == 2)
			{
				return position == 1 ? POSITION_NONE : POSITION_UNCHANGED;
			}
			else
				return POSITION_NONE;
		}
	}

	/**
	 * Cached per inflated row and stored under R.id.list_tag, which leaves the view's plain tag
	 * unused; only MixedListAdapter fills badgeView.
	 */
	private class CardViewHolder
	{
		LinearLayout container;
		ImageView icon, checkIcon;
		TextView nameText, dateText, sizeText, badgeView;
	}

	/**
	 * Search-result adapter: the query is lowercased once at construction, and getTimestamp
	 * reports when this adapter was created.
	 */
	public class FilterListAdapter extends ListAdapter
	{
		ArrayList items;
		final int mode;
		final boolean exactMatch;
		final String lowerQuery;
		long timestamp;

		public FilterListAdapter(ArrayList items, int mode, boolean exactMatch, String query)
		{
			this.items = items;
			this.mode = mode;
			this.exactMatch = exactMatch;
			this.lowerQuery = query.toLowerCase();
			this.timestamp = System.currentTimeMillis();
		}

		@Override
		public List getList()
		{
			return items;
		}

		public String getQuery()
		{
			return lowerQuery;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public int getCount()
		{
			return items.size();
		}

		public Object getItem(int position)
		{
			// Returns the position, not the element; callers must index getList() to reach the
			// ComicItem.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 5;
		}

		/**
		 * Mode 1 gives type 0 for fileType 0 or 6, otherwise 1. Mode 2 gives type 2 for fileType
		 * 0, 6 or 1, otherwise 3. Any other mode gives 0 or 4. Example: fileType 2 in mode 2 gives
		 * type 3 and card_item_2_a. The five results match getViewTypeCount, so recycled views
		 * always come from the same layout.
		 */
		public int getItemViewType(int position)
		{
			ComicItem item = (ComicItem) items.get(position);
			if(mode == 1) return item.fileType == 0 || item.fileType == 6 ? 0 : 1;
			else if(mode == 2) return item.fileType == 0 || item.fileType == 6 || item.fileType == 1 ? 2 : 3;
			else return item.fileType == 0 || item.fileType == 6 ? 0 : 4;
		}

		// Highlight for the part of the name that matches the query
		ForegroundColorSpan cyanSpan = new ForegroundColorSpan(Color.parseColor("#E91E63"));
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

		public View getView(int position, View view, ViewGroup parent)
		{
			CardViewHolder viewHolder;
			// A holder is built only for a newly inflated row; a recycled row brings its holder
			// from the list_tag.
			if (view == null)
			{
				viewHolder = new CardViewHolder();

				int viewType = getItemViewType(position);
				if(viewType == 0) view = getLayoutInflater().inflate(R.layout.card_item, parent, false);
				else if(viewType == 1)view = getLayoutInflater().inflate(R.layout.card_item_b, parent, false);
				else if(viewType == 2)view = getLayoutInflater().inflate(R.layout.card_item_1_a, parent, false);
				else if(viewType == 3)view = getLayoutInflater().inflate(R.layout.card_item_2_a, parent, false);
				else view = getLayoutInflater().inflate(R.layout.card_item_a, parent, false);

				viewHolder.icon = view.findViewById(R.id.fileIcon);
				viewHolder.checkIcon = view.findViewById(R.id.fileCheck);
				viewHolder.container = view.findViewById(R.id.fileIcons);
				viewHolder.nameText = view.findViewById(R.id.fileName);
				viewHolder.sizeText = view.findViewById(R.id.fileSize);
				viewHolder.dateText = view.findViewById(R.id.fileDate);

				// Only on Android 9 (API 28) is the icon switched to a software layer.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
					viewHolder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				view.setTag(R.id.list_tag, viewHolder);
			}
			else viewHolder = (CardViewHolder) view.getTag(R.id.list_tag);

			ComicItem item = (ComicItem) items.get(position);

			viewHolder.icon.setImageResource(item.iconRes);
			SpannableString spannableString = new SpannableString(item.name);
			// Lowercasing both sides makes the match case-insensitive, and only the first
			// occurrence is styled. Example: name "Batman Vol 2" with query "vol" gives index 7,
			// so both spans cover characters 7 to 10, exclusive.
			int index = item.name.toLowerCase().indexOf(lowerQuery);
			if(index >= 0)
			{
				spannableString.setSpan(cyanSpan, index, index + lowerQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(boldSpan, index, index + lowerQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			viewHolder.nameText.setText(spannableString);
			// In search results the size field shows the item's location rather than its size.
			viewHolder.sizeText.setText(item.location);
			viewHolder.dateText.setText(item.date);

			// Thumbnails load only in modes other than 0 and only for fileType 2 or 4. The
			// fallback background color, keyed by item.timestamp, applies when the thumbnail file
			// is absent and the exactMatch/columnCount test passes.
			if(mode != 0)
			{
				if(item.fileType == 2 || item.fileType == 4)
				{
					imageLoader.displayImage(item.thumbnailPath, viewHolder.checkIcon, bookmarkStore, imageOptions);
					if((!exactMatch
						|| columnCount == 2
						|| columnCount == 5
						|| columnCount == 3)
						&& !new File(item.thumbnailPath).exists())
						viewHolder.checkIcon.setBackgroundColor(bookmarkStore2.colorFor(item.timestamp));
				}
			}

			// The icon carries both the row position and the item's timestamp for code that reads
			// its tags later.
			viewHolder.checkIcon.setTag(Integer.valueOf(position));
			viewHolder.checkIcon.setTag(R.id.folder_timestamp, item.timestamp);
			viewHolder.sizeText.setVisibility(View.VISIBLE);
			// Visibility and background are reassigned on every bind because a recycled row still
			// holds the previous item's values.
			viewHolder.container.setVisibility(item.iconsVisibility);
			view.setBackgroundResource(item.backgroundRes);
			view.setVisibility(item.visibility);

			// While selection mode is on, any running row animation is cleared.
			if (selectionMode)
				view.clearAnimation();

			return view;
		}
	}

	LinearLayout.LayoutParams itemLayoutParams;
	RecentEntry fileInfo;
	ImageCache bookmarkStore;
	/**
	 * Supplies the fallback thumbnail background color for a given timestamp.
	 */
	ColorPalette bookmarkStore2 = new ColorPalette();
	private int iconResId;
	int columnCount, filterMode;
	String rootPath;

	ImageButton backButton, bookmarkButton, menuButton, deleteButton, menuButton2, copyButton, copyButton2, renameButton, cancelButton;

	/**
	 * FolderAdapter captures this list instance when it is constructed, so later reassigning the
	 * field does not affect an existing adapter.
	 */
	ArrayList allItems = new ArrayList();
	ArrayList entries = new ArrayList();
	
	int currentPage = 0;
	/**
	 * Read by every adapter's getView to clear row animations.
	 */
	boolean selectionMode = false;
	ImageLoader imageLoader = null;
	final ImageLoadListener imageOptions = new ImageLoadListener();
	private boolean compactLayout;
	boolean showThumbnails = true;
	boolean showFolders = true;
	boolean showThumbnails2 = true;
	boolean isLoading = false;

	/**
	 * columnCount2 decides whether page 1 uses the grid layout.
	 */
	int columnCount2 = 0, columnCount3 = 0;
	public int columnCount4 = 3;
	int highlightColor = Color.parseColor("#99BBBBBB");
	
	ImageFAButton actionFab;
	
	FileBrowser fileOps = new FileBrowser();

		
	private BroadcastReceiver fcmReceiver;

	/**
	 * Main list adapter. It uses the same view-type mapping as FilterListAdapter, but mode 2
	 * inflates card_item_1 and card_item_2, and it shows size, badge and per-item enabled state.
	 */
	private class MixedListAdapter extends ListAdapter
	{
		ArrayList items;
		int mode;
		
		public MixedListAdapter(ArrayList items, int mode)
		{
			this.items = items;
			this.mode = mode;
		}

		@Override
		public List getList()
		{
			return items;
		}
		
		public int getCount()
		{
			return items.size();
		}
	
		public Object getItem(int position)
		{
			return position;
		}
	
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 5;
		}

		public int getItemViewType(int position)
		{
			ComicItem item = (ComicItem) items.get(position);
			if(mode == 1) return item.fileType == 0 || item.fileType == 6 ? 0 : 1;
			else if(mode == 2) return item.fileType == 0 || item.fileType == 6 || item.fileType == 1 ? 2 : 3;
			else return item.fileType == 0 || item.fileType == 6 ? 0 : 4;
		}
	
		@Override
		public boolean isEnabled(int position)
		{
			// A position outside the list is logged and treated as enabled instead of throwing.
			try
			{
				return ((ComicItem) items.get(position)).enabled;
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			return true;
		}
	
		public View getView(int position, View view, ViewGroup parent)
		{
			CardViewHolder viewHolder;
			if (view == null)
			{
				viewHolder = new CardViewHolder();
				
				int viewType = getItemViewType(position);
				if(viewType == 0) view = getLayoutInflater().inflate(R.layout.card_item, parent, false);
				else if(viewType == 1) view = getLayoutInflater().inflate(R.layout.card_item_b, parent, false);
				else if(viewType == 2) view = getLayoutInflater().inflate(R.layout.card_item_1, parent, false);
				else if(viewType == 3) view = getLayoutInflater().inflate(R.layout.card_item_2, parent, false);
				else view = getLayoutInflater().inflate(R.layout.card_item_a, parent, false);
				
				
				viewHolder.icon = view.findViewById(R.id.fileIcon);
				viewHolder.checkIcon = view.findViewById(R.id.fileCheck);
				viewHolder.container = view.findViewById(R.id.fileIcons);
				viewHolder.nameText = view.findViewById(R.id.fileName);
				viewHolder.sizeText = view.findViewById(R.id.fileSize);
				viewHolder.dateText = view.findViewById(R.id.fileDate);
				viewHolder.badgeView = view.findViewById(R.id.fileBadge);
							
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
					viewHolder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				
				// Example: with a scrollbar size of 10, the left padding becomes 22. It is applied
				// only when a row is inflated, so recycled rows keep the padding from their
				// creation.
				if(isLoading && mode == 1)
				{
					if(listView != null)
					view.setPadding(listView.getScrollBarSize()*2+2, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
				view.setTag(R.id.list_tag, viewHolder);
			} 
			else viewHolder = (CardViewHolder) view.getTag(R.id.list_tag);
			
			ComicItem item = (ComicItem) items.get(position);
			
			viewHolder.icon.setImageResource(item.iconRes);
			viewHolder.nameText.setText(item.name);
			viewHolder.dateText.setText(item.date);
			viewHolder.sizeText.setText(item.size);
			
			if(mode != 0)
			{
				// In mode 2 the thumbnail gets the shared itemLayoutParams on every bind.
				if(mode == 2) viewHolder.checkIcon.setLayoutParams(itemLayoutParams);
				if(item.fileType == 2 || item.fileType == 4)
				{
					imageLoader.displayImage(item.thumbnailPath, viewHolder.checkIcon, bookmarkStore, imageOptions);
					// Here the fallback color depends on storageType 2, 5 or 3 rather than on the
					// search flags.
					if((item.storageType == 2
						|| item.storageType == 5
						|| item.storageType == 3)
						&& !new File(item.thumbnailPath).exists())
					viewHolder.checkIcon.setBackgroundColor(bookmarkStore2.colorFor(item.timestamp));
				}

			}

			viewHolder.checkIcon.setTag(Integer.valueOf(position));
			// The badge is set on every bind, so every layout inflated above must contain
			// R.id.fileBadge.
			viewHolder.sizeText.setVisibility(item.sizeVisibility);
			if(item.showBadge) viewHolder.badgeView.setVisibility(View.VISIBLE);
			else viewHolder.badgeView.setVisibility(View.GONE);
			viewHolder.container.setVisibility(item.iconsVisibility);
			view.setBackgroundResource(item.backgroundRes);
			view.setVisibility(item.visibility);

			if (selectionMode)
				view.clearAnimation();

			return view;
		}
	}
	
	/**
	 * Renders Options entries from the list captured at construction. A null entry leaves a
	 * recycled row showing its previous content.
	 */
	private class FolderAdapter extends BaseAdapter
	{
		ArrayList items = allItems;
		
		public FolderAdapter()
		{
		}

		public int getCount()
		{
			return items.size();
		}
	
		public Object getItem(int position)
		{
			return position;
		}
	
		public long getItemId(int position)
		{
			return position;
		}
	
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				// No holder is used here; each bind looks up its five child views again.
				view = getLayoutInflater().inflate(R.layout.folder_item, parent, false);
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
					view.findViewById(R.id.directoryIcon).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			Options file = (Options) items.get(position);
			
			if(file != null)
			{
				ImageView icon = view.findViewById(R.id.directoryIcon);
				TextView locationText = view.findViewById(R.id.directoryLabel);
				TextView localLiveText = view.findViewById(R.id.folderBadge);
				TextView nameText = view.findViewById(R.id.directoryName);
				TextView sizeText = view.findViewById(R.id.directorySize);
						
				icon.setImageResource(file.flags);
				locationText.setText(file.label);
				// For pageIndex 2, 5 or 3, the protocol name is put on a line above lastError.
				if(file.pageIndex != 2
				&& file.pageIndex != 5
				&& file.pageIndex != 3)
					sizeText.setText(file.lastError);
				else sizeText.setText(FileUtils.getProtocolName(file.pageIndex) + "\n" + file.lastError);
				
				// The first row joins tag and query with exactly one slash. Example: tag "/sdcard"
				// or "/sdcard/" with query "Comics" both give "/sdcard/Comics". Other rows append
				// suffix only when it is not null.
				if (position == 0)
				{
					if (showThumbnails)
					{
						if (file.tag.endsWith("/")) nameText.setText(file.tag + file.query);
						else nameText.setText(file.tag + "/" + file.query);
					}
					else nameText.setText(file.tag);
				}
				else if (file.suffix == null) nameText.setText(file.tag);
				else nameText.setText(file.tag + file.suffix);
				
				// Badge stays visible for 8 seconds after the entry was refreshed
				if (System.currentTimeMillis() - file.cacheTime < 8000L)
					localLiveText.setVisibility(View.VISIBLE);
				else localLiveText.setVisibility(View.GONE);
				
				// Clears row animations while selection mode is on, as the other adapters do.
				if (selectionMode) view.clearAnimation();
				
			}
			return view;
		}
	}
}
