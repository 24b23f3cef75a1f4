/*
 * Runnable that lists the root entries for the fragment's currentPage on a worker thread and posts
 * them to SlideLoadHandler, with what 0 for the first load and 1 for a refresh.
 */
package com.veltazo.comicscreen;

import app.archive.FileBrowser;
import app.prefs.FileEntry;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * ソースアイテムロード
 */
class SlideLoader implements Runnable {

    final SlideListFragment fragment;
    final boolean initialLoad;
    final Handler handler;
    ArrayList<FileEntry> slides;

    SlideLoader(SlideListFragment fragment, boolean initialLoad) {
        this.fragment = fragment;
        this.initialLoad = initialLoad;
        // Bound to the main looper explicitly, so results are applied on the main thread whatever
        // thread builds the loader.
        handler = new SlideLoadHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        // ドロワーアイテムロード
        FileBrowser btn_slide = new FileBrowser();
        slides = btn_slide.listRootEntries(fragment.context, fragment.currentPage);
        // スレッド通知
        Message msg = handler.obtainMessage();
        if (initialLoad) msg.what = 0;
        else msg.what = 1;
        handler.sendMessage(msg);
    }

}
