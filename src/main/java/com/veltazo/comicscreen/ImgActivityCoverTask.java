/*
 * Reads an FTP comic's archive type over the activity's shared FTP client, then posts an empty
 * message to a handler on the main looper, which opens the prepared item there. The handler takes
 * the main looper explicitly, so the task can be built on any thread.
 */
package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import app.archive.FileUtils;

import android.os.Handler;
import android.os.Looper;

import net.socket.FtpClient;

class ImgActivityCoverTask implements Runnable {

    final ImgActivity activity;
    final ComicItem item;
    Handler handler;

    ImgActivityCoverTask(final ImgActivity activity, final ComicItem item) {
        this.activity = activity;
        this.item = item;
        this.handler = new ImgActivityCoverTaskHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        final FtpClient ftpClient = activity.appState.getFtpClient();
        // The shared FTP session is held: the list may be reading a cover over it.
        synchronized (ftpClient) {
            FileUtils.readFtpArchiveType(item, ftpClient);
        }
        // Posted after the lock is released, whatever the read found.
        handler.sendEmptyMessage(0);
    }
}
