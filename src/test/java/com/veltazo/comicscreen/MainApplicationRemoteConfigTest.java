package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;

import app.prefs.BaseDataPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationRemoteConfigTest {
    @Test
    public void aFetchWithoutValuesKeepsWhatBasedataHolds() {
        Context app = RuntimeEnvironment.getApplication();
        BaseDataPrefs prefs = new BaseDataPrefs(app);
        // What an earlier start copied from the server.
        prefs.setRemoteConfigAdSize(1);
        prefs.setRemoteCheckUpdate(2200, 2250, "2210");
        // The start's fetch completes on the main thread; the stand-in has no value for any key.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, prefs.getRemoteConfigAdSize());
        assertEquals(2200, prefs.getRemoteCheckUpdateExpire());
        assertEquals(Collections.singleton("2210"), prefs.getRemoteCheckUpdateDeprecated());
        // Keys never copied keep the getters' defaults, not zero.
        assertEquals(1200L, prefs.getRemoteConfigAdFreezeDelay());
        assertEquals(100, prefs.getRemoteConfigTimerSec());
        assertEquals(100, prefs.getRemoteConfigSoftkeyWallPercent());
        assertEquals(0, prefs.getRemoteInfoReleaseCode());
        assertTrue(prefs.getRemoteConfigIabSel().isEmpty());
        assertFalse(prefs.isInappUser());
    }
}
