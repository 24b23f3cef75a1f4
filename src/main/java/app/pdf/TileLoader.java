/*
 * Runs on the executor to prepare one TileDrawable: it opens the page, creates the tile cache,
 * chooses the crop or split region, caches the first tiles, computes link rectangles and then
 * hands off to the main thread. The order matters: pageRect must be set before caching because the
 * drawable's size depends on it, and links must be set before loaded because draw iterates them.
 */
package app.pdf;

import app.image.FitMode;
import app.image.PageOptions;

import app.prefs2.ImageRegion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

class TileLoader implements Runnable {
    final Activity activity;
    final PdfCore pdfCore;
    final int pageIndex;
    final FitMode fitMode;
    final ImageView imageView;
    final PageOptions pageOptions;
    final TileDrawable owner;

    TileLoader(TileDrawable owner, Activity activity, int pageIndex, PdfCore pdfCore, FitMode fitMode, ImageView imageView, PageOptions pageOptions) {
        this.owner = owner;
        this.activity = activity;
        this.pageIndex = pageIndex;
        this.pdfCore = pdfCore;
        this.fitMode = fitMode;
        this.imageView = imageView;
        this.pageOptions = pageOptions;
    }

    public void run() {
        if(owner.pdfSource.isClosed()){
            return;
        }
        // Stops when the document is closed or the page cannot be opened, leaving loaded false.
        if(!owner.pdfSource.canOpenPage(activity, pageIndex)){
            return;
        }
        pdfCore.openPage(pageIndex);
        owner.initCache(activity);
        // Landscape pages in split mode 1 show one half. With auto-crop, no half split and
        // right-first, the whole page is cropped first and the crop is then halved; otherwise the
        // half is chosen first and then cropped, keeping the plain half when renderPage returns
        // null.
        if (owner.splitMode == 1 && owner.pageWidth > owner.pageHeight) {
            if (owner.autoCrop && !owner.halfSplit && owner.rightFirst) {
                ImageRegion pageRect = owner.renderPage(pdfCore, null);
                pageRect = owner.splitPage(pdfCore, pageRect);
                owner.pageRect = pageRect;
            } else {
                ImageRegion pageRect = owner.splitPage(pdfCore, null);
                ImageRegion newPageRect = owner.renderPage(pdfCore, pageRect);
                if(newPageRect == null){
                    owner.pageRect = pageRect;
                }else {
                    owner.pageRect = newPageRect;
                }
            }
        } else {
            owner.pageRect = owner.renderPage(pdfCore, null);
        }

        owner.refreshView();

        // Extreme-aspect pages cache only the tiles in the first viewport; other pages render the
        // whole page once and cut it into tiles.
        if(owner.isExtremeAspect(fitMode)){
            owner.cacheVisibleTiles(activity);
        }else{
            owner.cacheAllTiles();
        }

        owner.links = owner.computeLinkRects();
        owner.loaded = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        // The finishing steps touch views, so they are posted to the main looper.
        handler.post(new LoadFinishedTask(this));
    }
}
