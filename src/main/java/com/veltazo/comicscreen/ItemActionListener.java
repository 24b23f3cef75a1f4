/*
 * Applies the result of the info edit dialog opened from the item menu: 1 refreshes the adapter, 2
 * removes the edited entry from albumItems and rebuilds the file list, and other values do
 * nothing.
 */
package com.veltazo.comicscreen;

import app.dialog.InfoEditDialog;

class ItemActionListener implements InfoEditDialog.ResultListener {
    final ItemMenuClickListener listener;

    ItemActionListener(ItemMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(int result) {
        if (result == 1) {
            this.listener.adapter.notifyDataSetChanged();
        }
        if (result == 2) {
            this.listener.adapter.activity.albumItems.remove(this.listener.fileInfo);
            this.listener.adapter.activity.buildFileList();
        }
    }
}
