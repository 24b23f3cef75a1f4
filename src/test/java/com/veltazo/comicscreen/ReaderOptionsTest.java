/*
 * Builds a four-page book in a "Comics" folder on external storage, bookmarks its third page in
 * the reader, and then opens the list screen's bookmark tab. Clicking the bookmark row must start
 * a reader showing that page, and the row's popup menu must delete it. The start helper opens each
 * reader and waits until its first page view exists.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Bookmarks made in the reader, as the list's "Files detail" tab shows and opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderOptionsTest {

    @Test
    public void aBookmarkRowOpensTheReaderAtItsPageAndItsMenuDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting storage permissions and legacy external storage lets the reader and the list
        // use the folder without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "Comics");
        folder.mkdirs();
        File book = new File(folder, "book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            // Each entry is a 60 by 90 PNG filled with one colour from COLORS; index 0 becomes
            // "001.png", index 1 "002.png", and so on.
            for (int i = 0; i < ReaderFeaturesTest.COLORS.length; i++) {
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
                page.eraseColor(ReaderFeaturesTest.COLORS[i]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
                zip.write(out.toByteArray());
                zip.closeEntry();
            }
        }
        // The reader bookmarks the third page.
        ImgActivity reader = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/zip")
                .setClass(app, ImgActivity.class));
        // Pages count from zero, so index 2 is the third page, whose colour is COLORS[2].
        reader.jumpToPage(2);
        ReaderFeaturesTest.idle();
        shadowOf(reader).clickMenuItem(2131296776);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReaderFeaturesTest.idle();

        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        ReaderFeaturesTest.idle();
        ((TabLayout) list.findViewById(2131296688)).getTabAt(3).select();
        ReaderFeaturesTest.idle();
        ListView rows = list.detailList;
        int row = -1;
        // The loop stops at the first row whose view has the favourite button, because the
        // condition also needs row < 0.
        for (int i = 0; i < rows.getAdapter().getCount() && row < 0; i++) {
            View view = rows.getAdapter().getView(i, null, rows);
            if (view.findViewById(R.id.buttonFavorite) != null) row = i;
        }
        // Clicking the row starts the reader but does not run it, so the intent is read back and
        // started by hand.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ReaderFeaturesTest.idle();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ImgActivity.class.getName(), opened.getComponent().getClassName());
        ImgActivity again = start(opened);
        // The pixel of page 2 in the reopened reader must have the third page's colour, which
        // shows it opened at the bookmarked page.
        assertEquals(ReaderFeaturesTest.COLORS[2], ImgActivityStartTest.pagePixel(again, 2));

        // The row's menu deletes the bookmark, and the row goes.
        View shown = rows.getAdapter().getView(row, null, rows);
        shown.findViewById(R.id.buttonFavorite).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2131296766, 0);
        ReaderFeaturesTest.idle();
        // The bookmark was the only row, so deleting it leaves an empty adapter.
        assertEquals(0, list.detailList.getAdapter().getCount());
    }

    /**
     * Builds and sets up a reader, then polls for up to 5 seconds, idling and sleeping 20 ms each
     * round, until the view tagged 100000000 appears; after the deadline it returns the reader
     * anyway.
     */
    private static ImgActivity start(Intent intent) throws Exception {
        ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        while (activity.pager.findViewWithTag(100000000) == null && System.currentTimeMillis() < deadline) {
            ReaderFeaturesTest.idle();
            Thread.sleep(20);
        }
        return activity;
    }
}
