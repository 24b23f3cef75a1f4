/*
 * Draws one PDF page as a grid of bitmap tiles held in an LRU cache, keyed by page, tile origin
 * and render scale. The constructor submits a TileLoader to the executor, which sets the crop
 * region, fills the cache at a base scale through cacheAllTiles or cacheVisibleTiles, computes
 * link rectangles and then sets loaded. Each draw works out the visible part of the page from the
 * image matrix and the enclosing scroll container and picks a rounded zoom level. It then asks
 * drawTiles to paint cached tiles, queuing background renders for missing ones and redrawing until
 * they arrive. Touch points are mapped back through the image matrix to find links.
 */
package app.pdf;

import app.image.DecodeOptions;
import app.image.FitMode;
import app.image.PageOptions;

import app.archive.FileUtils;
import app.prefs2.ImageRegion;
import app.prefs2.PageSize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shockwave.pdfium.PdfDocument;
import com.veltazo.widget.ImageRecyclerView;
import com.veltazo.widget.ImageScrollViewH;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class TileDrawable extends Drawable {
    private final ZoomHolder zoomHolder = new ZoomHolder();
    private final int borderColor = Color.parseColor("#BBDEFB");
    /**
     * Render futures keyed by tile key; drawTiles checks them to know whether a cached tile is
     * still being rendered.
     */
    private final ConcurrentHashMap pendingTasks;
    private final Paint paint;
    /**
     * Scratch copy of the image matrix, reused by each draw call and then shifted for the scroll
     * container.
     */
    private final float[] matrixValues;
    private final int pageIndex;
    private final FitMode fitMode;
    private final ImageView imageView;
    private final ThreadPoolExecutor executor;
    private final PageCache bitmapPool;
    private final DecodeOptions settings;
    private final BitmapProcessor bitmapProcessor;

    final PdfCore pdfSource;
    final int splitMode;
    final boolean autoCrop;
    final boolean halfSplit;
    final boolean rightFirst;
    final int pageWidth;
    final int pageHeight;
    /**
     * Crop region in page units, set by TileLoader; while it is null, hasPageCrop is false and the
     * drawable reports the full page size.
     */
    ImageRegion pageRect;
    /**
     * One RectF per page link, in drawable coordinates and in the same order as
     * pdfSource.getPageLinks, so an index found here picks the matching link.
     */
    ArrayList links;
    private final int viewWidth;
    private final int viewHeight;
    private BitmapLruCache tileCache;
    private int tileWidth;
    private int tileHeight;
    /**
     * Set by TileLoader only after the cache and links are ready; draw paints nothing before then.
     */
    boolean loaded;
    /**
     * Base scale the first tiles were rendered at; drawTiles draws tiles at this scale while
     * higher ones render, and draw never picks a level below it or above four times it.
     */
    private float currentScale;

    public TileDrawable(Activity activity, ThreadPoolExecutor executor, PageCache bitmapPool, PdfCore pdfSource,
                        int pageIndex, FitMode fitMode, ImageView imageView,
                        PageSize viewport, PageSize page, DecodeOptions settings, PageOptions pageOptions, BitmapProcessor bitmapProcessor) {
        this.pendingTasks = new ConcurrentHashMap();
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.matrixValues = new float[9];

        this.loaded = false;
        this.currentScale = 1.0f;
        this.tileWidth = 256;
        this.tileHeight = 256;
        this.executor = executor;
        this.bitmapPool = bitmapPool;
        this.pdfSource = pdfSource;
        this.pageIndex = pageIndex;
        this.fitMode = fitMode;
        this.imageView = imageView;
        this.viewWidth = viewport.getWidth();
        this.viewHeight = viewport.getHeight();
        this.pageWidth = page.getWidth();
        this.pageHeight = page.getHeight();
        // Very tall pages in fit-width mode get full-width strips instead of 256-unit squares,
        // e.g. a 1080x1920 viewport gives 1080x480 tiles.
        if (fitMode == FitMode.FIT_WIDTH && pageHeight > pageWidth * 3) {
            tileWidth = viewWidth;
            tileHeight = Math.max(viewHeight / 4, 256);
        }
        this.settings = settings;
        this.splitMode = settings.getSplitMode();
        this.autoCrop = settings.isAutoCrop();
        this.halfSplit = settings.isHalfSplit();
        this.rightFirst = settings.isRightFirst();
        this.bitmapProcessor = bitmapProcessor;

        // The listener hears of the start here and of the end from LoadFinishedTask on the main
        // thread.
        if (pageOptions != null) {
            pageOptions.onLoadStart();
        }

        TileLoader loader = new TileLoader(this, activity, pageIndex, pdfSource, fitMode, imageView, pageOptions);
        // If the executor is already shut down the loader never runs, loaded stays false and draw
        // paints nothing.
        if (!executor.isShutdown()) {
            executor.execute(loader);
        }

    }

    // 整页缓存方法
    final void cacheAllTiles() {
        // 1. 计算缩放比例（与 cacheVisibleTiles 一致）
        float originalScale = 1.0f;
        // Without a crop the page is cached at scale 1; with one, the crop is fitted to the
        // viewport, e.g. a 540x1600 crop in 1080x1920 with FIT_BOTH gives min(2.0, 1.2) = 1.2. Any
        // other fit mode keeps 1.0.
        if(!hasPageCrop()){
            originalScale = 1.0f;
        }else{
            float scaleX = (float) viewWidth / pageRect.getWidth();
            float scaleY = (float) viewHeight / pageRect.getHeight();
            if (fitMode == FitMode.FIT_BOTH) {
                originalScale = Math.min(scaleX, scaleY);
            } else if (fitMode == FitMode.FIT_WIDTH) {
                originalScale = scaleX;
            } else if (fitMode == FitMode.FIT_HEIGHT) {
                originalScale = scaleY;
            }
        }
        // Rounded up to the next step so the keys match what draw later asks for: 1.2 becomes
        // 1.35.
        float scaleFactor = roundScale(originalScale);
        currentScale = scaleFactor;

        Bitmap cropBitmap;
        if(hasPageCrop()) {
            // Renders only the crop: the page is drawn at its full scaled size and shifted left
            // and up by the scaled crop origin, so the bitmap holds just the cropped area.
            cropBitmap = Bitmap.createBitmap((int) (pageRect.getWidth() * scaleFactor), (int) (pageRect.getHeight() * scaleFactor), Bitmap.Config.RGB_565);
            float translateX = pageRect.getX() * scaleFactor;
            float translateY = pageRect.getY() * scaleFactor;
            float scaleX = pageWidth * scaleFactor;
            float scaleY = pageHeight * scaleFactor;
            pdfSource.renderPageBitmap(pageIndex, cropBitmap, (int) (-translateX), (int) (-translateY), (int) scaleX, (int) scaleY);
        }else{
            cropBitmap = Bitmap.createBitmap((int) (pageWidth * scaleFactor), (int) (pageHeight * scaleFactor), Bitmap.Config.RGB_565);
            float translateX = 0.0f * scaleFactor;
            float translateY = 0.0f * scaleFactor;
            float scaleX = pageWidth * scaleFactor;
            float scaleY = pageHeight * scaleFactor;
            pdfSource.renderPageBitmap(pageIndex, cropBitmap, (int) (-translateX), (int) (-translateY), (int) scaleX, (int) scaleY);
        }
        // The whole page is processed once and then cut into tiles, so page-wide processing sees
        // the full image rather than one tile at a time.
        Bitmap tiledBitmap = processBitmap(cropBitmap);

        int drawableWidth = getIntrinsicWidth();
        int drawableHeight = getIntrinsicHeight();

        // Tile counts use drawable (unscaled) units; e.g. 600x900 with 256 tiles gives 3 by 4
        // tiles, the last column 88 wide and the last row 132 tall.
        int horizontalTileCount = (int) Math.ceil((float) drawableWidth / tileWidth);
        int verticalTileCount = (int) Math.ceil((float) drawableHeight / tileHeight);

        for (int row = 0; row < horizontalTileCount; row += 1) {
            for (int column = 0; column < verticalTileCount; column += 1) {
                int actualTileWidth = tileWidth;
                int actualTileHeight = tileHeight;
                int left = row * tileWidth;
                int top = column * tileHeight;
                if (left + tileWidth > drawableWidth) {
                    actualTileWidth = drawableWidth - left;
                }
                if (top + tileHeight > drawableHeight) {
                    actualTileHeight = drawableHeight - top;
                }
                // Keys use the drawable-space origin while the cut uses scaled pixels: at scale
                // 1.35 a tile at left 256 is cut from x 345 of the processed bitmap.
                String key = tileKey(left, top, scaleFactor);
                int translateX = (int) (left * scaleFactor);
                int translateY = (int) (top * scaleFactor);
                int scaleX = (int) (actualTileWidth * scaleFactor);
                int scaleY = (int) (actualTileHeight * scaleFactor);
                try {
                    Bitmap tmpBitmap = FileUtils.cropBitmap(tiledBitmap, translateX, translateY, scaleX, scaleY);
                    tileCache.put(key, tmpBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On the first failure the method stops and leaves the later tiles uncached;
                    // drawTiles renders any missing tile on demand.
                    return;
                }
            }
        }
    }

    /**
     * Works like cacheAllTiles but renders only the tiles overlapping the first viewport, each one
     * straight from the PDF; TileLoader uses it for pages isExtremeAspect reports.
     */
    final void cacheVisibleTiles(Context context) {
        float originalScale = 1.0f;
        if(!hasPageCrop()){
            originalScale = 1.0f;
        }else{
            float scaleX = (float) viewWidth / pageRect.getWidth();
            float scaleY = (float) viewHeight / pageRect.getHeight();
            if (fitMode == FitMode.FIT_BOTH) {
                originalScale = Math.min(scaleX, scaleY);
            } else if (fitMode == FitMode.FIT_WIDTH) {
                originalScale = scaleX;
            } else if (fitMode == FitMode.FIT_HEIGHT) {
                originalScale = scaleY;
            }
        }
        float scaleFactor = roundScale(originalScale);
        currentScale = scaleFactor;

        // The first viewport in drawable units, taken from the left edge, or from the right edge
        // for right-to-left reading, e.g. a width of 1200 with viewWidth 1080 gives 120..1200.
        RectF visibleFrame = new RectF(0.0f, 0.0f, viewWidth, viewHeight);
        if (!settings.isLeftToRight()) {
            visibleFrame.right = getIntrinsicWidth();
            visibleFrame.left = getIntrinsicWidth() - viewWidth;
        }

        int drawableWidth = getIntrinsicWidth();
        int drawableHeight = getIntrinsicHeight();

        int horizontalTileCount = (int) Math.ceil((float) drawableWidth / tileWidth);
        int verticalTileCount = (int) Math.ceil((float) drawableHeight / tileHeight);
        for (int row = 0; row < horizontalTileCount; row += 1) {
            for (int column = 0; column < verticalTileCount; column+=1) {
                int actualTileWidth = tileWidth;
                int actualTileHeight = tileHeight;
                int left = row * tileWidth;
                int top = column * tileHeight;
                if (left + tileWidth > drawableWidth) {
                    actualTileWidth = drawableWidth - left;
                }
                if (actualTileHeight + top > drawableHeight) {
                    actualTileHeight = drawableHeight - top;
                }
                RectF tileFrame = new RectF(left, top, left + actualTileWidth, top + actualTileHeight);
                if (RectF.intersects(visibleFrame, tileFrame)) {
                    String key = tileKey(left, top, scaleFactor);
                    Bitmap cropBitmap = Bitmap.createBitmap((int) (actualTileWidth*scaleFactor), (int) (actualTileHeight*scaleFactor), Bitmap.Config.RGB_565);

                    float translateX = 0.0f;
                    float translateY = 0.0f;
                    if(hasPageCrop()) {
                        // Shifting by the tile origin plus the crop origin puts this tile's corner
                        // at the bitmap's origin, while the page itself is drawn at its full
                        // scaled size.
                        translateX = -(left + pageRect.getX()) * scaleFactor;
                        translateY = -(top + pageRect.getY())*scaleFactor;
                    }else{
                        translateX = -left * scaleFactor;
                        translateY = -top * scaleFactor;
                    }

                    float scaleX = pageWidth * scaleFactor;
                    float scaleY = pageHeight * scaleFactor;
                    pdfSource.renderPageBitmap(pageIndex, cropBitmap, (int) translateX, (int) translateY, (int) scaleX, (int) scaleY);
                    // Here each tile is processed on its own, unlike cacheAllTiles, which
                    // processes the whole page first.
                    Bitmap tmpBitmap = processTile(cropBitmap);
                    tileCache.put(key, tmpBitmap);
                }
            }
        }
    }

    /**
     * Paints each tile overlapping visibleRect, which is in drawable units, using bitmaps rendered
     * at scale; each bitmap, about tile size times scale, is stretched into its tile rectangle,
     * e.g. a 256 tile at 2.0 is a 512-pixel bitmap drawn into 256 units.
     */
    private void drawTiles(Canvas canvas, float scale, RectF visibleRect) {
        boolean refreshView = false;
        // Records the latest requested zoom so that queued renders for an older zoom can drop
        // themselves.
        zoomHolder.setZoom(scale);

        int drawableWidth = getIntrinsicWidth();
        int drawableHeight = getIntrinsicHeight();
        int actualTileWidth;
        int actualTileHeight;

        int horizontalTileCount = (int) Math.ceil((float) drawableWidth / tileWidth);
        int verticalTileCount = (int) Math.ceil((float) drawableHeight / tileHeight);

        for (int row = 0; row < horizontalTileCount; row += 1) {
            for (int column = 0; column < verticalTileCount; column += 1) {
                actualTileWidth = tileWidth;
                actualTileHeight = tileHeight;
                int left = row * tileWidth;
                int top = column * tileHeight;
                if (left + tileWidth > drawableWidth) {
                    actualTileWidth = drawableWidth - left;
                }

                if (top + tileHeight > drawableHeight) {
                    actualTileHeight = drawableHeight - top;
                }

                RectF destRect = new RectF(left, top, left + actualTileWidth, top + actualTileHeight);
                if (RectF.intersects(visibleRect, destRect)) {
                    int right2 = left + actualTileWidth;
                    int bottom = top + actualTileHeight;
                    String key = tileKey(left, top, scale);
                    Bitmap tiledBitmap = (Bitmap) this.tileCache.get(key);

                    // No usable tile at this scale: the tile cached at currentScale is drawn in
                    // its place if there is one, and a render at the new scale is queued.
                    if (tiledBitmap == null || tiledBitmap.isRecycled()) {
                        String oldKey = tileKey(left, top, currentScale);
                        Bitmap oldTiledBitmap = (Bitmap) this.tileCache.get(oldKey);
                        if (oldTiledBitmap != null && !oldTiledBitmap.isRecycled()) {
                            canvas.drawBitmap(
                                    oldTiledBitmap,
                                    new Rect(0, 0, oldTiledBitmap.getWidth(), oldTiledBitmap.getHeight()),
                                    new Rect(left, top, right2, bottom),
                                    this.paint);
                        }
                        float translateX = 0.0f;
                        float translateY = 0.0f;
                        float scaleW = actualTileWidth * scale;
                        float scaleH = actualTileHeight * scale;
                        float scaleX = pageWidth * scale;
                        float scaleY = pageHeight * scale;
                        if(hasPageCrop()) {
                            translateX = -(left+pageRect.getX()) * scale;
                            translateY = -(top+pageRect.getY()) * scale;
                        }else{
                            translateX = -left * scale;
                            translateY = -top * scale;
                        }
                        // A blank tile in the background colour, or white, goes into the cache
                        // before the render starts, so later frames find it and do not queue the
                        // same tile again; while the render runs, those frames draw the
                        // currentScale tile or this blank one.
                        tiledBitmap = Bitmap.createBitmap((int) (scaleW), (int) (scaleH), Bitmap.Config.RGB_565);
                        if(settings.hasBackgroundColor()){
                            tiledBitmap.eraseColor(settings.getBackgroundColor());
                        }else{
                            tiledBitmap.eraseColor(0xFFFFFFFF);
                        }
                        this.tileCache.put(key, tiledBitmap);
                        final Bitmap finalTiledBitmap = tiledBitmap;
                        final float finalTranslateX = translateX;
                        final float finalTranslateY = translateY;
                        final float finalScaleX = scaleX;
                        final float finalScaleY = scaleY;
                        final String taskKey = key;
                        Runnable tileCreator = new Runnable() {
                            public void run() {
                                // Runs on the executor and quits if the document is closed; if the
                                // zoom has moved on since the task was queued, it removes the
                                // blank entry so that a later draw at this scale queues the tile
                                // again.
                                if(pdfSource.isClosed()){
                                    return;
                                }else {
                                    if (scale != zoomHolder.getZoom()) {
                                        tileCache.remove(taskKey);
                                        return;
                                    }

                                    try {
                                        // Renders into the same bitmap already in the cache, then
                                        // replaces the entry with the processed result.
                                        pdfSource.renderPageBitmap(pageIndex, finalTiledBitmap, (int) finalTranslateX, (int) finalTranslateY, (int) finalScaleX, (int) finalScaleY);

                                        Bitmap processedBitmap = processTile(finalTiledBitmap);
                                        tileCache.put(taskKey, processedBitmap);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                        tileCache.remove(taskKey);
                                    }
                                }
                            }
                        };

                        FutureTask tileTask = new FutureTask(tileCreator, null);
                        this.pendingTasks.put(key, tileTask);
                        if (!executor.isShutdown()) {
                            this.executor.submit(tileTask);
                        }
                        refreshView = true;
                    } else {
                        Bitmap oldTiledBitmap;
                        FutureTask isDrawing = (FutureTask) this.pendingTasks.get(key);
                        // A render for this key is still running, so the entry is still the blank
                        // bitmap; when scale equals currentScale both keys match and that blank
                        // bitmap is what gets drawn.
                        if (isDrawing != null && !isDrawing.isDone()) {
                            // 正在重新渲染：优先画旧图，旧图不存在时画当前图
                            String oldKey = tileKey(left, top, currentScale);
                            oldTiledBitmap = (Bitmap) this.tileCache.get(oldKey);
                            if (oldTiledBitmap != null && !oldTiledBitmap.isRecycled()) {
                                canvas.drawBitmap(
                                        oldTiledBitmap,
                                        new Rect(0, 0,
                                                oldTiledBitmap.getWidth(),
                                                oldTiledBitmap.getHeight()),
                                        new Rect(left, top, right2, bottom),
                                        this.paint);
                            } else {
                                canvas.drawBitmap(tiledBitmap,
                                        new Rect(0, 0, tiledBitmap.getWidth(), tiledBitmap.getHeight()),
                                        new Rect(left, top, right2, bottom),
                                        this.paint);
                            }
                            // 渲染完成后需要重绘
                            refreshView = true;
                        } else {
                            // 没有进行中的重新渲染，直接用新图画
                            canvas.drawBitmap(tiledBitmap,
                                    new Rect(0, 0, tiledBitmap.getWidth(), tiledBitmap.getHeight()),
                                    new Rect(left, top, right2, bottom),
                                    this.paint);
                        }
                    }
                }
            }
        }
        // Any tile that was queued or is still rendering schedules another draw, so frames repeat
        // until every visible tile is ready.
        if (refreshView) {
            invalidateSelf();
        }
    }

    /**
     * Maps each link's page-space bounds to drawable coordinates at scale 1, shifted by the crop
     * origin when a crop is active.
     */
    final ArrayList computeLinkRects() {
        ArrayList linkRects = new ArrayList();
        List tmpLinks = pdfSource.getPageLinks(pageIndex);
        int i = 0;
        while (i < tmpLinks.size()) {
            PdfDocument.Link link = (PdfDocument.Link) tmpLinks.get(i);
            RectF tmpRectF = link.getBounds();
            int pageWidth = this.pageWidth;
            int pageHeight = this.pageHeight;
            if (hasPageCrop()) {
                tmpRectF = pdfSource.mapRectToDevice(pageIndex, -pageRect.getX(), -pageRect.getY(), pageWidth, pageHeight, 0, tmpRectF);
            } else {
                tmpRectF = pdfSource.mapRectToDevice(pageIndex, 0, 0, pageWidth, pageHeight, 0, tmpRectF);
            }
            // Orders the edges so that left <= right and top <= bottom before the containment
            // test.
            tmpRectF.sort();
            // Links outside the crop become empty rectangles rather than being dropped, which
            // keeps each index in line with getPageLinks for getLinkAt.
            if (!hasPageCrop() || new RectF(0.0f, 0.0f, (float) getIntrinsicWidth(), (float) getIntrinsicHeight()).contains(tmpRectF)) {
                linkRects.add(tmpRectF);
            } else {
                linkRects.add(new RectF());
            }
            i++;
        }
        return linkRects;
    }

    /**
     * Example: page 3, tile at 256,0 and scale 1.35 give "#3#256#0#1.35"; draw and the cache
     * methods must pass the same rounded float for keys to match.
     */
    private String tileKey(int left, int top, float scale) {
        return "#" + pageIndex + "#" + left + "#" + top + "#" + scale;
    }

    /**
     * A crop applies only once TileLoader has set pageRect and either auto-crop is on or split
     * mode is 1.
     */
    final boolean hasPageCrop() {
        if (this.autoCrop && this.pageRect != null) {
            return true;
        }
        if (this.splitMode == 1) {
            if (this.pageRect != null) {
                return true;
            }
        }
        return false;
    }

    final void initCache(Activity activity) {
        // A quarter of the max heap, counted in bytes because BitmapLruCache sizes entries by
        // allocation: a 512 MB heap gives 128 MB of tiles. This must run before either cache
        // method, since both write to tileCache.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory()/4);
        tileCache = new BitmapLruCache(cacheSize);
    }

    // 小数部分向上取整到 0.35、0.7 或 1.0
    private float roundScale(float scale) {
        // Examples: 1.2 gives 1.35, 0.5 gives 0.7 and 1.8 gives 2.0, while a whole number such as
        // 2.0 stays unchanged.
        float result = 0.0f;
        float decimalPart = scale - (float) ((int) scale);
        if (decimalPart != 0.0f) {
            if (decimalPart <= 0.35f) {
                result = 0.35f;
            } else if (decimalPart <= 0.7f) {
                result = 0.7f;
            } else if (decimalPart <= 1.0f) {
                result = 1.0f;
            }
        }
        return ((float) ((int) scale)) + result;
    }

    private Bitmap processBitmap(Bitmap bitmap) {
        return bitmapProcessor.processPage(bitmap);
    }

    private Bitmap processTile(Bitmap tile) {
        return bitmapProcessor.processTile(tile);
    }


    /**
     * Side 1 keeps the left half and side 2 the right half, of the page or of the given region;
     * any other side returns null. Integer halving drops an odd pixel: width 1201 gives 600-wide
     * halves, the right one starting at 600.
     */
    final ImageRegion splitPage(PdfCore pdfCore, ImageRegion pageRect) {
        if (pageRect == null) {
            if (settings.getSplitSide() == 1) {
                return new ImageRegion(0, 0, pageWidth / 2, pageHeight);
            } else if (settings.getSplitSide() == 2) {
                return new ImageRegion(pageWidth / 2, 0, pageWidth / 2, pageHeight);
            }
        } else {
            if (settings.getSplitSide() == 1) {
                return new ImageRegion(pageRect.getX(), pageRect.getY(), pageRect.getWidth() / 2, pageRect.getHeight());
            } else if (settings.getSplitSide() == 2) {
                return new ImageRegion(pageRect.getX() + pageRect.getWidth() / 2, pageRect.getY(), pageRect.getWidth() / 2, pageRect.getHeight());
            }
        }
        return null;
    }

    /**
     * Inverts only the translate and scale parts of the image matrix, ignoring rotation and skew:
     * translate 100 and scale 2 map touch x 300 to 100.
     */
    private float[] mapToImage(float touchX, float touchY) {
        Matrix imageMatrix = imageView.getImageMatrix();
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float translateX = values[Matrix.MTRANS_X];
        float translateY = values[Matrix.MTRANS_Y];

        return new float[] {(touchX - translateX) / values[Matrix.MSCALE_X], (touchY - translateY) / values[Matrix.MSCALE_Y]};
    }

    /**
     * Fit-width pages taller than 1.8 times their width, and fit-height pages wider than 1.8 times
     * their height, count as extreme; e.g. 1000x2000 in fit-width has a ratio of 2.0. Other fit
     * modes return false.
     */
    final boolean isExtremeAspect(FitMode fitMode) {
        int pageWidth = this.pageWidth;
        int pageHeight = this.pageHeight;
        float aspectRatio = (float) pageWidth / pageHeight;

        if (fitMode == FitMode.FIT_WIDTH) {
            float verticalRatio = (float) pageHeight / pageWidth;
            if (verticalRatio > 1.8f) {
                return true;
            }
        } else if (fitMode == FitMode.FIT_HEIGHT) {
            if (aspectRatio > 1.8f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the auto-crop region in page units, or null when auto-crop is off.
     */
    final ImageRegion renderPage(PdfCore pdfCore, ImageRegion pageRect) {
        ImageRegion tmpCrop;
        Bitmap tmpBitmap;
        if (settings.isAutoCrop()) {
            if (settings.isHalfSplit()) {
                // Detection runs on a half-resolution render, e.g. a 1200x1600 page goes into a
                // 600x800 bitmap.
                tmpBitmap = Bitmap.createBitmap(pageWidth / 2, pageHeight / 2, Bitmap.Config.RGB_565);
                pdfCore.renderPage(pageIndex, tmpBitmap);

                // With a split region, only the chosen half of the small bitmap is searched.
                if (pageRect != null) {
                    int bitmapWidth = tmpBitmap.getWidth();
                    int bitmapHeight = tmpBitmap.getHeight();
                    if (settings.getSplitSide() == 1) {
                        tmpBitmap = FileUtils.cropBitmap(tmpBitmap, 0, 0, bitmapWidth / 2, bitmapHeight);
                    } else if (settings.getSplitSide() == 2) {
                        tmpBitmap = FileUtils.cropBitmap(tmpBitmap, bitmapWidth / 2, 0, bitmapWidth / 2, bitmapHeight);
                    }

                }
                tmpCrop = new ImageRegion(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
                tmpCrop = bitmapProcessor.detectCropRegion(tmpBitmap, tmpCrop);
                // Doubles the result back to page units: x 50 and width 200 in the small bitmap
                // become 100 and 400.
                tmpCrop.setBounds(tmpCrop.getX() * 2, tmpCrop.getY() * 2, tmpCrop.getWidth() * 2, tmpCrop.getHeight() * 2);
                if (pageRect != null) {
                    if (settings.getSplitSide() == 1) {
                    } else if (settings.getSplitSide() == 2) {
                        // Right-side results were found relative to the right half, so the half
                        // width is added to place them on the page.
                        tmpCrop.setBounds(tmpCrop.getX() + pageRect.getWidth(), tmpCrop.getY(), tmpCrop.getWidth(), tmpCrop.getHeight());
                    }
                }
                return tmpCrop;
            } else {
                // Full-resolution path: the processor adjusts the whole page, or the given split
                // region, with no render done here.
                if (pageRect == null) {
                    tmpCrop = new ImageRegion(0, 0, pageWidth, pageHeight);
                } else {
                    tmpCrop = pageRect;
                }
                tmpCrop = bitmapProcessor.adjustCropRegion(tmpCrop);
                return tmpCrop;
            }
        }
        return null;
    }



    /**
     * Posts to the UI thread because TileLoader calls this from the executor; invalidating and
     * relayout let the view pick up the crop size. Nothing is posted when there is no crop region.
     */
    final void refreshView() {
        if (pageRect == null) {
        } else {
            imageView.post(new Runnable() {
                public void run() {
                    invalidateSelf();
                    imageView.requestLayout();
                }
            });
        }
    }

    /**
     * Renders the drawable's content at scale 1 into a new ARGB bitmap; with a crop, the full-size
     * page is shifted by the crop origin so only the crop remains.
     */
    public Bitmap renderFullPage() {
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        if (hasPageCrop()) {
            pdfSource.renderPageBitmap(pageIndex, bitmap, -pageRect.getX(), -pageRect.getY(), pageWidth, pageHeight);
        } else {
            pdfSource.renderPage(pageIndex, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns the first link whose rectangle holds the mapped point, fetched by the same index
     * from getPageLinks; returns null before links are computed or when none match.
     */
    public PdfDocument.Link getLinkAt(float touchX, float touchY) {
        if (links != null) {
            float[] mapped = mapToImage(touchX, touchY);
            float x = mapped[0];
            float y = mapped[1];
            for (int i = 0; i < links.size(); i += 1) {
                if (((RectF) links.get(i)).contains(x, y)) {
                    PdfDocument.Link link = (PdfDocument.Link) pdfSource.getPageLinks(pageIndex).get(i);
                    Log.d("debug TilePdfDrawable", "link.getUri:" + link.getUri());
                    Log.d("debug TilePdfDrawable", "link.getDestPageIdx:" + link.getDestPageIdx());
                    return link;
                }
            }
        }
        return null;
    }

    public boolean hasLinks() {
        if (links != null) {
            if (links.size() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same hit test as getLinkAt, without fetching the link.
     */
    public boolean isOnLink(float touchX, float touchY) {
        if (links != null) {
            float[] mapped = mapToImage(touchX, touchY);
            float x = mapped[0];
            float y = mapped[1];
            for (int i = 0; i < links.size(); i += 1) {
                if (((RectF) links.get(i)).contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds matrixValues and a viewport size in view pixels for the parent layout, turns them
     * into the visible part of the drawable, and draws tiles at a zoom level derived from the
     * matrix scale.
     */
    public void draw(Canvas canvas) {
        if (loaded) {
            ViewParent viewParent = imageView.getParent();
            // Both parents are read up front, so the image view must have a parent and a
            // grandparent.
            ViewParent viewParent2 = imageView.getParent().getParent();
            float scrollX;
            float scrollY;
            float zoomWidth = 0.0f;
            float zoomHeight = 0.0f;
            // Vertical scroll: the matrix is made relative to the scrolled viewport, and the
            // viewport is one tile taller so the next row below is loaded ahead.
            if (viewParent instanceof ScrollView) {
                ScrollView parent = (ScrollView) viewParent;
                final int viewHeight = tileHeight + 0;
                zoomWidth = parent.getMeasuredWidth();
                zoomHeight = parent.getMeasuredHeight() + viewHeight;
                float scrollY2 = (float) parent.getScrollY();
                imageView.getImageMatrix().getValues(matrixValues);
                matrixValues[Matrix.MTRANS_Y] -= scrollY2;
            } else if (viewParent instanceof ImageScrollViewH) {
                androidx.viewpager.widget.ViewPager viewPager = null;
                if (imageView.getParent().getParent().getParent() instanceof androidx.viewpager.widget.ViewPager) {
                    viewPager = (androidx.viewpager.widget.ViewPager) imageView.getParent().getParent().getParent();
                } else if (imageView.getParent().getParent().getParent().getParent() instanceof androidx.viewpager.widget.ViewPager) {
                    viewPager = (androidx.viewpager.widget.ViewPager) imageView.getParent().getParent().getParent().getParent();
                }

                ImageScrollViewH scrollView = (ImageScrollViewH) viewParent;
                float zoomWidth2 = (float) (scrollView.getMeasuredWidth() + tileHeight);
                float zoomHeight2 = (float) scrollView.getMeasuredHeight();

                // In a rotated pager the scroll offset is measured from the image's right edge
                // instead of its left.
                float scrollXAdjusted = viewPager != null && viewPager.getRotation() == 180.0f ? ((float) imageView.getRight()) - zoomWidth2 - ((float) scrollView.getScrollX()) : (float) scrollView.getScrollX();
                imageView.getImageMatrix().getValues(matrixValues);
                matrixValues[Matrix.MTRANS_X] -= scrollXAdjusted;

                zoomWidth = zoomWidth2;
                zoomHeight = zoomHeight2;

            } else if (viewParent2 instanceof ImageScrollViewH) {
                androidx.viewpager.widget.ViewPager viewPager = (androidx.viewpager.widget.ViewPager) imageView.getParent().getParent().getParent().getParent();
                ImageScrollViewH scrollView = (ImageScrollViewH) viewParent2;
                float zoomWidth3 = (float) (scrollView.getMeasuredWidth() + tileHeight);
                float zoomHeight3 = (float) scrollView.getMeasuredHeight();
                imageView.getImageMatrix().getValues(matrixValues);

                float scrollXAdjusted2;
                if (viewPager != null && viewPager.getRotation() == 180.0f) {
                    scrollXAdjusted2 = (float) (imageView.getRight() - ((int) zoomWidth3));
                    scrollX = (float) scrollView.getScrollX();
                } else {
                    scrollXAdjusted2 = (float) scrollView.getScrollX();
                    scrollX = (float) imageView.getLeft();
                }
                // e.g. scroll 1500 with image left 1000 shifts the matrix 500 to the left, while
                // scroll 800 would give -200 and no shift.
                int diff = (int) (scrollXAdjusted2 - scrollX);
                matrixValues[Matrix.MTRANS_X] -= (float) (diff < 0 ? 0 : diff);

                zoomWidth = zoomWidth3;
                zoomHeight = zoomHeight3;
            } else if (viewParent2 instanceof RecyclerView) {
                imageView.getImageMatrix().getValues(matrixValues);
                Rect visibleRect = new Rect();
                imageView.getLocalVisibleRect(visibleRect);
                ImageRecyclerView rv = (ImageRecyclerView) viewParent2;
                Matrix curMatrix = rv.getScaleMatrix();
                float[] values = new float[9];

                curMatrix.getValues(values);

                float scaleX = values[0];
                float curTransX = values[2];
                float curTransY = values[5];
                View itemView = (View) imageView.getParent();
                // Visible fraction of the item, the larger of the width and height ratios, kept in
                // (0, 1]; zero or anything above 1 counts as fully visible.
                float scaleX2 = Math.max(((float) visibleRect.width()) / viewWidth, ((float) visibleRect.height()) / viewHeight);
                if (scaleX2 == 0.0f || 1.0f < scaleX2) {
                    scaleX2 = 1.0f;
                }

                // Item position plus the recycler pan divided by its zoom; only negative offsets,
                // where the item starts off screen, are applied.
                float newTransX = itemView.getLeft() + curTransX / scaleX;
                float newTransY = itemView.getTop() + curTransY / scaleX;
                float curTransX2 = Math.min(0.0f, newTransX);
                newTransY = Math.min(0.0f, newTransY);
                matrixValues[2] = matrixValues[2] + curTransX2;
                matrixValues[5] = matrixValues[5] + newTransY;
                // The combined matrix, and the viewport below, are then scaled by the recycler
                // zoom and the visible fraction.
                matrixValues[0] = (matrixValues[0] * scaleX) * scaleX2;
                matrixValues[4] = matrixValues[4] * scaleX * scaleX2;
                matrixValues[2] = matrixValues[2] * scaleX * scaleX2;
                matrixValues[5] = matrixValues[5] * scaleX * scaleX2;
                float zoomWidth2 = ((float) rv.getMeasuredWidth()) * scaleX2;
                float zoomHeight2 = ((float) rv.getMeasuredHeight()) * scaleX2;
                // The viewport grows by one tile height along the scroll direction; in a reversed
                // horizontal layout the matrix also shifts by a tile height.
                if (fitMode == FitMode.FIT_WIDTH) {
                    zoomHeight2 += (float) tileHeight;
                    zoomWidth = zoomWidth2;
                    zoomHeight = zoomHeight2;
                } else {
                    zoomWidth2 += (float) tileHeight;
                    if (((LinearLayoutManager) rv.getLayoutManager()).getReverseLayout()) {
                        matrixValues[2] = matrixValues[2] + ((float) tileHeight);
                    }
                    zoomWidth = zoomWidth2;
                    zoomHeight = zoomHeight2;
                }
            } else {
                // Any other parent: the plain image matrix and the image view's own size.
                imageView.getImageMatrix().getValues(matrixValues);
                zoomWidth = (float) imageView.getMeasuredWidth();
                zoomHeight = (float) imageView.getMeasuredHeight();

            }
            scrollX = matrixValues[Matrix.MTRANS_X];
            scrollY = matrixValues[Matrix.MTRANS_Y];
            float zoomScaleX = matrixValues[Matrix.MSCALE_X];
            float zoomScaleY = matrixValues[Matrix.MSCALE_Y];
            // Zoom level: the rounded matrix scale, no lower than currentScale or 1 and no higher
            // than four times currentScale; e.g. with currentScale 1.35, scale 3.2 gives 3.35 and
            // scale 8 gives 5.4.
            float maxZoomLevelVisible = roundScale(Math.max(zoomScaleX, zoomScaleY));
            maxZoomLevelVisible = currentScale > maxZoomLevelVisible ? currentScale : maxZoomLevelVisible;
            if (1.0f > maxZoomLevelVisible) {
                maxZoomLevelVisible = 1.0f;
            }
            float finalVisibleLevel = maxZoomLevelVisible > currentScale * 4.0f ? currentScale * 4.0f : maxZoomLevelVisible;
            // Visible rect in drawable units: translate -300, scale 2 and width 1080 give x from
            // 150 to 690.
            RectF visibleRect2 = new RectF(-scrollX / zoomScaleX, -scrollY / zoomScaleY, (-scrollX + zoomWidth) / zoomScaleX, (-scrollY + zoomHeight) / zoomScaleY);

            drawTiles(canvas, finalVisibleLevel, visibleRect2);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
            paint.setColor(borderColor);
            // Underlines each link along its bottom edge; TileLoader sets links before loaded, so
            // it is set by the time this runs.
            for (int outerIndex = 0; outerIndex < links.size(); outerIndex += 1) {
                RectF rectF = (RectF) links.get(outerIndex);
                canvas.drawLine(rectF.left, rectF.bottom, rectF.right, rectF.bottom, paint);
            }
        }
    }

    /**
     * When the drawable is collected, the page index is stored in bitmapPool under its own index.
     */
    protected void finalize() {
        this.bitmapPool.put(this.pageIndex, this.pageIndex);
    }

    public int getAlpha() {
        return this.paint.getAlpha();
    }

    public int getIntrinsicHeight() {
        if (hasPageCrop()) {
            return this.pageRect.getHeight();
        }
        return this.pageHeight;
    }

    public int getIntrinsicWidth() {
        if (hasPageCrop()) {
            return this.pageRect.getWidth();
        }
        return this.pageWidth;
    }

    /**
     * -3 and -1 are PixelFormat.TRANSLUCENT and OPAQUE, so any alpha below 255 makes the drawable
     * translucent.
     */
    public int getOpacity() {
        if (this.paint.getAlpha() < 255) {
            return -3;
        }
        return -1;
    }

    public void setAlpha(int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * Holds the latest zoom passed to drawTiles so that running render tasks can compare their own
     * scale against it.
     */
    private class ZoomHolder {
        private final float[] value = new float[1];

        public float getZoom() {
            return this.value[0];
        }

        public void setZoom(float value) {
            this.value[0] = value;
        }
    }

    /**
     * LRU of tile bitmaps sized by each bitmap's allocated bytes, so the maxSize from initCache is
     * a byte budget and the least recently used tiles are evicted first.
     */
    private final class BitmapLruCache extends LruCache {


        private BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        protected int entrySize(String paramK, Bitmap paramV) {
            return bitmapSize(paramV);
        }

        private int bitmapSize(Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }

        /**
         * The raw LruCache passes Objects; every put in this class uses a String key and a Bitmap
         * value.
         */
        protected int sizeOf(Object paramObject1, Object paramObject2) {
            return entrySize((String) paramObject1, (Bitmap) paramObject2);
        }
    }
}
