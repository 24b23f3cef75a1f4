package com.veltazo.comicscreen;

import android.app.Application;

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
        // Next come, as their classes join: the image loader
        // (app.dialog.ImageLoaderSetup.initImageLoader), the network session holder
        // (app.reader.AppContext), the remote config copy into BaseDataPrefs, ads and consent.
    }
}
