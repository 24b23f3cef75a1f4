/*
 * Handles the permission prompt shown by ArchiveCheckListener: confirming opens the reader through
 * its LoadHandler, and cancelling leaves the reader closed.
 */
package com.veltazo.comicscreen;

import app.archive.ColorPickerDialog;

class FileStateListener implements ColorPickerDialog.ConfirmListener {
    final ArchiveCheckListener listener;

    FileStateListener(ArchiveCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        this.listener.handler.openReader();
    }

    @Override
    public void onCancel() {
    }
}
