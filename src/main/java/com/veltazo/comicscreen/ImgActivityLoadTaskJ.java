/*
 * Gets a FileMetadata from FileBrowser.findFirstInWebSubfolder, passing the activity's book title,
 * book id, list sort and app state. The result then goes to openDirectory on the main looper,
 * along with the reload flag.
 */
package com.veltazo.comicscreen;

import app.prefs2.FileMetadata;

import app.archive.FileBrowser;

import android.os.Handler;
import android.os.Looper;

class ImgActivityLoadTaskJ implements Runnable {

    final ImgActivity activity;

    Handler handler;
    FileMetadata result;
    final boolean reload;

    ImgActivityLoadTaskJ(final ImgActivity activity, final boolean reload) {
        this.activity = activity;
        this.reload = reload;
        this.handler = new ImgActivityLoadTaskJHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        FileBrowser model = new FileBrowser();
        result = model.findFirstInWebSubfolder(activity,activity.bookTitle, activity.appSettings.getMenuListSort(), activity.bookId, activity.appState);
        // result must be set before this send, because the handler reads it back from the task.
        handler.sendEmptyMessage(0);
    }
}
