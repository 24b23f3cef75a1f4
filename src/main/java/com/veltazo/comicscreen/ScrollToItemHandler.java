/*
 * Runs on the main looper once ItemMenuClickListener's reloadDirectory is done, and selects the
 * first entry whose file name equals the menu entry's title; the message contents are ignored.
 */
package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ScrollToItemHandler extends Handler {
    final ItemMenuClickListener listener;

    ScrollToItemHandler(ItemMenuClickListener listener, Looper looper) {
        super(looper);
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        int index = -1;
        for (int i = 0; i < this.listener.adapter.activity.entries.size(); i++) {
            ComicItem comicItem = (ComicItem) this.listener.adapter.activity.entries.get(i);
            if (this.listener.fileInfo.title.equals(comicItem.fileName)) {
                index = i;
                break;
            }
        }

        // If no entry matches, index stays -1 and the list position is left as it is.
        if (index >= 0) {
            this.listener.adapter.activity.listView.setSelection(index);
        }
    }
}
