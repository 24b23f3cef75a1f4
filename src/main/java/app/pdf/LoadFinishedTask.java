/*
 * Runs on the main thread once a TileLoader has finished: it refreshes the zoom attacher when a
 * crop changed the drawable's size, redraws the drawable and tells the page options listener that
 * loading ended.
 */
package app.pdf;

import zoomLocked.ScalableView;

class LoadFinishedTask implements Runnable {
    final TileLoader loader;

    LoadFinishedTask(TileLoader loader) {
        this.loader = loader;
    }

    public void run() {
        if (loader.owner.hasPageCrop()) {
            if (loader.imageView instanceof ScalableView) {
                ((ScalableView)loader.imageView).getAttacher().update();
            }
        }
        loader.owner.invalidateSelf();
        if (loader.pageOptions != null) {
            loader.pageOptions.onLoadFinished(loader.imageView);
        }
    }
}
