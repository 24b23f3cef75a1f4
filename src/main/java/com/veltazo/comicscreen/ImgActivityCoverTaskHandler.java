/*
 * Bound to the looper it is given, which is the main one in the cover task; any message opens the
 * task's item in its activity.
 */
package com.veltazo.comicscreen;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ImgActivityCoverTaskHandler extends Handler {

    final ImgActivityCoverTask task;

    ImgActivityCoverTaskHandler(final ImgActivityCoverTask task, final Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        task.activity.openPreparedItem(task.item);
    }
}
