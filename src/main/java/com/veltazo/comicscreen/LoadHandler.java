/*
 * Receives, on the main looper, the status that LoadItemTask sends after checking an item. A
 * non-zero status is shown as a toast string resource. On success the code branches by
 * archiveType: 3 opens the PDF asynchronously, 2 shows the extraction dialog, 4 shows the archive
 * check dialog, and any other type opens the reader at once. openReader builds the ImgActivity
 * intent and launches it through the activity's launcher.
 */
package com.veltazo.comicscreen;

import app.dialog.ExtractDialog;

import app.pdf.PdfHelper;

import app.prefs.ComicItem;

import app.dialog.ChoiceDialog;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

class LoadHandler extends Handler {
    final LoadItemTask task;

    LoadHandler(LoadItemTask task, Looper looper) {
        super(looper);
        this.task = task;
    }

    // message.what is 0 when the item can be opened, otherwise a string resource to show
    @Override
    public void handleMessage(Message message) {
        // The bar is hidden first; the PDF and archive check paths show it again until their
        // callbacks hide it.
        this.task.activity.loadingBar.setVisibility(8);
        int messageWhat = message.what;
        if (messageWhat == 0) {
            if (this.task.item.archiveType == 3) {
                this.task.activity.loadingBar.setVisibility(0);

                PdfHelper.openAsync(this.task.activity, this.task.item, new PageLoadListener(this));
            } else if (this.task.item.archiveType == 2) {
                extractArchive();
            } else if (this.task.item.archiveType == 4) {
                checkArchive();
            } else {
                openReader();
            }
        } else {
            Toast.makeText(this.task.activity, messageWhat, Toast.LENGTH_SHORT).show();
        }
    }

    private void extractArchive() {
        try {
            new ExtractDialog(this.task.activity, this.task.item, new ExtractListener(this));
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Toast.makeText(this.task.activity, 2131886336, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkArchive() {
        this.task.activity.loadingBar.setVisibility(0);

        ChoiceDialog.showChoice(this.task.item.source, this.task.item.filePath, this.task.item.folder, this.task.item.id, new ArchiveCheckListener(this));
    }

    final void openReader() {
        // Unless the caller asked to keep the position, the saved reading fields are reset with -1
        // and null, so the reader starts fresh.
        if (!this.task.keepPosition) {
            ComicItem item = this.task.item;
            item.startPage = -1;
            item.pageText = null;
            item.currentPage = -1;
            item.pageIndex = -1;
            item.progress = -1.0f;
        }

        Intent intent = new Intent(this.task.activity, ImgActivity.class);
        // For non-containers, pageIndex takes the list index that LoadItemTask stored in status;
        // because this runs after the reset above, it survives even when keepPosition is false.
        if (!this.task.item.isContainer) {
            this.task.item.pageIndex = this.task.item.status;
        }
        // Only in page mode 11 do non-containers also carry the task's lists and the current
        // search key.
        if (!this.task.item.isContainer && this.task.pageMode == 11) {
            intent.putStringArrayListExtra("singleLists", this.task.lists);
            intent.putExtra("searchWord", this.task.activity.searchState.getKey());
        }
        intent.putExtra("ListPosition", this.task.position);
        intent.putExtra("ListDirItem", this.task.item);
        // The Messenger wraps the activity's messageHandler, so ImgActivity can send messages back
        // to the list screen.
        intent.putExtra("ListHandler", new Messenger(this.task.activity.messageHandler));
        intent.putExtra("callActivity", 0);
        intent.putExtra("callPageMode", this.task.pageMode);
        intent.putExtra("isUpdated", false);
        intent.putExtra("isRestart", false);
        intent.putExtra("isNextBtn", false);
        this.task.activity.launcher.launch(intent);
    }
}
