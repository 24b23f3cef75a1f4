package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import app.dialog.ChoiceDialog;

import app.archive.ColorPickerDialog;

import android.widget.Toast;

class ImgActivityChoiceHandler implements ChoiceDialog.ArchiveCheckCallback {

    final ImgActivity activity;
    final ComicItem item;

    ImgActivityChoiceHandler(final ImgActivity activity, final ComicItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Values other than -1, 0 and 1 do nothing; the checks are independent, so exactly one branch
     * runs.
     */
    @Override
    public void onChoice(int choice) {
        // -1: broken book, 0: open directly, 1: ask for confirmation first
        if (choice == -1) {
            Toast.makeText(activity, R.string.book_broken, Toast.LENGTH_SHORT).show();
        }
        if (choice == 0) {
            activity.restartWithItem(item);
        }
        if (choice == 1) {
            // The restart is deferred to the dialog's confirm callback instead of happening here.
            final ImgActivityConfirmHandler confirmHandler = new ImgActivityConfirmHandler(this);
            final ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
            colorPickerDialog.show(activity, item, confirmHandler);
        }
    }
}
