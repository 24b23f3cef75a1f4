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
class ImgActivityDownloadTaskP implements Runnable {

    final ImgActivity activity;
    final ComicItem item;
    Handler handler;

    ImgActivityDownloadTaskP(final ImgActivity activity, final ComicItem item) {
        this.activity = activity;
        this.item = item;
        handler = new ImgActivityDownloadTaskPHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        final SmbFile entry;
        try {
            entry = new SmbFile(item.filePath,activity.appState.getSmb2Context());
            FileUtils.readSmb2ArchiveType(item, entry);
            // Sent here when the path parsed; on a malformed path it is sent from the catch
            // block so the UI still goes on to open the item.
            handler.sendEmptyMessage(0);
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }
}
