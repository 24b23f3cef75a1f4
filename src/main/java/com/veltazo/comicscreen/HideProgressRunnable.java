/*
 * Hides the list activity's loading bar; PageLoadListener posts it to that bar's view when PDF
 * opening fails.
 */
package com.veltazo.comicscreen;

class HideProgressRunnable implements Runnable {
    final PageLoadListener listener;

    HideProgressRunnable(PageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.handler.task.activity.loadingBar.setVisibility(8);
    }
}
