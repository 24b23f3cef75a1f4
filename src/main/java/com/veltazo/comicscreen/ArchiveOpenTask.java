/*
 * Writes an item that has just been opened to the recent-history store, on the separate thread
 * LoadItemTask starts after a successful check.
 */
package com.veltazo.comicscreen;

import app.archive.HistoryDao;

import app.prefs.ComicItem;

import app.prefs2.FileInfo;

class ArchiveOpenTask implements Runnable {
    final LoadItemTask task;

    ArchiveOpenTask(LoadItemTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // ComicItem fields are copied into FileInfo fields by position, not by name;
            // ScrollToItemHandler compares FileInfo.title with ComicItem.fileName, which matches
            // this mapping.
            FileInfo info = new FileInfo();
            ComicItem item = this.task.item;
            info.title = item.fileName;
            info.author = item.filePath;
            info.url = item.category;
            info.thumbnail = item.folder;
            info.size = item.id;
            info.width = item.type;
            info.height = item.source;
            info.duration = item.position;

            HistoryDao dao = HistoryDao.getInstance(this.task.activity, true);
            // The DAO is closed in finally, so a failed insert still releases it; any exception is
            // only printed, so a history failure never reaches the user.
            try {
                dao.insertRecent(info);
            } finally {
                dao.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
