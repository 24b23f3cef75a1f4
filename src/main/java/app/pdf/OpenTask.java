package app.pdf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.prefs.ComicItem;

import java.io.IOException;

class OpenTask implements Runnable {
    final Activity activity;
    final ComicItem comic;
    final PdfHelper.Callback callback;

    OpenTask(Activity activity, ComicItem comic, PdfHelper.Callback callback) {
        this.activity = activity;
        this.comic = comic;
        this.callback = callback;
    }

    /**
     * Runs off the main thread. The success result is posted to the main looper, but failure
     * callbacks are made here on the worker thread.
     */
    @Override
    public void run() {
        try {
            // openDocument reports whether a password is needed.
            boolean needsPass = PdfHelper.openDocument(activity, comic.source, comic.filePath, comic.folder, comic.id);
            new Handler(Looper.getMainLooper()).post(new OpenResultRunnable(this, needsPass));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            PdfHelper.showToast(activity, 2131886315);
            callback.onFailure();
        } catch (IOException e) {
            e.printStackTrace();
            PdfHelper.showToast(activity, 2131886328);
            callback.onFailure();
        } catch (UnsatisfiedLinkError err) {
            err.printStackTrace();
            PdfHelper.showToast(activity, 2131886336);
            callback.onFailure();
        }
    }
}
