/*
 * Retries the open on a worker thread with comic.tag as the password and posts the boolean outcome
 * to PasswordResultRunnable on the main looper; openDocumentWithPassword turns any exception into
 * false.
 */
package app.pdf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.prefs.ComicItem;

class PasswordOpenTask implements Runnable {
    final Activity activity;
    final ComicItem comic;
    final PdfHelper.Callback callback;

    PasswordOpenTask(Activity activity, ComicItem comic, PdfHelper.Callback callback) {
        this.activity = activity;
        this.comic = comic;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = PdfHelper.openDocumentWithPassword(activity, comic.source, comic.filePath, comic.folder, comic.id, comic.tag);
        new Handler(Looper.getMainLooper()).post(new PasswordResultRunnable(this, success));
    }
}
