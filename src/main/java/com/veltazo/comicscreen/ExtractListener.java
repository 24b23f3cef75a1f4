/*
 * Forwards ExtractDialog results: a finished extraction opens the reader through LoadHandler, an
 * error shows a toast of the given string resource, and cancelling does nothing.
 */
package com.veltazo.comicscreen;

import app.dialog.ExtractDialog;

import android.os.Handler;
import android.os.Looper;

class ExtractListener implements ExtractDialog.ExtractCallback {
    final LoadHandler handler;

    ExtractListener(LoadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFinished() {
        this.handler.openReader();
    }

    @Override
    public void onError(int messageRes) {
        // Posting to the main looper makes the toast on the main thread, whatever thread onError
        // runs on.
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, messageRes));
    }

    @Override
    public void onCancelled() {
    }
}
