package com.veltazo.comicscreen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

class ImageLoaderTask implements Runnable {

    final ImageListFragment fragment;
    final View view;

    ImageLoaderTask(ImageListFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        ImgActivity activity = (ImgActivity) fragment.activity;
        activity.chapterList = activity.pageSorter.buildSections(activity.bookTitle, activity.entryList);
        new Handler(Looper.getMainLooper()).post(new LoadFinishedTask(this));
    }

}
