/*
 * Finishes the background chapter load on the main thread: it relabels the rows, sets up the ad
 * for users who are not in-app, and stops the spinning progress bar.
 */
package com.veltazo.comicscreen;

class LoadFinishedTask implements Runnable {

    private final ImageLoaderTask loader;

    LoadFinishedTask(ImageLoaderTask loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fragment.reloadItems();
        if (!loader.fragment.inAppUser) loader.fragment.setupAdView(loader.view);
        loader.fragment.progressBar.setIndeterminate(false);
    }

}
