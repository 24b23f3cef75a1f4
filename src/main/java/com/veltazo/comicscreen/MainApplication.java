package com.veltazo.comicscreen;

import android.app.Application;

import app.dialog.ImageLoaderSetup;
import app.prefs.BaseDataPrefs;
import app.reader.AppContextHolder;

/**
 * Sets up once per process what the activities, the push service and the readers expect, before
 * any of them runs (Android may start any of them first after the process died).
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // First, so that every later step and every class without a Context of its own finds it.
        AppContextHolder.setContext(this);
        new BaseDataPrefs(this).incrementLaunchCount();
        // Once per process: the list, the reader, the crop screen and the capture dialog load
        // through it.
        ImageLoaderSetup.initImageLoader(this);
    }
}
