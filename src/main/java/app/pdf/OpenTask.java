/*
 * Runs the first open attempt in the background. It probes the comic's document with
 * PdfHelper.openDocument and hands the boolean result to OpenResultRunnable on the main looper.
 * Null-pointer, IO and native-link failures each show their own toast, then report
 * Callback.onFailure on the main thread.
 */
package app.pdf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.prefs.ComicItem;
import com.veltazo.comicscreen.R;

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
     * Runs off the main thread. The success result and failure callbacks are posted to the
     * main looper.
     */
    @Override
    public void run() {
        try {
            // openDocument returns true only when the document demands a password; an unrecognised
            // source type surfaces as the NullPointerException caught below.
            boolean needsPass = PdfHelper.openDocument(activity, comic.source, comic.filePath, comic.folder, comic.id);
            new Handler(Looper.getMainLooper()).post(new OpenResultRunnable(this, needsPass));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            PdfHelper.showToast(activity, R.string.status_read_error);
            postFailure();
        } catch (IOException e) {
            e.printStackTrace();
            PdfHelper.showToast(activity, R.string.pdf_open_failed);
            postFailure();
        } catch (UnsatisfiedLinkError err) {
            err.printStackTrace();
            PdfHelper.showToast(activity, R.string.native_missing);
            postFailure();
        }
    }

    /**
     * Posts onFailure to the main looper, queued behind any toast that showToast already posted
     * from this same thread.
     */
    private void postFailure() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }
}
