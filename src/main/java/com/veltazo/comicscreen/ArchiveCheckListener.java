/*
 * Handles the result of the archive check started by LoadHandler.checkArchive. It always hides the
 * loading bar, then shows a toast on -1, opens the reader on 0, or opens the permissionHelper
 * prompt on 1, which opens the reader once confirmed.
 */
package com.veltazo.comicscreen;

import app.dialog.ChoiceDialog;

import android.widget.Toast;

class ArchiveCheckListener implements ChoiceDialog.ArchiveCheckCallback {
    final LoadHandler handler;

    ArchiveCheckListener(LoadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onChoice(int result) {
        this.handler.task.activity.loadingBar.setVisibility(8);
        if (result == -1) {
            Toast.makeText(this.handler.task.activity, 2131886315, Toast.LENGTH_SHORT).show();
        }
        if (result == 0) {
            this.handler.openReader();
        }
        if (result == 1) {
            this.handler.task.activity.permissionHelper.show(this.handler.task.activity, this.handler.task.item, new FileStateListener(this));
        }
    }
}
