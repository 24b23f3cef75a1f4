/*
 * Launches ListActivity the way the launcher does and checks the tab count, a folder listing, the
 * start of the reader from a tapped book, and the home and select menu items. The first test
 * grants the storage permissions and marks external storage as legacy before setup, so the
 * activity can read a Comics folder that holds a one-entry CBZ and a subfolder. Listing runs off
 * the main thread, so names are gathered in a loop that sleeps and idles for up to five seconds.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.prefs.ComicItem;

/** The start: the launcher activity, started as the start command starts it. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityStartTest {

    @Test
    public void showsFourTabsAndListsALocalFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before the activity is built, so storage is treated as legacy from the start.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "Comics");
        new File(folder, "Volume 2").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "book.cbz")))) {
            zip.putNextEntry(new ZipEntry("001.jpg"));
            zip.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
            zip.closeEntry();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ListActivity.class);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the TabLayout by a raw resource id, not through R.
        TabLayout tabs = activity.findViewById(2131296688);
        assertEquals(4, tabs.getTabCount());
        // A user who has not bought is asked for consent; the UMP stand-in answers with an error.
        assertTrue(ShadowLog.getLogsForTag("debug GDPR").get(0).msg.startsWith("onConsentInfoUpdateFailure"));

        // Opens the folder through openByType with type 1, three false flags and a null last
        // argument. The loop below then waits until both names are listed.
        activity.openByType(1, folder.getPath(), false, false, false, null);
        List<String> names = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        while (names.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared on each pass, so names holds only the latest entries and its size reflects
            // the current listing.
            names.clear();
            for (Object entry : activity.entries) {
                names.add(((ComicItem) entry).fileName);
            }
        }
        assertTrue(names.toString(), names.contains("book.cbz"));
        assertTrue(names.toString(), names.contains("Volume 2"));

        // A tap on the book starts the reader with it.
        activity.listView.performItemClick(null, names.indexOf("book.cbz"), 0);
        Intent reader = null;
        deadline = System.currentTimeMillis() + 5000;
        // The reader is not started synchronously by the click, so getNextStartedActivity is
        // polled every 20 ms for up to five seconds.
        while (reader == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            reader = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ImgActivity.class.getName(), reader.getComponent().getClassName());
        // The intent carries the tapped row's ComicItem as a Parcelable extra named ListDirItem.
        assertEquals("book.cbz", ((ComicItem) reader.getParcelableExtra("ListDirItem")).fileName);
    }

    @Test
    public void theNavigationButtonOpensTheSourcesAndSelectStartsASelection() {
        Application app = RuntimeEnvironment.getApplication();
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // android.R.id.home is the toolbar's navigation item. Clicking it is expected to add
        // detailPanel and to show sidePanel.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.detailPanel.isAdded());
        assertEquals(View.VISIBLE, activity.sidePanel.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_select);
        shadowOf(Looper.getMainLooper()).idle();
        // menu_select is expected to turn selectionMode on.
        assertTrue(activity.selectionMode);
    }
}
