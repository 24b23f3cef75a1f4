/*
 * Serves a PDF as a session source of page entries and renders its pages through PdfCore on a
 * shared thread pool. openSession records the cache folder and, when interlace is set, builds the
 * pool and a PageCache. findEntry names one JPEG per page under that folder and renderPageToFile
 * writes them, while createPageDrawable and renderPageAsync hand pages to tiled drawables or
 * thumbnail callbacks. The pool and core are shared by every render path, so openSession with
 * interlace must run before the methods that use the executor. close marks the core as closing,
 * drains the pool on a separate thread and only then releases the core; most other SessionSource
 * methods give fixed answers or do nothing.
 */
package app.archive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.image.ImageSizeReader;
import app.pdf.BitmapProcessor;
import app.pdf.PageCache;
import app.pdf.PdfCore;
import app.pdf.PdfHelper;
import app.pdf.TileDrawable;
import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.prefs.RowLabel;
import app.prefs2.PageSize;
import app.image.DecodeOptions;
import app.image.FitMode;
import app.image.PageOptions;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.util.Size;
import com.veltazo.comicscreen.ThumbnailFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PdfPageDocument implements SessionSource {

    /**
     * Owns the native document; every page size, render and release goes through it, and close
     * ends it.
     */
    PdfCore core;

    /**
     * Render pool; it stays null unless openSession ran with interlace, and close shuts it down
     * before the core is released.
     */
    private ThreadPoolExecutor executor;

    /**
     * Receives onTaskDone from pool worker threads, not the UI thread; it may be null.
     */
    private TaskListener listener;

    /**
     * Folder prefix for page files; names are appended with no separator added, so it must end
     * with one for the files to land inside the folder.
     */
    private String cacheDir;

    /**
     * Created only together with the executor and passed to each TileDrawable.
     */
    private PageCache pageCache;

    public PdfPageDocument(PdfCore core) {

        this.core = core;
    }


    @Override
    public int resolveCode(EntryList entries, int condition) {

        return 0;
    }


    @Override
    public void startSession(int tag, Handler handler, Handler statusHandler, int flags,
                             String name, Handler doneHandler) {

    }


    //open session, create the executor and page cache when requested
    @Override
    public int openSession(int tag, String tagArg, String filePath, long length,
                           String canonicalPath, String filterExtension, int openFlags,
                           boolean interlace, Set<String> passwords) {

        // Stored before anything else so findEntry and renderPageToFile can build paths even when
        // no pool is created.
        this.cacheDir = canonicalPath;

        if(interlace) {
            createExecutor(tag);
            pageCache = new PageCache(core, 30);
        }

        return 0;
    }

    @Override
    public synchronized void close() {

        // Set before the shutdown thread starts, so queued renderPageAsync tasks that check
        // isClosing return without touching the core.
        core.markClosing();

        Runnable task = new Runnable() {

            @Override
            public void run() {

                // With no pool there are no queued tasks to wait for, so the core is released at
                // once.
                if(executor == null) {
                    core.release();
                    return;
                }

                // shutdown lets queued tasks finish but accepts no new ones, and render methods
                // that check isShutdown then return early.
                executor.shutdown();

                try {
                    executor.awaitTermination(10L, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // If tasks are still running after the 10 second wait, or the wait was
                // interrupted, this method does not release the core.
                if(executor.isTerminated()) {
                    core.release();
                }
            }
        };

        // Waiting on a separate thread keeps the caller, which holds this object's lock, from
        // blocking for up to 10 seconds.
        new Thread(task).start();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void setCharset(String label) {
        // no impl
    }

    @Override
    public boolean needsPreparation() {
        return false;
    }

    @Override
    public boolean needsDownload() {
        return false;
    }

    @Override
    public void restartSession(int tag, Handler handler, Handler statusHandler, int flags,
                               String name, Handler doneHandler) {

    }

    @Override
    public void updateEntry(EntryList list, int position, int fileCount, boolean interlace) {

        // Walks list positions as page indexes, so list position i must be page i.
        for(int i = 0; i < list.size(); i++) {

            int w, h, index = 0;

            Size sz = core.getPageSize(i);

            w = sz.getWidth();

            h = sz.getHeight();
            // Orientation code at column 105 is 2 when wider than tall, 1 when tall or square with
            // positive sides, and 0 otherwise; e.g. 842x595 gives 2, 595x842 gives 1, and -1 on
            // either side gives 0.
            if (w != -1 && h != -1) {
               if (w > h) {
                   index = 2;
               } else if (w > 0 && h > 0) {
                   index = 1;
               }
            }

            list.setValueAt(i, 105, index);
        }
    }


    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }


    @Override
    public EntryList findEntry(String code) {

        // One entry per page, where code, level and rank all equal the page index because each is
        // read before the add.
        EntryList list = new EntryList();

        int count = core.getPageCount();
        for(int i = 0; i < count; i++) {

            // Page 3 becomes title 3.jpeg and path cacheDir plus 3.jpeg, the same name
            // renderPageToFile writes.
            String path = i + ".jpeg";

            PropertyBag bag = new PropertyBag();

            bag.code = list.size();
            bag.level = list.size();
            bag.title = path;

            bag.path = cacheDir + path;

            bag.rank = i;

            // Size, page counts and progress start as unknown or empty values; nothing here reads
            // the PDF for them.
            bag.width = 0;
            bag.height = 0;
            bag.pageCount = -1;
            bag.pageIndex = -1;

            bag.author = "";
            bag.readProgress = -1;
            bag.lastPage = 0;
            bag.summary = "";

            list.add(bag);
        }

        return list;
    }


    /**
     * The drawer's rows for the outline that the core read: one per entry in the file's order,
     * with its page, the pages up to the next row, and its depth as the row's colour, which the
     * list indents by. With nested false only the top entries are listed.
     */
    public ArrayList loadChapters(boolean nested) {
        ArrayList rows = new ArrayList();
        addChapters(rows, core.getEntries(), 0, nested);
        for (int i = 0; i < rows.size(); i++) {
            RowLabel row = (RowLabel) rows.get(i);
            // A row spans up to the next row's page, or up to the page count for the last row;
            // e.g. rows at pages 3 and 10 in a 20 page file get totals 7 and 10.
            int end = i + 1 < rows.size() ? ((RowLabel) rows.get(i + 1)).index : core.getPageCount();
            // The floor of 1 covers a row on the same page as the next one or after it, which
            // would otherwise give a zero or negative span.
            row.total = Math.max(1, end - row.index);
        }
        return rows;
    }

    private void addChapters(ArrayList rows, List<PdfDocument.Bookmark> bookmarks, int depth, boolean nested) {
        for (PdfDocument.Bookmark bookmark : bookmarks) {
            RowLabel row = new RowLabel();
            // state is the row's 1-based position in depth-first order, since it is taken from the
            // size before the add.
            row.state = rows.size() + 1;
            row.title = row.subtitle = bookmark.getTitle();
            // The page index is narrowed from long to int.
            row.index = (int) bookmark.getPageIdx();
            row.color = depth;
            rows.add(row);
            // Children are added right after their parent, so the flat list keeps the outline's
            // reading order.
            if (nested) {
                addChapters(rows, bookmark.getChildren(), depth + 1, true);
            }
        }
    }


    @Override
    public void stopSession(int a, Handler handler) {

    }


    @Override
    public boolean isRunning() {
        return false;
    }


    /**
     * load pdf page
     * */
    public TileDrawable createPageDrawable(Activity a, View view, ImageView page, int index,
                                           FitMode fm, DecodeOptions opts, PageOptions configs,
                                           BitmapProcessor processor) {

        int w, h;

        w = view.getMeasuredWidth();
        h = view.getMeasuredHeight();

        Size sz = core.getPageSize(index);

        int imgW = sz.getWidth();
        int imgH = sz.getHeight();

        // In page mode 2 a portrait or square page is fitted into half the view width, so a 1080
        // wide view gives 540, while a landscape page keeps the full width.
        if(opts.getPageMode() == 2 && imgW <= imgH) {
            w *= 0.5;
        }

        // The container size is taken before fitting, so the drawable gets both the space it may
        // use and the size the page is scaled to.
        PageSize containerSize = new PageSize(w, h);
        PageSize fitSize = PdfHelper.computeFitSize(fm, imgW, imgH, w, h);

        w = fitSize.getWidth();
        h = fitSize.getHeight();

        // The drawable receives the pool and the cache that openSession created.
        TileDrawable drawable = new TileDrawable(a, executor, pageCache, core, index,
                fm, page, containerSize, fitSize, opts, configs, processor);

        return drawable;
    }


    /**
     * load pdf page async
     * */
    public void postPageDrawable(final Activity a, final View view, final ImageView page, final int index,
                                 final FitMode fm, final DecodeOptions opts, final PageOptions configs,
                                 final BitmapProcessor processor) {

        // Posting to the ImageView's queue runs creation and setImageDrawable on the UI thread and
        // reads the view's measured size when the runnable runs, not at call time.
        page.post(new Runnable() {

            @Override
            public void run() {

                TileDrawable drawable = createPageDrawable(a, view, page, index, fm, opts, configs, processor);
                page.setImageDrawable(drawable);

            }
        });
    }


    /**
     * render page to a bitmap and save it as jpeg
     * */
    public void renderPageToFile(final Activity a, final int index, final View view, final Handler handler) {

        // The folder is created first so the FileOutputStream below can open its file.
        File baseFolder = new File(cacheDir);
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }

        String path = cacheDir + index + ".jpeg";
        final File outFile = new File(path);

        // An existing non-empty file is reused only when the view's smaller side equals the second
        // value getFileBounds returns; otherwise the page is rendered again and the file
        // overwritten.
        if(outFile.exists() && outFile.length() > 0) {

            int viewWidth = view.getMeasuredWidth();
            int viewHeight = view.getMeasuredHeight();

            if(Math.min(viewWidth, viewHeight) == ImageSizeReader.getFileBounds(outFile)[1]) {
                // The handler gets message 0 whether the page was reused, skipped or written, so
                // callers treat it as a done signal rather than a success flag.
                if(handler != null) {
                    handler.sendEmptyMessage(0);
                }

                return;
            }
        }

        // After close has shut the pool, no task is queued and the caller is told at once.
        if(executor.isShutdown()) {
            if(handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        }

        final int w = view.getMeasuredWidth();
        final int h = view.getMeasuredHeight();

        // fall back to the window size while the view is not measured
        final int targetWidth = (w == 0 ? FileUtils.getWindowWidth(a) : w);
        final int targetHeight = (h == 0 ? FileUtils.getWindowHeight(a) : h);

        Runnable task = new Runnable() {

            @Override
            public void run() {

                // 原宽高
                Size sp = core.getPageSize(index);

                // A zero-sized page is skipped before the bitmap is created. This path still
                // sends the handler message.
                if (sp.getWidth() == 0 || sp.getHeight() == 0) {
                    if(handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                    return;
                }

                // 容器内的显示宽高
                PageSize fitSize = PdfHelper.computeFitSize(FitMode.FIT_BOTH, sp.getWidth(),
                                                    sp.getHeight(), targetWidth, targetHeight);

                // RGB_565 uses two bytes per pixel and has no alpha, which JPEG cannot store
                // anyway.
                Bitmap bmp = Bitmap.createBitmap(fitSize.getWidth(), fitSize.getHeight(), Bitmap.Config.RGB_565);

                // The page is opened before rendering and closed after it, one page per task.
                core.openPage(index);
                core.renderPage(index, bmp);
                core.closePage(index);

                FileOutputStream outputStream = null;
                try {
                    //以下代码存储bitmap到本地
                    //打开文件输出流
                    outputStream = new FileOutputStream(outFile);
                    // Closing the buffered stream flushes and closes the file stream, so the
                    // second close in finally has no effect.
                    BufferedOutputStream bos = new BufferedOutputStream(outputStream, 10 * 1024);
                    //将位图信息压缩到指定路径
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                    bos.flush();
                    bos.close();
                    outputStream.flush();
                    outputStream.close();

                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if(outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Sent from the pool thread even when writing failed; the handler passes the
                    // signal to its own thread through its message queue.
                    if(handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        };

        executor.execute(task);
    }


    public void renderPageAsync(final int index, final ImageView imageView, final int targetWidth,
                                final int targetHeight, final ThumbnailFragment.BitmapCallback callback) {

        // Unlike renderPageToFile, this gives no notice: the callback is not invoked when the pool
        // is shut, the core is closing, or the page has a zero side.
        if(executor.isShutdown()) {
            return;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {

                // Checked when the task runs, not when it is queued, so tasks still queued at
                // close skip the core.
                if(core.isClosing()) {
                    return;
                }

                int i = index;
                int tw = targetWidth;
                int th = targetHeight;

                // 原宽高
                Size sp = core.getPageSize(i);

                if (sp.getWidth() == 0 || sp.getHeight() == 0) {

                    return;
                }

                // 容器内的显示宽高
                int w = sp.getWidth();
                int h = sp.getHeight();
                PageSize fitSize = PdfHelper.computeFitSize(FitMode.FIT_BOTH, w, h, tw, th);

                Bitmap bmp = Bitmap.createBitmap(fitSize.getWidth(), fitSize.getHeight(), Bitmap.Config.RGB_565);

                core.openPage(i);
                core.renderPage(i, bmp);
                core.closePage(i);

                // The callback runs on a pool worker thread, so it must hand the bitmap to the UI
                // thread itself.
                callback.onBitmapLoaded(i, bmp);
            }
        };

        executor.execute(task);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }


    // create the render thread pool, at most four core threads
    public void createExecutor(int refreshRate) {

        // With 8 processors n is 4, giving 4 core and 8 maximum threads; with 2 processors it
        // gives 2 and 4.
        int n = Runtime.getRuntime().availableProcessors();

        if(n > 4) {
            n = 4;
        }

        // The queue is unbounded, so ThreadPoolExecutor never needs threads beyond the core count
        // and the maximum is not reached.
        executor = new ThreadPoolExecutor(n, 2 * n, 20, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>()) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {

                super.afterExecute(r, t);

                if(listener != null) {
                    // The listener fires when the backlog is nearly drained; e.g. with 10 tasks
                    // submitted and 9 completed, unfinished is 1 and onTaskDone runs.
                    long unfinishedTasks = getTaskCount() - getCompletedTaskCount();
                    int queuedOrRunning = getQueue().size() + getActiveCount();
                    if(unfinishedTasks < 2 || queuedOrRunning < 2) {
                        listener.onTaskDone();
                    }
                }
            }

            @Override
            public void shutdown() {

                super.shutdown();

                Log.d("debug threadExecutor", "------------------shutdown---------------");
            }
        };
    }

    // -------------------------------------------------------------------------------
    public interface TaskListener {

        /**
         * Called on a pool worker thread after a task, when fewer than two tasks remain by either
         * count.
         */
        void onTaskDone();
    }
}
