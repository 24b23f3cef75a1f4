package com.veltazo.comicscreen;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric starts this in place of MainApplication in tests. Its Environment lists no external
 * storage volumes, which Environment.isExternalStorageManager() reads; the legacy storage that the
 * manifest asks for answers through the storage permission instead, as on older devices.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        super.onCreate();
    }
}
