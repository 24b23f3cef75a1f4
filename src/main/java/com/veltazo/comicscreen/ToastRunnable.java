/*
 * Shows a short toast of a string resource on the list activity; ExtractListener posts it to the
 * main looper, so the toast is made there.
 */
package com.veltazo.comicscreen;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final ExtractListener listener;
    final int messageId;

    ToastRunnable(ExtractListener listener, int messageId) {
        this.listener = listener;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.handler.task.activity, this.messageId, 0).show();
    }
}
