/*
 * This activity shows one of four list kinds, chosen by listType, and ActionModeCallback runs a
 * multi-select action mode over the list that matches it. When the mode starts, listType is copied
 * into selectionType, that kind's menu is inflated, and a custom view is installed whose button
 * toggles select-all and shows a checked/total count. Each delete action first needs at least one
 * checked row. It then shows a dialog from permissionHelper with a main-looper Handler, which
 * reads the checked positions, removes the records through a DAO and refreshes the views. Two drag
 * shadow builders draw a dragged view at a reduced size.
 */
package com.veltazo.comicscreen;

import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.prefs2.FileInfo;
import app.prefs2.Options;
import app.prefs2.RefCountedBatch;
import app.archive.BookmarkDao;
import app.archive.ColorPickerDialog;
import app.archive.HistoryDao;
import app.archive.HostConnectionDao;
import app.sort.ColorPalette;

import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashSet;

public class ListActivity extends AppCompatActivity {
   /**
    * Set only while the selection mode is active; onDestroyActionMode sets it back to null.
    */
   ActionMode actionMode;
   /**
    * May be null; when present, an open drawer makes the select-all button do nothing, and the
    * drawer is closed when the mode ends.
    */
   BrowserFragment loadingTask;
   AbsListView folderList;
   FolderAdapter folderAdapter;
   ListView detailList;
   ComicListAdapter detailAdapter;

   /**
    * Options rows for listType 0; checked positions in folderList are used directly as indexes
    * into this list when hosts are deleted.
    */
   ArrayList allItems = new ArrayList();
   /**
    * ComicItem rows for chapter selection; only entries whose exists flag is true are counted or
    * toggled, and their indexes are taken as listView positions.
    */
   ArrayList entries = new ArrayList();
   /**
    * FileInfo rows behind fileList; a history delete removes the checked ones from this list and
    * then shows its new size.
    */
   ArrayList favoriteItems = new ArrayList();
   /**
    * FileInfo rows behind detailList; bookmark deletion reads ids from here and removes the
    * deleted rows.
    */
   ArrayList albumItems = new ArrayList();
   SettingsStore currentProfile;
   AbsListView listView;
   RefCountedBatch searchState;

   /**
    * Used only as the denominator of the chapter selection count; nothing here derives it from
    * entries.
    */
   int chapterCount = 0;
   boolean showThumbnails = true;
   boolean showFolders = true;
   /**
    * Holds 0 to 3, one value per list kind, and picks which list the action mode works on.
    */
   int listType;
   AbsListView fileList;
   GridAdapter gridAdapter;

   public String currentPath;
   TextView countView2;

   private int deviceGroupId;
   private int columns;
   int columnCount3 = 0;

   ColorPickerDialog permissionHelper = new ColorPickerDialog();
   ColorPalette bookmarkStore2 = new ColorPalette();

    public class ActionModeCallback implements ActionMode.Callback {
        Button actionButton;
        /**
         * Copied from listType when the mode is created, so the button, the title and the final
         * setSelectionMode call keep addressing the list the mode started with.
         */
        int selectionType;

        /**
         * The click listener is attached first, then updateTitle(true) clears earlier choices and
         * writes the first count, and only then is the view handed to the action mode.
         */
        public void initCustomView(ActionMode actionMode) {
            View toolbar = View.inflate(ListActivity.this, 2131492928, null);
            actionButton = toolbar.findViewById(2131296660);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the loadingTask drawer is open, so no selection
                    // changes happen behind it.
                    if (loadingTask != null && loadingTask.isDrawerOpen()) {
                        return;
                    }
                    if (selectionType == 0) {
                        selectPages();
                    } else if (selectionType == 1) {
                        selectChapters();
                    } else if (selectionType == 2) {
                        selectFiles();
                    } else if (selectionType == 3) {
                        selectItems();
                    }
                    // The title is refreshed without clearing, so the checks just made stay in
                    // place.
                    updateTitle(false);
                }
            });
            updateTitle(true);
            actionMode.setCustomView(toolbar);
        }

        /**
         * Builds "checked/total label", for example 3 of 10 folder rows checked gives "3/10 " plus
         * the resource string. clearChoices always acts on listView, whatever selectionType is.
         */
        public void updateTitle(boolean clearListSelection) {
            if (clearListSelection) {
                listView.clearChoices();
            }
            String titleString = null;
            if (selectionType == 0) {
                titleString = folderList.getCheckedItemCount() + "/" + folderAdapter.getCount()
                        + " " + getResources().getString(2131886116);
            } else if (selectionType == 1) {
                titleString = listView.getCheckedItemCount() + "/" + chapterCount + " "
                        + getResources().getString(2131886116);
            } else if (selectionType == 2) {
                titleString = fileList.getCheckedItemCount() + "/" + gridAdapter.getCount()
                        + " " + getResources().getString(2131886116);
            } else if (selectionType == 3) {
                // Uses countEnabled as the total, because selectItems can only check enabled rows.
                titleString = detailList.getCheckedItemCount() + "/" + detailAdapter.countEnabled() + " "
                        + getResources().getString(2131886116);
            }
            actionButton.setText(titleString);
        }

        /**
         * Toggles chapter checks. With 5 entries of which 4 exist, 4 checked unchecks those four,
         * while 2 checked checks all four. Rows whose exists flag is false are never touched.
         */
        public void selectChapters() {
            int selectedCount = listView.getCheckedItemCount();
            int existingCount = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (((ComicItem) entries.get(i)).exists) {
                    existingCount++;
                }
            }
            if (selectedCount == existingCount) {
                for (int i = 0; i < entries.size(); i++) {
                    if (((ComicItem) entries.get(i)).exists) {
                        listView.setItemChecked(i, false);
                    }
                }
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    if (((ComicItem) entries.get(i)).exists) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }

        /**
         * Select-all toggle: if every row in the grid is checked, all are cleared; otherwise all
         * are checked.
         */
        public void selectFiles() {
            int selectedCount = fileList.getCheckedItemCount();
            int totalCount = gridAdapter.getCount();
            if (selectedCount == totalCount) {
                for (int i = 0; i < totalCount; i++) {
                    fileList.setItemChecked(i, false);
                }
            } else {
                for (int i = 0; i < totalCount; i++) {
                    fileList.setItemChecked(i, true);
                }
            }
        }

        /**
         * Same toggle as selectFiles, applied to folderList and folderAdapter.
         */
        public void selectPages() {
            int checkedCount = folderList.getCheckedItemCount();
            int itemCount = folderAdapter.getCount();
            if (checkedCount == itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    folderList.setItemChecked(i, false);
                }
            } else {
                for (int i = 0; i < itemCount; i++) {
                    folderList.setItemChecked(i, true);
                }
            }

        }

        /**
         * The comparison is against the enabled count, not getCount, and the loops skip disabled
         * rows. A list with some disabled rows can still reach the fully checked state this way.
         */
        public void selectItems() {
            int checkedCount = detailList.getCheckedItemCount();
            int enabledCount = detailAdapter.countEnabled();
            int totalCount = detailAdapter.getCount();
            if (checkedCount == enabledCount) {
                for (int i = 0; i < totalCount; i++) {
                    if (detailAdapter.isEnabled(i)) {
                        detailList.setItemChecked(i, false);
                    }
                }
            } else {
                for (int i = 0; i < totalCount; i++) {
                    if (detailAdapter.isEnabled(i)) {
                        detailList.setItemChecked(i, true);
                    }
                }
            }

        }

        /**
         * For every delete action, an empty selection shows a toast and returns true without
         * opening a dialog. Unknown item ids return false so other handlers can take them.
         */
        @Override
        public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
            switch (arg1.getItemId()) {
                case 2131296792:
                    if (folderList.getCheckedItemCount() == 0) {
                        Toast.makeText(ListActivity.this, 2131886318, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    permissionHelper.showDeleteHostsDialog(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            SparseBooleanArray folders = folderList.getCheckedItemPositions();
                            HashSet selectedItems = new HashSet();
                            for (int i = 0; i < folders.size(); i++) {
                                if (folders.valueAt(i)) {
                                    // If position 0 is among the checked rows, currentProfile is
                                    // reset before its host is deleted.
                                    if (folders.keyAt(i) == 0) {
                                        currentProfile.reset();
                                    }
                                    // A HashSet collects the hosts, so each Options object appears
                                    // at most once in the array passed to deleteHosts.
                                    selectedItems.add((Options) allItems.get(folders.keyAt(i)));
                                }
                            }
                            Options[] hosts = ((Options[]) selectedItems.toArray(new Options[selectedItems.size()]));
                            HostConnectionDao store = HostConnectionDao.open(ListActivity.this, true);
                            store.deleteHosts(hosts);
                            store.close();
                            // The list is reloaded only after the store is closed, so it reflects
                            // the deletion.
                            reloadList(listType, null, false, false, false);
                        }
                    });
                    break;
                case 2131296790:
                    if (fileList.getCheckedItemCount() == 0) {
                        Toast.makeText(ListActivity.this, 2131886318, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    permissionHelper.showDeleteHistoryDialog(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            SparseBooleanArray favorites = fileList.getCheckedItemPositions();
                            ArrayList items = new ArrayList();
                            boolean exists = false;
                            for (int i = 0; i < favorites.size(); i++) {
                                if (favorites.valueAt(i)) {
                                    FileInfo item = (FileInfo) favoriteItems.get(favorites.keyAt(i));
                                    items.add(item);
                                    // The path check runs only when a path is open; it compares
                                    // the start of item.author with currentPath.
                                    if (currentPath != null) {
                                        if (item.author.startsWith(currentPath)) {
                                            exists = true;
                                        }
                                    }
                                }
                            }

                            HistoryDao library = HistoryDao.getInstance(ListActivity.this, true);
                            for (int i = 0; i < items.size(); i++) {
                                FileInfo item = (FileInfo) items.get(i);
                                // Enabled entries are deleted as whole entries; the others are
                                // deleted by their size value.
                                if (item.enabled) {
                                    library.deleteEntry(item);
                                } else {
                                    library.deleteBySize(item.size);
                                }
                            }
                            library.close();

                            // The rows are removed from favoriteItems before updateFileList and
                            // notifyDataSetChanged, so the grid no longer shows them.
                            favoriteItems.removeAll(items);
                            updateFileList();
                            gridAdapter.notifyDataSetChanged();
                            finishActionMode();

                            // The count view is updated after finishActionMode, using the list
                            // size once the rows are removed.
                            updateCountView(countView2, favoriteItems.size(), -1);
                            restoreStoragePath();
                            folderAdapter.notifyDataSetChanged();
                            // a removed entry lay under the path that is open now
                            if (exists) {
                                resetCurrentPath();
                            }
                        }
                    });
                    break;
                case 2131296795:
                    if (detailList.getCheckedItemCount() == 0) {
                        Toast.makeText(ListActivity.this, 2131886318, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    permissionHelper.showDeleteBookmarksDialog(ListActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            SparseBooleanArray bookmarks = detailList.getCheckedItemPositions();
                            ArrayList items = new ArrayList();
                            long[] ids = new long[bookmarks.size()];
                            for (int i = 0; i < bookmarks.size(); i++) {
                                if (bookmarks.valueAt(i)) {
                                    ids[i] = ((FileInfo) albumItems.get(bookmarks.keyAt(i))).id;
                                    items.add((FileInfo) albumItems.get(bookmarks.keyAt(i)));
                                }
                            }
                            // The records are deleted from storage before albumItems is changed,
                            // and the list is then refreshed and the mode closed.
                            BookmarkDao store = BookmarkDao.open(ListActivity.this, true);
                            store.deleteByIds(ids);
                            store.close();
                            albumItems.removeAll(items);
                            refreshBookmarks();
                            finishActionMode();
                        }
                    });
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
            // The snapshot is taken before the custom view is built, because initCustomView and
            // updateTitle read selectionType.
            selectionType = listType;
            if (listType == 0) {
                getMenuInflater().inflate(2131623944, arg1);
            } else if (listType == 1) {
                // chapter selection has no menu
            } else if (listType == 2) {
                getMenuInflater().inflate(2131623942, arg1);
            } else if (listType == 3) {
                getMenuInflater().inflate(2131623948, arg1);
            }
            initCustomView(arg0);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
            // Leaves selection mode for the list the mode was started on, not for whatever
            // listType now holds.
            setSelectionMode(false, selectionType);
            actionMode = null;
            if (loadingTask != null) {
                loadingTask.closeDrawer();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            // Returning false reports that the menu was not changed, so it keeps the items
            // inflated in onCreateActionMode.
            return false;
        }
    }

    private static class ItemViewHolder {
        ImageView cover;
        TextView titleText;
        TextView subtitleText;
        ProgressBar progressBar;
        TextView footerText;
        TextView badgeText;
        LinearLayout rowLayout;
        ImageButton menuButton;
        TextView sizeText;
        TextView pageText;
        TextView dateText;
    }

    private class CardViewHolder {
        LinearLayout container;
        ImageView icon;
        ImageView checkIcon;
        TextView badgeView;
        TextView nameText;
        TextView sizeText;
        TextView dateText;
    }

    /**
     * Draws the dragged view at half its width and height. A 300x200 view gives a 150x100 shadow,
     * touched at (50, 50).
     */
    private class FullSizeDragShadow extends View.DragShadowBuilder {
        public FullSizeDragShadow(View view) {
            super(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Halving the canvas matches the halved size reported in onProvideShadowMetrics.
            canvas.scale(.5f, .5f);
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            int w = getView().getWidth() / 2;
            int h = getView().getHeight() / 2;
            outShadowSize.set(w, h);
            int xOffset = w / 3;
            int yOffset = h / 2;
            // The touch point sits a third of the way across; h - h/2 places it at half the
            // height, rounding up when h is odd.
            outShadowTouchPoint.set(xOffset, h - yOffset);
        }
    }

    /**
     * Scales the dragged view so the shadow's height equals dpToPx(80), whatever the view's own
     * height.
     */
    private class ScaledDragShadow extends View.DragShadowBuilder {
        float scale = 1.f;

        public ScaledDragShadow(View view) {
            super(view);
            int maxHeight = dpToPx(80);
            // If dpToPx(80) returns 240 and the view is 480 tall, scale is 0.5; a view shorter
            // than that gives a scale above 1 and enlarges the shadow.
            scale = (float) maxHeight / getView().getHeight();
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // A canvas wider than it is tall is clipped on both sides by a quarter of the width
            // minus the height. For 400x200 the inset is 50, keeping x from 50 to 350.
            if (canvas.getWidth() > canvas.getHeight()) {
                int inset = (canvas.getWidth() - canvas.getHeight()) / 4;
                canvas.clipRect(inset, 0, canvas.getWidth() - inset, canvas.getHeight());
            }

            canvas.scale(scale, scale);
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            int w = (int) (getView().getWidth() * scale);
            int h = (int) (getView().getHeight() * scale);
            outShadowSize.set(w, h);
            // The touch point is a quarter of the way across and half way down; h - h/2 rounds up,
            // so h = 101 gives 51.
            outShadowTouchPoint.set(w / 4, h - (h / 2));
        }
    }

}
