/*
 * Checks that the Robolectric application is a MainApplication, that AppContextHolder holds that
 * same instance, and that BaseDataPrefs records one launch.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import app.prefs.BaseDataPrefs;
import app.reader.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void startSetsTheContextHolderAndCountsTheLaunch() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertSame(app, AppContextHolder.getContext());
        // Robolectric builds a new application for each test, so the launch count read here comes
        // from this test's single start.
        assertEquals(1, new BaseDataPrefs(app).getLaunchCount());
    }
}
