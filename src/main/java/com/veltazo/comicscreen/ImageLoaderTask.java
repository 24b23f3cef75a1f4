/*
 * Builds the activity's chapter list on a worker thread and then posts LoadFinishedTask to the
 * main looper, so the UI updates run there. It replaces chapterList with the sections pageSorter
 * builds from the book title and entries.
 */
package com.veltazo.comicscreen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.archive.PdfPageDocument;

class ImageLoaderTask implements Runnable {

    final ImageListFragment fragment;
    /**
     * The fragment root, kept for the ad setup LoadFinishedTask runs.
     */
    final View view;

    ImageLoaderTask(ImageListFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        ImgActivity activity = (ImgActivity) fragment.activity;
        activity.chapterList = activity.pageSorter.buildSections(activity.bookTitle, activity.entryList);
        // Only a PDF loads its chapters here: its outline's entries, after the book's own row.
        if (activity.bookDocument instanceof PdfPageDocument) {
            activity.chapterList.addAll(((PdfPageDocument) activity.bookDocument).loadChapters(true));
        }
        new Handler(Looper.getMainLooper()).post(new LoadFinishedTask(this));
    }

}
