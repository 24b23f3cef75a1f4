/*
 * Checks PathUtils on several points. Its working folders sit under the app's own storage, and
 * per-book preference files match the files their getters name. The free-space check compares
 * against a size, and an expired version launches the store page for request 301.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.prefs.BaseDataPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foldersAreMadeUnderTheAppsStorage() throws Exception {
        PathUtils.init(context, new PageCache());
        String base = new File(PathUtils.getBaseFolder(context)).getCanonicalPath();
        // The base may sit under the app's internal data folder, the parent of getFilesDir, or
        // under its external files folder; either passes.
        boolean underApp = base.startsWith(context.getFilesDir().getParentFile().getCanonicalPath())
                || base.startsWith(context.getExternalFilesDir(null).getCanonicalPath());
        assertTrue(base, underApp);
        String[] folders = {PathUtils.getThumbPath(context), PathUtils.getUnzipPath(context),
                PathUtils.getCloudSyncPath(context), PathUtils.getPagesPath(context), PathUtils.getTempPath(context)};
        for (String folder : folders) {
            // Each path ends in a slash and must already exist as a directory below the base.
            assertTrue(folder, folder.endsWith("/"));
            assertTrue(folder, new File(folder).isDirectory());
            assertTrue(folder, new File(folder).getCanonicalPath().startsWith(base));
        }
    }

    @Test
    public void perBookPrefsLandInTheFilesTheirGettersName() {
        PathUtils.getRnPrefs(context, 555).edit().putString("head_arry_v2", "x").commit();
        assertTrue(PathUtils.getRnPrefsFile(context, 555).exists());
        // Writing through getRnPrefs creates only that file; the file getChPrefsFile names for the
        // same book stays absent.
        assertFalse(PathUtils.getChPrefsFile(context, 555).exists());
        // Preferences opened under the plain id 555 land in the file getPrefsFile names.
        context.getSharedPreferences("555", 0).edit().putInt("viewpage", 1).commit();
        assertTrue(PathUtils.getPrefsFile(context, 555).exists());
    }

    @Test
    public void freeSpaceIsCheckedAgainstTheSize() {
        // hasFreeSpace takes no context, so the holder is filled first.
        AppContextHolder.setContext(context);
        assertTrue(PathUtils.hasFreeSpace(1));
        // No volume has Long.MAX_VALUE bytes free, so this check fails.
        assertFalse(PathUtils.hasFreeSpace(Long.MAX_VALUE));
    }

    @Test
    public void anExpiredVersionOpensTheStoreForRequest301() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        PathUtils.checkForUpdate(activity, new PageCache());
        // With no remote expire saved, nothing is launched.
        assertNull(shadow.getNextStartedActivityForResult());

        // The manifest's versionCode is 1; a remote expire of 2 makes it out of date.
        new BaseDataPrefs(activity).setRemoteCheckUpdate(2, 0, "");
        PathUtils.checkForUpdate(activity, new PageCache());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(301, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertTrue(started.intent.getData().toString().endsWith(activity.getPackageName()));
    }
}
