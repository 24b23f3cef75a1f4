/*
 * Displays FileInfo records as list rows and grid cells inside an activity, and sends each row's
 * menu actions back into the activity's shared state. ComicListAdapter sorts records into three
 * row layouts using FileInfo.type and width. GridAdapter works out a thumbnail path, a
 * strike-through state and progress text for each record, and hands button clicks to a dialog or a
 * popup menu. Menu actions change checkedItems, favoriteItems and HistoryDao records, then refresh
 * adapters and counts in a fixed order. Both adapters read activity fields such as sortField,
 * actionMode and selectionMode while binding, so changes to them show only after the next
 * notifyDataSetChanged.
 */
package com.veltazo.comicscreen;

import app.adapter.ListAdapter;
import app.archive.ColorPickerDialog;
import app.archive.FileUtils;
import app.archive.HistoryDao;
import app.archive.UriUtils;
import app.prefs.ComicItem;
import app.prefs.FileEntry;
import app.prefs.SettingsStore;
import app.prefs2.FileInfo;
import app.prefs2.RefCountedBatch;
import app.prefs2.StoragePaths;
import app.reader.PathUtils;
import app.sort.ColorPalette;
import app.sort.ImageLoadListener;
import app.sort.ItemViewParams;

import androidx.appcompat.app.AppCompatActivity;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;

/**
 * Holds the state that the adapters and listeners read while binding and that row actions change;
 * the inner classes reach into these fields directly rather than receiving copies.
 */
public class ListActivity extends AppCompatActivity {
    /**
     * Null when no action mode is active; GridAdapter.isEnabled checks this to decide whether rows
     * whose file is gone can still be tapped.
     */
    ActionMode actionMode;
    private int adapterType;
    ArrayList allItems = new ArrayList();
    w4.c_2 bookmarkStore;
    ColorPalette bookmarkStore2;
    public String currentPath;
    SettingsStore currentProfile;
    TextView countView2;
    int currentPage = 0;
    /**
     * ComicItem entries; locateItem scans them by fileName after a directory reload to find the
     * row to select.
     */
    ArrayList entries = new ArrayList();
    /**
     * deleteItem removes the deleted FileInfo from this list, then passes its new size to
     * setCountText, so the shown count always follows the removal.
     */
    ArrayList favoriteItems = new ArrayList();
    FolderAdapter folderAdapter;
    GridAdapter gridAdapter;
    LinearLayout emptyLayout;
    /**
     * Set of item urls toggled by excludeItem and includeItem and saved through
     * currentProfile.setHistSingle; because it is a set, adding twice or removing an absent url
     * changes nothing.
     */
    Set checkedItems;
    /**
     * When true, each grid cell has its animation cleared as it is bound, so recycled views don't
     * carry over a running animation.
     */
    boolean selectionMode = false;
    ListAdapter itemAdapter;
    AbsListView listView;
    MenuItem.OnActionExpandListener expandListener;


    /**
     * Caches the subviews of one inflated grid cell; it is stored as the view's tag so that
     * recycled views skip the findViewById calls.
     */
    private static class ItemViewHolder {
        TextView badgeText;
        TextView dateText;
        TextView detailText;
        TextView footerText;
        ImageView cover;
        ImageButton menuButton;
        ProgressBar progressBar;
        LinearLayout rowLayout;
        TextView sizeText;
        TextView subtitleText;
        TextView titleText;
    }

    public interface ListCallbacks {
        void addToFavorites();

        void onCountChanged(int count);

        void onEntryRenamed(String oldName, String newName);

        void onItemDeleted(FileEntry entry);

        void onItemMoved(int sortField, String currentPath);

        void onItemOpened(FileEntry entry);

        void onItemStarted(int type, String path, int sortField);

        void onListCleared();

        void onPageChanged(int page);
    }

    RefCountedBatch pageLoader;
    /**
     * sortField, columnCount2, showHidden, columnCount4 and showHidden2 are copied into a new
     * ItemViewParams for every grid bind and every open, so changes take effect on the next bind.
     */
    int sortField = 0;
    int columnCount2 = 0;
    boolean showHidden = false;
    int columnCount3 = 0;
    public int columnCount4 = 3;
    boolean showHidden2 = false;
    boolean showThumbnails2 = true;
    /**
     * Supplies showItemDialog, which the grid menu button uses for width-2 items.
     */
    ColorPickerDialog permissionHelper = new ColorPickerDialog();
    w4.d_2 imageLoader = null;
    boolean previousStretchMode = false;
    /**
     * One options object is shared by every image request from the grid.
     */
    final ImageLoadListener imageOptions = new ImageLoadListener();


    /**
     * Sorts FileInfo records into header, item and single-layout rows; each row type has its own
     * layout and its own set of filled RowHolder fields.
     */
    class ComicListAdapter extends BaseAdapter {
        ArrayList items;
        int TYPE_HEADER = 0;
        int TYPE_ITEM = 1;
        int TYPE_FOOTER = 2;

        @Override
        public int getItemViewType(int position) {
            FileInfo item = (FileInfo) items.get(position);
            if (item.type == -1) {
                return TYPE_HEADER;
            }
            if (item.width == 2) {
                return TYPE_ITEM;
            }
            return TYPE_FOOTER;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        public ComicListAdapter(ArrayList items2) {
            items = items2;
        }

        @Override
        public boolean isEnabled(int position) {
            return ((FileInfo) items.get(position)).type != -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            RowHolder holder;
            // Inflation and the holder lookups happen only for new views, and the holder fields
            // that a layout lacks are set to null so later binding code can't touch views of
            // another layout.
            if (convertView == null) {
                holder = new RowHolder();
                int type = getItemViewType(position);
                if (type == TYPE_HEADER) {
                    view = getLayoutInflater().inflate(R.layout.item_header, parent, false);
                    holder.headerText = (TextView) view.findViewById(R.id.textView1);
                    holder.titleText = null;
                    holder.footerText = null;
                    holder.pageText = null;
                    holder.totalText = null;
                    holder.percentText = null;
                    holder.dateText = null;
                    holder.noteText = null;
                    holder.menuButton = null;
                } else if (type == TYPE_ITEM) {
                    view = getLayoutInflater().inflate(R.layout.item_file, parent, false);
                    holder.headerText = null;
                    holder.titleText = (TextView) view.findViewById(R.id.text1);
                    holder.footerText = null;
                    holder.pageText = (TextView) view.findViewById(R.id.progress);
                    holder.totalText = (TextView) view.findViewById(R.id.end);
                    holder.percentText = (TextView) view.findViewById(R.id.percent);
                    holder.dateText = (TextView) view.findViewById(R.id.date);
                    holder.noteText = (TextView) view.findViewById(R.id.item_memo);
                    holder.menuButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
                } else if (type == TYPE_FOOTER) {
                    view = getLayoutInflater().inflate(R.layout.item_single, parent, false);
                    holder.headerText = null;
                    holder.titleText = (TextView) view.findViewById(R.id.text1);
                    holder.footerText = (TextView) view.findViewById(R.id.text2);
                    holder.pageText = null;
                    holder.totalText = null;
                    holder.percentText = (TextView) view.findViewById(R.id.percent);
                    holder.dateText = (TextView) view.findViewById(R.id.date);
                    holder.noteText = (TextView) view.findViewById(R.id.item_memo);
                    holder.menuButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
                } else {
                    view = convertView;
                }
                view.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
                view = convertView;
            }
            final FileInfo item = (FileInfo) items.get(position);
            // The type is worked out again here because a recycled view skips the branch above,
            // but it still matches this position thanks to the per-type recycle pools.
            int type2 = getItemViewType(position);
            if (type2 == TYPE_HEADER) {
                holder.headerText.setText(item.title);
            } else if (type2 == TYPE_ITEM) {
                holder.titleText.setText(item.codec);
                // sampleRate is shown one-based: a stored 0 appears as page 1, with channels as
                // the total beside it.
                holder.pageText.setText(String.valueOf(item.sampleRate + 1));
                holder.totalText.setText(String.valueOf(item.channels));
                int percent = FileUtils.calcPercent(item.sampleRate, item.channels);
                holder.percentText.setText(percent + "%");
                holder.dateText.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(item.timestamp));
                holder.noteText.setText(item.extra3);
            } else if (type2 == TYPE_FOOTER) {
                holder.titleText.setText(null);
                holder.footerText.setText(item.title);
                holder.percentText.setText(null);
                holder.dateText.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(item.timestamp));
                holder.noteText.setText(item.extra3);
            }
            if (type2 == TYPE_ITEM || type2 == TYPE_FOOTER) {
                // The paint flags are read from percentText and applied to dateText; a missing
                // file at item.author swaps in a fixed flag value.
                int flag = holder.percentText.getPaintFlags();
                // strike through entries whose local file is gone
                if (item.height == 1 && !new File(item.author).exists()) {
                    flag = 1297;
                }
                holder.dateText.setPaintFlags(flag);
                // Empty or null codec and note text hide their views, so the row collapses rather
                // than showing a blank line.
                if (item.codec == null || item.codec.isEmpty()) {
                    holder.titleText.setVisibility(View.GONE);
                } else {
                    holder.titleText.setVisibility(View.VISIBLE);
                }
                if (item.extra3 == null || item.extra3.isEmpty()) {
                    holder.noteText.setVisibility(View.GONE);
                } else {
                    holder.noteText.setVisibility(View.VISIBLE);
                }
                // A new popup and listener are built on every bind, so a recycled row's button
                // always acts on the record now in that row, not the one it showed before.
                final PopupMenu popupMenu = new PopupMenu(ListActivity.this, holder.menuButton);
                popupMenu.getMenuInflater().inflate(R.menu.single_item, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new ItemMenuClickListener(this, item));
                holder.menuButton.setFocusable(false);
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.show();
                    }
                });
            }
            return view;
        }

        /**
         * One holder type serves all three layouts; which fields are non-null depends on the row
         * type picked when the view was inflated.
         */
        private class RowHolder {
            TextView dateText;
            TextView footerText;
            TextView headerText;
            ImageButton menuButton;
            TextView noteText;
            TextView pageText;
            TextView percentText;
            TextView titleText;
            TextView totalText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Counts the non-header rows by calling isEnabled on each one; for example, [header, item,
         * item, header, item] gives 3.
         */
        public int countEnabled() {
            int enabled = 0;
            for (int i = 0; i < getCount(); i++) {
                if (isEnabled(i)) {
                    enabled++;
                }
            }
            return enabled;
        }
    }

    /**
     * Binds FileInfo records to grid cells with a cover, title, size, date and progress, and
     * attaches a per-item menu button whose actions depend on item.width.
     */
    private class GridAdapter extends BaseAdapter {
        ArrayList items;

        public GridAdapter(ArrayList items2) {
            items = items2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String thumbPath;

            ItemViewHolder holder;
            View v;
            if (convertView == null) {
                holder = new ItemViewHolder();
                v = getLayoutInflater().inflate(R.layout.item_grid, parent, false);
                holder.cover = (ImageView) v.findViewById(R.id.cover);
                holder.menuButton = (ImageButton) v.findViewById(R.id.buttonMenu);
                holder.titleText = (TextView) v.findViewById(R.id.title);
                holder.subtitleText = (TextView) v.findViewById(R.id.subtitleText);
                holder.detailText = (TextView) v.findViewById(R.id.detailText);
                holder.dateText = (TextView) v.findViewById(R.id.dateText);
                holder.sizeText = (TextView) v.findViewById(R.id.fileSize);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.statusBar);
                holder.rowLayout = (LinearLayout) v.findViewById(R.id.layout1);
                holder.badgeText = (TextView) v.findViewById(R.id.indexBadge);
                holder.footerText = (TextView) v.findViewById(R.id.progressStatus);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
                v = convertView;
            }
            final FileInfo item = (FileInfo) items.get(position);
            // Storage paths and view parameters are rebuilt for every cell from the current
            // activity fields.
            StoragePaths ctx = new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this));
            ItemViewParams viewOpts = new ItemViewParams(sortField, columnCount2, showHidden, columnCount4, showHidden2, -1, -1);
            // Thumbnail path choice: width 2 uses ComicItem.getThumbPath, height 1 or 4 uses
            // resolveCachePath, and anything else joins the single-file directory with size and
            // title, such as size 1234 and title "a.zip" giving the directory plus "1234_a.zip".
            if (item.width == 2) {
                thumbPath = ComicItem.getThumbPath(ListActivity.this, item.size, ctx.thumbDir, viewOpts.thumbSize);
            } else if (item.height == 1 || item.height == 4) {
                thumbPath = ComicItem.resolveCachePath(ListActivity.this, item.height, item.size, item.title, ctx.thumbDir, viewOpts.thumbSize, item.author, item.thumbnail);
            } else {
                thumbPath = FileUtils.buildThumbnailDir(PathUtils.getSinglePath(ListActivity.this), item.url) + item.size + "_" + item.title;
            }
            // 0 and 4 are View.VISIBLE and View.INVISIBLE; a width-4 item that is not enabled
            // hides both the progress bar and its row while keeping their space.
            int progressVisibility = 0;
            if (item.width == 4 && !item.enabled) {
                progressVisibility = 4;
            }
            int flag = holder.detailText.getPaintFlags();
            // strike through entries whose file or folder is gone
            if ((item.height == 1 && !new File(item.author).exists()) || (item.height == 4 && !UriUtils.isDirectoryUri(ListActivity.this, Uri.parse(item.thumbnail)))) {
                flag = 1297;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(item.timestamp);
            holder.progressBar.setVisibility(progressVisibility);
            holder.rowLayout.setVisibility(progressVisibility);
            int percent = FileUtils.calcPercent(item.sampleRate, item.channels);
            // Width-4 titles put the folder name on the first line and the title on a second,
            // smaller line in the date colour. For url "/sdcard/Comics" and title "vol1.zip" the
            // text is "Comics\nvol1.zip", and the span runs from 7 to 15.
            if (item.width == 4) {
                String current = new File(item.url).getName();
                String selectedText = "\n" + item.title;
                SpannableString spanText = new SpannableString(current + selectedText);
                spanText.setSpan(new RelativeSizeSpan(0.88f), current.length() + 1, spanText.length(), 33);
                spanText.setSpan(new ForegroundColorSpan(holder.dateText.getTextColors().getDefaultColor()), current.length() + 1, spanText.length(), 33);
                holder.titleText.setText(spanText);
            } else {
                holder.titleText.setText(item.title);
            }
            holder.titleText.setPaintFlags(flag);
            // Only heights 2, 3 and 5 get a protocol label; other heights clear the subtitle so a
            // recycled cell doesn't keep an old label.
            if (item.height == 2 || item.height == 5 || item.height == 3) {
                holder.subtitleText.setText(FileUtils.getProtocolName(item.height));
            } else {
                holder.subtitleText.setText(null);
            }
            holder.detailText.setText(FileUtils.formatFileSize(ListActivity.this, item.size));
            // With the progress row hidden or no frames, the date goes in dateText and sizeText is
            // cleared; otherwise codec takes dateText and the date moves to sizeText.
            if (progressVisibility != 0 || item.frames <= 0) {
                holder.dateText.setText(date);
                holder.sizeText.setText(null);
            } else {
                holder.dateText.setText(item.codec);
                holder.sizeText.setText(date);
            }
            holder.progressBar.setProgress(percent);
            // Shows the one-based position over the total, so sampleRate 4 and channels 20 read
            // "5/20".
            holder.badgeText.setText((item.sampleRate + 1) + "/" + item.channels);
            holder.footerText.setText(percent + "%");
            holder.menuButton.setFocusable(false);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu;
                    if (item.width == 2) {
                        // The dialog reports its choice through this main-looper handler: what 0
                        // opens the FileInfo parcelled under "HistItem", 1 deletes, 2 locates, and
                        // any other value is ignored.
                        permissionHelper.showItemDialog(item, ListActivity.this, new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0:
                                        openItem((FileInfo) msg.getData().getParcelable("HistItem"));
                                        return;
                                    case 1:
                                        deleteItem();
                                        return;
                                    case 2:
                                        locateItem();
                                        return;
                                    default:
                                        return;
                                }
                            }
                        });
                    }
                    if (item.width == 4) {
                        popupMenu = new PopupMenu(ListActivity.this, v);
                        popupMenu.getMenuInflater().inflate(R.menu.exclude_item, popupMenu.getMenu());
                        String fileName = new File(item.url).getName();
                        // The default storage folder gets neither exclude option; otherwise an
                        // enabled item offers only "add" and a disabled one only "remove", each
                        // title formatted with the folder's name.
                        if (FileUtils.isDefaultStorageFolder(item.url)) {
                            popupMenu.getMenu().findItem(R.id.exclude_add).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exclude_remove).setVisible(false);
                        } else if (item.enabled) {
                            String title = String.format(ListActivity.this.getResources().getString(R.string.action_exclude_add), fileName);
                            popupMenu.getMenu().findItem(R.id.exclude_add).setTitle(title);
                            popupMenu.getMenu().findItem(R.id.exclude_remove).setVisible(false);
                        } else {
                            String title2 = String.format(ListActivity.this.getResources().getString(R.string.action_exclude_remove), fileName);
                            popupMenu.getMenu().findItem(R.id.exclude_add).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exclude_remove).setTitle(title2);
                        }
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The menu ids map to actions as written: exclude_detail deletes,
                                // exclude_remove re-enables, exclude_add disables and exclude_only
                                // locates.
                                switch (item.getItemId()) {
                                    case R.id.exclude_detail:
                                        deleteItem();
                                        return true;
                                    case R.id.exclude_remove:
                                        includeItem();
                                        return true;
                                    case R.id.exclude_add:
                                        excludeItem();
                                        return true;
                                    case R.id.exclude_only:
                                        locateItem();
                                        return true;
                                    default:
                                        return onMenuItemClick(item);
                                }
                            }
                        });
                        popupMenu.show();
                    }
                }

                // Clears history and reloads the item's directory; once the handler is called, the
                // first entry whose fileName equals item.title is selected, and with no match the
                // list position is left alone.
                private void locateItem() {
                    clearHistory();
                    reloadDirectory(item.height, item.url, item.duration, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            int pos = -1;
                            int i = 0;
                            while (true) {
                                if (i >= entries.size()) {
                                    break;
                                } else if (item.title.equals(((ComicItem) entries.get(i)).fileName)) {
                                    pos = i;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            if (pos >= 0) {
                                listView.setSelection(pos);
                            }
                        }
                    });
                }

                // excludeItem and includeItem flip enabled, update the url set, save the whole set
                // and then refresh, so the saved state always matches the in-memory flag.
                private void excludeItem() {
                    item.enabled = false;
                    checkedItems.add(item.url);
                    currentProfile.setHistSingle(checkedItems);
                    refreshFavorites();
                }

                private void includeItem() {
                    item.enabled = true;
                    checkedItems.remove(item.url);
                    currentProfile.setHistSingle(checkedItems);
                    refreshFavorites();
                }

                // Enabled items are deleted as a whole entry, others by size alone. The dao is
                // closed before the UI work begins, and the count is set only after favoriteItems
                // has shrunk.
                private void deleteItem() {
                    HistoryDao dbHelper = HistoryDao.getInstance(ListActivity.this, true);
                    if (item.enabled) {
                        dbHelper.deleteEntry(item);
                    } else {
                        dbHelper.deleteBySize(item.size);
                    }
                    dbHelper.close();
                    favoriteItems.remove(item);
                    rebuildHistoryList();
                    gridAdapter.notifyDataSetChanged();
                    finishActionMode();
                    setCountText(countView2, favoriteItems.size(), -1);
                    restoreStoragePath();
                    folderAdapter.notifyDataSetChanged();
                    // Deleting the entry for the current path also calls expandSearchView.
                    if (item.url.equals(currentPath)) {
                        expandSearchView();
                    }
                }

                // Builds a ComicItem from the parcelled record using the current settings; the
                // outer item's width, not histItem's, picks between openItemAt and launchViewer.
                private void openItem(FileInfo histItem) {
                    ComicItem comicItem = new ComicItem(histItem, new ItemViewParams(sortField, columnCount2, showHidden, columnCount4, showHidden2, -1, -1), new StoragePaths(PathUtils.getThumbPath(ListActivity.this), PathUtils.getBookmarkPath(ListActivity.this), PathUtils.getUnzipPath(ListActivity.this), PathUtils.getSinglePath(ListActivity.this)), ListActivity.this);
                    if (item.width == 2) {
                        openItemAt(2, comicItem, position);
                    }
                    if (item.width == 4) {
                        launchViewer(0, comicItem, -1, true, null);
                    }
                }
            });
            imageLoader.j(thumbPath, holder.cover, bookmarkStore, imageOptions);
            // Passes the path, cover view, bookmarkStore and shared options to j; when no file
            // exists at thumbPath, the cover also gets a background colour from bookmarkStore2
            // keyed on item.size.
            if (!new File(thumbPath).exists()) {
                holder.cover.setBackgroundColor(bookmarkStore2.colorFor(item.size));
            }
            if (selectionMode) {
                v.clearAnimation();
            }
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            if (actionMode == null) {
                FileInfo item = (FileInfo) items.get(position);
                if (item.height == 1) {
                    return new File(item.author).exists();
                }
            }
            return true;
        }
    }

    private class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // DragEvent actions: 1 started, 2 location, 3 drop, 4 ended, 5 entered, 6 exited.
            // Returning true for started keeps this view receiving the later events.
            switch (event.getAction()) {
                case 1:
                    animateCheckedItems();
                    return true;
                case 2:
                case 3:
                    break;
                case 4:
                    // Posting delays the adapter refresh until the current drag-ended dispatch has
                    // returned, instead of refreshing while the event is still being delivered.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            itemAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case 5:
                case 6:
                    return true;
                default:
                    return false;
            }
            return true;
        }
    }

}
