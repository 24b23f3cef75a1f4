/*
 * Puts the lookup back on the main looper: any message makes the activity open the task's result,
 * with the task's reload flag passed through unchanged.
 */
package com.veltazo.comicscreen;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ImgActivityLoadTaskGHandler extends Handler {

    final ImgActivityLoadTaskG task;

    ImgActivityLoadTaskGHandler(final ImgActivityLoadTaskG task, final Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        task.activity.openDirectory(task.result, task.reload);
    }
}
