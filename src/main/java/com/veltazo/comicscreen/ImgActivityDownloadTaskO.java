package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import jcifs.smb.SmbFile;

import app.archive.FileUtils;

import android.os.Handler;
import android.os.Looper;

import java.net.MalformedURLException;

/**
 * Runs off the UI thread and fills in the item's file type before the UI opens it.
 */
class ImgActivityDownloadTaskO implements Runnable {

    final ImgActivity activity;
    final ComicItem item;
    Handler handler;

    ImgActivityDownloadTaskO(final ImgActivity activity, final ComicItem item) {
        this.activity = activity;
        this.item = item;
        this.handler = new ImgActivityDownloadTaskOHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        final SmbFile file;
        try {
            file = new SmbFile(item.filePath,activity.appState.getSmb1Context());
            FileUtils.readSmb1ArchiveType(item, file);
            // Sent here when the path parsed; on a malformed path it is sent from the catch
            // block so the UI still goes on to open the item.
            handler.sendEmptyMessage(0);
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }
}
