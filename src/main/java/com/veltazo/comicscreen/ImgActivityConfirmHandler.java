/*
 * Links the confirm dialog back to the choice handler: confirming opens the reader for that
 * handler's item, and cancelling does nothing, so no book opens.
 */
package com.veltazo.comicscreen;

import app.archive.ColorPickerDialog;

class ImgActivityConfirmHandler implements ColorPickerDialog.ConfirmListener {

    final ImgActivityChoiceHandler choiceHandler;

    ImgActivityConfirmHandler(final ImgActivityChoiceHandler choiceHandler) {
        this.choiceHandler = choiceHandler;
    }

    @Override
    public void onConfirm() {
        choiceHandler.activity.launchReader(choiceHandler.item);
    }

    @Override
    public void onCancel() {

    }
}
