/*
 * Applies a SlideLoader result on the main thread: the fragment's items are replaced in place,
 * then what 0 builds and attaches a new adapter and starts the refresh timer, while any other
 * value redraws the existing adapter.
 */
package com.veltazo.comicscreen;

import app.sort.RefreshTimer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SlideLoadHandler extends Handler {
    private final SlideLoader loader;

    SlideLoadHandler(SlideLoader loader, Looper looper) {
        super(looper);
        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg) {
        // Refilled in place because the adapter holds this same list.
        loader.fragment.items.clear();
        loader.fragment.items.addAll(loader.slides);
        // アダプタ初回セットまたは再描画
        if (msg.what == 0) {
            loader.fragment.adapter = loader.fragment.new SlideAdapter();
            loader.fragment.slideList.setAdapter(loader.fragment.adapter);
            // 再描画継続
            loader.fragment.refreshTimer =
                    new RefreshTimer(loader.fragment.context, loader.fragment.new RefreshHandler());
            loader.fragment.refreshTimer.start();
        } else {
            loader.fragment.adapter.notifyDataSetChanged();
        }
    }
}
