/*
 * Handles the popup menu of one history entry. One item deletes the entry's bookmark and drops it
 * from the list, one opens InfoEditDialog with ItemActionListener for the result, and one ends
 * action mode and reloads the entry's directory, using ScrollToItemHandler to select the entry
 * afterwards.
 */
package com.veltazo.comicscreen;

import app.archive.BookmarkDao;

import app.dialog.InfoEditDialog;

import app.prefs2.FileInfo;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

class ItemMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    final ListActivity.ComicListAdapter adapter;
    final FileInfo fileInfo;

    ItemMenuClickListener(ListActivity.ComicListAdapter adapter, FileInfo fileInfo) {
        this.adapter = adapter;
        this.fileInfo = fileInfo;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == 2131296766) {
            BookmarkDao dao = BookmarkDao.open(this.adapter.activity, true);
            // The bookmark is deleted by FileInfo.type; the entry is also removed from albumItems
            // before buildFileList, so the shown list drops it at once.
            dao.deleteBookmark(this.fileInfo.type);
            dao.close();
            this.adapter.activity.albumItems.remove(this.fileInfo);
            this.adapter.activity.buildFileList();
        } else if (menuId == 2131296767) {
            new InfoEditDialog(this.adapter.activity, this.fileInfo, false, new ItemActionListener(this));
        } else if (menuId == 2131296768) {
            this.adapter.activity.finishActionMode();
            ScrollToItemHandler handler = new ScrollToItemHandler(this, Looper.getMainLooper());
            this.adapter.activity.reloadDirectory(fileInfo.height, fileInfo.url, fileInfo.duration, handler);
        }
        // Returns true for every id, including ones not handled above, so each click counts as
        // consumed.
        return true;
    }
}
